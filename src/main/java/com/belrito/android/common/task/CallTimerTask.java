package com.belrito.android.common.task;

import java.util.Locale;
import java.util.TimerTask;

/**
 * Counts the seconds of the calls in progress, one per run, and hands the elapsed time to the
 * listener on each tick.
 */
public class CallTimerTask extends TimerTask {

    private final CallTimerListener listener;

    private int currentCount;

    public CallTimerTask(CallTimerListener listener) {
        this.listener = listener;
    }

    /**
     * Restarts the count at the given number of seconds, e.g. from a call's start time.
     */
    public synchronized void resetCurrentCount(int seconds) {
        currentCount = seconds;
    }

    /**
     * Reports the current count, then adds one second to it.
     */
    @Override
    public void run() {
        int seconds;
        synchronized (this) {
            seconds = currentCount++;
        }
        listener.onTimeChanged(format(seconds));
    }

    /**
     * 75 gives "1:15" and 3725 gives "1:02:05".
     */
    private static String format(int seconds) {
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        int secs = seconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, secs);
        }
        return String.format(Locale.US, "%d:%02d", minutes, secs);
    }
}
