// Stand-in for an ad service's SDK, which is not served here: there is no service to set up.
package net.youmi.android;

public class AdManager {
	public static void init(String appId, String appSecret, int refreshSeconds, boolean testMode) {
	}
}
