/*
 * Exercises the home-screen widget under Robolectric's widget manager. The configuration screen
 * loads and saves a widget's settings under keys suffixed with its id, and the minute tick
 * broadcast redraws each widget with its own face and click behavior. The provider starts the
 * repeating tick with the first widget, forgets a deleted widget's keys and cancels the tick when
 * the last widget goes. Drawn output is read back from the bitmap each image view holds.
 */
package com.garlaro.android.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

public class WidgetTest extends AppTestBase {
	private ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(app));
	}

	private ImageView image(int widgetId) {
		// Reads the view the manager built from the widget's last update.
		return widgets().getViewFor(widgetId).findViewById(R.id.widget_imageview);
	}

	private String drawn(int widgetId) {
		// Each update sets a bitmap on the image view, so its description lists what the face
		// drew.
		return shadowOf(((BitmapDrawable) image(widgetId).getDrawable()).getBitmap()).getDescription();
	}

	@Test
	public void configurationSavesTheWidgetAndTheTickDrawsIt() throws Exception {
		WidgetConfigActivity noWidget = Robolectric.buildActivity(WidgetConfigActivity.class).setup().get();
		// Without a widget id extra the screen cancels and finishes before showing its layout.
		assertTrue(noWidget.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noWidget).getResultCode());
		assertNull(noWidget.findViewById(R.id.save));

		setTime(15, 20);
		int id = widgets().createWidget(TalkingClockWidgetProvider.class, R.layout.widget);
		WidgetConfig.getInstance(app, id).setClockType(4);
		WidgetConfigActivity config = Robolectric.buildActivity(WidgetConfigActivity.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		idle();
		Gallery gallery = config.findViewById(R.id.clock_gallery);
		Spinner voice = config.findViewById(R.id.spin_voicetype);
		Spinner modeAmPm = config.findViewById(R.id.spin_modeAmPm);
		CheckBox itIs = config.findViewById(R.id.say_it_is);
		CheckBox dontSpeakOnClick = config.findViewById(R.id.silent_mode);
		// A widget's defaults apart from its face: voice 0, mode position 0 (12-hour), "it is" on,
		// and speaking on click on.
		assertEquals(Arrays.asList(4, 0, 0), Arrays.asList(gallery.getSelectedItemPosition(),
				voice.getSelectedItemPosition(), modeAmPm.getSelectedItemPosition()));
		assertEquals(Arrays.asList(true, false), Arrays.asList(itIs.isChecked(), dontSpeakOnClick.isChecked()));
		// Opening with saved values starts no preview.
		assertNull(shadowOf(app).getNextStartedService());

		gallery.setSelection(7);
		modeAmPm.setSelection(1);
		voice.setSelection(WidgetConfig.VOICE_MALE);
		idle();
		// Changing the voice previews it at once, for this widget's id.
		assertEquals(id, shadowOf(app).getNextStartedService().getIntExtra("widgetId", -1));

		itIs.setChecked(false);
		dontSpeakOnClick.setChecked(true);
		config.findViewById(R.id.save).performClick();
		idle();
		assertTrue(config.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
		assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		SharedPreferences prefs = app.getSharedPreferences("tclock_widgets", Context.MODE_PRIVATE);
		// Each widget's values live under its own keys, as the name plus the id.
		assertEquals(Arrays.asList(7, WidgetConfig.VOICE_MALE), Arrays.asList(prefs.getInt("clockType" + id, -1),
				prefs.getInt("voiceType" + id, -1)));
		assertEquals(Arrays.asList(false, false, true), Arrays.asList(prefs.getBoolean("modeAmPm" + id, true),
				prefs.getBoolean("sayItIs" + id, true), prefs.getBoolean("dontSpeakOnClick" + id, false)));
		assertEquals(Collections.singletonList("Widget Added"), FlurryAgent.events);
		assertEquals("7", FlurryAgent.parameters.get(0).get("Widget Clock Type"));
		// This matches the speak-on-click box having been turned off above.
		assertEquals("false", FlurryAgent.parameters.get(0).get("Widget Speaks"));

		String segments = drawn(id);
		// Face 7 in 24-hour mode shows 15:20 as 1, 5, 2, 0 with no pm marker; the trailing space
		// matches whole names.
		for (String digit : new String[] { "c1as", "c5as", "c2as", "c0as" }) {
			assertTrue(segments, segments.contains("drawable/" + digit + " "));
		}
		assertFalse(segments, segments.contains("drawable/pma"));
	}

	@Test
	public void tickDrawsEachWidgetWithItsOwnFaceAndClick() throws Exception {
		setTime(15, 20);
		int[] ids = widgets().createWidgets(TalkingClockWidgetProvider.class, R.layout.widget, 3);
		WidgetConfig.getInstance(app, ids[0]).setClockType(0);
		WidgetConfig.getInstance(app, ids[1]).setClockType(7);
		WidgetConfig.getInstance(app, ids[1]).setDontSpeakOnClick(true);
		WidgetConfig.getInstance(app, ids[2]).setClockType(9);
		widgets().setAlwaysRecreateViewsDuringUpdate(true); // each widget shows what its last update made
		app.sendBroadcast(new Intent("com.garlaro.android.talking.CLOCK_TICK"));
		idle();

		String analog = drawn(ids[0]);
		String segments = drawn(ids[1]);
		String binary = drawn(ids[2]);
		// Here the name ends its line; the hands turn as on the clock screen, 460 and 120 degrees.
		assertTrue(analog, analog.contains("drawable/w_tarcza01\n"));
		assertTrue(analog, analog.matches("(?s).*drawable/w_wskh01 .*rotate 460\\.0 .*"));
		assertTrue(analog, analog.matches("(?s).*drawable/w_wskm01 .*rotate 120\\.0 .*"));
		// Face 7 in 12-hour mode shows 15:20 as 03:20 with pm.
		for (String part : new String[] { "c0as", "c3as", "c2as", "kropkias", "pma" }) {
			assertTrue(segments, segments.contains("drawable/" + part + " "));
		}
		// The widget's binary face draws 13 cells, against 20 on the clock screen.
		assertEquals(binary, 13, count(binary, "drawable/binfullb ") + count(binary, "drawable/binempb "));

		image(ids[0]).performClick();
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.garlaro.android.talking.WIDGET_SPEAK", started.getAction());
		assertEquals(ids[0], started.getIntExtra("widgetId", -1));
		// A widget set not to speak on click gets no click handler at all.
		assertFalse(image(ids[1]).hasOnClickListeners());
	}

	@Test
	public void firstWidgetStartsTheTickLastStopsItAndDeletionForgetsSettings() throws Exception {
		long before = System.currentTimeMillis();
		int id = widgets().createWidget(TalkingClockWidgetProvider.class, R.layout.widget);
		long after = System.currentTimeMillis();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm tick = alarms.peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC, tick.getType());
		assertEquals(60000, tick.getIntervalMs());
		// The tick is a wall-clock alarm that does not wake the device, repeating each minute from
		// the next whole UTC minute: created at 10:03:20.5, it fires at 10:04:00.
		assertTrue(tick.getTriggerAtMs() % 60000 <= after - before); // the next minute, plus the time between the code's two reads
		assertTrue(tick.getTriggerAtMs() > before && tick.getTriggerAtMs() <= after + 60000);
		// The alarm's intent is the tick broadcast that redraws the widgets.
		assertEquals("com.garlaro.android.talking.CLOCK_TICK", shadowOf(tick.operation).getSavedIntent().getAction());
		// A new widget with no saved face draws w_tarcza02 right away.
		assertTrue(drawn(id).contains("drawable/w_tarcza02\n"));

		WidgetConfig.getInstance(app, id).setClockType(5);
		// Saving a face writes the key, so its removal below can be seen.
		assertTrue(app.getSharedPreferences("tclock_widgets", Context.MODE_PRIVATE).contains("clockType" + id));

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(app, TalkingClockWidgetProvider.class)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		idle();
		assertFalse(app.getSharedPreferences("tclock_widgets", Context.MODE_PRIVATE).contains("clockType" + id));

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, TalkingClockWidgetProvider.class));
		idle();
		// Disabling, which Android sends when the last widget is removed, cancels the tick.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}
}
