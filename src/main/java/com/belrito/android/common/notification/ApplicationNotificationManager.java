package com.belrito.android.common.notification;

import com.belrito.android.utils.Log;

/**
 * The app's notifications. Placeholder with the one member the call core uses until the XMPP
 * side's manager, which posts the notifications, replaces it.
 */
public class ApplicationNotificationManager {

    private static final String TAG = Log.getTagClient(ApplicationNotificationManager.class);

    /**
     * A call from name was missed.
     */
    public void showMissedCallsNotification(String name) {
        Log.i(TAG, "missed call from " + name);
    }
}
