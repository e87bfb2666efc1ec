package com.belrito.android.common.task;

/**
 * Receives the elapsed call time once a second.
 */
public interface CallTimerListener {

    /** The elapsed time, formatted as m:ss or h:mm:ss. */
    void onTimeChanged(String time);
}
