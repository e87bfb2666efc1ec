/*
 * Turns each start command into one state of a single notification: onStartCommand maps the
 * intent's action to a text and calls show, or cancels the notification, then stops the service
 * for that start id. show builds an ongoing notification under the fixed id NOTIFICATION_ID, so
 * each new status replaces the one already shown instead of adding another. Tapping the
 * notification opens the launcher activity in a new task.
 */
package com.belrito.android.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.belrito.android.utils.Log;

import org.belrito.android.R;

/**
 * Keeps the status-bar notification of the app's availability: while calls, chat or both are
 * unavailable an ongoing notification says so; once both are back it goes. The main screen starts
 * it with one of the four ACTION_* status actions each time the connections change.
 */
public class NotificationService extends Service {

    private static final String TAG = Log.getTagClient(NotificationService.class);

    public static final String ACTION_CHAT_AND_CALLS_UNAVAILABLE = "ACTION_CHAT_AND_CALLS_UNAVAILABLE";
    public static final String ACTION_CALLS_UNAVAILABLE = "ACTION_CALLS_UNAVAILABLE";
    public static final String ACTION_CHAT_UNAVAILABLE = "ACTION_CHAT_UNAVAILABLE";
    public static final String ACTION_CHAT_AND_CALLS_AVAILABLE = "ACTION_CHAT_AND_CALLS_AVAILABLE";

    /** Id of the availability notification. */
    public static final int NOTIFICATION_ID = 10;

    private static final String CHANNEL = "uc_status";
    private static final String LAUNCHER = "com.belrito.android.common.activity.LauncherActivity";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null, which matches no branch, so the service only stops.
        String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "status " + action);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (ACTION_CHAT_AND_CALLS_UNAVAILABLE.equals(action)) {
            show(manager, R.string.chat_calls_unavailable);
        } else if (ACTION_CALLS_UNAVAILABLE.equals(action)) {
            show(manager, R.string.calls_unavailable);
        } else if (ACTION_CHAT_UNAVAILABLE.equals(action)) {
            show(manager, R.string.chat_unavailable);
        } else if (ACTION_CHAT_AND_CALLS_AVAILABLE.equals(action)) {
            // Cancelling by the shared id removes whichever unavailable message is showing; an
            // unknown action changes nothing.
            manager.cancel(NOTIFICATION_ID);
        }
        // The notification stays on its own; the service has nothing left to do.
        stopSelf(startId);
        // The system will not restart the service on its own after it is killed; only a new start
        // command brings it back.
        return START_NOT_STICKY;
    }

    private void show(NotificationManager manager, int textId) {
        Notification.Builder builder;
        // Android 8 and later need a channel. Creating a channel whose id already exists does not
        // change its importance, so doing it on every show does no harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent open = new Intent(Intent.ACTION_MAIN).setClassName(this, LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT reuses the pending intent for request code NOTIFICATION_ID.
        // FLAG_IMMUTABLE exists from API 23 on, hence the version test.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        builder.setSmallIcon(android.R.drawable.stat_notify_error).setContentTitle(getString(R.string.app_name))
                .setContentText(getString(textId)).setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open, pendingFlags));
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
