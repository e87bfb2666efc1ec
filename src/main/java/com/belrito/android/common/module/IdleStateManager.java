package com.belrito.android.common.module;

import android.os.SystemClock;

/**
 * Keeps the time of the user's last touch or key press in the app.
 */
public class IdleStateManager {

    private long lastUsage = SystemClock.elapsedRealtime();

    /**
     * Called on every touch and key event of an activity.
     */
    public void notifyUsage() {
        lastUsage = SystemClock.elapsedRealtime();
    }
}
