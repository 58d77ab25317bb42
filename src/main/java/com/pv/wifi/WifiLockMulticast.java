/*
 * Wraps an Android multicast lock, which lets the device receive Wi-Fi multicast packets while it
 * is held. The lock is reference-counted, so each acquire needs its own release before isHeld
 * returns false.
 */
package com.pv.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiLockMulticast implements WifiLockInterface
{
	private static final String TAG = "WifiLockMulti";
	
	private WifiManager.MulticastLock mWifiLock = null;
	
	public WifiLockMulticast(Context context)
	{
		mWifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).
				createMulticastLock(TAG);
		mWifiLock.setReferenceCounted(true);
	}
	
	@Override
	public boolean isHeld()
	{
		if (mWifiLock != null)
			return mWifiLock.isHeld();
		else
			return false;
	}

	@Override
	public void acquire()
	{
		if (mWifiLock != null)
		{
			mWifiLock.acquire();
		}
	}

	@Override
	public void release()
	{
		if (mWifiLock != null)
		{
			mWifiLock.release();
		}
	}
}
