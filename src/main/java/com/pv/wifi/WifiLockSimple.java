/*
 * Wraps an Android Wi-Fi lock that keeps the radio active while held. It is not reference-counted,
 * so repeated acquires make a single hold and one release frees it.
 */
package com.pv.wifi;

import android.content.Context;
import android.net.wifi.WifiManager;

public class WifiLockSimple implements WifiLockInterface
{
	private static final String TAG = "WifiLockSimple";
	
	private WifiManager.WifiLock mWifiLock = null;
	
	public WifiLockSimple(Context context)
	{
		mWifiLock = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).
				createWifiLock(TAG);
		mWifiLock.setReferenceCounted(false);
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
	
	@Override
	public boolean isHeld()
	{
		if (mWifiLock != null)
			return mWifiLock.isHeld();
		else
			return false;
	}
}
