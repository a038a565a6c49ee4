// Stand-in for OpenIntents' utility library, which is not served here: reads the app's version.
package org.openintents.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionUtils {
	/** The versionName from the manifest, or "?" if the package can't be looked up. */
	public static String getVersionNumber(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "?";
		}
	}
}
