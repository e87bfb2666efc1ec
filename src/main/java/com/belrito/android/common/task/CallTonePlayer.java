package com.belrito.android.common.task;

import android.content.Context;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.provider.Settings;

import com.belrito.android.utils.Log;

/**
 * Plays the call progress tones on the voice call stream: ring-back while an outgoing call rings,
 * the call-waiting beep and the busy tone. One tone plays at a time.
 */
public class CallTonePlayer {

    private static final String TAG = Log.getTagClient(CallTonePlayer.class);

    private static final int TONE_VOLUME = 80;
    private static final int BUSY_TONE_MS = 3000;
    private static final int WAITING_TONE_MS = 1000;

    private ToneGenerator toneGenerator;

    public CallTonePlayer(Context context) {
    }

    /**
     * The device's phone ringtone, for an incoming call.
     */
    public static Ringtone getRingToneTypePhone(Context context) {
        return RingtoneManager.getRingtone(context, Settings.System.DEFAULT_RINGTONE_URI);
    }

    /**
     * The ring-back tone, which plays until stopTone.
     */
    public void playOutgoingTone() {
        play(ToneGenerator.TONE_SUP_RINGTONE, -1);
    }

    /**
     * The beep that tells of a call waiting behind the current one.
     */
    public void playWaitingTone() {
        play(ToneGenerator.TONE_SUP_CALL_WAITING, WAITING_TONE_MS);
    }

    /**
     * The busy tone, played for a few seconds after the remote party refused a call.
     */
    public void playBusyTone() {
        play(ToneGenerator.TONE_SUP_BUSY, BUSY_TONE_MS);
    }

    /**
     * Stops the tone that plays, if any.
     */
    public synchronized void stopTone() {
        if (toneGenerator != null) {
            toneGenerator.stopTone();
            toneGenerator.release();
            toneGenerator = null;
        }
    }

    private synchronized void play(int tone, int durationMs) {
        stopTone();
        try {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_VOLUME);
            toneGenerator.startTone(tone, durationMs);
        } catch (RuntimeException e) {
            // ToneGenerator throws when the audio system has no free track.
            Log.e(TAG, "tone " + tone + " not played", e);
            toneGenerator = null;
        }
    }
}
