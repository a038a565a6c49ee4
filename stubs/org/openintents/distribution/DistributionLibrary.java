// Stand-in for OpenIntents' distribution library, which is not served here: the helper behind
// DistributionLibraryListActivity.mDistribution.
package org.openintents.distribution;

import android.app.Activity;
import android.app.AlertDialog;

import org.openintents.util.VersionUtils;

public class DistributionLibrary {
	private final Activity mActivity;

	public DistributionLibrary(Activity activity) {
		mActivity = activity;
	}

	/**
	 * The first menu and dialog ids the library may use. Its menu items and dialogs are not
	 * offered here, so nothing needs them.
	 */
	public void setFirst(int menuFirst, int dialogFirst) {
	}

	/** Tells that the version EulaOrNewVersion stored is out, next to the installed one. */
	public void showUpdateDialog() {
		new AlertDialog.Builder(mActivity)
				.setTitle("Update available")
				.setMessage("A newer version (" + EulaOrNewVersion.getStoredVersionCode(mActivity)
						+ ") is available. You have version " + VersionUtils.getVersionNumber(mActivity) + ".")
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}
}
