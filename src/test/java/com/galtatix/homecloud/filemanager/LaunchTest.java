package com.galtatix.homecloud.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CheckBox;

import com.galtatix.homecloud.etc.GlobalConstant;
import com.galtatix.homecloud.network.UtilityNet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Job 1: the launcher's splash leads to the root list; the daemons listen; no address: the warning. */
	@Test
	public void splashOpensRootListWithDaemonsAndWarning() {
		FileManagerActivity activity = AppHost.startFromSplash();
		assertTrue(AppHost.idleUntil(() -> AppHost.rows(activity).contains("Local"), 5000));
		assertEquals(GlobalConstant.IPMSG_DEFAULT_PORT, UtilityNet.msgSocket.getLocalPort());

		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		((CheckBox) warning.findViewById(R.id.warn_checkBox1)).setChecked(true);
		assertEquals(0, activity.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("show_warn_dialog", 1));
	}
}
