/*
 * Robolectric tests of the local file operations: new folder, rename, delete, move, copy and the
 * multi-select screen. RealShowDialog makes showDialog run Android's own code, so the activity's
 * dialogs are created and prepared as on a device. ctx fires a context-menu item on a named row,
 * answer fills the folder-name field and presses the positive button, and result returns a picked
 * folder to an activity. The static request carries the multi-select intent from multi to the
 * test, which hands the screen's result back to the list.
 */
package com.galtatix.homecloud.filemanager;

import static com.galtatix.homecloud.filemanager.BrowseTest.local;
import static com.galtatix.homecloud.filemanager.BrowseTest.mk;
import static com.galtatix.homecloud.filemanager.BrowseTest.settle;
import static com.galtatix.homecloud.filemanager.BrowseTest.started;
import static com.galtatix.homecloud.filemanager.BrowseTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileOperationsTest.RealShowDialog.class)
public class FileOperationsTest {

	/** Activity.showDialog as Android runs it (onPrepareDialog after the dialog's onCreate, at each show). */
	@Implements(Activity.class)
	public static class RealShowDialog extends ShadowActivity {
		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			// Calls Activity.showDialog directly, skipping the shadow's own version, so
			// onCreateDialog and onPrepareDialog run in the platform's order.
			return Shadow.directlyOn(realActivity, Activity.class, "showDialog", ClassParameter.from(int.class, id), ClassParameter.from(Bundle.class, args));
		}
	}

	/**
	 * Set by multi, so the test can later return the multi-select screen's result to the list that
	 * started it.
	 */
	static Intent request;

	static void ctx(FileManagerActivity a, int id, String name) {
		// The row's list position is the one thing the menu handlers read from this info.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, AppHost.rows(a).indexOf(name), 0);
		a.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				return info;
			}
		});
	}

	static void answer(ListActivity a, String text) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		// Confirm dialogs have no name to type, so null leaves the field alone and only presses
		// the button.
		if (text != null)
			((EditText) d.findViewById(R.id.foldername)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle(a);
	}

	static void toast(Activity a, int id) {
		assertEquals(a.getString(id), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Stands in for the folder picker returning dir with RESULT_OK.
	 */
	static void result(Activity a, Intent request, File dir) {
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
	}

	/** Job 6: New folder is made and entered; an empty name does nothing; a failure toasts. */
	@Test
	public void newFolder() throws IOException {
		mk("a.txt", 1);
		FileManagerActivity a = local();
		List<String> rows = AppHost.rows(a);
		shadowOf(a).clickMenuItem(5); // MENU_NEW_FOLDER
		answer(a, "");
		// An empty name must make no folder, show no toast at all and leave the rows unchanged.
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(rows, AppHost.rows(a));
		shadowOf(a).clickMenuItem(5);
		// The name of an existing file cannot become a folder, so the error toast is expected.
		answer(a, "a.txt");
		toast(a, R.string.error_creating_new_folder);
		shadowOf(a).clickMenuItem(5);
		answer(a, "new");
		// A new folder is entered at once: its list is empty and the last path button carries its
		// name.
		assertTrue(AppHost.rows(a).isEmpty());
		LinearLayout buttons = a.findViewById(R.id.directory_buttons);
		assertEquals("new", ((TextView) buttons.getChildAt(buttons.getChildCount() - 1)).getText());
		assertTrue(mk("new", -1).isDirectory());
	}

	/** Job 7 and its rule: a new name without an extension keeps the old one's. */
	@Test
	public void renameKeepsExtension() throws IOException {
		File f = mk("a.txt", 1);
		FileManagerActivity a = local();
		ctx(a, 7, "a.txt"); // MENU_RENAME
		// "b" has no extension, so the file becomes b.txt.
		answer(a, "b");
		assertFalse(f.exists());
		assertTrue(AppHost.rows(a).contains("b.txt"));
		toast(a, R.string.file_renamed);
	}

	/** Job 8: Delete, confirmed, removes a folder with its contents. */
	@Test
	public void deleteFolderRecursively() throws IOException {
		File d = mk("d/e/f.txt", 1).getParentFile().getParentFile();
		FileManagerActivity a = local();
		ctx(a, 6, "d"); // MENU_DELETE
		answer(a, null);
		// The delete finishes after the dialog closes, so the test polls up to 5 s for its toast
		// before checking the folder is gone.
		assertTrue(AppHost.idleUntil(() -> a.getString(R.string.folder_deleted).equals(ShadowToast.getTextOfLatestToast()), 5000));
		settle(a);
		assertFalse(d.exists());
		assertFalse(AppHost.rows(a).contains("d"));
	}

	/** Job 9: Move picks the folder on the app's own PICK_DIRECTORY screen, then moves the file there. */
	@Test
	public void moveThroughPickDirectory() throws IOException {
		File f = mk("a.txt", 2);
		File dest = mk("dest", -1);
		FileManagerActivity a = local();
		ctx(a, 10, "a.txt"); // MENU_MOVE
		Intent pick = started(a);
		assertEquals("org.openintents.action.PICK_DIRECTORY", pick.getAction());
		// The app's own picker screen is built from the captured intent; after dest is tapped, the
		// pick button's code and intent go back to the list.
		FileManagerActivity p = Robolectric.buildActivity(FileManagerActivity.class, new Intent(pick)).setup().get();
		settle(p);
		tap(p, "dest");
		p.findViewById(R.id.button_pick).performClick();
		shadowOf(a).receiveResult(pick, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
		settle(a);
		assertFalse(f.exists());
		assertEquals(2, new File(dest, "a.txt").length());
		assertFalse(AppHost.rows(a).contains("a.txt"));
		toast(a, R.string.file_moved);
	}

	/** Job 10 and the unique-name rule: copies into a folder holding the name are "Copy of x", then "Copy (2) of x". */
	@Test
	public void copyUnderUniqueName() throws IOException {
		File f = mk("a.txt", 2);
		FileManagerActivity a = local();
		// Copying into the folder that already holds the file: the first copy is "Copy of a.txt"
		// and the second, with that name now taken, is "Copy (2) of a.txt".
		for (String name : new String[] { "Copy of a.txt", "Copy (2) of a.txt" }) {
			ctx(a, 11, "a.txt"); // MENU_COPY
			result(a, started(a), f.getParentFile());
			settle(a);
			assertEquals(2, new File(f.getParent(), name).length());
			toast(a, R.string.file_copied);
		}
	}

	static FileManagerActivity multi(FileManagerActivity a, String... names) {
		shadowOf(a).clickMenuItem(15); // MENU_MULTI_SELECT
		request = started(a);
		// The multi-select screen is a new activity built from the started intent, and the listed
		// names are tapped to select them.
		FileManagerActivity m = Robolectric.buildActivity(FileManagerActivity.class, new Intent(request)).setup().get();
		settle(m);
		for (String name : names)
			tap(m, name);
		return m;
	}

	/** Job 11: the MULTI_SELECT screen moves, copies and deletes the rows tapped; nothing selected: a toast. */
	@Test
	public void multiSelectActsOnSelectedRows() throws IOException {
		File v = mk("v.txt", 1), w = mk("w.txt", 1), x = mk("x.txt", 1), y = mk("y.txt", 1), dest = mk("dest", -1);
		FileManagerActivity a = local();
		FileManagerActivity m = multi(a);
		// Delete with nothing selected must toast and leave the screen open.
		m.findViewById(R.id.button_delete).performClick();
		toast(m, R.string.error_selection);
		assertFalse(m.isFinishing());

		m = multi(a, "x.txt", "y.txt");
		m.findViewById(R.id.button_move).performClick();
		result(m, started(m), dest);
		// Only the tapped rows move: x and y land in dest, while w stays.
		assertTrue(new File(dest, "x.txt").exists() && new File(dest, "y.txt").exists() && !x.exists() && w.exists());
		assertTrue(m.isFinishing());
		// The list refreshes only once the multi-select screen's result comes back, after which
		// x.txt is gone.
		shadowOf(a).receiveResult(request, Activity.RESULT_OK, shadowOf(m).getResultIntent());
		settle(a);
		assertFalse(AppHost.rows(a).contains("x.txt"));

		m = multi(a, "v.txt", "w.txt");
		m.findViewById(R.id.button_copy).performClick();
		result(m, started(m), dest);
		assertTrue(new File(dest, "v.txt").exists() && new File(dest, "w.txt").exists() && w.exists());
		toast(m, R.string.file_copied);

		// A selected folder is deleted along with its contents, so dest, which now holds the
		// earlier copies, disappears with w.
		m = multi(a, "w.txt", "dest");
		m.findViewById(R.id.button_delete).performClick();
		answer(m, null);
		assertFalse(w.exists() || dest.exists());
		toast(m, R.string.file_deleted);
	}
}
