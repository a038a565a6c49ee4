/*
 * Robolectric tests of local browsing driven through the app's own screens. mk creates files and
 * folders under external storage, local starts from the splash screen and enters Local, and tap
 * and click act on the list and then settle. The tests check the sort order, sizes, path buttons,
 * the path box, Back, viewing files by MIME type with its toasts, and the help page chosen by
 * locale.
 */
package com.galtatix.homecloud.filemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	/**
	 * A negative size makes a folder; otherwise a file of that many zero bytes.
	 */
	static File mk(String path, int size) throws IOException {
		File f = new File(Environment.getExternalStorageDirectory(), path);
		f.getParentFile().mkdirs();
		if (size < 0)
			f.mkdirs();
		else
			try (FileOutputStream out = new FileOutputStream(f)) {
				out.write(new byte[size]);
			}
		return f;
	}

	/**
	 * Passes as soon as any adapter is set, and fails after 5 s without one.
	 */
	static void settle(ListActivity a) {
		assertTrue(AppHost.idleUntil(() -> a.getListAdapter() != null, 5000));
	}

	static FileManagerActivity local() {
		FileManagerActivity a = AppHost.startFromSplash();
		settle(a);
		tap(a, "Local");
		return a;
	}

	static void tap(ListActivity a, String name) {
		a.getListView().performItemClick(null, AppHost.rows(a).indexOf(name), 0);
		settle(a);
	}

	static void click(ListActivity a, View v) {
		v.performClick();
		settle(a);
	}

	static Intent started(ListActivity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** Job 3 and the sort rule: folders then files by name ignoring case, sizes, path buttons, path box, Back. */
	@Test
	public void browseLocalStorage() throws IOException {
		mk("Music", -1);
		mk("b.txt", 3000);
		mk("A.txt", 1);
		File deep = mk("docs/aaaaaaaaaa/bbbbbbbbbb/cccccccccc/dddddddddd/eeeeeeeeee/note.txt", 5).getParentFile();
		FileManagerActivity a = local();
		List<String> rows = AppHost.rows(a);
		// .LanMsg_ipMsg is dropped so that the check covers only the names this test made, plus
		// Homecloud.
		rows.remove(".LanMsg_ipMsg");
		// Folders come before files, and names sort ignoring case, so "A.txt" precedes "b.txt".
		assertEquals(Arrays.asList("docs", "Homecloud", "Music", "A.txt", "b.txt"), rows);
		// The last row is b.txt, whose info must be its 3000 bytes as the platform formats them.
		assertEquals(Formatter.formatFileSize(a, 3000), ((IconifiedText) a.getListAdapter().getItem(a.getListAdapter().getCount() - 1)).getInfo());

		tap(a, "docs");
		assertEquals(Arrays.asList("aaaaaaaaaa"), AppHost.rows(a));
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(a);
		assertTrue(AppHost.rows(a).contains("Music"));

		LinearLayout buttons = a.findViewById(R.id.directory_buttons);
		tap(a, "docs");
		// Inside docs there are three path buttons: the first goes back to the list holding Local,
		// the second to the storage root and the third to docs itself, as the clicks below show.
		assertEquals(3, buttons.getChildCount());
		click(a, buttons.getChildAt(0));
		assertTrue(AppHost.rows(a).contains("Local"));
		tap(a, "Local");
		tap(a, "docs");
		tap(a, "aaaaaaaaaa");
		click(a, buttons.getChildAt(2));
		assertEquals(Arrays.asList("aaaaaaaaaa"), AppHost.rows(a));
		click(a, buttons.getChildAt(1));
		assertTrue(AppHost.rows(a).contains("Music"));
		tap(a, "docs");
		click(a, buttons.getChildAt(2));
		EditText box = a.findViewById(R.id.directory_text);
		// mk on an existing folder only returns its path, which the box must show.
		assertEquals(mk("docs", -1).getPath(), box.getText().toString());
		box.setText(deep.getPath());
		// Typing a path and pressing the pick button jumps straight to that folder.
		click(a, a.findViewById(R.id.button_directory_pick));
		assertEquals(Arrays.asList("note.txt"), AppHost.rows(a));

		// Pressing again brings the buttons back; for this deep path the first button lists
		// dddddddddd, whose only entry is eeeeeeeeee.
		click(a, a.findViewById(R.id.button_directory_pick));
		assertEquals(View.VISIBLE, buttons.getVisibility());
		click(a, buttons.getChildAt(0));
		assertEquals(Arrays.asList("eeeeeeeeee"), AppHost.rows(a));
	}

	/** Job 4: a tap on a file views it with its MIME type; no app for it, or the file gone: a toast. */
	@Test
	public void tapOnFileViewsIt() throws IOException {
		File f = mk("a.txt", 4);
		FileManagerActivity a = local();
		tap(a, "a.txt");
		Intent view = started(a);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(f), view.getData());
		assertEquals("text/plain", view.getType());

		// With activity checks on, a VIEW that no app resolves must give the not-available toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		tap(a, "a.txt");
		assertEquals(a.getString(R.string.application_not_available), ShadowToast.getTextOfLatestToast());
		// The row is still listed after the delete, so the tap must report that the file no longer
		// exists.
		f.delete();
		tap(a, "a.txt");
		assertEquals(a.getString(R.string.error_file_does_not_exists), ShadowToast.getTextOfLatestToast());
	}

	/** Job 20: Help views the English page, or the Chinese one in a zh locale. */
	@Test
	public void helpOpensPageByLocale() {
		FileManagerActivity a = AppHost.startFromSplash();
		shadowOf(a).clickMenuItem(21); // MENU_HELP
		assertTrue(started(a).getDataString().endsWith("/android_help_en.htm"));
		// The default locale changes only for the second menu click, which must pick the Chinese
		// page.
		Locale.setDefault(Locale.CHINA);
		shadowOf(a).clickMenuItem(21);
		assertTrue(started(a).getDataString().endsWith("/android_help.htm"));
	}
}
