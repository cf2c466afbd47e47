/*
 * A broadcast makes the receiver take the wake lock and start the speech service. The test builds
 * that service from the recorded intent and waits for the service's own thread to start a player.
 * It then plays each clip through by advancing the main looper. Tests check the clip names for the
 * time, voice and mode, and the cases where nothing is spoken.
 */
package com.garlaro.android.talking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class SpeakTimeTest extends AppTestBase {
	private static final String SPEAK = "com.garlaro.android.talking.SPEAK";
	/**
	 * The service makes players on its own thread while the test iterates this list, which
	 * copy-on-write iteration tolerates.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
	private Intent whileSpeaking;

	/** The device's decoder: each clip lasts 100 ms. */
	@Before
	public void knowTheClips() {
		// A 100 ms length means the 100 ms idleFor in playThrough ends each clip.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private ShadowMediaPlayer playing() {
		for (ShadowMediaPlayer player : players) {
			if (player.getState() == ShadowMediaPlayer.State.STARTED) {
				return player;
			}
		}
		return null;
	}

	private static String name(DataSource source) throws IllegalAccessException {
		for (Field field : R.raw.class.getFields()) {
			// Returns the name of the R.raw field whose android.resource URI equals the player's
			// source, or the source as text if none does.
			if (DataSource.toDataSource("android.resource://com.garlaro.android.talking/" + field.getInt(null)).equals(source)) {
				return field.getName();
			}
		}
		return String.valueOf(source);
	}

	/**
	 * Sends the broadcast, starts the service with the intent that the receiver passes on, plays
	 * what it speaks through, and destroys it once it stopped itself: returns the clips played.
	 */
	private List<String> speak(Intent broadcast) throws Exception {
		app.sendBroadcast(broadcast);
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertTrue(wakeLockHeld());
		// Start flags 0 and start id 1; the second request below uses start id 2.
		ServiceController<SpeakTimeService> service = Robolectric.buildService(SpeakTimeService.class, started)
				.create().startCommand(0, 1);
		long end = System.currentTimeMillis() + 5000;
		// Stops waiting when a clip starts, when the service stopped itself without speaking (as
		// in silent mode), or after 5 seconds.
		while (playing() == null && !shadowOf(service.get()).isStoppedBySelf() && System.currentTimeMillis() < end) {
			Thread.sleep(10); // it speaks on a thread of its own
		}
		if (whileSpeaking != null) { // a second broadcast reaches the running service
			app.sendBroadcast(whileSpeaking);
			idle();
			// Threads that exist only after the second start are the ones it made; joining them
			// lets its handling finish before the clips play through.
			Set<Thread> before = Thread.getAllStackTraces().keySet();
			service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(thread)) {
					thread.join(5000);
				}
			}
		}
		List<String> played = playThrough();
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertFalse(wakeLockHeld());
		return played;
	}

	/** Plays the clips through, one after another, and checks that every player was released. */
	private List<String> playThrough() throws Exception {
		List<String> played = new ArrayList<String>();
		for (ShadowMediaPlayer player = playing(); player != null; player = playing()) {
			played.add(name(player.getDataSource()));
			// The clip's 100 ms pass here and the next started player, if any, is picked up by
			// playing() on the next turn.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		for (ShadowMediaPlayer player : players) {
			// END is the state a player reaches once released.
			assertEquals(ShadowMediaPlayer.State.END, player.getState());
		}
		return played;
	}

	@Test
	public void speaksTheTimeClipByClipInTheChosenVoice() throws Exception {
		setTime(15, 7);
		// 12-hour mode with "it is" in the default voice: 15:07 gives it is, 3, the clip before a
		// one-digit minute, 7, then pm.
		assertEquals(Arrays.asList("sitisw", "s3w", "sow", "s7w", "spmw"), speak(new Intent(SPEAK)));

		Settings settings = Settings.getInstance(app);
		settings.setModeAmPm(false);
		settings.setSayItIs(false);
		settings.setVoiceType(Settings.VOICE_MALE);
		setTime(21, 0);
		// In 24-hour mode, on the hour only the hour clip plays.
		assertEquals(Arrays.asList("s21m"), speak(new Intent(SPEAK)));

		settings.setModeAmPm(true);
		setTime(0, 45);
		// Hour 0 is spoken as 12 with am, and 12:00 as 12 with pm; minute 45 needs no clip before
		// it.
		assertEquals(Arrays.asList("s12m", "s45m", "samm"), speak(new Intent(SPEAK)));
		setTime(12, 0);
		assertEquals(Arrays.asList("s12m", "spmm"), speak(new Intent(SPEAK)));
	}

	@Test
	public void aSecondRequestWhileSpeakingIsSkippedAndTheWakeLockStillEnds() throws Exception {
		setTime(10, 30);
		WidgetConfig.getInstance(app, 7).setModeAmPm(false);
		whileSpeaking = new Intent("com.garlaro.android.talking.WIDGET_SPEAK").putExtra("widgetId", 7);
		// Widget 7 is set to 24-hour, yet the am clip plays: only the first request, under the
		// app's settings, is spoken.
		assertEquals(Arrays.asList("sitisw", "s10w", "s30w", "samw"), speak(new Intent(SPEAK)));
	}

	@Test
	public void speechAgentSpeaksTheTimeInProcess() throws Exception {
		setTime(9, 5);
		SpeechAgent agent = new SpeechAgent(app);
		agent.sayCurrentTime();
		agent.release();
		assertEquals(Arrays.asList("sitisw", "s9w", "sow", "s5w", "samw"), playThrough());
	}

	@Test
	public void widgetIntentSpeaksWithThatWidgetsSettings() throws Exception {
		WidgetConfig config = WidgetConfig.getInstance(app, 7);
		config.setVoiceType(WidgetConfig.VOICE_MALE);
		config.setModeAmPm(false);
		config.setSayItIs(false);
		setTime(15, 30);
		Intent click = new Intent("com.garlaro.android.talking.WIDGET_SPEAK").putExtra("widgetId", 7);
		assertEquals(Arrays.asList("s15m", "s30m"), speak(click));
	}

	@Test
	public void staysSilentDuringACallAndInSilentModeWhenSet() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
		// Skipping in silent mode is on at first, and vibrate counts as silent; speak still sees
		// the service stop itself and release the lock.
		assertEquals(Collections.emptyList(), speak(new Intent(SPEAK)));
		Settings.getInstance(app).setDontSpeakInSilentMode(false);
		assertFalse(speak(new Intent(SPEAK)).isEmpty());

		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		audio.setMode(AudioManager.MODE_IN_CALL);
		// During a call nothing plays, even with the silent-mode setting off.
		assertEquals(Collections.emptyList(), speak(new Intent(SPEAK)));
	}
}
