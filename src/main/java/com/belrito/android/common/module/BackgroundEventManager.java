/*
 * Queues subscription requests and group chat invitations that arrive in the background, then
 * shows them one at a time as themed dialogs over the activity in front. The create methods add a
 * deduplicated event while holding a lock on the queue, and they signal only while nothing is on
 * screen. checkForEvents then pops the newest event, records it as shown and posts the matching
 * dialog to the UI thread. Each dialog answer sends the XMPP reply, and all answers except
 * accepting an invite call checkForEvents again, so the queue drains one dialog after another. A
 * handled subscription request either closes its open dialog or drops it from the queue.
 */
package com.belrito.android.common.module;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.text.TextUtils;

import com.belrito.android.xmpp.XMPPContact;
import com.welmelin.android.common.widget.ThemedAlertDialog;
import com.welmelin.android.common.widget.ThemedAlertDialog.Builder;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class BackgroundEventManager {

    /**
     * Event kinds stored on BackgroundEvent. checkForEvents switches on them to pick a dialog, and
     * any other value shows no dialog.
     */
    public static final int TYPE_SUBSCRIPTION_REQUEST = 0;
    public static final int TYPE_ROOM_INVITE_REQUEST = 1;

    /**
     * Optional. When it is null, a subscription request signals nothing, while a room invite falls
     * back to refreshing the app notification.
     */
    private BackgroundEventListener listener;

    /**
     * Kept so a handled request can close an open subscription dialog. Room invite dialogs are
     * never stored here.
     */
    private ThemedAlertDialog subscriptionDialog;
    /**
     * Pending events with the newest at the end. It is also the monitor held by the create,
     * handled, next and check methods.
     */
    private ArrayList<BackgroundEvent> backgroundEvents = new ArrayList<BackgroundEvent>();
    /**
     * The event currently on screen, or null. The create methods skip queuing an event equal to
     * it, and they signal only while it is null.
     */
    private BackgroundEvent shownEvent = null;

    /**
     * Create a new request for subscription from someone [userUri].
     * 
     * @param userUri
     * @param name
     */

    public void createSubscribtionRequest(String userUri, String name) {
        // Building, deduplicating and queuing all happen under one lock, so a concurrent
        // checkForEvents cannot pop an event between the contains check and the add.
        synchronized (backgroundEvents) {
            BackgroundEvent event = new BackgroundEvent();
            event.setType(TYPE_SUBSCRIPTION_REQUEST);
            event.setInviter(userUri);
            event.setName(name);

            /*
             * Queue the request unless it is already shown or pending.
             */
            if (!event.equals(shownEvent)) {
                if (!backgroundEvents.contains(event)) {
                    backgroundEvents.add(event);
                }
            }

            // While a dialog is up, nothing is signalled. The new event surfaces when
            // checkForEvents next runs, as the dialog callbacks do.
            if (shownEvent == null) {
                /* no events has been shown */
                if (listener != null) {
                    listener.onNewEvent();
                }
            }
        }
    }

    /**
     * Remove a handled subscription request from view or from the queue.
     * 
     * @param userUri
     */

    public void createSubscribtionHandledRequest(String userUri) {
        synchronized (backgroundEvents) {
            BackgroundEvent event = new BackgroundEvent();
            event.setType(TYPE_SUBSCRIPTION_REQUEST);
            event.setInviter(userUri);
            // The probe carries only type and inviter, so whether it matches depends on how
            // BackgroundEvent.equals treats the missing name.
            if (event.equals(shownEvent)) {
                hideSubscriptionDialog();
                // shownEvent is cleared before signalling, which is the same state the create
                // methods require before they signal.
                shownEvent = null;

                if (listener != null) {
                    listener.onNewEvent();
                }
            } else {
                // For a request that is only pending, removing it is enough. remove does nothing
                // when no equal event is queued.
                backgroundEvents.remove(event);
            }
        }
    }

    /**
     * Create a new invitation for a group chat.
     * 
     * @param inviter
     * @param name
     * @param room
     * @param password
     */
    public void createRoomInviteRequest(String inviter, String name, String room, String password) {
        synchronized (backgroundEvents) {
            BackgroundEvent event = new BackgroundEvent();
            event.setType(TYPE_ROOM_INVITE_REQUEST);
            event.setInviter(inviter);
            event.setName(name);
            event.setRoom(room);
            event.setPassword(password);

            // Same deduplication as for subscriptions. Which fields make two invites equal is
            // decided by BackgroundEvent.equals.
            if (!event.equals(shownEvent)) {
                if (!backgroundEvents.contains(event)) {
                    backgroundEvents.add(event);
                }
            }

            if (shownEvent == null) {
                /* no events has been shown */
                if (listener != null) {
                    listener.onNewEvent();
                } else {
                    ClientCommonApplication.getInstance().getAppNotificationManager()
                            .refreshBackgroundEventNotification();
                }
            }
        }
    }

    /**
     * Get the next latest event or null if no events are present.
     * 
     * @return the removed latest event, or null
     */

    private BackgroundEvent getNextEvent() {
        // Takes from the end of the list. For a queue [A, B, C] it returns C and leaves [A, B], so
        // the newest request is shown first. It runs inside checkForEvents's lock on the same
        // monitor, which Java allows because locks are reentrant.
        synchronized (backgroundEvents) {
            int size = backgroundEvents.size();
            /* NULL if no events are present */
            return (size == 0) ? null : backgroundEvents
                    .remove(size - 1);
        }
    }

    /**
     * Check if there is any new events to display.
     * 
     * @param foregroundActivity
     */

    public void checkForEvents(final Activity foregroundActivity) {
        synchronized (backgroundEvents) {
            // A finishing activity takes no event, so the queue keeps it for the next one.
            final BackgroundEvent latest = foregroundActivity.isFinishing() ? null : getNextEvent();

            // The event is marked shown and the notification marked read before the dialog exists,
            // because the Runnable runs later on the UI thread, outside this lock.
            if ((latest != null) && !foregroundActivity.isFinishing()) {
                shownEvent = latest;
                ClientCommonApplication.getInstance().getAppNotificationManager()
                        .notifyBackgroundEventRead();

                foregroundActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An unknown type shows no dialog but leaves shownEvent set.
                        switch (latest.getType()) {
                            case TYPE_SUBSCRIPTION_REQUEST:
                                showSubscribtionDialog(foregroundActivity, latest);
                                break;
                            case TYPE_ROOM_INVITE_REQUEST:
                                showRoomInviteDialog(foregroundActivity, latest);
                                break;
                            default:

                        }
                    }
                });
            } else {
                /* no events are present */
                shownEvent = null;
            }
        }
    }

    private void showSubscribtionDialog(final Activity foregroundActivity, BackgroundEvent latest) {
        String name = latest.getName();
        final String from = latest.getInviter();

        XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager()
                .findContactByXmppUri(from);

        // A dialog is shown when the sender is unknown, or known but not yet subscribed.
        if ((contact == null) || (contact != null && !contact.isSubscribed())) {
            Builder dialogBuilder = new Builder(foregroundActivity);

            OnClickListener okListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClientCommonApplication.getInstance().getXmppManager()
                            .sendSubscribeAccepted(from);

                    // Cleared before checkForEvents so the next subscription dialog can take this
                    // field. The dialog is the callback's own: a handled request may have cleared
                    // the field already.
                    dialog.dismiss();
                    subscriptionDialog = null;
                    checkForEvents(foregroundActivity);
                }
            };

            OnClickListener noListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ClientCommonApplication.getInstance().getXmppManager()
                            .sendSubscribeRejected(from);

                    dialog.dismiss();
                    subscriptionDialog = null;
                    checkForEvents(foregroundActivity);
                }
            };

            // Dismissing with back or an outside touch counts as a rejection, the same as the
            // decline button.
            OnCancelListener onCancelListener = new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ClientCommonApplication.getInstance().getXmppManager()
                            .sendSubscribeRejected(from);

                    dialog.dismiss();
                    subscriptionDialog = null;
                    checkForEvents(foregroundActivity);
                }
            };

            // Falls back to the sender's URI when no display name came with the request.
            if (TextUtils.isEmpty(name)) {
                name = from;
            }

            String question = foregroundActivity.getString(R.string.buddy_request_dialog_message,
                    name);

            // Stored in the field so createSubscribtionHandledRequest can close it if a handled
            // request for the same inviter arrives while it is open.
            subscriptionDialog = dialogBuilder.setMessage(question)
                    .setCancelable(true).setTitle(R.string.presence_request_title)
                    .setPositiveButton(R.string.accept, okListener)
                    .setNegativeButton(R.string.decline, noListener)
                    .setOnCancelListener(onCancelListener)
                    .build();
            subscriptionDialog.show();
        } else {
            /* Already subscribed, move on to the next event */
            checkForEvents(foregroundActivity);
        }
    }

    /**
     * Reaches only the subscription dialog. Clearing shownEvent is left to the caller.
     */
    private void hideSubscriptionDialog() {
        if (subscriptionDialog != null) {
            subscriptionDialog.dismiss();
            subscriptionDialog = null;
        }
    }

    private void showRoomInviteDialog(final Activity foregroundActivity, BackgroundEvent latest) {
        String name = latest.getName();
        final String from = latest.getInviter();
        final String room = latest.getRoom();
        final String password = latest.getPassword();

        Builder dialogBuilder = new Builder(foregroundActivity);

        // Accepting joins with the invite's password and clears shownEvent, but it does not call
        // checkForEvents, so queued events wait until something else calls it.
        OnClickListener okListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getXmppManager().joinGroupChat(room, password);
                dialog.dismiss();
                shownEvent = null;
            }
        };

        // Declining sends a decline for the room to the inviter, then moves on to the next queued
        // event.
        OnClickListener noListener = new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ClientCommonApplication.getInstance().getXmppManager()
                        .declineGroupChat(room, from);
                dialog.dismiss();
                checkForEvents(foregroundActivity);
            }
        };

        // Cancelling is handled the same as the decline button.
        OnCancelListener onCancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ClientCommonApplication.getInstance().getXmppManager()
                        .declineGroupChat(room, from);
                dialog.dismiss();
                checkForEvents(foregroundActivity);
            }
        };

        if (TextUtils.isEmpty(name)) {
            name = from;
        }

        String question = foregroundActivity
                .getString(R.string.group_chat_invite_dialog_message, name);

        dialogBuilder.setMessage(question).setCancelable(true)
                .setTitle(R.string.group_chat_title).setPositiveButton(R.string.accept, okListener)
                .setNegativeButton(R.string.group_chat_decline, noListener)
                .setOnCancelListener(onCancelListener);
        // A local variable, unlike subscriptionDialog, so createSubscribtionHandledRequest cannot
        // close it.
        ThemedAlertDialog dialog = dialogBuilder.build();
        dialog.show();
    }

    public void setListener(BackgroundEventListener listener) {
        this.listener = listener;
    }

    /**
     * Reads the queue without the lock. The event on screen is not counted, because getNextEvent
     * already removed it.
     */
    public boolean haveBackgroundEventNotRead() {
        return (backgroundEvents.size() > 0);
    }

    public int getBackgroundEventSize() {
        return backgroundEvents.size();
    }
}
