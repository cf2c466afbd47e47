/*
 * Shows the settings screen, with two spinners, three checkboxes and a gallery of clock faces, all
 * loaded from the shared Settings instance in onCreate. Spinner and gallery selections are written
 * back as they happen, while checkbox states are only saved by saveSettings when the screen
 * pauses. Choosing a frequency also schedules or cancels a repeating alarm that broadcasts the
 * SPEAK action. The clock type seen at creation is kept so that a change can be logged to Flurry
 * on pause.
 */
package com.garlaro.android.talking;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends Activity implements
		OnItemSelectedListener, OnItemClickListener {
	static final String FLURRY_KEY = "YOUR_FLURRY_API_KEY";

	private Settings settings;
	private Spinner voiceType;
	private Spinner frequency;
	private Spinner modeAmPm;
	private CheckBox backlight;
	private CheckBox itIs;
	private CheckBox silentMode;
	private Gallery gallery;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		settings = Settings.getInstance(getApplicationContext());

		setContentView(R.layout.settings);

		voiceType = (Spinner) this.findViewById(R.id.spin_voicetype);
		// The stored codes serve directly as spinner positions here and come back from
		// getSelectedItemId, so each spinner's item ids must equal the Settings constants.
		voiceType.setSelection(settings.getVoiceType());
		voiceType.setOnItemSelectedListener(this);

		modeAmPm = (Spinner) this.findViewById(R.id.spin_modeAmPm);
		// Position 0 means AM/PM mode, and any other position turns it off.
		modeAmPm.setSelection(settings.isModeAmPm() ? 0 : 1);
		modeAmPm.setOnItemSelectedListener(this);

		backlight = (CheckBox) this.findViewById(R.id.check_backlight);
		backlight.setChecked(settings.isKeepBacklight());

		itIs = (CheckBox) this.findViewById(R.id.say_it_is);
		itIs.setChecked(settings.isSayItIs());

		silentMode = (CheckBox) this.findViewById(R.id.silent_mode);
		silentMode.setChecked(settings.isDontSpeakInSilentMode());

		frequency = (Spinner) this.findViewById(R.id.spin_frequency);
		frequency.setSelection(settings.getFrequency());
		frequency.setOnItemSelectedListener(this);

		gallery = (Gallery) findViewById(R.id.clock_gallery);
		gallery.setClickable(true);
		gallery.setEnabled(true);
		gallery.setFocusable(true);
		gallery.setFocusableInTouchMode(true);

		ClockFacesImageAdapter imageAdapter = new ClockFacesImageAdapter(this);

		gallery.setAdapter(imageAdapter);
		gallery.setOnItemClickListener(this);

		gallery.requestFocus();
		gallery.setSelected(true);

		gallery.setSelection(settings.getClockType(), true);
		gallery.setOnItemSelectedListener(this);
		
		// Baseline for the clock-type comparison in onPause.
		oldClock = settings.getClockType();
		
	}

	private int oldClock;
	
	@Override
	public void onResume() {
		super.onResume();
		// Re-armed on every resume so that the voice spinner's initial selection callback is
		// skipped again.
		itemSelectedFirstCallback = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		SpeakTimeService.setSpeaking(false);
		// Saves every widget's state, one commit per setter, because the checkboxes have no
		// listeners of their own.
		saveSettings();
		if (oldClock!=settings.getClockType()) {
			Map<String, String> info = new HashMap<String, String>();
			info.put("App Clock Type", Integer.toString(settings.getClockType()));
			FlurryAgent.logEvent("Settings changed",info);
			
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(getApplicationContext(), FLURRY_KEY);
	}

	@Override
	protected void onStop() {
		FlurryAgent.onEndSession(getApplicationContext());
		super.onStop();
	}

	private void saveSettings() {
		settings.setClockType(gallery.getSelectedItemPosition());
		settings.setVoiceType((int) voiceType.getSelectedItemId());
		settings.setModeAmPm(modeAmPm.getSelectedItemId() == 0);
		settings.setKeepBacklight(backlight.isChecked());
		settings.setFrequency((int) frequency.getSelectedItemId());
		settings.setSayItIs(itIs.isChecked());
		settings.setDontSpeakInSilentMode(silentMode.isChecked());
	}

	private boolean itemSelectedFirstCallback = true;

	public void onItemSelected(AdapterView<?> parent, View view, int pos,
			long id) {
		if (parent == gallery) {
			settings.setClockType(pos);
		}
		if (parent == frequency) {
			int item = (int) frequency.getSelectedItemId();
			AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// Request code 0 and the same action give a matching PendingIntent each time, so
			// cancel and setRepeating act on one alarm.
			PendingIntent pi = PendingIntent.getBroadcast(this, 0, new Intent(
					"com.garlaro.android.talking.SPEAK"), 0);
			if (item == Settings.FREQ_ON_DEMAND) {
				am.cancel(pi);
			} else {
				// Seconds for codes 1 to 7, read at item - 1, so FREQ_10 (4) gives 600 s, or
				// 600000 ms.
				int freq[] = new int[] { 60, 120, 300, 600, 900, 1800, 3600 };
				item = freq[item - 1] * 1000;
				// align the first alarm to the next multiple of the interval
				int wait = item - (int) (System.currentTimeMillis() % item);
				// With a 600000 ms interval and now % 600000 equal to 150000, wait is 450000, so
				// the first alarm lands on the next ten-minute boundary and then repeats every
				// 600000 ms.
				am
						.setRepeating(AlarmManager.RTC_WAKEUP, System
								.currentTimeMillis()
								+ wait, item, pi);
			}
		} else if (parent == voiceType) {
			// ignore the selection callback fired when the screen is shown
			if (itemSelectedFirstCallback)
				itemSelectedFirstCallback = false;
			else {
				settings.setVoiceType((int) voiceType.getSelectedItemId());
				// Triggers the same path as the alarm right after a real voice change.
				sendBroadcast(new Intent("com.garlaro.android.talking.SPEAK"));
			}
		} else if (parent == modeAmPm) {
			settings.setModeAmPm(modeAmPm.getSelectedItemId() == 0);
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (parent == gallery) {
			// Clicks store the position just as a selection does.
			settings.setClockType(position);
		}

	}
}
