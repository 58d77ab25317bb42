/*
 * Wraps a Wi-Fi multicast lock, which keeps multicast packets arriving while held. The lock is not
 * reference counted, so a single release undoes any number of acquire calls.
 */
package com.pv.TMS.service;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiLockMulticast implements WifiLockInterface {
	private static final String TAG = "WifiLockMulti";
	private WifiManager.MulticastLock mWifiLock = null;

	public WifiLockMulticast(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mWifiLock  = wm.createMulticastLock(TAG);
		mWifiLock.setReferenceCounted(false);
	}
	
	public void acquire() {
		if (mWifiLock != null) {
			mWifiLock.acquire();
		}
	}
	
	public void release() {
		if (mWifiLock != null) {
			mWifiLock.release();
		}
	}
}
