// Stand-in for the Vitamio player library, which is not served here: plays nothing.
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker {
	/** True: the stand-in needs no native libraries. */
	public static boolean checkVitamioLibs(Activity activity) {
		return true;
	}
}
