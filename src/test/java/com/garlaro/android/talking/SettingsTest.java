/*
 * Opens the settings screen under Robolectric and checks that its gallery, spinners and checkboxes
 * show the saved Settings. It checks that leaving the screen saves the changes, clears the
 * speaking flag and logs the face, and that each frequency replaces the repeating speak alarm. It
 * also checks that picking a voice previews it.
 */
package com.garlaro.android.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class SettingsTest extends AppTestBase {
	private ActivityController<SettingsActivity> open() {
		ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		// Runs the selection callbacks that setup queued, so they fire before the test reads or
		// changes the widgets.
		idle();
		return controller;
	}

	@Test
	public void opensWithSavedValuesAndSavesChangesWhenLeft() throws Exception {
		Settings saved = Settings.getInstance(app);
		saved.setClockType(3);
		saved.setVoiceType(Settings.VOICE_MALE);
		saved.setModeAmPm(false);
		saved.setFrequency(Settings.FREQ_10);
		saved.setKeepBacklight(true);
		saved.setSayItIs(false);
		saved.setDontSpeakInSilentMode(false);

		ActivityController<SettingsActivity> controller = open();
		SettingsActivity screen = controller.get();
		Gallery gallery = screen.findViewById(R.id.clock_gallery);
		Spinner voice = screen.findViewById(R.id.spin_voicetype);
		Spinner modeAmPm = screen.findViewById(R.id.spin_modeAmPm);
		Spinner frequency = screen.findViewById(R.id.spin_frequency);
		CheckBox backlight = screen.findViewById(R.id.check_backlight);
		CheckBox itIs = screen.findViewById(R.id.say_it_is);
		CheckBox silentMode = screen.findViewById(R.id.silent_mode);
		assertEquals(10, gallery.getAdapter().getCount());
		// Spinner positions follow the constants. VOICE_MALE sits at position 1, and 24-hour mode
		// (modeAmPm false) is also position 1, so 12-hour is position 0.
		assertEquals(Arrays.asList(3, 1, 1, Settings.FREQ_10), Arrays.asList(gallery.getSelectedItemPosition(),
				voice.getSelectedItemPosition(), modeAmPm.getSelectedItemPosition(), frequency.getSelectedItemPosition()));
		assertEquals(Arrays.asList(true, false, false),
				Arrays.asList(backlight.isChecked(), itIs.isChecked(), silentMode.isChecked()));

		gallery.setSelection(8);
		voice.setSelection(Settings.VOICE_FEMALE);
		modeAmPm.setSelection(0);
		frequency.setSelection(Settings.FREQ_ON_DEMAND);
		backlight.setChecked(false);
		itIs.setChecked(true);
		silentMode.setChecked(true);
		idle();
		// Set just before the pause, so the check below shows that leaving the screen clears it.
		SpeakTimeService.setSpeaking(true);
		controller.pause();

		assertFalse(field(SpeakTimeService.class, "isSpeaking").getBoolean(null));
		SharedPreferences prefs = app.getSharedPreferences("tclock_speak", 0);
		assertEquals(8, prefs.getInt("clockType", -1));
		// One event, with the new face as text in its parameters.
		assertEquals(Collections.singletonList("Settings changed"), FlurryAgent.events);
		assertEquals("8", FlurryAgent.parameters.get(0).get("App Clock Type"));
		// Dropping the cached instance makes getInstance read the preferences again, so the values
		// must have been written, not only held in memory.
		setStatic(Settings.class, "settings", null);
		Settings read = Settings.getInstance(app);
		assertEquals(Arrays.asList(8, Settings.VOICE_FEMALE, Settings.FREQ_ON_DEMAND),
				Arrays.asList(read.getClockType(), read.getVoiceType(), read.getFrequency()));
		// Position 0 of the mode spinner was stored as modeAmPm true.
		assertEquals(Arrays.asList(true, false, true, true), Arrays.asList(read.isModeAmPm(),
				read.isKeepBacklight(), read.isSayItIs(), read.isDontSpeakInSilentMode()));
	}

	@Test
	public void frequencySetsARepeatingAlarmOnTheNextMultipleOfItsInterval() throws Exception {
		Spinner frequency = open().get().findViewById(R.id.spin_frequency);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		long[] minutes = { 1, 2, 5, 10, 15, 30, 60 };
		// minutes[item - 1] needs FREQ_1 through FREQ_60 to be seven consecutive values starting
		// at 1.
		for (int item = Settings.FREQ_1; item <= Settings.FREQ_60; item++) {
			long before = System.currentTimeMillis();
			frequency.setSelection(item);
			idle();
			long after = System.currentTimeMillis();
			long interval = minutes[item - 1] * 60000;
			// Each new frequency replaces the alarm rather than adding one.
			assertEquals(1, alarms.getScheduledAlarms().size());
			ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			assertEquals(interval, alarm.getIntervalMs());
			// Triggers land on multiples of the interval counted from the epoch, so on UTC
			// boundaries. With a 5-minute interval at 10:03:20, the trigger is 10:05:00 and the
			// remainder is 0.
			assertTrue(alarm.getTriggerAtMs() % interval <= after - before); // the next multiple, plus the time between the code's two reads
			assertTrue(alarm.getTriggerAtMs() > before && alarm.getTriggerAtMs() <= after + interval);
		}

		// Kept before the alarm is cancelled, to show below that its intent still starts the speak
		// service.
		PendingIntent speak = alarms.peekNextScheduledAlarm().operation;
		frequency.setSelection(Settings.FREQ_ON_DEMAND);
		idle();
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		speak.send();
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("com.garlaro.android.talking.SPEAK", started.getAction());
		assertEquals(SpeakTimeService.class.getName(), started.getComponent().getClassName());
	}

	@Test
	public void voiceChangePreviewsTheTime() {
		ActivityController<SettingsActivity> controller = open();
		Spinner voice = controller.get().findViewById(R.id.spin_voicetype);
		assertNull(shadowOf(app).getNextStartedService());
		// The voice is saved at once, not on pause, and a speak request previews it.
		voice.setSelection(Settings.VOICE_MALE);
		idle();
		assertEquals(Settings.VOICE_MALE, Settings.getInstance(app).getVoiceType());
		assertEquals("com.garlaro.android.talking.SPEAK", shadowOf(app).getNextStartedService().getAction());
		controller.pause();
		assertTrue(FlurryAgent.events.isEmpty()); // the face is the same
	}
}
