/*
 * Wraps a WifiLock, which keeps the Wi-Fi radio awake while held. The lock is not reference
 * counted, so a single release undoes any number of acquire calls.
 */
package com.pv.TMS.service;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiLockSimple implements WifiLockInterface {
	private static final String TAG = "WifiLockSimple";
	private WifiManager.WifiLock mWifiLock = null;

	public WifiLockSimple(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		mWifiLock  = wm.createWifiLock(TAG);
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
