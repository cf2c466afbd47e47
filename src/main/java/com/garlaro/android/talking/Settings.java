/*
 * Keeps the talking-clock options in one shared instance, which is filled from the private
 * preferences file "tclock_speak" when first created. Every setter changes its field and then
 * rewrites all seven values through save, so memory and storage match after each call. The int
 * constants give the stored codes for voice and speaking interval, and the interval codes are
 * indexes, not minutes.
 */
package com.garlaro.android.talking;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {
	private int voiceType;
	private int frequency;
	private boolean modeAmPm = true;
	private boolean sayItIs;
	private int clockType;
	private boolean dontSpeakInSilentMode;

	/**
	 * Created once by getInstance and then kept for the process, so the context given on that
	 * first call is the one used for every later load and save.
	 */
	private static Settings settings;

	public boolean isDontSpeakInSilentMode() {
		return dontSpeakInSilentMode;
	}

	public void setDontSpeakInSilentMode(boolean dontSpeakInSilentMode) {
		this.dontSpeakInSilentMode = dontSpeakInSilentMode;
		save();
	}

	public boolean isSayItIs() {
		return sayItIs;
	}

	public void setSayItIs(boolean sayItIs) {
		this.sayItIs = sayItIs;
		save();
	}

	public int getClockType() {
		return clockType;
	}

	public void setClockType(int clockType) {
		this.clockType = clockType;
		save();
	}

	public int getFrequency() {
		return frequency;
	}

	public void setFrequency(int frequency) {
		this.frequency = frequency;
		save();
	}

	private boolean keepBacklight;

	public boolean isKeepBacklight() {
		return keepBacklight;
	}

	public void setKeepBacklight(boolean keepBacklight) {
		this.keepBacklight = keepBacklight;
		save();
	}

	private Context context;

	private Settings(Context context) {
		this.context = context;
		load();
	}

	/**
	 * Defaults apply when a key is absent: female voice, on-demand frequency, no backlight, AM/PM
	 * mode, sayItIs on, clock type 1 and silent-mode muting on.
	 */
	private void load() {
		SharedPreferences sp = context.getSharedPreferences("tclock_speak", Context.MODE_PRIVATE);
		voiceType = sp.getInt("voiceType", 0);
		frequency = sp.getInt("frequency", 0);
		keepBacklight = sp.getBoolean("backlight", false);
		modeAmPm = sp.getBoolean("modeAmPm", true);
		sayItIs = sp.getBoolean("sayItIs", true);
		clockType = sp.getInt("clockType", 1);
		dontSpeakInSilentMode = sp.getBoolean("dontSpeakInSilentMode", true);

	}

	public static Settings getInstance(Context context) {
		if (settings == null)
			settings = new Settings(context);
		return settings;
	}

	public int getVoiceType() {
		return voiceType;
	}

	public void setVoiceType(int voiceType) {
		this.voiceType = voiceType;
		save();
	}

	public boolean isModeAmPm() {
		return modeAmPm;
	}

	public void setModeAmPm(boolean modeAmPm) {
		this.modeAmPm = modeAmPm;
		save();
	}

	/**
	 * Writes every field, not just the changed one, and commit blocks until the values are stored.
	 */
	private void save() {
		SharedPreferences settings = context.getSharedPreferences(
				"tclock_speak", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("voiceType", voiceType);
		editor.putInt("frequency", frequency);
		editor.putBoolean("modeAmPm", modeAmPm);
		editor.putBoolean("backlight", keepBacklight);
		editor.putBoolean("sayItIs", sayItIs);
		editor.putInt("clockType", clockType);
		editor.putBoolean("dontSpeakInSilentMode", dontSpeakInSilentMode);
		editor.commit();

	}

	public static final int VOICE_FEMALE = 0;
	public static final int VOICE_MALE = 1;

	public static final int FREQ_ON_DEMAND = 0;

	/**
	 * Interval codes are list positions that SettingsActivity turns into seconds with its table,
	 * so FREQ_5 (3) becomes 300 seconds.
	 */
	public static final int FREQ_1 = 1;
	public static final int FREQ_2 = 2;
	public static final int FREQ_5 = 3;
	public static final int FREQ_10 = 4;
	public static final int FREQ_15 = 5;
	public static final int FREQ_30 = 6;
	public static final int FREQ_60 = 7;

}
