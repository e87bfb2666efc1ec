package com.belrito.android.common.calls.controller;

/**
 * Callbacks from the call controller to the screen that shows chats and calls side by side.
 */
public interface CommunicationEventsListener {

    /** The last call ended, so the call page can close. */
    void onCallEnded();

    /** The set of calls or their state changed. */
    void onCallsUpdated();
}
