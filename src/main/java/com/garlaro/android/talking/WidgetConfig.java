/*
 * Holds per-widget clock settings in one private SharedPreferences file, each key suffixed with
 * the widget id. getInstance keeps one cached object per id, which loads its values on creation.
 * Every setter writes all five values back at once, and remove deletes one widget's keys.
 */
package com.garlaro.android.talking;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class WidgetConfig {
	
	/**
	 * Name of the preferences file shared by all widgets.
	 */
	private static final String PREFS_NAME="tclock_widgets";
	
	public static final int VOICE_FEMALE = 0;
	public static final int VOICE_MALE = 1;
	
	/**
	 * Ordinal codes, not minutes; for example, FREQ_5 is 3.
	 */
	public static final int FREQ_ON_DEMAND = 0;
	public static final int FREQ_1 = 1;
	public static final int FREQ_2 = 2;
	public static final int FREQ_5 = 3;
	public static final int FREQ_10 = 4; 
	public static final int FREQ_15 = 5;
	public static final int FREQ_30 = 6;
	public static final int FREQ_60 = 7;
	
	/**
	 * Static cache keyed by widget id, so later lookups return the same object and the context it
	 * was created with.
	 */
	private static Map<Integer, WidgetConfig> configs = new HashMap<Integer, WidgetConfig>(); 
	
	private Context context;
	
	private int widgetId;
	
	private int voiceType;
	/**
	 * Overwritten by load in the constructor.
	 */
	private boolean modeAmPm = true;
	private boolean sayItIs;
	private int clockType;
	private boolean dontSpeakOnClick;
	
	private WidgetConfig(Context ctx, int widgetId){
		this.context = ctx;
		this.widgetId = widgetId;
		load();
	}

	public boolean isDontSpeakOnClick() {
		return dontSpeakOnClick;
	}

	public void setDontSpeakOnClick(boolean dontSpeakOnClick) {
		this.dontSpeakOnClick = dontSpeakOnClick;
		this.save();
	}

	public boolean isSayItIs() {
		return sayItIs;
	}

	public void setSayItIs(boolean sayItIs) {
		this.sayItIs = sayItIs;
		this.save();
	}

	public int getClockType() {
		return clockType;
	}

	public void setClockType(int clockType) {
		this.clockType = clockType;
		this.save();
	}

	/**
	 * Defaults for missing keys: female voice, AM/PM on, sayItIs on, clock type 1, tap-to-speak
	 * on. Clock type 1 matches a case in the provider's loadClock.
	 */
	private void load(){
		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		this.voiceType = sp.getInt("voiceType"+widgetId, VOICE_FEMALE);
		this.modeAmPm = sp.getBoolean("modeAmPm"+widgetId, true);
		this.sayItIs = sp.getBoolean("sayItIs"+widgetId, true);
		this.clockType = sp.getInt("clockType"+widgetId, 1);
		this.dontSpeakOnClick = sp.getBoolean("dontSpeakOnClick"+widgetId, false);
	}
	
	/**
	 * Creates and caches the object on first request for an id; after that, the context argument
	 * is ignored.
	 */
	public static WidgetConfig getInstance(Context context, int widgetId){
		if(configs.get(widgetId)==null){
			configs.put(widgetId, new WidgetConfig(context, widgetId));
		}
		return configs.get(widgetId);
	}
	
	public int getVoiceType() {
		return voiceType;
	}
	public void setVoiceType(int voiceType) {
		this.voiceType = voiceType;
		this.save();
	}
	public boolean isModeAmPm() {
		return modeAmPm;
	}
	public void setModeAmPm(boolean modeAmPm) {
		this.modeAmPm = modeAmPm;
		this.save();
	}
	
	/**
	 * Rewrites all five keys for this widget; commit writes synchronously.
	 */
	private void save(){
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("voiceType"+widgetId, voiceType);
		editor.putBoolean("modeAmPm"+widgetId, modeAmPm);
		editor.putBoolean("sayItIs"+widgetId, sayItIs);
		editor.putInt("clockType"+widgetId, clockType);
		editor.putBoolean("dontSpeakOnClick"+widgetId, dontSpeakOnClick);
		editor.commit();
	}
	
	/**
	 * Deletes the stored keys for the widget id.
	 */
	public static void remove(Context context, int widgetId){
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("voiceType"+widgetId);
		editor.remove("modeAmPm"+widgetId);
		editor.remove("sayItIs"+widgetId);
		editor.remove("clockType"+widgetId);
		editor.remove("dontSpeakOnClick"+widgetId);
		editor.commit();
	}
}
