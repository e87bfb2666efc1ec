package com.belrito.android.service;

import android.os.Handler;
import android.os.Looper;

import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The failback timer of the native SIP stack: once the stack has moved to a backup server, it asks
 * for a timer, after which it tries the primary server again.
 */
public final class FailbackTimerService {

    private static final String TAG = Log.getTagClient(FailbackTimerService.class);

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final Runnable failback = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "failback");
            ClientCommonApplication.getInstance().getTPJniManager().doFailback();
        }
    };

    private FailbackTimerService() {
    }

    /**
     * Replaces any running timer with one that fires doFailback after timeout seconds.
     */
    public static void onCreateFailbackTimer(int timeout) {
        handler.removeCallbacks(failback);
        handler.postDelayed(failback, timeout * 1000L);
    }
}
