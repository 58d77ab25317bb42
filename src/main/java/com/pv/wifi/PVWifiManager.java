/*
 * Holds one process-wide Wi-Fi lock in a static field and forwards acquire, release and isHeld to
 * it. The lock type is chosen once from the parsed SDK level: multicast at level 4 or above, plain
 * below. Before createWifiLock runs, the other calls do nothing and isHeld returns false.
 */
package com.pv.wifi;

import android.content.Context;
import android.os.Build;

public class PVWifiManager
{
	static WifiLockInterface mWifiLock = null;
	
	public static void createWifiLock(Context context)
	{
		if (mWifiLock == null)
		{
			if (Integer.parseInt(Build.VERSION.SDK) >= 4)
				mWifiLock = new WifiLockMulticast(context);
			else
				mWifiLock = new WifiLockSimple(context);
		}
	}

	public static void acquireWifiLock()
	{
		if (mWifiLock != null)
		{
			mWifiLock.acquire();
		}		
	}
	
	public static boolean isHeld()
	{
		if (mWifiLock != null)
			return mWifiLock.isHeld();
		else
			return false;
	}
	
	public static void releaseWifiLock()
	{
		if (mWifiLock != null)
		{
			mWifiLock.release();
		}		
	}
}
