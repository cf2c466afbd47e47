/*
 * Drives the clock activity under Robolectric. It saves a face and a 12- or 24-hour mode, builds
 * the activity, lets its timer read the faked time and pauses it, then checks the drawables and
 * rotations the face draws. It also checks that touch, trackball and the headset key each start
 * the speak service, and that the menu opens settings and the about box. Every test sets
 * controller, which the after-hook pauses.
 */
package com.garlaro.android.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class ClockScreenTest extends AppTestBase {
	private ActivityController<TalkingActivity> controller;

	@After
	public void pauseClock() {
		controller.pause();
	}

	private View clockView() {
		return ((ViewGroup) controller.get().findViewById(R.id.clockLayout)).getChildAt(0);
	}

	/** Starts the clock screen with the saved face, lets it read the time once, and stops its timer. */
	private View showClock(int clockType, boolean modeAmPm) throws InterruptedException {
		// The activity reads these when it is built, so they must be saved first.
		Settings.getInstance(app).setClockType(clockType);
		Settings.getInstance(app).setModeAmPm(modeAmPm);
		controller = Robolectric.buildActivity(TalkingActivity.class).setup();
		// Gives the repaint timer time to read the faked time once; pausing then freezes what
		// later draws show.
		Thread.sleep(300);
		controller.pause();
		return clockView();
	}

	@Test
	public void drawsTheSavedFaceAtTheCurrentTime() throws InterruptedException {
		setTime(15, 20);
		Settings.getInstance(app).setKeepBacklight(true);
		View clock = showClock(0, true);
		assertTrue(clock.getKeepScreenOn());
		String analog = draw(clock);
		assertTrue(analog, analog.contains("drawable/tarcza01 at"));
		// At 15:20 the hour hand turns 15 × 30 + 20 / 2 = 460 degrees, not reduced below 360, and
		// the minute hand 20 × 6 = 120.
		assertTrue(analog, analog.matches("(?s).*drawable/wskh01 .*rotate 460\\.0 .*"));
		assertTrue(analog, analog.matches("(?s).*drawable/wskm01 .*rotate 120\\.0 .*"));
		// The trailing space matches a whole name, not a longer one that begins with it.
		assertTrue(analog, analog.contains("drawable/wsks01 "));
		assertTrue(analog, analog.contains("drawable/srodek at"));

		String noSecondHand = draw(showClock(4, true));
		assertTrue(noSecondHand, noSecondHand.contains("drawable/wskm05 "));
		assertFalse(noSecondHand, noSecondHand.contains("drawable/wsks"));

		String segments = draw(showClock(8, false));
		// Face 8 in 24-hour mode shows 15:20 as the digits 1, 5, 2, 0, with no am or pm drawable.
		for (String digit : new String[] { "c1bs", "c5bs", "c2bs", "c0bs", "kropkibs" }) {
			assertTrue(segments, segments.contains("drawable/" + digit + " "));
		}
		assertFalse(segments, segments.contains("drawable/amb") || segments.contains("drawable/pmb"));

		String binary = draw(showClock(9, true));
		// Face 9 draws 20 cells, each full or empty, and at 15:20 some of them are full.
		assertEquals(binary, 20, count(binary, "drawable/binfull at") + count(binary, "drawable/binemp at"));
		assertTrue(binary, binary.contains("drawable/binfull at"));
	}

	private static void assertPmOnEveryDraw(View clock) {
		// Drawing twice checks that one draw leaves the PM marker and the hour digit 3 (15 less
		// 12) in place for the next.
		for (int i = 0; i < 2; i++) {
			String segments = draw(clock);
			assertTrue(segments, segments.contains("drawable/pma ") && segments.contains("drawable/c3as "));
			assertFalse(segments, segments.contains("drawable/ama "));
		}
	}

	@Test
	public void twelveHourClockStaysPmOnEveryDraw() throws InterruptedException {
		setTime(15, 20);
		assertPmOnEveryDraw(showClock(7, true));

		Settings.getInstance(app).setClockType(6); // the older view's number for the same face
		TalkView older = new TalkView(app);
		Thread.sleep(300);
		older.release();
		older.resume();
		// Not attached to a window, the view gets its 320 by 420 size here so draw can make a
		// bitmap.
		older.layout(0, 0, 320, 420);
		assertPmOnEveryDraw(older);
	}

	@Test
	public void touchTrackballAndHeadsetHookSpeak() throws Exception {
		controller = Robolectric.buildActivity(TalkingActivity.class).setup();
		clockView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		controller.get().dispatchTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		idle();
		// Touch, trackball and the headset key each give one intent; the null after the loop shows
		// there are exactly three.
		for (int i = 0; i < 3; i++) {
			Intent started = shadowOf(app).getNextStartedService();
			assertEquals(SpeakTimeService.class.getName(), started.getComponent().getClassName());
			assertEquals("com.garlaro.android.talking.SPEAK", started.getAction());
		}
		assertNull(shadowOf(app).getNextStartedService());
		// The lock is taken on the request itself, since no service is created here; the
		// before-hook drops it for the next test.
		assertTrue(wakeLockHeld());
	}

	private MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			if (title.equals(menu.getItem(i).getTitle().toString())) {
				return menu.getItem(i);
			}
		}
		// Failing here names the missing title instead of failing later on a null.
		throw new AssertionError("no menu item " + title);
	}

	@Test
	public void menuOpensSettingsAndAbout() {
		controller = Robolectric.buildActivity(TalkingActivity.class).setup();
		TalkingActivity activity = controller.get();
		activity.openOptionsMenu();
		Menu menu = shadowOf(activity).getOptionsMenu();

		activity.onOptionsItemSelected(item(menu, "Settings"));
		ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SettingsActivity.class.getName(), settings.intent.getComponent().getClassName());

		activity.onOptionsItemSelected(item(menu, "About"));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		assertEquals("Talking Clock 1.0", shadowOf(about).getTitle().toString());
		assertTrue(shadowOf(about).getMessage().toString().contains("Acme Clockworks"));
	}
}
