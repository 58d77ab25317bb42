/*
 * Broadcast receiver whose onReceive is empty, so every intent delivered to it is ignored.
 */
package com.pv.twonkyremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PackageReceiver extends BroadcastReceiver {
	public PackageReceiver() {}
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
