package com.belrito.android.xmpp;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XMPPConnector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.packet.Presence;

/**
 * The user's own status and status message, published as XMPP presence; during a call the user
 * shows as busy.
 */
public class OwnPresenceManager {

    private static final String TAG = Log.getTagClient(OwnPresenceManager.class);

    /** Available (tablet). */
    public static final int STATUS_ONLINE = 0;
    /** Available on the phone. */
    public static final int STATUS_MOBILE = -10;
    public static final int STATUS_AWAY = -30;
    public static final int STATUS_BUSY = 100;
    /** Seen as offline by others while still connected. */
    public static final int STATUS_INVISIBLE = -100;
    public static final int STATUS_OFFLINE = -1000;

    private volatile int status = STATUS_ONLINE;
    private volatile String message = "";
    private volatile boolean inCall;
    private final List<OwnPresenceChangedListener> listeners =
            new CopyOnWriteArrayList<OwnPresenceChangedListener>();

    /**
     * One of the STATUS_ codes.
     */
    public int getStatus() {
        return status;
    }

    /**
     * The status message; never null.
     */
    public String getMessage() {
        return message;
    }

    public boolean isOnline() {
        return status == STATUS_ONLINE || status == STATUS_MOBILE;
    }

    public boolean isAway() {
        return status == STATUS_AWAY;
    }

    public boolean isBusy() {
        return status == STATUS_BUSY;
    }

    public boolean isInvisible() {
        return status == STATUS_INVISIBLE;
    }

    public boolean isOffline() {
        return status == STATUS_OFFLINE;
    }

    /**
     * Sets and publishes status and message, then tells the listeners.
     *
     * @param status one of the STATUS_ codes
     * @param message the status message, null for none
     */
    public void changePresence(int status, String message) {
        this.status = status;
        this.message = message == null ? "" : message;
        publish();
        for (OwnPresenceChangedListener l : listeners) {
            l.onPresenceChanged();
        }
    }

    /**
     * A call began: others see the user busy.
     */
    public void notifyInCall() {
        inCall = true;
        publish();
    }

    /**
     * The calls ended: others see the user's own status again.
     */
    public void notifyInCallNormal() {
        inCall = false;
        publish();
    }

    public void addOwnPresenceChangedListener(OwnPresenceChangedListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOwnPresenceChangedListener(OwnPresenceChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends the presence the status calls for, when logged in.
     */
    void publish() {
        Connection connection = XMPPConnector.getInstance(ClientCommonApplication.getInstance())
                .getConnection();
        if (connection == null || !connection.isAuthenticated()) {
            return;
        }
        Presence presence;
        if (status == STATUS_OFFLINE || status == STATUS_INVISIBLE) {
            presence = new Presence(Presence.Type.unavailable);
        } else {
            presence = new Presence(Presence.Type.available);
            if (inCall || status == STATUS_BUSY) {
                presence.setMode(Presence.Mode.dnd);
            } else if (status == STATUS_AWAY) {
                presence.setMode(Presence.Mode.away);
            } else {
                presence.setMode(Presence.Mode.available);
            }
        }
        if (message.length() > 0) {
            presence.setStatus(message);
        }
        Log.d(TAG, "publishing " + presence.getType() + " " + presence.getMode());
        connection.sendPacket(presence);
    }
}
