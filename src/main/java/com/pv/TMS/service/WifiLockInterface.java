/*
 * Shared acquire/release contract for both Wi-Fi lock wrappers.
 */
package com.pv.TMS.service;

public interface WifiLockInterface {
	void acquire();

	void release();
}
