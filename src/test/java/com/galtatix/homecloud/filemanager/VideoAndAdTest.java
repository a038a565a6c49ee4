/*
 * Checks the video players and the ads. VideoPlayerActivity must pass each file to the player its
 * type needs and finish; VideoViewActivity and AndroidVideoViewActivity play a preview still being
 * received, pausing and resuming on the PreviewRecvingFile counters the tests set by hand; the
 * list's ads must fall back to a banner or animate a GIF fed through a local URL handler. Statics
 * such as adRun, the PreviewRecvingFile fields and feedServed outlive a test, so each test sets
 * those it relies on first.
 */
package com.galtatix.homecloud.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import com.galtatix.homecloud.filemanager.util.gifOpenHelper;
import com.galtatix.homecloud.network.PreviewRecvingFile;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoAndAdTest {

	@Before
	public void noAdYet() throws Exception {
		// adRun is static, so it is put back to false by reflection before each test and an
		// earlier test's value cannot carry over.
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
			// For every row of the table the hand-off keeps the URI, sets extra_localplay and
			// leaves the dispatching activity finishing.
			assertTrue(next.getBooleanExtra("com.galtatix.homecloud.extra_localplay", false));
			assertTrue(player.isFinishing());
		}
	}

	/** Job 5: a content: URI with no cursor, or no path in it, finishes the player, the cursor closed. */
	@Test
	public void contentUriWithoutPathFinishes() {
		Uri uri = Uri.parse("content://videos.example/1");
		Intent view = new Intent(Intent.ACTION_VIEW, uri);
		// No cursor is set for this URI yet, so the first launch covers the no-cursor case.
		assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class, view).setup().get().isFinishing());
		// A one-element array lets the anonymous cursor record close() in a variable the test can
		// still read.
		boolean[] closed = {false};
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() { return true; }
			public int getColumnIndex(String column) { return 0; }
			public String getString(int column) { return null; }
			public void close() { closed[0] = true; }
		});
		assertTrue(Robolectric.buildActivity(VideoPlayerActivity.class, view).setup().get().isFinishing());
		assertTrue(closed[0]);
	}

	/** A preview of 1000 bytes still arriving: 5% of 100 MB received. */
	static Intent preview(String name) throws Exception {
		File video = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(video);
		out.write(new byte[1000]);
		out.close();
		// 100 << 20 is 104857600 bytes (100 MB), so 5 % means 5 MB received, while the file on
		// disk stays 1000 bytes.
		PreviewRecvingFile.mFileLen = 100 << 20;
		PreviewRecvingFile.mPreviewRecvingPercent = 5;
		PreviewRecvingFile.cancelSafe = false;
		return new Intent(Intent.ACTION_VIEW, Uri.fromFile(video));
	}

	/** Job 5: a preview still arriving pauses near the received part, goes on after 5 MB more; Back cancels it. */
	@Test
	public void previewPausesResumesAndBackCancels() throws Exception {
		VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, preview("preview.avi")).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// The info callback with 901 is what opens the buffering dialog here; the test drives it
		// by hand with no player.
		player.onInfo(null, 901, 1);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog buffering = ShadowDialog.getLatestDialog();
		assertTrue(buffering instanceof ProgressDialog && buffering.isShowing());

		// 9 % is 4 MB past the 5 % at the pause, under the 5 MB needed, so after 600 ms of idling
		// the dialog must still show; at 11 % the 6 MB gain must close it within 3 s.
		PreviewRecvingFile.mPreviewRecvingPercent = 9;
		// A condition that is never true makes idleUntil just run the looper for the whole 600 ms.
		AppHost.idleUntil(() -> false, 600);
		assertTrue(buffering.isShowing());
		PreviewRecvingFile.mPreviewRecvingPercent = 11;
		assertTrue(AppHost.idleUntil(() -> !buffering.isShowing(), 3000));

		assertTrue(player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(PreviewRecvingFile.cancelSafe);
		assertTrue(player.isFinishing());
	}

	/** Job 5: a buffering player destroyed without Back polls no more: more data starts nothing. */
	@Test
	public void destroyedPreviewStopsPolling() throws Exception {
		ActivityController<VideoViewActivity> c = Robolectric.buildActivity(VideoViewActivity.class, preview("preview.avi")).setup();
		shadowOf(Looper.getMainLooper()).idle();
		c.get().onInfo(null, 901, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// surface_view is the io.vov.vitamio VideoView; only its suspend sets "Stopped" and its
		// start would set "Playing …", so the text shows no restart after the activity is gone.
		TextView view = c.get().findViewById(R.id.surface_view);
		c.pause().stop().destroy();
		PreviewRecvingFile.mPreviewRecvingPercent = 11;
		AppHost.idleUntil(() -> false, 600);
		assertEquals("Stopped", view.getText().toString());
	}

	/** Job 5 (platform player): a buffering stop goes back to where the user sought; at 100% it goes on; the user's pause holds. */
	@Test
	public void platformPreviewKeepsSeekAndPause() throws Exception {
		// The data source "v" gets a 100000 ms media info so ShadowMediaPlayer can prepare it; the
		// view's own duration is set to match.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("v"), new ShadowMediaPlayer.MediaInfo(100000, 0));
		AndroidVideoViewActivity player = Robolectric.buildActivity(AndroidVideoViewActivity.class, preview("preview.mp4")).setup().get();
		// From here a 4 MB transfer, half received; the seek to 20000 of 100000 ms lands 20 % into
		// the clip.
		PreviewRecvingFile.mFileLen = 4 << 20;
		PreviewRecvingFile.mPreviewRecvingPercent = 50;
		VideoView view = player.findViewById(R.id.videoview);
		shadowOf(view).setDuration(100000);
		MediaPlayer mp = new MediaPlayer();
		mp.setDataSource("v");
		shadowOf(view).getOnPreparedListener().onPrepared(mp);
		view.seekTo(20000);
		shadowOf(mp).invokeSeekCompleteListener();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		AppHost.idleUntil(() -> false, 400);
		// Dropping the share to 22 % must stop playback, and the position must stay at the 20000
		// the user sought.
		PreviewRecvingFile.mPreviewRecvingPercent = 22;
		assertTrue(AppHost.idleUntil(() -> !view.isPlaying(), 3000));
		assertEquals(20000, view.getCurrentPosition());

		PreviewRecvingFile.mPreviewRecvingPercent = 100;
		assertTrue(AppHost.idleUntil(view::isPlaying, 3000));
		// A pause by the user must not be undone by the polling: after 600 ms the view is still
		// not playing.
		view.pause();
		AppHost.idleUntil(() -> false, 600);
		assertFalse(view.isPlaying());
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

	/**
	 * The GIF's bytes come from hex digits through BigInteger; the test below fixes what each
	 * frame and delay must be.
	 */
	static final byte[] GIF = new BigInteger("474946383961010001008000" + "00ff00000000ff"
			+ "21f9040005000000" + "2c00000000010001000002024401" + "00"
			+ "21f9040014000000" + "2c0000000001000100000202" + "4c0100" + "3b", 16).toByteArray();

	/** Job 22 (GIF ad): a 2-frame GIF gives frame 1 first, then frames and delays go round. */
	@Test
	public void gifFramesAndDelaysCycle() throws Exception {
		gifOpenHelper helper = new gifOpenHelper();
		helper.read(new ByteArrayInputStream(GIF));
		Bitmap first = helper.getImage();
		assertEquals(0xffff0000, first.getPixel(0, 0));
		assertEquals(50, helper.nextDelay());
		assertEquals(0xff0000ff, helper.nextBitmap().getPixel(0, 0));
		assertEquals(200, helper.nextDelay());
		// assertSame shows that when the frames wrap around the helper hands back the Bitmap it
		// already made rather than a new one, and the 50 ms delay comes back with it.
		assertSame(first, helper.nextBitmap());
		assertEquals(50, helper.nextDelay());
	}

	/**
	 * volatile, as it is read on whatever thread opens the connection; while false every http
	 * fetch fails with UnknownHostException.
	 */
	static volatile boolean feedServed;

	static boolean gifThreadRuns() {
		// A thread counts as the GIF thread while any frame of its stack is MyAdView's run method.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().equals(MyAdView.class.getName()) && e.getMethodName().equals("run"))
					return true;
		return false;
	}

	/** Job 22 (GIF ad): the feed's GIF animates in the list; once the list is gone, its thread ends. */
	@Test
	public void gifAdStopsWithItsList() throws Exception {
		String feed = "<MimeTypes><type extension=\".pic\" mimetype=\"http://ads.example/ad.gif\"/>"
				+ "<type extension=\".ver\" mimetype=\"1.0\"/></MimeTypes>";
		// URL accepts a stream handler factory only once per JVM, so this one stays after the
		// test; feedServed set back to false in finally leaves later http fetches unreachable.
		// Protocols other than http get null and keep their default handler.
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") ? null : new URLStreamHandler() {
			protected URLConnection openConnection(URL u) {
				return new HttpURLConnection(u) {
					public InputStream getInputStream() throws IOException {
						if (!feedServed)
							throw new UnknownHostException(u.getHost());
						// Paths ending in .gif get the GIF bytes; any other path gets the feed,
						// whose .pic entry names the GIF's URL.
						return new ByteArrayInputStream(u.getPath().endsWith(".gif") ? GIF : feed.getBytes());
					}
					public void connect() {}
					public void disconnect() {}
					public boolean usingProxy() { return false; }
				};
			}
		});
		feedServed = true;
		try {
			ActivityController<FileManagerActivity> c = Robolectric.buildActivity(FileManagerActivity.class,
					PickTest.intent("org.openintents.action.PICK_FILE", null)).setup();
			MyAdView ad = c.get().findViewById(R.id.myadView);
			assertTrue(AppHost.idleUntil(() -> ad.imgView.getDrawable() != null && gifThreadRuns(), 5000));
			c.pause().stop().destroy();
			assertTrue(AppHost.idleUntil(() -> !gifThreadRuns(), 2000));
		} finally {
			feedServed = false;
		}
	}
}
