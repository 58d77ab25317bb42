/*
 * Registers a PVPhoneStateListener for call-state changes with the system TelephonyManager when
 * init is called; the field keeps the listener reachable after init returns.
 */
package com.pv.twonkyremote;

import android.app.Application;
import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class PVPhoneReceiver {
	private final static String TAG = "PVPhone";
	PVPhoneStateListener phoneListener;
	public void init(Application aApplication) {
		phoneListener = new PVPhoneStateListener();
	    TelephonyManager telephony = (TelephonyManager) 
	    aApplication.getSystemService(Context.TELEPHONY_SERVICE);
	    telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
	    
	}
}
