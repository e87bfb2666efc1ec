/*
 * Stand-in for the maker's XMPP library (not available here): the XMPP connection, handed on to
 * Smack 3.2.1, and the local chat history it fills.
 */
package com.belrito.xmpp.android.core;

import android.content.Context;

import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.database.HistoryDatabase;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.DelayInformation;

import java.util.ArrayList;

/**
 * Holds the user's Smack connection and the local message history of the application.
 */
public class XMPPConnector {

    private static XMPPConnector instance;

    static {
        ProviderManager.getInstance().addIQProvider(GuestIQ.ELEMENT, GuestIQ.NAMESPACE,
                new GuestIQ.Provider());
    }

    private final Context context;
    private final HistoryDatabase history;
    private XMPPConnection connection;

    private XMPPConnector(Context context) {
        this.context = context;
        this.history = new HistoryDatabase(context);
    }

    /**
     * The connector of the running application.
     */
    public static synchronized XMPPConnector getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new XMPPConnector(app);
        }
        return instance;
    }

    /**
     * Connects to host:port without TLS (the server is on this machine) for the XMPP domain and
     * logs in; the connection is dropped again if the login fails.
     *
     * @return the logged-in connection; no presence has been sent yet
     * @throws XMPPException when the server can't be reached or refuses the login
     */
    public synchronized XMPPConnection login(String host, int port, String domain, String user,
            String password, String resource) throws XMPPException {
        disconnect();
        ConnectionConfiguration config = new ConnectionConfiguration(host, port, domain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setSASLAuthenticationEnabled(true);
        config.setReconnectionAllowed(false);
        config.setSendPresence(false);
        XMPPConnection c = new XMPPConnection(config);
        try {
            c.connect();
            c.login(user, password, resource);
        } catch (XMPPException e) {
            c.disconnect();
            throw e;
        } catch (IllegalStateException e) {
            c.disconnect();
            throw new XMPPException(e);
        }
        connection = c;
        return c;
    }

    /**
     * The logged-in connection, or null.
     */
    public synchronized XMPPConnection getConnection() {
        return connection;
    }

    /**
     * Closes the connection, if any.
     */
    public synchronized void disconnect() {
        if (connection != null) {
            XMPPConnection c = connection;
            connection = null;
            c.disconnect();
        }
    }

    /**
     * Builds a history row from a Smack message. The time is the delay stamp of a message the
     * server kept back (room history, offline message), else now.
     *
     * @param userId who wrote it
     * @param received false for the user's own messages
     * @param sessionId the chat it belongs to; null for a row that is only shown
     */
    public DBMessage createDBMessage(Message m, String userId, boolean received, String sessionId) {
        long time = System.currentTimeMillis();
        DelayInformation delay = (DelayInformation) m.getExtension("delay", "urn:xmpp:delay");
        if (delay == null) {
            delay = (DelayInformation) m.getExtension("x", "jabber:x:delay");
        }
        if (delay != null && delay.getStamp() != null) {
            time = delay.getStamp().getTime();
        }
        return new DBMessage(sessionId, userId, m.getBody(), time, received);
    }

    /**
     * Stores a row unless the same one is stored already; false when it was.
     */
    public boolean storeMessage(DBMessage message) {
        synchronized (history) {
            if (history.contains(message)) {
                return false;
            }
            history.insert(message);
            return true;
        }
    }

    /**
     * The stored messages of a chat, oldest first, in a new list.
     */
    public ArrayList<DBMessage> getHistory(String sessionId) {
        return history.getMessages(sessionId);
    }

    /**
     * Time of the newest stored message of a chat, 0 if none.
     */
    public long getLastArchivedTime(String sessionId) {
        return history.getLastArchivedTime(sessionId);
    }

    /**
     * Deletes the stored messages of a chat.
     */
    public void deleteHistory(String sessionId) {
        history.delete(sessionId);
    }
}
