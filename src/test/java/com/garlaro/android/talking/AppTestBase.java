/*
 * Resets the app's cached statics by reflection before each test and restores the default time
 * zone after it. The statics are the settings, the widget configs, the service's wake lock and
 * speaking flag, and the recorded analytics lists. The helpers fake the local time, run the main
 * looper and describe what a view draws.
 */
package com.garlaro.android.talking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Resets the app's static state between tests, and sets the clock. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	/**
	 * JUnit builds a new instance for each test method, so this holds the zone from before any
	 * setTime call.
	 */
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void resetApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		setStatic(Settings.class, "settings", null);
		setStatic(WidgetConfig.class, "configs", new HashMap<Integer, WidgetConfig>());
		setStatic(SpeakTimeService.class, "lockStatic", null);
		SpeakTimeService.setSpeaking(false);
		FlurryAgent.events.clear();
		FlurryAgent.parameters.clear();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	protected static Field field(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
		field(type, name).set(null, value);
	}

	/** Whether SpeakTimeService's static wake lock is held. */
	protected static boolean wakeLockHeld() throws Exception {
		PowerManager.WakeLock lock = (PowerManager.WakeLock) field(SpeakTimeService.class, "lockStatic").get(null);
		return lock != null && lock.isHeld();
	}

	/** Moves the default time zone so that the local time now is hour:minute. */
	protected static void setTime(int hour, int minute) throws InterruptedException {
		long intoMinute = System.currentTimeMillis() % 60000;
		// Sleeping to 100 ms past the next minute keeps later reads in the minute set here; at
		// 55000 ms in, it sleeps 5100 ms.
		if (intoMinute > 50000) {
			Thread.sleep(60100 - intoMinute); // keep off the minute's edge
		}
		long utc = System.currentTimeMillis() / 60000 % 1440;
		// Java's remainder can be negative, hence the added 1440; the next lines shift the range
		// to -719..720. At 22:00 UTC wanting 15:20: 920 - 1320 = -400, which becomes 1040, then
		// -400, so GMT-06:40.
		long offset = ((hour * 60 + minute - utc) % 1440 + 1440) % 1440;
		if (offset > 720) {
			offset -= 1440;
		}
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
				offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static int count(String text, String part) {
		// Limit -1 keeps trailing empty strings, so the piece count less one counts every match
		// even at the end; part is read as a regular expression.
		return text.split(part, -1).length - 1;
	}

	/** What the view draws: each bitmap by resource name, with its place or matrix. */
	protected static String draw(View view) {
		// Needs a laid-out view, since createBitmap rejects a zero width or height.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return shadowOf(bitmap).getDescription();
	}
}
