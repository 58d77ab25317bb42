package com.pv.TMS;

import android.os.Bundle;

/**
 * Listener notified when the UI needs to be updated.
 *
 */
public interface BroadcastListener {
	/**
	 * First argument is a UI code.
	 * Second argument is a Bundle specific to the message.
	 */
	public void updateUI(int uiCode, Bundle message);
}
