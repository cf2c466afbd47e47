/*
 * Lets the user configure one home-screen clock widget, named by the widget id in the launching
 * intent. onCreate loads that widget's WidgetConfig into a gallery of clock faces, two spinners
 * and two checkboxes. Gallery, AM/PM and voice changes are written back to the config as they
 * happen. Save copies every control into the config, pushes the widget layout, returns RESULT_OK
 * with the id, broadcasts a clock tick and logs an analytics event. Choosing a voice after the
 * first callback also saves and broadcasts a speak request for this widget.
 */
package com.garlaro.android.talking;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Gallery;
import android.widget.RemoteViews;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class WidgetConfigActivity extends Activity implements AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, View.OnClickListener  {

	/**
	 * Stays INVALID_APPWIDGET_ID when the intent has no id extra, in which case the activity
	 * finishes at once.
	 */
	int widgetId;

	private Gallery gallery;
	private Spinner modeAmPm;
	private Spinner voiceType;
	private CheckBox itIs;
	private CheckBox dontSpeakOnClick;
	private Button save;

	private WidgetConfig config;
	/**
	 * True means the next voice spinner callback is skipped instead of speaking; onResume sets it
	 * back to true.
	 */
	private boolean itemSelectedFirstCallback = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		// Set before anything else, so closing without pressing save reports cancellation to the
		// widget host.
		setResult(RESULT_CANCELED);

		widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

		Bundle extras = getIntent().getExtras();

		if(extras != null) {
			widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		// Without a widget id there is no config to load.
		if(widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		config = WidgetConfig.getInstance(getApplicationContext(), widgetId);

		setContentView(R.layout.widget_config);

		save = (Button) findViewById(R.id.save);
		save.setOnClickListener(this);

		voiceType = (Spinner) findViewById(R.id.spin_voicetype);
		voiceType.setSelection(config.getVoiceType());
		voiceType.setOnItemSelectedListener(this);

		modeAmPm = (Spinner) findViewById(R.id.spin_modeAmPm);
		// Position 0 means AM/PM mode and 1 means not; saveSettings and onItemSelected read the
		// spinner with the same mapping.
		modeAmPm.setSelection(config.isModeAmPm() ? 0 : 1);
		modeAmPm.setOnItemSelectedListener(this);

		itIs = (CheckBox) findViewById(R.id.say_it_is);
		itIs.setChecked(config.isSayItIs());

		dontSpeakOnClick = (CheckBox) findViewById(R.id.silent_mode);
		dontSpeakOnClick.setChecked(config.isDontSpeakOnClick());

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
		gallery.setSelection(config.getClockType());
		gallery.setOnItemSelectedListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Re-armed on every resume, so only voice selections made after the first callback trigger
		// speech.
		itemSelectedFirstCallback = true;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Opens an analytics session that onStop closes.
		FlurryAgent.onStartSession(this.getApplicationContext(), SettingsActivity.FLURRY_KEY);
	}

	@Override
	protected void onStop()
	{
		FlurryAgent.onEndSession(this.getApplicationContext());
		super.onStop();
	}

	/**
	 * Copies every control into the config. AM/PM mode is true only when the spinner's item id is
	 * 0.
	 */
	private void saveSettings() {
		config.setClockType(gallery.getSelectedItemPosition());
		config.setVoiceType((int) voiceType.getSelectedItemId());
		config.setModeAmPm(modeAmPm.getSelectedItemId() == 0);
		config.setSayItIs(itIs.isChecked());
		config.setDontSpeakOnClick(dontSpeakOnClick.isChecked());
	}


	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// A tap and a selection both store the gallery position as the clock type.
		if(parent == gallery) {
			config.setClockType(position);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if(parent == gallery) {
			config.setClockType(position);
		}

		if(parent == voiceType) {
			// don't speak on the selection made during activity creation
			if(itemSelectedFirstCallback) {
				itemSelectedFirstCallback = false;
			} else {
				// All settings are saved before the broadcast, so the speak request for this
				// widgetId is sent after the config holds the new values.
				config.setVoiceType((int) voiceType.getSelectedItemId());
				saveSettings();

				final Intent intent = new Intent("com.garlaro.android.talking.SPEAK");
				intent.putExtra("widgetId", widgetId);
				sendBroadcast(intent);
			}
		} else if(parent == modeAmPm) {
			config.setModeAmPm(modeAmPm.getSelectedItemId() == 0);
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		// Only the save button has this activity as its click listener.
		if(v == save) {
			saveSettings();

			final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(v.getContext());
			// Sends a fresh RemoteViews built from the widget layout to the widget being
			// configured.
			final RemoteViews views = new RemoteViews(getApplicationContext().getPackageName(), R.layout.widget);
			appWidgetManager.updateAppWidget(widgetId, views);

			Intent resultValue = new Intent();
			resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// The host expects this id back in the result extras.
			setResult(RESULT_OK, resultValue);

			// The tick broadcast carries no extras.
			Intent intent = new Intent("com.garlaro.android.talking.CLOCK_TICK");
			v.getContext().sendBroadcast(intent);

			// Map to hold data associated with the widget added event
			Map<String, String> widgetParameters = new HashMap<>();

			// Record the clock type the user picked
			widgetParameters.put("Widget Clock Type", Integer.toString(config.getClockType()));

			// Record if the user wants the voice to talk
			widgetParameters.put("Widget Speaks", Boolean.toString(!config.isDontSpeakOnClick()));

			// Log an event with the parameters for this widget
			FlurryAgent.logEvent("Widget Added", widgetParameters);

			// The result is already RESULT_OK, so finishing here confirms the widget.
			finish();
		}
	}


}
