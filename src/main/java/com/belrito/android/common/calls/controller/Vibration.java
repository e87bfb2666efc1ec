/*
 * Starts a repeating vibration for incoming calls when the ringer mode and the user's vibrate
 * settings allow it, and stops it on request. Android versions from API 16 read the system
 * "vibrate when ringing" setting. Older versions use the legacy ringer vibrate setting. The
 * vibration keeps repeating until cancelVibrate is called.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;

import com.belrito.android.common.calls.Call;

class Vibration {

    private Context mContext;

    private Vibrator vibrator;

    private AudioManager audioManager;

    public Vibration(Context context) {
        mContext = context;
        vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void initVibration(Call call) {
        // Outgoing calls never vibrate, and a missing audio manager skips vibration as well.
        if (!call.isOutgoing()) {
            if (audioManager != null) {
                int ringerMode = audioManager.getRingerMode();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    initVibrationBelowAPI16(ringerMode);
                } else {
                    // The setting counts as off when it is absent, because the default is 0.
                    boolean isVibrationEnabledInSettings = Settings.System.getInt(
                            mContext.getContentResolver(),
                            Settings.System.VIBRATE_WHEN_RINGING, 0)
                            != 0;
                    // Vibrate mode always vibrates, normal mode vibrates only when the setting is
                    // on, and silent mode never vibrates.
                    if (ringerMode == AudioManager.RINGER_MODE_NORMAL && isVibrationEnabledInSettings
                            || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                        // The pattern is a 100 ms pause, 10 ms of vibration, a 100 ms pause and
                        // 100 ms of vibration. Repeat index 0 loops it until cancelVibrate.
                        vibrator.vibrate(new long[] { 100, 10, 100, 100 }, 0);
                    }
                }
            }
        }
    }

    private void initVibrationBelowAPI16(int ringerMode) {
        int vibrationType = audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
        if (vibrationType != AudioManager.VIBRATE_SETTING_OFF) {
            // With the setting on, this vibrates in normal and vibrate modes but not in silent.
            // With only-silent, it vibrates in vibrate and silent modes but not in normal.
            if ((ringerMode != AudioManager.RINGER_MODE_NORMAL
                    || vibrationType != AudioManager.VIBRATE_SETTING_ONLY_SILENT)
                    && (ringerMode != AudioManager.RINGER_MODE_SILENT
                    || vibrationType == AudioManager.VIBRATE_SETTING_ONLY_SILENT)) {
                vibrator.vibrate(new long[] { 100, 10, 100, 100 }, 0);
            }
        }
    }

    public void cancelVibrate() {
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

}
