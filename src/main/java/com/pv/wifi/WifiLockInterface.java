/*
 * The operations shared by both lock wrappers, which lets PVWifiManager pick one by platform
 * level.
 */
package com.pv.wifi;

public interface WifiLockInterface
{
	public void acquire();
	public void release();
	public boolean isHeld();
}
