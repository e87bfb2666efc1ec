package com.belrito.android.common.module;

/**
 * Told by the BackgroundEventManager that an event waits to be shown; the foreground activity
 * then calls checkForEvents.
 */
public interface BackgroundEventListener {

    public void onNewEvent();
}
