package com.galtatix.homecloud.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The start (README): runs the app as a phone does, from SplashActivity, with its storage in
 * -Dstorage and its device name in -Dname, for -Dseconds, printing the title and the list's rows
 * each time they change.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeCloudStart {

	@Test
	public void run() throws Exception {
		File storage = new File(System.getProperty("storage", "target/phone"));
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
		ShadowBuild.setModel(System.getProperty("name", "Phone"));
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 60);
		FileManagerActivity activity = AppHost.startFromSplash();
		String shown = "";
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			List<String> rows = AppHost.rows(activity);
			String now = activity.getTitle() + " " + rows;
			if (!now.equals(shown)) {
				System.out.println("title: " + activity.getTitle());
				for (String row : rows)
					System.out.println("  " + row);
				shown = now;
			}
			Thread.sleep(100);
		}
	}
}
