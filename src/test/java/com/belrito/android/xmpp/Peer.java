/*
 * Test helper that logs a named user into a local XMPP server over an unencrypted Smack connection
 * and exposes what that user receives. The constructor connects, logs in, auto-accepts
 * subscriptions, starts buffering chat-type messages and records room invitations, so each peer
 * must be closed to cancel the collector and disconnect. Static helpers wait up to 10 seconds for
 * a room message or any test condition, and reset a user's roster and stored address book.
 */
package com.belrito.android.xmpp;

import static org.junit.Assert.fail;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.DefaultPrivateData;
import org.robolectric.shadows.ShadowLooper;

import com.belrito.xmpp.android.extended.Addressbook;

/**
 * Test helper: another user's plain Smack client on the project's Prosody (scripts/prosody.sh,
 * users alice, bob, carol, dave with password "secret" on 127.0.0.1, port XMPP_PORT or 15222).
 */
public final class Peer {

    static final String HOST = "127.0.0.1";
    /**
     * Read once at class load; a non-numeric XMPP_PORT makes parseInt throw and the class fails to
     * initialize.
     */
    public static final int PORT = System.getenv("XMPP_PORT") == null ? 15222
            : Integer.parseInt(System.getenv("XMPP_PORT"));
    static final String DOMAIN = "localhost";
    static final String PASSWORD = "secret";

    final String jid;
    public final XMPPConnection connection;
    final PacketCollector chatMessages;
    /**
     * Filled from Smack's listener thread with room JIDs, so tests can block on it from their own
     * thread.
     */
    final BlockingQueue<String> invitations = new LinkedBlockingQueue<String>();

    private Peer(String user) throws XMPPException {
        jid = user + "@" + DOMAIN;
        ConnectionConfiguration config = new ConnectionConfiguration(HOST, PORT, DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        connection = new XMPPConnection(config);
        connection.connect();
        connection.login(user, PASSWORD, "peer");
        // Incoming subscription requests are approved automatically, so tests never have to answer
        // them for this peer.
        connection.getRoster().setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        // Created right after login so chat messages arriving later stay queued until read; it
        // keeps buffering until close cancels it.
        chatMessages = connection.createPacketCollector(new MessageTypeFilter(Message.Type.chat));
        MultiUserChat.addInvitationListener(connection, new InvitationListener() {
            @Override
            public void invitationReceived(Connection conn, String room, String inviter,
                    String reason, String password, Message message) {
                invitations.add(room);
            }
        });
    }

    public static Peer login(String user) throws XMPPException {
        return new Peer(user);
    }

    /**
     * Logs the user in, empties its roster and stored address-book entries and logs out again.
     */
    public static void clearRoster(String user) throws XMPPException {
        Peer peer = new Peer(user);
        for (RosterEntry entry : peer.connection.getRoster().getEntries()) {
            peer.connection.getRoster().removeEntry(entry);
        }
        // Saving an empty element under the address-book element name and namespace replaces any
        // previously stored entries.
        new PrivateDataManager(peer.connection).setPrivateData(
                new DefaultPrivateData(Addressbook.ENTRIES_ELEMENT, Addressbook.ENTRIES_NAMESPACE));
        peer.close();
    }

    public Chat chatWith(String other) {
        return connection.getChatManager().createChat(other, null);
    }

    /**
     * Makes a room (non-anonymous) with the peer's bare JID as nickname.
     */
    public MultiUserChat createRoom(String roomJid) throws XMPPException {
        MultiUserChat muc = new MultiUserChat(connection, roomJid);
        // The bare JID is the nickname, for example alice@localhost.
        muc.join(jid);
        Form answer = muc.getConfigurationForm().createAnswerForm();
        java.util.List<String> anyone = new java.util.ArrayList<String>();
        anyone.add("anyone");
        // Setting whois to anyone makes the room non-anonymous, so occupants can see each other's
        // real JIDs.
        answer.setAnswer("muc#roomconfig_whois", anyone);
        muc.sendConfigurationForm(answer);
        return muc;
    }

    /**
     * Waits up to 10 s for a group message with the body in the room.
     */
    static void awaitGroupMessage(MultiUserChat muc, String body) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Blocks at most half a second, so the deadline is checked at least that often;
            // messages with other bodies are consumed and dropped.
            Message m = muc.nextMessage(500);
            if (m != null && body.equals(m.getBody())) {
                return;
            }
        }
        fail("no group message " + body);
    }

    public void close() {
        chatMessages.cancel();
        connection.disconnect();
    }

    /**
     * Waits up to 10 s until the probe gives a non-null value other than false, running the
     * main looper meanwhile; fails otherwise.
     */
    static <T> T eventually(Callable<T> probe) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Runs tasks posted to the Robolectric main looper before each probe, so the probe
            // sees their effects.
            ShadowLooper.idleMainLooper();
            T value = probe.call();
            // A Boolean probe passes only on true; any other non-null value passes, so a probe
            // returning 0 succeeds at once.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            // The deadline is checked after the probe, so the probe always runs at least once;
            // fail throws and ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("condition not met in 10 s");
            }
            Thread.sleep(50);
        }
    }
}
