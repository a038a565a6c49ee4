/*
 * Runs the app's LAN messaging against a plain DatagramSocket on loopback that plays a peer.
 * Packets are text fields split on colons: version, packet number, user, host, flag and extra.
 * send writes to the app's port, next reads one packet, and await acks as a real peer would until
 * a wanted flag arrives. start points GlobalConstant.IPMSG_DEFAULT_PORT at the peer once the app
 * is up; tearDown exits the static Start and clears the users, so each test begins with no daemons
 * or devices.
 */
package com.galtatix.homecloud.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.NumberPicker;

import com.galtatix.homecloud.Start;
import com.galtatix.homecloud.etc.GlobalConstant;
import com.galtatix.homecloud.etc.GlobalVar;
import com.galtatix.homecloud.file.ConfigBlacklist;
import com.galtatix.homecloud.filemanager.AppHost;
import com.galtatix.homecloud.filemanager.FileManagerActivity;
import com.galtatix.homecloud.filemanager.R;
import com.galtatix.homecloud.util.NumberPickerDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
	/**
	 * With a packet number put in front, "1:100" + ENTRY splits into version 1, number 100, user
	 * Peer, host host, flag 1 and extra "Peer\0LanMsg".
	 */
	private static final String ENTRY = ":Peer:host:1:Peer\0LanMsg";
	private DatagramSocket peer;
	private FileManagerActivity app;
	/**
	 * 6519 is the channel 1 port; the channel test moves it to 6521 for channel 3, that is 6518
	 * plus the channel.
	 */
	private int appPort = 6519;

	@Before
	public void setUp() throws Exception {
		ShadowBuild.setModel("PhoneA");
		peer = new DatagramSocket();
		peer.setSoTimeout(3000);
	}

	@After
	public void tearDown() throws Exception {
		peer.close();
		// myStart is static, so without exiting it one test's daemons would outlive the test.
		Field f = FileManagerActivity.class.getDeclaredField("myStart");
		f.setAccessible(true);
		if (f.get(null) != null)
			((Start) f.get(null)).exit();
		f.set(null, null);
		GlobalVar.clearUsers();
	}

	private void start() {
		app = AppHost.startFromSplash();
		GlobalConstant.IPMSG_DEFAULT_PORT = peer.getLocalPort();
	}

	private void send(String s) throws IOException {
		peer.send(new DatagramPacket(s.getBytes(), s.length(), InetAddress.getLoopbackAddress(), appPort));
	}

	private String[] next() throws IOException {
		DatagramPacket p = new DatagramPacket(new byte[1500], 1500);
		peer.receive(p);
		// A limit of 6 keeps any colons in the extra field inside f[5].
		return new String(p.getData(), 0, p.getLength()).split(":", 6);
	}

	/** Next packet with this flag; like a real peer, acks every non-ack it reads. */
	private String[] await(int flag) throws IOException {
		String[] f;
		do {
			f = next();
			// The ack echoes the packet number in f[1] with flag 128, which also stops the app
			// resending that packet; the packet returned is acked too unless it is itself an ack.
			if (!f[4].equals("128"))
				send("1:" + f[1] + ":Peer:host:128:");
		} while (!f[4].equals("" + flag));
		return f;
	}

	/** Job 2: a peer's entry is acked, answered and listed by name; its exit unlists it. */
	@Test
	public void entryListedAndAnsweredExitRemoves() throws Exception {
		start();
		send("1:100" + ENTRY);
		assertEquals("100", await(128)[1]);
		assertEquals("PhoneA\0LanMsg", await(3)[5]);
		assertTrue(AppHost.idleUntil(() -> AppHost.rows(app).contains("Peer"), 3000));
		send("1:101:Peer:host:2:Peer");
		assertTrue(AppHost.idleUntil(() -> !AppHost.rows(app).contains("Peer"), 3000));
	}

	/** Job 2 rules: every packet acked with its number, a repeated number processed once, garbage dropped. */
	@Test
	public void ackedRepeatProcessedOnceGarbageDropped() throws Exception {
		start();
		// Garbage must get no ack at all: only the two acks for number 200 may arrive.
		send("garbage");
		send("1:200" + ENTRY);
		send("1:200" + ENTRY);
		List<String> got = new ArrayList<String>();
		peer.setSoTimeout(1500);
		try {
			while (true) {
				String[] f = next();
				got.add(f[4] + ":" + f[1]);
				if (f[4].equals("3"))
					send("1:" + f[1] + ":Peer:host:128:");
			}
		} catch (SocketTimeoutException e) {
		}
		assertEquals(Arrays.asList("128:200", "128:200"), got.stream().filter(s -> s.startsWith("128:")).collect(Collectors.toList()));
		// distinct folds resends of the same answer together, so one distinct number means the
		// repeated 200 was answered once.
		assertEquals(1, got.stream().filter(s -> s.startsWith("3:")).distinct().count());
	}

	/** Job 2 rule: a reliable send (the entry's answer) is sent again until acked, then no more. */
	@Test
	public void reliableSendRetriedUntilAcked() throws Exception {
		start();
		send("1:300" + ENTRY);
		await(128);
		String[] answer = next();
		// With no ack yet, the very next packet must be the same answer sent again.
		assertArrayEquals(answer, next());
		send("1:" + answer[1] + ":Peer:host:128:");
		peer.setSoTimeout(1500);
		try {
			fail(Arrays.toString(next()));
		} catch (SocketTimeoutException e) {
		}
	}

	/** Job 2: Scan in the root list announces again (this device given 127.0.0.1); a Wi-Fi disconnect clears the devices. */
	@Test
	public void scanAnnouncesDisconnectClears() throws Exception {
		start();
		GlobalVar.addUser("127.0.0.2", "Peer", "LanMsg", "host");
		GlobalVar.ALL_IP_ADDRESS.add("127.0.0.1");
		shadowOf(app).clickMenuItem(19); // MENU_REMOTE_REFRESH
		assertEquals("PhoneA\0LanMsg", await(1)[5]);
		NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, off));
		assertTrue(AppHost.idleUntil(() -> GlobalVar.getUserList().isEmpty(), 3000));
		assertEquals(1, AppHost.rows(app).size());
	}

	/** Job 23: BlackList.conf is loaded at start (valid addresses only), listed senders are ignored (no ack), the list saves and loads back. */
	@Test
	public void blacklistLoadedIgnoredSaved() throws Exception {
		File conf = new File(Environment.getExternalStorageDirectory(), ".LanMsg_ipMsg/BlackList.conf");
		conf.getParentFile().mkdirs();
		Files.write(conf.toPath(), "blacklist=127.0.0.1;10.0.0.300;10.1.2.3;10.7.8.9".getBytes());
		start();
		assertEquals(Arrays.asList("10.7.8.9", "10.1.2.3", "127.0.0.1"), GlobalVar.BLACK_LIST);
		send("1:500" + ENTRY);
		peer.setSoTimeout(1000);
		try {
			// A blacklisted sender gets not even an ack, so any packet within 1000 ms fails the
			// test.
			fail(Arrays.toString(next()));
		} catch (SocketTimeoutException e) {
		}
		assertNull(GlobalVar.getUser("127.0.0.1"));

		GlobalVar.BLACK_LIST.set(2, "10.4.5.6");
		List<String> kept = new ArrayList<String>(GlobalVar.BLACK_LIST);
		ConfigBlacklist.writeConfig();
		GlobalVar.BLACK_LIST.clear();
		ConfigBlacklist.readConfig();
		assertEquals(kept, GlobalVar.BLACK_LIST);
		peer.setSoTimeout(3000);
		send("1:501:Peer:host:2:Peer");
		assertEquals("501", await(128)[1]);
	}

	/** Job 21: Exit confirmed sends the leave message to known devices, empties the preview folder, saves the channel, then exits (caught). */
	@Test
	public void exitLeavesEmptiesPreviewSavesChannel() throws Exception {
		start();
		GlobalVar.addUser("127.0.0.1", "Peer", "LanMsg", "host");
		assertTrue(new File(GlobalVar.PREVIEW_PATH, "clip.mp4").createNewFile());
		shadowOf(app).clickMenuItem(20); // MENU_EXIT
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		int[] status = { -1 };
		// checkPermission allows everything so that only exit is caught: checkExit keeps the
		// status and throws, so System.exit does not end the test JVM, and the throw surfaces as
		// the RuntimeException caught below.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int s) {
				status[0] = s;
				throw new SecurityException("exit");
			}
		});
		try {
			confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		} catch (RuntimeException e) {
		} finally {
			System.setSecurityManager(null);
		}
		assertEquals(0, status[0]);
		// The leave message, flag 2 as the tests send for an exit, carries the model alone.
		assertEquals("PhoneA", await(2)[5]);
		assertEquals(0, new File(GlobalVar.PREVIEW_PATH).list().length);
		// No channel was chosen, so the saved value is channel 1; 0 as the read default shows it
		// was written.
		assertEquals(1, app.getSharedPreferences("setting", 0).getInt("channel", 0));
	}

	/** Job 19: Settings picks channel 3, the daemons restart on 6521 and ack there; out of range falls back to 1. */
	@Test
	public void channelRestartsDaemonsOnItsPort() throws Exception {
		start();
		shadowOf(app).clickMenuItem(14); // MENU_SETTINGS
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		((NumberPicker) picker.findViewById(R.id.number_picker)).setValue(3);
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(6521, UtilityNet.msgSocket.getLocalPort());
		// Set again after the restart so the app's sends still go to the peer.
		GlobalConstant.IPMSG_DEFAULT_PORT = peer.getLocalPort();
		appPort = 6521;
		send("1:400:Peer:host:2:Peer");
		assertEquals("400", await(128)[1]);

		Field f = FileManagerActivity.class.getDeclaredField("mChannelListener");
		f.setAccessible(true);
		((NumberPickerDialog.OnNumberSetListener) f.get(app)).onNumberSet(9);
		assertEquals(1, GlobalVar.CHANNEL);
		assertEquals(6519, UtilityNet.msgSocket.getLocalPort());
	}
}
