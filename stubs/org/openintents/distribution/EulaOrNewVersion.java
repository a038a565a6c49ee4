// Stand-in for OpenIntents' distribution library, which is not served here: keeps the latest
// version announced to the app in its preferences.
package org.openintents.distribution;

import android.content.Context;
import android.content.SharedPreferences;

public class EulaOrNewVersion {
	private static final String PREFS = "org.openintents.distribution";
	private static final String KEY_VERSION = "version";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void storeCurrentVersionCode(Context context, String version) {
		prefs(context).edit().putString(KEY_VERSION, version).apply();
	}

	/** The version last stored, or null if none was. */
	public static String getStoredVersionCode(Context context) {
		return prefs(context).getString(KEY_VERSION, null);
	}
}
