/*
 * Opens FileManagerActivity with OpenIntents pick actions and checks what it lists and returns: a
 * file extension or MIME filter, folders alone for a directory pick, title and button text taken
 * from the intent's extras, and the folder kept when the screen is recreated. pick and intent
 * build the screen, tap stands for the user, and choose presses the button and asserts the result
 * sent back.
 */
package com.galtatix.homecloud.filemanager;

import static com.galtatix.homecloud.filemanager.BrowseTest.mk;
import static com.galtatix.homecloud.filemanager.BrowseTest.settle;
import static com.galtatix.homecloud.filemanager.BrowseTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PickTest {

	File sub, txt;

	@Before
	public void files() throws IOException {
		// Mixed-case names (a.txt with B.TXT, c.png with d.JPG) make each filter prove it ignores
		// case; sub is the folder the directory pick and the recreate test browse into.
		sub = mk("sub", -1);
		txt = mk("a.txt", 1);
		mk("B.TXT", 1);
		mk("c.png", 1);
		mk("d.JPG", 1);
	}

	static FileManagerActivity pick(Intent intent) {
		FileManagerActivity p = Robolectric.buildActivity(FileManagerActivity.class, intent).setup().get();
		settle(p);
		return p;
	}

	static void choose(FileManagerActivity p, File expected) {
		Button b = p.findViewById(R.id.button_pick);
		// The button shows the BUTTON_TEXT extra that intent() puts in, so its text proves the
		// extra was read.
		assertEquals("Take", b.getText().toString());
		b.performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
		assertEquals(Uri.fromFile(expected), shadowOf(p).getResultIntent().getData());
		assertTrue(p.isFinishing());
	}

	static Intent intent(String action, String type) {
		// Data is the storage root, so every list starts there; a null type leaves only the action
		// and extras to filter by.
		return new Intent(action).setDataAndType(Uri.fromFile(Environment.getExternalStorageDirectory()), type)
				.putExtra("org.openintents.extra.TITLE", "Choose").putExtra("org.openintents.extra.BUTTON_TEXT", "Take");
	}

	/** Job 12 and the extension filter: PICK_FILE lists folders and *.txt (any case), returns the tapped file's URI. */
	@Test
	public void pickFileByExtension() {
		FileManagerActivity p = pick(intent("org.openintents.action.PICK_FILE", null).putExtra("FILE_EXTENSION", "txt"));
		assertEquals("Choose", p.getTitle());
		// Folders come first and stay listed under the filter, while c.png and d.JPG are left out.
		assertEquals(Arrays.asList("Homecloud", "sub", "a.txt", "B.TXT"), AppHost.rows(p));
		tap(p, "a.txt");
		choose(p, txt);
	}

	/** Rule: a MIME type filter with a wildcard lists only the files of that type. */
	@Test
	public void pickFileByMimeType() {
		FileManagerActivity p = pick(intent("org.openintents.action.PICK_FILE", "image/*"));
		assertEquals(Arrays.asList("Homecloud", "sub", "c.png", "d.JPG"), AppHost.rows(p));
	}

	/** Job 12: PICK_DIRECTORY (writable only) lists folders alone and returns the folder browsed to. */
	@Test
	public void pickDirectory() {
		FileManagerActivity p = pick(intent("org.openintents.action.PICK_DIRECTORY", null).putExtra("org.openintents.extra.WRITEABLE_ONLY", true));
		assertEquals(Arrays.asList("Homecloud", "sub"), AppHost.rows(p));
		tap(p, "sub");
		choose(p, sub);
	}

	/** Rule: recreated from its saved state, the screen lists the folder it was in. */
	@Test
	public void recreatedListsSameFolder() throws IOException {
		mk("sub/inner.txt", 1);
		ActivityController<FileManagerActivity> c = Robolectric.buildActivity(FileManagerActivity.class,
				intent("org.openintents.action.PICK_FILE", null)).setup();
		settle(c.get());
		tap(c.get(), "sub");
		// recreate hands the saved state to a new instance; its rows must be sub's, not the
		// root's.
		c.recreate();
		settle(c.get());
		assertEquals(Arrays.asList("inner.txt"), AppHost.rows(c.get()));
	}
}
