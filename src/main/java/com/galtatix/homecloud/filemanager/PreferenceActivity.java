/*
 * Shows the settings screen built from the preferences XML resource. getMediaScanFromPreference
 * reads the "mediascan" flag from the default shared preferences and gives false when it was never
 * set.
 */
package com.galtatix.homecloud.filemanager;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Settings screen (res/xml/preferences).
 */
public class PreferenceActivity extends android.preference.PreferenceActivity {

	public static final String PREFS_MEDIASCAN = "mediascan";

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.preferences);
	}

	static boolean getMediaScanFromPreference(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(PREFS_MEDIASCAN, false);
	}
}
