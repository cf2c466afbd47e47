/*
 * A full-screen clock screen that hosts a ClockView, passes pause and resume to it, and asks it to
 * speak on a trackball press or the headset button. The options menu opens SettingsActivity or
 * shows an about dialog titled with the package version name.
 */
package com.garlaro.android.talking;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class TalkingActivity extends Activity {
	private static final int MENU_SETTINGS = 1;
	/**
	 * Menu item IDs, kept distinct so onOptionsItemSelected can tell the two entries apart.
	 */
	private static final int MENU_ABOUT = MENU_SETTINGS + 1;
	private ClockView clockView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		getWindow().setFormat(PixelFormat.RGBA_8888);

		setContentView(R.layout.clock);

		clockView = new ClockView(this);

		// While this activity is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout clockLayout = (LinearLayout) findViewById(R.id.clockLayout);
		// Inserted at index 0 with height 0 and weight 1, so the clock fills whatever height the
		// layout's other children leave.
		clockLayout.addView(clockView, 0, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 0, 1));

	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps the view in step with the activity lifecycle.
		clockView.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		clockView.onResume();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		// Reacts only to the press, so one trackball click speaks once.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			clockView.speak();
		}
		// Consumes every trackball event, including the ones it ignores.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// The headset button speaks; all other keys keep their default handling.
		if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK) {
			clockView.speak();
			result = true;
		}
		else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	// ---------------------------------------------------------------------
	// Begin Menu handling
	//
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.addSubMenu(0, MENU_SETTINGS, 0, "Settings").setIcon(android.R.drawable.ic_menu_preferences);
		menu.add(0, MENU_ABOUT, 0, "About").setIcon(android.R.drawable.ic_menu_info_details);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		// AboutClockMenuItem
		if (item.getItemId() == MENU_ABOUT) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			// Stays empty if the package lookup fails, and the title then ends after "Talking
			// Clock ".
			String version = "";
			try {
				PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
		        version = pi.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}		
			dialog.setIcon(R.drawable.icon);
			dialog.setMessage("\u00a9 2009-12 Acme Clockworks Ltd.\n\nVisit us at www.clockmaker.example\n"
					+ "\nAll rights reserved. Copying without the permission of Acme Clockworks is strictly prohibited.");
			dialog.setTitle("Talking Clock " + version);
			dialog.show();
		} else if (item.getItemId() == MENU_SETTINGS) {
			Intent intent = new Intent(this, SettingsActivity.class);
			// Request code 1001; the result is not used, since onActivityResult is empty.
			startActivityForResult(intent, 1001);
		}
		return true;
	}
	//
	// End Menu Handling
	// ---------------------------------------------------------------------

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
