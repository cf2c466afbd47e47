/*
 * Speaks a clock time aloud by playing prerecorded clips one after another through MediaPlayer
 * instances. speak builds one player per spoken part: an optional lead-in, the hour, a prefix
 * before single-digit minutes, the minutes, and an AM/PM word. It picks male or female clips from
 * Settings and starts only the first player; onCompletion then releases each finished player and
 * starts the next one still set. A static isSpeaking flag is shared by every instance, so a
 * request made while a sequence is playing is dropped, not queued.
 */
package com.garlaro.android.talking;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Registers itself as the completion listener on every player it creates, so one callback drives
 * the whole playback chain.
 */
public class SpeakTime implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Static, so it blocks speech across all SpeakTime objects, not just this one; it is set in
     * speak and cleared at the end of the chain or in onError.
     */
    private static boolean isSpeaking = false;

    /**
     * Each part of the phrase has its own player; onCompletion treats a null field as a part that
     * is skipped for this time value.
     */
    private MediaPlayer mpIts;
    private MediaPlayer mpHour;
    private MediaPlayer mpMinutes;
    private MediaPlayer mpO;
    private MediaPlayer mpAmPm;
    private Context context;
    private AudioManager audioManager;
    private Settings settings;

    public SpeakTime(Context context) {
        this.context = context;

        this.settings = Settings.getInstance(context);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Maps a number to its raw audio resource, picking the male set when isMan is true and the
     * female set otherwise. The same table serves hours and minutes, so it covers 0 through 59.
     */
    private int getNumberResID(int number, boolean isMan) {
        if (isMan) {
            switch (number) {
                case 0:
                    return R.raw.s0m;
                case 1:
                    return R.raw.s1m;
                case 2:
                    return R.raw.s2m;
                case 3:
                    return R.raw.s3m;
                case 4:
                    return R.raw.s4m;
                case 5:
                    return R.raw.s5m;
                case 6:
                    return R.raw.s6m;
                case 7:
                    return R.raw.s7m;
                case 8:
                    return R.raw.s8m;
                case 9:
                    return R.raw.s9m;
                case 10:
                    return R.raw.s10m;
                case 11:
                    return R.raw.s11m;
                case 12:
                    return R.raw.s12m;
                case 13:
                    return R.raw.s13m;
                case 14:
                    return R.raw.s14m;
                case 15:
                    return R.raw.s15m;
                case 16:
                    return R.raw.s16m;
                case 17:
                    return R.raw.s17m;
                case 18:
                    return R.raw.s18m;
                case 19:
                    return R.raw.s19m;
                case 20:
                    return R.raw.s20m;
                case 21:
                    return R.raw.s21m;
                case 22:
                    return R.raw.s22m;
                case 23:
                    return R.raw.s23m;
                case 24:
                    return R.raw.s24m;
                case 25:
                    return R.raw.s25m;
                case 26:
                    return R.raw.s26m;
                case 27:
                    return R.raw.s27m;
                case 28:
                    return R.raw.s28m;
                case 29:
                    return R.raw.s29m;
                case 30:
                    return R.raw.s30m;
                case 31:
                    return R.raw.s31m;
                case 32:
                    return R.raw.s32m;
                case 33:
                    return R.raw.s33m;
                case 34:
                    return R.raw.s34m;
                case 35:
                    return R.raw.s35m;
                case 36:
                    return R.raw.s36m;
                case 37:
                    return R.raw.s37m;
                case 38:
                    return R.raw.s38m;
                case 39:
                    return R.raw.s39m;
                case 40:
                    return R.raw.s40m;
                case 41:
                    return R.raw.s41m;
                case 42:
                    return R.raw.s42m;
                case 43:
                    return R.raw.s43m;
                case 44:
                    return R.raw.s44m;
                case 45:
                    return R.raw.s45m;
                case 46:
                    return R.raw.s46m;
                case 47:
                    return R.raw.s47m;
                case 48:
                    return R.raw.s48m;
                case 49:
                    return R.raw.s49m;
                case 50:
                    return R.raw.s50m;
                case 51:
                    return R.raw.s51m;
                case 52:
                    return R.raw.s52m;
                case 53:
                    return R.raw.s53m;
                case 54:
                    return R.raw.s54m;
                case 55:
                    return R.raw.s55m;
                case 56:
                    return R.raw.s56m;
                case 57:
                    return R.raw.s57m;
                case 58:
                    return R.raw.s58m;
                case 59:
                    return R.raw.s59m;
            }
        } else {
            switch (number) {
                case 0:
                    return R.raw.s0w;
                case 1:
                    return R.raw.s1w;
                case 2:
                    return R.raw.s2w;
                case 3:
                    return R.raw.s3w;
                case 4:
                    return R.raw.s4w;
                case 5:
                    return R.raw.s5w;
                case 6:
                    return R.raw.s6w;
                case 7:
                    return R.raw.s7w;
                case 8:
                    return R.raw.s8w;
                case 9:
                    return R.raw.s9w;
                case 10:
                    return R.raw.s10w;
                case 11:
                    return R.raw.s11w;
                case 12:
                    return R.raw.s12w;
                case 13:
                    return R.raw.s13w;
                case 14:
                    return R.raw.s14w;
                case 15:
                    return R.raw.s15w;
                case 16:
                    return R.raw.s16w;
                case 17:
                    return R.raw.s17w;
                case 18:
                    return R.raw.s18w;
                case 19:
                    return R.raw.s19w;
                case 20:
                    return R.raw.s20w;
                case 21:
                    return R.raw.s21w;
                case 22:
                    return R.raw.s22w;
                case 23:
                    return R.raw.s23w;
                case 24:
                    return R.raw.s24w;
                case 25:
                    return R.raw.s25w;
                case 26:
                    return R.raw.s26w;
                case 27:
                    return R.raw.s27w;
                case 28:
                    return R.raw.s28w;
                case 29:
                    return R.raw.s29w;
                case 30:
                    return R.raw.s30w;
                case 31:
                    return R.raw.s31w;
                case 32:
                    return R.raw.s32w;
                case 33:
                    return R.raw.s33w;
                case 34:
                    return R.raw.s34w;
                case 35:
                    return R.raw.s35w;
                case 36:
                    return R.raw.s36w;
                case 37:
                    return R.raw.s37w;
                case 38:
                    return R.raw.s38w;
                case 39:
                    return R.raw.s39w;
                case 40:
                    return R.raw.s40w;
                case 41:
                    return R.raw.s41w;
                case 42:
                    return R.raw.s42w;
                case 43:
                    return R.raw.s43w;
                case 44:
                    return R.raw.s44w;
                case 45:
                    return R.raw.s45w;
                case 46:
                    return R.raw.s46w;
                case 47:
                    return R.raw.s47w;
                case 48:
                    return R.raw.s48w;
                case 49:
                    return R.raw.s49w;
                case 50:
                    return R.raw.s50w;
                case 51:
                    return R.raw.s51w;
                case 52:
                    return R.raw.s52w;
                case 53:
                    return R.raw.s53w;
                case 54:
                    return R.raw.s54w;
                case 55:
                    return R.raw.s55w;
                case 56:
                    return R.raw.s56w;
                case 57:
                    return R.raw.s57w;
                case 58:
                    return R.raw.s58w;
                case 59:
                    return R.raw.s59w;
            }
        }
        // Any number outside 0 to 59 falls through both switches and yields 0, which is not a real
        // resource id.
        return 0;
    }

    private void restoreVolume() {

    }

    /**
     * Expects hour in 0 to 23 and minutes in 0 to 59, since both go through getNumberResID after
     * the optional 12-hour conversion.
     */
    public void speak(int hour, int minutes) {
        // Stays silent if a sequence is already playing, if the audio mode is not normal (for
        // example during a call), or if the user chose silence whenever the ringer is not in
        // normal mode.
        if (isSpeaking
                || audioManager.getMode() != AudioManager.MODE_NORMAL
                || (settings.isDontSpeakInSilentMode() && audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL)) {
            return;
        }
        // Set before any player is created, so a second call that arrives during setup is rejected
        // too.
        isSpeaking = true;

        // Every player gets the maximum alarm-stream volume as its left and right level.
        int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);

        // In 12-hour mode, hour 0 becomes 12 AM, hour 12 stays 12 but is PM, and hours above 12
        // drop by 12 and are PM; for example 15 becomes 3 PM. Hours 1 to 11 keep am true.
        boolean am = true;
        if (settings.isModeAmPm()) {
            if (hour == 0) {
                am = true;
                hour = 12;
            } else if (hour == 12) {
                am = false;
            } else if (hour > 12) {
                am = false;
                hour -= 12;
            }
        }

        // The hour clip is always created, because it is either the first clip or the one that
        // follows the lead-in.
        mpHour = MediaPlayer.create(context, getNumberResID(hour, settings.getVoiceType() == Settings.VOICE_MALE));
        mpHour.setOnCompletionListener(this);
        mpHour.setVolume(volume, volume);

        // At minutes 0 neither the minutes clip nor the prefix clip is created, so the hour is
        // followed directly by AM/PM or by nothing.
        if (minutes != 0) {
            // Single-digit minutes get an extra clip first; for example 7:05 plays the hour, then
            // this prefix, then five. Minutes 10 to 59 set mpO to null so the chain skips it.
            if (minutes < 10) {
                mpO = MediaPlayer.create(context, settings.getVoiceType() == Settings.VOICE_MALE ? R.raw.som : R.raw.sow);
                mpO.setOnCompletionListener(this);
                mpO.setVolume(volume, volume);
            } else mpO = null;


            mpMinutes = MediaPlayer.create(context, getNumberResID(minutes, settings.getVoiceType() == Settings.VOICE_MALE));
            mpMinutes.setOnCompletionListener(this);
            mpMinutes.setVolume(volume, volume);
        } else mpMinutes = null;

        // This player is built only in 12-hour mode, and onCompletion reads the same setting again
        // to decide whether to start it.
        if (settings.isModeAmPm()) {
            if (am) {
                mpAmPm = MediaPlayer.create(context, settings.getVoiceType() == Settings.VOICE_MALE ? R.raw.samm : R.raw.samw);
            } else {
                mpAmPm = MediaPlayer.create(context, settings.getVoiceType() == Settings.VOICE_MALE ? R.raw.spmm : R.raw.spmw);
            }
            mpAmPm.setVolume(volume, volume);
            mpAmPm.setOnCompletionListener(this);
        }

        // Only the first clip is started here; every later clip is started from onCompletion when
        // the one before it finishes.
        if (settings.isSayItIs()) {
            mpIts = MediaPlayer.create(context, settings.getVoiceType() == Settings.VOICE_MALE ? R.raw.sitism : R.raw.sitisw);
            mpIts.setOnCompletionListener(this);
            mpIts.setVolume(volume, volume);

            mpIts.start();
        } else {
            mpHour.start();
        }
    }

    /**
     * Lets outside code set or clear the shared flag directly, which also lifts or imposes the
     * block on every instance.
     */
    public static void setSpeaking(boolean isSpeaking) {
        SpeakTime.isSpeaking = isSpeaking;
    }

    /**
     * Works out which part just finished by comparing the player with each field. It releases that
     * player, clears its field and starts the next part. The last part, which is AM/PM in 12-hour
     * mode and otherwise the minutes or the hour, clears isSpeaking.
     */
    @Override
    public void onCompletion(MediaPlayer player) {
        if (player == mpIts) {
            mpIts.release();
            mpIts = null;
            mpHour.start();

        } else if (player == mpHour) {
            mpHour.release();
            mpHour = null;
            // After the hour the order is prefix, then minutes, then AM/PM. Each check falls
            // through to the next part when that part's field is null.
            if (mpO == null) {
                if (mpMinutes == null) {
                    if (settings.isModeAmPm()) {
                        mpAmPm.start();
                    } else {
                        isSpeaking = false;
                        restoreVolume();
                    }
                } else {
                    mpMinutes.start();
                }
            } else {
                mpO.start();
            }
        } else if (player == mpO) {
            mpO.release();
            mpO = null;
            // The prefix is only created together with a minutes clip, so mpMinutes is set
            // whenever this branch runs.
            mpMinutes.start();
        } else if (player == mpMinutes) {
            mpMinutes.release();
            mpMinutes = null;
            if (settings.isModeAmPm()) {
                mpAmPm.start();
            } else {
                isSpeaking = false;
                restoreVolume();
            }
        } else if (player == mpAmPm) {
            mpAmPm.release();
            mpAmPm = null;
            isSpeaking = false;
            restoreVolume();
        }
    }

    /**
     * Releases every player that is still set and clears the shared flag, so a failed clip does
     * not keep speech blocked for later calls.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        for (MediaPlayer player : new MediaPlayer[] { mpIts, mpHour, mpO, mpMinutes, mpAmPm }) {
            if (player != null) player.release();
        }
        isSpeaking = false;
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion for the failed player.
        return true;
    }
}
