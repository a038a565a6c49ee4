/*
 * Drives the app through Robolectric and checks what a launch must give: the root list with its
 * Local row, the message socket bound to the default port, the warning dialog whose checkbox turns
 * it off, and a root list that lasts through a turn to landscape.
 */
package com.galtatix.homecloud.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;

import com.galtatix.homecloud.etc.GlobalConstant;
import com.galtatix.homecloud.network.UtilityNet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	/** Job 1: the launcher's splash leads to the root list; the daemons listen; no address: the warning. */
	@Test
	public void splashOpensRootListWithDaemonsAndWarning() {
		FileManagerActivity activity = AppHost.startFromSplash();
		// idleUntil keeps running the main looper until the condition holds or 5000 ms pass.
		assertTrue(AppHost.idleUntil(() -> AppHost.rows(activity).contains("Local"), 5000));
		assertEquals(GlobalConstant.IPMSG_DEFAULT_PORT, UtilityNet.msgSocket.getLocalPort());

		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		((CheckBox) warning.findViewById(R.id.warn_checkBox1)).setChecked(true);
		// Checking the box alone must store 0 under show_warn_dialog, read here with 1 as the
		// default, so no button press is needed.
		assertEquals(0, activity.getSharedPreferences("setting", Context.MODE_PRIVATE).getInt("show_warn_dialog", 1));
	}

	/** Rule: turning the phone keeps the root list running; the app does not exit. */
	@Test
	public void turningKeepsRootList() {
		ActivityController<FileManagerActivity> c = Robolectric.buildActivity(FileManagerActivity.class,
				new Intent(Intent.ACTION_MAIN)).setup();
		FileManagerActivity activity = c.get();
		RuntimeEnvironment.setQualifiers("+land");
		// configurationChange recreates an activity unless it handles the change itself, so
		// assertSame proves this one was kept.
		c.configurationChange();
		assertSame(activity, c.get());
		assertTrue(AppHost.idleUntil(() -> AppHost.rows(activity).contains("Local"), 5000));
	}
}
