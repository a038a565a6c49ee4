package com.galtatix.homecloud.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

/** Hosts the app in Robolectric as a phone starts it; shared by the tests and the start. */
public class AppHost {

	/** The launcher's way in: SplashActivity, then after 2 s the file list it opens. */
	public static FileManagerActivity startFromSplash() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		return Robolectric.buildActivity(FileManagerActivity.class, next).setup().get();
	}

	/** Runs the main looper until done holds or millis pass; the daemons post to it from their threads. */
	public static boolean idleUntil(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/** The names in the list, as the rows show them. */
	public static List<String> rows(android.app.ListActivity activity) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = activity.getListAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++)
			names.add(((IconifiedText) adapter.getItem(i)).getText());
		return names;
	}
}
