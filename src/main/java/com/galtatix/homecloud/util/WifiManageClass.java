/*
 * Releases the Wi-Fi lock only if it is held, then drops it; repeated calls do nothing.
 */
package com.galtatix.homecloud.util;

import android.net.wifi.WifiManager;

/**
 * Holds the app's Wi-Fi lock.
 */
public class WifiManageClass {

	private WifiManager.WifiLock mWifiLock;

	public void unLockWifi() {
		if (mWifiLock != null && mWifiLock.isHeld()) {
			mWifiLock.release();
		}
		mWifiLock = null;
	}
}
