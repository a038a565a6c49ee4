package com.galtatix.homecloud.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.galtatix.homecloud.filemanager.util.gifOpenHelper;
import com.galtatix.homecloud.network.PreviewRecvingFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoAndAdTest {

	@Before
	public void noAdYet() throws Exception {
		Field adRun = FileManagerActivity.class.getDeclaredField("adRun");
		adRun.setAccessible(true);
		adRun.set(null, false);
	}

	/** Job 5: VideoPlayerActivity hands mp4/3gpp/quicktime to the platform player, the rest to Vitamio's. */
	@Test
	public void playerHandsOffByType() {
		String[][] cases = {{"a.mp4", "AndroidVideoViewActivity"}, {"b.3gp", "AndroidVideoViewActivity"},
				{"c.mov", "AndroidVideoViewActivity"}, {"d.avi", "VideoViewActivity"}, {"e.mkv", "VideoViewActivity"}};
		for (String[] c : cases) {
			Uri uri = Uri.fromFile(new File("/sdcard/" + c[0]));
			Activity player = Robolectric.buildActivity(VideoPlayerActivity.class,
					new Intent(Intent.ACTION_VIEW, uri)).setup().get();
			Intent next = shadowOf(player).getNextStartedActivity();
			assertEquals(c[0], "com.galtatix.homecloud.filemanager." + c[1], next.getComponent().getClassName());
			assertEquals(uri, next.getData());
			assertTrue(next.getBooleanExtra("com.galtatix.homecloud.extra_localplay", false));
			assertTrue(player.isFinishing());
		}
	}

	/** Job 5: a preview still arriving pauses near the received part, goes on after 5 MB more; Back cancels it. */
	@Test
	public void previewPausesResumesAndBackCancels() throws Exception {
		File video = new File(Environment.getExternalStorageDirectory(), "preview.avi");
		FileOutputStream out = new FileOutputStream(video);
		out.write(new byte[1000]);
		out.close();
		PreviewRecvingFile.mFileLen = 100 << 20;
		PreviewRecvingFile.mPreviewRecvingPercent = 5;
		PreviewRecvingFile.cancelSafe = false;
		VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(video))).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		player.onInfo(null, 901, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog buffering = ShadowDialog.getLatestDialog();
		assertTrue(buffering instanceof ProgressDialog && buffering.isShowing());

		PreviewRecvingFile.mPreviewRecvingPercent = 9;
		AppHost.idleUntil(() -> false, 600);
		assertTrue(buffering.isShowing());
		PreviewRecvingFile.mPreviewRecvingPercent = 11;
		assertTrue(AppHost.idleUntil(() -> !buffering.isShowing(), 3000));

		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(PreviewRecvingFile.cancelSafe);
		assertTrue(player.isFinishing());
	}

	private static boolean banner(Activity activity, Class<?> type) {
		ViewGroup layout = activity.findViewById(R.id.mainLayout);
		for (int i = 0; i < layout.getChildCount(); i++)
			if (type.isInstance(layout.getChildAt(i)))
				return true;
		return false;
	}

	/** Job 22: the list's MyAdView can't reach its feed: AdMob's banner joins the list; the update broadcast shows the update dialog. */
	@Test
	public void adMobBannerAndUpdateDialog() {
		FileManagerActivity activity = AppHost.startFromSplash();
		assertTrue(AppHost.idleUntil(() -> banner(activity, com.google.ads.AdView.class), 5000));

		Dialog warning = ShadowDialog.getLatestDialog();
		activity.sendBroadcast(new Intent(FileManagerActivity.ACTION_SHOW_UPDATE_DIALOG));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(warning, ShadowDialog.getLatestDialog());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** Job 22: in a Chinese locale the fallback banner is Youmi's. */
	@Test
	@Config(qualifiers = "zh")
	public void youmiBannerInChinese() {
		FileManagerActivity activity = AppHost.startFromSplash();
		assertTrue(AppHost.idleUntil(() -> banner(activity, net.youmi.android.AdView.class), 5000));
	}

	/** Job 22 (GIF ad): a 2-frame GIF gives frame 1 first, then frames and delays go round. */
	@Test
	public void gifFramesAndDelaysCycle() throws Exception {
		byte[] gif = new BigInteger("474946383961010001008000" + "00ff00000000ff"
				+ "21f9040005000000" + "2c00000000010001000002024401" + "00"
				+ "21f9040014000000" + "2c0000000001000100000202" + "4c0100" + "3b", 16).toByteArray();
		gifOpenHelper helper = new gifOpenHelper();
		helper.read(new ByteArrayInputStream(gif));
		Bitmap first = helper.getImage();
		assertEquals(0xffff0000, first.getPixel(0, 0));
		assertEquals(50, helper.nextDelay());
		assertEquals(0xff0000ff, helper.nextBitmap().getPixel(0, 0));
		assertEquals(200, helper.nextDelay());
		assertSame(first, helper.nextBitmap());
		assertEquals(50, helper.nextDelay());
	}
}
