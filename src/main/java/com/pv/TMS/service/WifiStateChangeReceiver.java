/*
 * Receives connectivity broadcasts and, when the network in the broadcast is Wi-Fi, starts the
 * service with the Wi-Fi-change action. Registration goes through a static flag, so repeated
 * register or unregister calls are logged and skipped.
 */
package com.pv.TMS.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pv.tmsutil.ServiceActions;
import com.pv.utils.Log;

public class WifiStateChangeReceiver extends BroadcastReceiver {
	private static final String TAG = "TMS_Wifi";
	/**
	 * Static, so the flag is shared by every instance of this receiver, not kept per object.
	 */
	private static boolean mRegistered = false;
    
	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo info = intent.getParcelableExtra (ConnectivityManager.EXTRA_NETWORK_INFO);
		
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			Log.d(TAG, "Wifi Connectivity Change! " + info.toString());
			Intent s = new Intent(ServiceActions.ACTION_WIFI_CHANGE(context));
			// startService returns null when no matching service is found; the component is logged
			// only on success.
			ComponentName comp = context.startService(s);
			if (comp != null) {
				Log.d(TAG, "startService" + comp.flattenToString());
			}
		}
	}

	public void registerThisReceiver(Context c) {
		Log.d(TAG, "registerThisReceiver");
		if (mRegistered) {
			Log.d(TAG, "already registered!");
		} else {
			IntentFilter filter = new IntentFilter();
			filter.addAction( ConnectivityManager.CONNECTIVITY_ACTION );

			// Registered with the caller's context; it must be unregistered with a context able to
			// undo this registration.
			c.registerReceiver(this, filter);
			mRegistered = true;
		}
	}
	
	public void unregisterThisReceiver(Context c) {
		Log.d(TAG, "unregisterThisReceiver");
		if (!mRegistered) {
			Log.d(TAG, "already unregistered!");
		} else {
			c.unregisterReceiver(this);
			mRegistered = false;
		}
	}
}
