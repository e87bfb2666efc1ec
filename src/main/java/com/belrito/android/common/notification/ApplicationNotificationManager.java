package com.belrito.android.common.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.belrito.android.common.activity.CommunicationActivity;
import com.belrito.android.common.activity.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The app's status-bar notifications (unread chat messages, missed calls, the ongoing call,
 * waiting background events and guests) and the screens told when messages, voicemail or missed
 * calls arrive or are read.
 */
public class ApplicationNotificationManager {

    /**
     * A screen that shows counts of unread messages, voicemail and missed calls.
     */
    public interface MessageNotifiable {
        public void onMessageArrived();

        public void onMessageRead();

        public void onVoicemailArrived(int voicemailCount);

        public void onVoicemailRead();

        public void onMissedCall();

        public void onMissedCallRead();
    }

    /** Extra of a chat notification's intent: the chat's session id. */
    public static final String EXTRA_CONTACT_URI =
            "com.belrito.android.common.activity.MainActivity.EXTRA_CONTACT_URI";

    private static final String CHANNEL = "uc_client";
    private static final String LAUNCHER = "com.belrito.android.common.activity.LauncherActivity";
    private static final int ID_MESSAGE = 1;
    private static final int ID_MISSED_CALLS = 2;
    private static final int ID_CALLING = 3;
    private static final int ID_BACKGROUND_EVENT = 4;
    private static final int ID_VOICEMAIL = 5;
    private static final int ID_PENDING_GUESTS = 6;

    private final Context context;
    private final NotificationManager manager;
    private final List<MessageNotifiable> notifiables = new CopyOnWriteArrayList<MessageNotifiable>();
    private int missedCalls;

    public ApplicationNotificationManager(Context context) {
        this.context = context.getApplicationContext();
        this.manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public void addMessageNotifiable(MessageNotifiable notifiable) {
        if (!notifiables.contains(notifiable)) {
            notifiables.add(notifiable);
        }
    }

    public void removeMessageNotifiable(MessageNotifiable notifiable) {
        notifiables.remove(notifiable);
    }

    /**
     * A chat message arrived unread: the notification opens that chat.
     *
     * @param uri the chat's session id
     */
    public void showXMPPMessage(String uri, String from, String text) {
        Intent intent = launch(MainActivity.ACTION_XMPP_MESSAGE).putExtra(EXTRA_CONTACT_URI, uri);
        notify(ID_MESSAGE, android.R.drawable.stat_notify_chat, from,
                android.text.Html.fromHtml(text).toString(), intent, false);
        for (MessageNotifiable n : notifiables) {
            n.onMessageArrived();
        }
    }

    /**
     * Removes the chat message notification.
     */
    public void cancelXMPPMessage() {
        manager.cancel(ID_MESSAGE);
    }

    /**
     * A chat was read: the screens recount their unread chats.
     */
    public void notifyMessageRead() {
        for (MessageNotifiable n : notifiables) {
            n.onMessageRead();
        }
    }

    /**
     * A call was missed: the notification counts the missed calls since they were last seen.
     */
    public void showMissedCallsNotification(String name) {
        int count;
        synchronized (this) {
            count = ++missedCalls;
        }
        notify(ID_MISSED_CALLS, android.R.drawable.stat_notify_missed_call,
                context.getString(R.string.xmpp_notification_missed_calls, count), name,
                launch(MainActivity.ACTION_MISSED_CALLS), false);
        for (MessageNotifiable n : notifiables) {
            n.onMissedCall();
        }
    }

    /**
     * The missed calls were seen.
     */
    public void cancelMissedCallsNotification() {
        synchronized (this) {
            missedCalls = 0;
        }
        manager.cancel(ID_MISSED_CALLS);
        for (MessageNotifiable n : notifiables) {
            n.onMissedCallRead();
        }
    }

    /**
     * The count of waiting voicemail messages changed: while any wait, a notification offers to
     * dial the voicemail; the screens show the count, or take it down at 0.
     */
    public void showVoicemailNotification(int count) {
        if (count > 0) {
            notify(ID_VOICEMAIL, android.R.drawable.stat_notify_voicemail,
                    context.getString(R.string.voicemail_count, count), null,
                    launch(MainActivity.ACTION_VOICEMAIL), false);
            for (MessageNotifiable n : notifiables) {
                n.onVoicemailArrived(count);
            }
        } else {
            manager.cancel(ID_VOICEMAIL);
            for (MessageNotifiable n : notifiables) {
                n.onVoicemailRead();
            }
        }
    }

    /**
     * A call is going on with the person named.
     */
    public void showCallingNotification(String name) {
        notify(ID_CALLING, android.R.drawable.stat_sys_phone_call,
                context.getString(R.string.xmpp_notification_calling), name,
                launch(CommunicationActivity.ACTION_VOICE_CALL), true);
    }

    public void cancelCallingNotification() {
        manager.cancel(ID_CALLING);
    }

    /**
     * Shows how many subscription requests and invites wait, or removes the notification when
     * none does.
     */
    public void refreshBackgroundEventNotification() {
        int count = ClientCommonApplication.getInstance().getBackgroundEventManager()
                .getBackgroundEventSize();
        if (count == 0) {
            manager.cancel(ID_BACKGROUND_EVENT);
            return;
        }
        notify(ID_BACKGROUND_EVENT, android.R.drawable.stat_notify_chat,
                context.getString(R.string.xmpp_notification_requests, count), null,
                launch(MainActivity.ACTION_BG_EVENT), false);
    }

    /**
     * The waiting events are being shown: the notification goes.
     */
    public void notifyBackgroundEventRead() {
        manager.cancel(ID_BACKGROUND_EVENT);
    }

    /**
     * Guests wait to enter the user's room: the notification counts them and opens the room with
     * its pending guests.
     */
    public void showPendingGuestsNotification(int count) {
        notify(ID_PENDING_GUESTS, android.R.drawable.stat_notify_chat,
                context.getString(R.string.xmpp_notification_pending_guests, count), null,
                launch("view_pending_list"), false);
    }

    private Intent launch(String action) {
        return new Intent(action).setClassName(context, LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    private void notify(int id, int icon, String title, String text, Intent intent,
            boolean ongoing) {
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, id, intent, flags))
                .setAutoCancel(!ongoing).setOngoing(ongoing);
        manager.notify(id, builder.build());
    }

    /**
     * The calls missed since the user last saw the missed calls.
     */
    public synchronized int getMissedCallsCount() {
        return missedCalls;
    }
}
