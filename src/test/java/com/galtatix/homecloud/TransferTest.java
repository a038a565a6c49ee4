/*
 * End-to-end transfer tests in which the app talks to itself over loopback. Setup exits any
 * previous static Start, fixes the port, starts the app from its splash screen and sends an entry
 * packet to itself, so its own user appears as a device. Each test writes files under ROOT_PATH,
 * drives the device screens, context menus and folder picker, and then polls with idleUntil for
 * rows, dialogs, toasts or file contents. header and device fake a peer's folder stream for the
 * stream-rule test, and offer registers a file list under a chosen address to test the pull
 * checks.
 */
package com.galtatix.homecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;

import com.galtatix.homecloud.etc.Command;
import com.galtatix.homecloud.etc.FileLinkList;
import com.galtatix.homecloud.etc.GlobalConstant;
import com.galtatix.homecloud.etc.GlobalVar;
import com.galtatix.homecloud.etc.UtilityGlobal;
import com.galtatix.homecloud.filemanager.AppHost;
import com.galtatix.homecloud.filemanager.FileManagerActivity;
import com.galtatix.homecloud.filemanager.R;
import com.galtatix.homecloud.network.PreviewRecvingFile;
import com.galtatix.homecloud.network.UtilityNet;
import com.galtatix.homecloud.util.PreviewDialog;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The device is the app itself at 127.0.0.1; each test restarts the (static) daemons for its own screen. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
	/**
	 * Loopback, so the same app is both the sender and the device it browses.
	 */
	static final String PEER = "127.0.0.1";
	FileManagerActivity main;
	File root;

	@Before
	public void start() throws Exception {
		// The static myStart field is private, so reflection reads it, exits the previous test's
		// instance and clears it before a new start.
		Field f = FileManagerActivity.class.getDeclaredField("myStart");
		f.setAccessible(true);
		if (f.get(null) != null)
			((Start) f.get(null)).exit();
		f.set(null, null);
		// A fixed port for the daemons and the direct sends; cutSplitAndRefusedStreams later
		// points it at its fake device.
		GlobalConstant.IPMSG_DEFAULT_PORT = 6519;
		// Clears a static left by an earlier test.
		GlobalVar.mFileList2Download = null;
		main = AppHost.startFromSplash();
		root = new File(GlobalVar.ROOT_PATH);
		// Sending this entry packet to the app's own address is what puts its user on the device
		// list; setup waits up to 5 s for that row.
		Command entry = new Command(1);
		entry.setAdditional(GlobalVar.USER_NAME + "\0LanMsg");
		UtilityNet.sendUdpPacketDirect(entry, PEER);
		assertTrue(AppHost.idleUntil(() -> AppHost.rows(main).contains(GlobalVar.USER_NAME), 5000));
	}

	@Test // Job 14: a device's root comes in chunks, folders then files; a folder is entered; Refresh asks again
	public void browseDevice() throws Exception {
		// The expected listing is exact: the three folders first, then the twelve files fa.txt to
		// fl.txt (c runs from 'a' to 'l').
		List<String> want = new ArrayList<String>(Arrays.asList(".LanMsg_ipMsg", "Dir", "Homecloud"));
		for (char c = 'a'; c < 'm'; c++)
			want.add(write(new File(root, "f" + c + ".txt"), "x").getName());
		write(new File(root, "Dir/in.txt"), "x");
		tap(main, GlobalVar.USER_NAME);
		assertTrue(AppHost.idleUntil(() -> AppHost.rows(main).equals(want), 8000));
		tap(main, "Dir");
		assertTrue(AppHost.idleUntil(() -> AppHost.rows(main).equals(Arrays.asList("in.txt")), 5000));
		write(new File(root, "Dir/new.txt"), "x");
		// new.txt, written after Dir was listed, must appear only after the refresh asks the
		// device again.
		main.onOptionsItemSelected(new RoboMenuItem(19)); // MENU_REMOTE_REFRESH
		assertTrue(AppHost.idleUntil(() -> AppHost.rows(main).equals(Arrays.asList("in.txt", "new.txt")), 5000));
	}

	@Test // Job 13: Send to the device; it is offered the file (603), its user says yes, picks a folder and pulls it
	public void sendFileToDevice() throws Exception {
		write(new File(root, "send.bin"), "payload");
		File got = new File(root, "got");
		got.mkdir();
		// A second activity built from the same intent acts as the sender, while main keeps the
		// device side that answers the offer.
		FileManagerActivity sender = Robolectric.buildActivity(FileManagerActivity.class, main.getIntent()).setup().get();
		tap(sender, "Local");
		assertTrue(AppHost.idleUntil(() -> AppHost.rows(sender).contains("send.bin"), 5000));
		context(sender, 8, "send.bin"); // MENU_SEND
		AlertDialog devices = (AlertDialog) ShadowDialog.getLatestDialog();
		// Picks the first device in the list and confirms it.
		shadowOf(devices).clickOnItem(0);
		devices.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// A new latest dialog means the receiving side has shown its offer; its positive button
		// accepts.
		assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() != devices, 5000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pick(got);
		assertTrue(arrived(new File(got, "send.bin"), "payload"));
	}

	@Test // Job 15: Download a device's file and folder: each arrives in the picked folder, the folder whole
	public void downloadFromDevice() throws Exception {
		write(new File(root, "r/doc.txt"), "abc");
		write(new File(root, "r/tree/top.txt"), "top");
		write(new File(root, "r/tree/sub/deep.txt"), "deep");
		File dl = new File(root, "dl");
		dl.mkdir();
		// Enters the device's root and waits until the named row is listed.
		openDevice("r");
		tap(main, "r");
		assertTrue(AppHost.idleUntil(() -> AppHost.rows(main).contains("doc.txt"), 5000));
		context(main, 17, "doc.txt"); // MENU_REMOTE_DOWNLOAD
		pick(dl);
		assertTrue(arrived(new File(dl, "doc.txt"), "abc"));
		// The same menu on a folder must bring the whole tree, subfolder included.
		context(main, 17, "tree");
		pick(dl);
		assertTrue(arrived(new File(dl, "tree/top.txt"), "top") && arrived(new File(dl, "tree/sub/deep.txt"), "deep"));
	}

	@Test // Job 16: a tap on a device's file: progress dialog, the file in ROOT/Homecloud, then a VIEW of it, or a toast
	public void previewDeviceFile() throws Exception {
		write(new File(root, "note.txt"), "hello");
		write(new File(root, "none.txt"), "x");
		openDevice("note.txt");
		tap(main, "note.txt");
		// The progress dialog must appear before the file lands in Homecloud under the root.
		assertTrue(AppHost.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof PreviewDialog, 5000));
		File got = new File(root, "Homecloud/note.txt");
		assertTrue(arrived(got, "hello"));
		assertTrue(AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(got), view.getData());
		assertEquals("text/plain", view.getType());
		// With activity checks on, a VIEW intent that nothing resolves throws, and the app must
		// show the not-available toast instead.
		shadowOf(main.getApplication()).checkActivities(true); // no viewer: a toast
		tap(main, "none.txt");
		assertTrue(AppHost.idleUntil(() -> ShadowToast.showedToast(main.getString(R.string.application_not_available)), 5000));
	}

	@Test // Job 17: Upload on a device's folder, a local file picked: the device pulls it into that folder
	public void uploadFileToDeviceFolder() throws Exception {
		File src = write(new File(root, "loc/up.bin"), "upload");
		new File(root, "box").mkdir();
		openDevice("box");
		context(main, 16, "box"); // MENU_REMOTE_UPLOAD
		pick(src);
		assertTrue(arrived(new File(root, "box/up.bin"), "upload"));
	}

	@Test // Job 18 and the ':' escape: Upload folder: the device pulls the whole tree; "a:b" arrives as "a:b"
	public void uploadFolderToDevice() throws Exception {
		File tree = new File(root, "loc/tree");
		// The name holds ':', the same character that ends each header field, so it must survive
		// the escape and arrive unchanged.
		write(new File(tree, "a:b"), "colon");
		write(new File(tree, "sub/c.txt"), "deep");
		new File(root, "box").mkdir();
		openDevice("box");
		context(main, 18, "box"); // MENU_REMOTE_UPLOAD_DIR
		pick(tree);
		assertTrue(arrived(new File(root, "box/tree/a:b"), "colon") && arrived(new File(root, "box/tree/sub/c.txt"), "deep"));
	}

	@Test // Rules: a put outside the root, a received "..", a pull from another address than the list's: refused
	public void pathAndPeerChecks() throws Exception {
		File src = write(new File(root, "s.txt"), "hello");
		File in = new File(root, "in");
		File out = new File(root, "../x");
		in.mkdir();
		out.mkdir();
		// "/../x" climbs out of the root and must be refused, while "/in" must be accepted; only
		// in/s.txt may appear.
		UtilityGlobal.putFiles(PEER, new String[] { src.getPath() }, "/../x");
		UtilityGlobal.putFiles(PEER, new String[] { src.getPath() }, "/in");
		FileLinkList evil = offer(PEER, src, "../e.txt"), other = offer("127.0.0.2", src, "o.txt");
		new RecvingFile(evil, 1, in.getPath(), main.currentHandler, true);
		new RecvingFile(other, 1, in.getPath(), main.currentHandler, true);
		assertTrue(arrived(new File(in, "s.txt"), "hello"));
		// Both refused pulls must still end as transferred, with nothing written.
		assertTrue(AppHost.idleUntil(() -> evil.isTransfered() && other.isTransfered(), 5000));
		assertFalse(new File(out, "s.txt").exists());
		assertFalse(new File(root, "e.txt").exists());
		assertFalse(new File(in, "o.txt").exists());
	}

	@Test // Rules: a file or folder cut short fails; a header split across reads or ending at its last colon is read; a refused pull fails
	public void cutSplitAndRefusedStreams() throws Exception {
		File in = new File(root, "in");
		in.mkdir();
		// As traced in header, the file entry is "15:f.txt:2:1:0:" followed by its two content
		// bytes "ok".
		String file = header("f.txt", 2, 1, ":0:") + "ok", up = header(".", 0, 3, ":0:");
		// Replies in pull order: five bytes for cut.bin; d0 without the trailing entry; d1 with
		// its header split after "d1:" into two writes; d2 with its header ending at the last
		// colon.
		ServerSocket device = device("12345", header("d0", 0, 2, ":0:") + file, header("d1", 0, 2, ":0:").replace("d1:", "d1:|") + file + up, header("d2", 0, 2, ":") + file + up);
		// From here on, pulls go to the fake device on its ephemeral port.
		GlobalConstant.IPMSG_DEFAULT_PORT = device.getLocalPort();
		new RecvingFile(FileLinkList.createFileLinkList("0:cut.bin:a:0:1:", PEER, 1), 1, in.getPath(), main.currentHandler, true);
		assertTrue(AppHost.idleUntil(() -> ShadowToast.showedToast(main.getString(R.string.error_recv_file, in + "/cut.bin")), 5000));
		new RecvingFile(FileLinkList.createFileLinkList("0:d0:0:0:2:", PEER, 2), 1, in.getPath(), main.currentHandler, true);
		assertTrue(arrived(new File(in, "d0/f.txt"), "ok"));
		new RecvingFile(FileLinkList.createFileLinkList("0:d1:0:0:2:", PEER, 2), 1, in.getPath(), main.currentHandler, true);
		assertTrue(arrived(new File(in, "d1/f.txt"), "ok"));
		new RecvingFile(FileLinkList.createFileLinkList("0:d2:0:0:2:", PEER, 3), 1, in.getPath(), main.currentHandler, true);
		assertTrue(arrived(new File(in, "d2/f.txt"), "ok"));
		// With the fake device closed, the next pulls are refused, and the error toast names the
		// target folder.
		device.close();
		new RecvingFile(FileLinkList.createFileLinkList("0:gone.txt:1:0:1:", PEER, 4), 1, in.getPath(), main.currentHandler, true);
		assertTrue(AppHost.idleUntil(() -> ShadowToast.showedToast(main.getString(R.string.error_recv_file, in.getPath())), 5000));
		// A preview whose pull is refused must close this dialog and show the error toast for
		// PREVIEW_PATH.
		PreviewDialog dialog = new PreviewDialog(main, null, 0, 1, 100, R.string.title_preview_buffering);
		dialog.show();
		new PreviewRecvingFile(main, FileLinkList.createFileLinkList("0:gone.txt:1:0:1:", PEER, 5), 1, GlobalVar.PREVIEW_PATH, main.currentHandler, true, dialog);
		assertTrue(AppHost.idleUntil(() -> !dialog.isShowing() && ShadowToast.showedToast(main.getString(R.string.error_recv_file, GlobalVar.PREVIEW_PATH)), 5000));
		// d0's stream ended without its final entry, so no completion toast may name it.
		assertFalse(ShadowToast.showedToast(main.getString(R.string.info_recv_complete, in + "/d0"))); // a folder cut short
	}

	/** A folder-transfer header as a device writes it, its last field ended by tail. */
	static String header(String name, long len, int kind, String tail) {
		String cont = ":" + name + ":" + Long.toHexString(len) + ":" + kind + tail;
		// The leading hex counts cont plus 8: for "f.txt", length 2, kind 1 and tail ":0:", cont
		// is ":f.txt:2:1:0:" (13 chars), so 21 gives "15".
		return Integer.toHexString(cont.length() + 8) + cont;
	}

	/** A device that answers each pull with the next reply, sent in the parts that '|' splits it into. */
	static ServerSocket device(String... replies) throws Exception {
		// Port 0 takes any free port; the caller reads it back with getLocalPort.
		ServerSocket server = new ServerSocket(0);
		new Thread(() -> {
			// Each reply serves one accepted connection in order, so the test's pulls must come in
			// the same order.
			for (String reply : replies)
				try (Socket s = server.accept()) {
					s.setSoTimeout(3000);
					for (String part : reply.split("\\|")) {
						s.getOutputStream().write(part.getBytes());
						s.getOutputStream().flush();
						// The pause lets each part arrive in a separate read, which is how the
						// split-header case is exercised.
						Thread.sleep(300);
					}
					// Ends the reply stream, then drains the input until the client closes, so the
					// socket stays open while the client still reads.
					s.shutdownOutput();
					s.getInputStream().transferTo(OutputStream.nullOutputStream());
				} catch (Exception e) {
				}
		}).start();
		return server;
	}

	static FileLinkList offer(String keptIp, File src, String name) {
		Command com = new Command(0);
		// The registered list holds the real path under keptIp; the returned one shares the packet
		// number but names the given file on PEER.
		GlobalVar.addFileList(FileLinkList.createFileLinkList("0:" + src.getPath() + ":5:0:1:", keptIp, com.getPacketNo()));
		return FileLinkList.createFileLinkList("0:" + name + ":5:0:1:", PEER, com.getPacketNo());
	}

	void openDevice(String row) {
		tap(main, GlobalVar.USER_NAME);
		assertTrue(AppHost.idleUntil(() -> AppHost.rows(main).contains(row), 5000));
	}

	static void tap(FileManagerActivity a, String row) {
		// A missing row gives -1, which is passed on as the click position.
		int p = AppHost.rows(a).indexOf(row);
		a.getListView().performItemClick(null, p, p);
	}

	static void context(FileManagerActivity a, int id, String row) {
		int p = AppHost.rows(a).indexOf(row);
		// onContextItemSelected reads the row from getMenuInfo, so the menu item is overridden to
		// return the row's position.
		a.onContextItemSelected(new RoboMenuItem(id) {
			@Override
			public ContextMenuInfo getMenuInfo() {
				return new AdapterContextMenuInfo(null, p, p);
			}
		});
	}

	void pick(File f) {
		assertTrue(AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 5000));
		Intent req = shadowOf(main).getNextStartedActivity();
		// A picker screen is built from the captured request with the chosen file as its data; its
		// pick button's result is fed back to main as RESULT_OK.
		FileManagerActivity p = Robolectric.buildActivity(FileManagerActivity.class, new Intent(req).setData(Uri.fromFile(f))).setup().get();
		p.findViewById(R.id.button_pick).performClick();
		shadowOf(main).receiveResult(req, Activity.RESULT_OK, shadowOf(p).getResultIntent());
	}

	static File write(File f, String s) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), s.getBytes());
		return f;
	}

	static boolean arrived(File f, String s) {
		// Polls for up to 8 s until the file holds exactly s; a read that fails, such as on a file
		// not there yet, counts as not arrived.
		return AppHost.idleUntil(() -> {
			try {
				return s.equals(new String(Files.readAllBytes(f.toPath())));
			} catch (Exception e) {
				return false;
			}
		}, 8000);
	}
}
