package com.belrito.android.common.task;

import android.content.Context;
import android.os.PowerManager;

import com.belrito.android.utils.Log;

/**
 * Holds the wake lock a call needs: the proximity lock, which turns the screen off at the ear
 * during an audio call, or a full lock, which keeps the screen on. Only one is held at a time.
 */
public class WakeLockManager {

    private static final String TAG = Log.getTagClient(WakeLockManager.class);

    private final PowerManager powerManager;

    private PowerManager.WakeLock proximityWakeLock;
    private PowerManager.WakeLock fullWakeLock;

    public WakeLockManager(Context context) {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

    /**
     * Releases a full lock and takes the proximity lock.
     */
    public synchronized void requestProximityWakeLock() {
        release(fullWakeLock);
        if (proximityWakeLock == null) {
            proximityWakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "uc:proximity");
        }
        acquire(proximityWakeLock);
    }

    /**
     * Releases the proximity lock and takes a full lock that also turns the screen on.
     */
    @SuppressWarnings("deprecation")
    public synchronized void requestFullWakeLock() {
        release(proximityWakeLock);
        if (fullWakeLock == null) {
            fullWakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "uc:call");
        }
        acquire(fullWakeLock);
    }

    /**
     * Releases whichever lock is held.
     */
    public synchronized void releaseWakeLocks() {
        release(proximityWakeLock);
        release(fullWakeLock);
    }

    private static void acquire(PowerManager.WakeLock lock) {
        if (!lock.isHeld()) {
            lock.acquire();
            Log.d(TAG, "acquired " + lock);
        }
    }

    private static void release(PowerManager.WakeLock lock) {
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
    }
}
