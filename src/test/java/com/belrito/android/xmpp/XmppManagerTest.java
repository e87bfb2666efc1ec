package com.belrito.android.xmpp;

import static com.belrito.android.xmpp.Peer.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.common.module.BackgroundEventManager;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The XMPP side as the app joins it (ConnectionManager login, XmppManager, MockMSRPChatManager,
 * BackgroundEventManager) against the project's Prosody, with a second user on a plain Smack
 * client.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {

    private final ClientCommonApplication app =
            (ClientCommonApplication) RuntimeEnvironment.getApplication();
    private final MockMSRPChatManager chats = MockMSRPChatManager.getInstance();
    private final BlockingQueue<String> connectionEvents = new LinkedBlockingQueue<String>();
    private final BlockingQueue<XmppRoom> createdRooms = new LinkedBlockingQueue<XmppRoom>();
    private final BlockingQueue<Boolean> failedJoins = new LinkedBlockingQueue<Boolean>();
    private Peer peer;

    @After
    public void signOut() {
        app.getXmppManager().logout();
        if (peer != null) {
            peer.close();
        }
    }

    @Test
    public void chatMessageLandsInTheChatHistoryAsUnreadAndTheReplyGoesBack() throws Exception {
        signIn("alice", Peer.PASSWORD);
        peer = Peer.login("bob");

        peer.chatWith("alice@localhost").sendMessage("hello alice");

        final ChatBean chat = eventually(() -> chats.findChatByXmppUri("bob@localhost"));
        List<DBMessage> history = eventually(() -> {
            List<DBMessage> h = chats.getChatRoomHistory(chat);
            return h.isEmpty() ? null : h;
        });
        assertEquals("hello alice", history.get(0).getMessage());
        assertEquals("bob@localhost", history.get(0).getUserId());
        assertTrue(history.get(0).isReceived());
        assertEquals(1, chat.getNewMessageCount());
        assertEquals(1, chats.getNotificationUrisSize());
        NotificationManager notifications =
                (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        eventually(() -> shadowOf(notifications).getAllNotifications().size() == 1);

        assertTrue(app.getXmppManager().sendChatMessage(chat, "hi bob"));
        assertEquals("hi bob", peer.nextChatBody());
        assertEquals(2, chats.getChatRoomHistory(chat).size());
    }

    @Test
    public void acceptedRoomInviteJoinsTheRoomAndGroupMessagesGoBothWays() throws Exception {
        signIn("alice", Peer.PASSWORD);
        listenToGroupChats();
        peer = Peer.login("bob");
        String roomJid = "team-" + UUID.randomUUID().toString().substring(0, 8)
                + "@conference.localhost";
        MultiUserChat bobsRoom = peer.createRoom(roomJid);

        bobsRoom.invite("alice@localhost", "join us");
        BackgroundEventManager events = app.getBackgroundEventManager();
        eventually(() -> events.getBackgroundEventSize() == 1);
        acceptShownEvent(events);

        XmppRoom room = createdRooms.poll(10, TimeUnit.SECONDS);
        assertEquals(roomJid, room.getRoomJid());
        final GroupChatBean bean = (GroupChatBean) chats.findChatByXmppUri(roomJid);
        assertEquals(ChatBean.GROUP_CHAT, bean.getChatType());
        eventually(() -> bean.getOccupants().contains("bob@localhost"));
        assertTrue(bean.isOwner("bob@localhost"));

        bobsRoom.sendMessage("hello team");
        DBMessage received = eventually(() -> last(app.getXmppManager().getLocalRoomHistory(roomJid)));
        assertEquals("hello team", received.getMessage());
        assertEquals("bob@localhost", received.getUserId());
        assertEquals(1, bean.getNewMessageCount());

        // sent the way the group chat screen sends it: pending until the room echoes it
        bean.addPendingMessage("hi bob");
        Message m = new Message(roomJid, Message.Type.groupchat);
        m.setBody("hi bob");
        bean.getXmppRoom().getChat().sendMessage(m);
        Peer.awaitGroupMessage(bobsRoom, "hi bob");
        DBMessage echo = eventually(() -> {
            DBMessage l = last(app.getXmppManager().getLocalRoomHistory(roomJid));
            return "hi bob".equals(l.getMessage()) ? l : null;
        });
        assertFalse(echo.isReceived());
    }

    @Test
    public void createdGroupChatInvitesTheBuddyAndLeavingItIsSeenInTheRoom() throws Exception {
        signIn("alice", Peer.PASSWORD);
        listenToGroupChats();
        peer = Peer.login("bob");
        java.util.ArrayList<String> buddies = new java.util.ArrayList<String>();
        buddies.add("bob@localhost");

        app.getXmppManager().createGroupChat("", buddies);

        XmppRoom room = createdRooms.poll(10, TimeUnit.SECONDS);
        String invitedTo = peer.invitations.poll(10, TimeUnit.SECONDS);
        assertEquals(room.getRoomJid(), invitedTo);
        GroupChatBean bean = (GroupChatBean) chats.findChatByXmppUri(invitedTo);
        assertTrue(bean.isRoomAdHoc());
        assertTrue(bean.isOwner("alice@localhost"));

        MultiUserChat bobsView = new MultiUserChat(peer.connection, invitedTo);
        bobsView.join("bob@localhost");
        eventually(() -> bean.getOccupants().contains("bob@localhost"));
        DBMessage joined = eventually(() -> last(app.getXmppManager().getLocalRoomHistory(invitedTo)));
        assertEquals(ChatBean.SYSTEM_MESSAGES_USER_ID, joined.getUserId());
        assertTrue(joined.getMessage().contains("bob"));

        bean.leaveRoom();

        assertFalse(bean.getXmppRoom().getChat().isJoined());
        assertNull(app.getXmppManager().getRoom(invitedTo));
        eventually(() -> !occupantNicks(bobsView).contains("alice@localhost"));
    }

    @Test
    public void rejoinedRoomKeepsItsHistoryOnceAndSendsThePendingMessages() throws Exception {
        signIn("alice", Peer.PASSWORD);
        listenToGroupChats();
        peer = Peer.login("bob");
        String roomJid = "back-" + UUID.randomUUID().toString().substring(0, 8)
                + "@conference.localhost";
        MultiUserChat bobsRoom = peer.createRoom(roomJid);
        bobsRoom.sendMessage("before you came");
        app.getXmppManager().joinGroupChat(roomJid);
        createdRooms.poll(10, TimeUnit.SECONDS);
        GroupChatBean bean = (GroupChatBean) chats.findChatByXmppUri(roomJid);
        eventually(() -> app.getXmppManager().getLocalRoomHistory(roomJid).size() == 1);
        assertEquals(0, bean.getNewMessageCount());
        bean.leaveRoom();

        // a message written while out of the room waits, as the group chat screen leaves it
        chats.addPendingChatBean(bean);
        bean.addPendingMessage("while away");
        app.getXmppManager().joinGroupChat(roomJid);
        XmppRoom again = createdRooms.poll(10, TimeUnit.SECONDS);
        assertSame(bean, chats.createGroupChatBean(again));
        bean.resumeSession();

        Peer.awaitGroupMessage(bobsRoom, "while away");
        List<DBMessage> history = eventually(() -> {
            List<DBMessage> h = app.getXmppManager().getLocalRoomHistory(roomJid);
            return "while away".equals(last(h).getMessage()) ? h : null;
        });
        assertEquals(2, history.size());
        assertEquals("before you came", history.get(0).getMessage());
    }

    @Test
    public void membersOnlyRoomRefusesTheJoinAsRestricted() throws Exception {
        signIn("alice", Peer.PASSWORD);
        listenToGroupChats();
        peer = Peer.login("bob");
        String roomJid = "closed-" + UUID.randomUUID().toString().substring(0, 8)
                + "@conference.localhost";
        MultiUserChat closed = new MultiUserChat(peer.connection, roomJid);
        closed.join(peer.jid);
        Form answer = closed.getConfigurationForm().createAnswerForm();
        answer.setAnswer("muc#roomconfig_membersonly", true);
        closed.sendConfigurationForm(answer);

        app.getXmppManager().joinGroupChat(roomJid);

        assertEquals(Boolean.TRUE, failedJoins.poll(10, TimeUnit.SECONDS));
        assertNull(app.getXmppManager().getRoom(roomJid));
        assertNull(chats.findChatByXmppUri(roomJid));
    }

    @Test
    public void acceptedSubscriptionPutsTheBuddyInTheRosterAndOwnPresenceReachesIt()
            throws Exception {
        Peer.clearRoster("carol");
        Peer.clearRoster("dave");
        signIn("carol", Peer.PASSWORD);
        peer = Peer.login("dave");

        peer.connection.getRoster().createEntry("carol@localhost", "Carol", null);
        BackgroundEventManager events = app.getBackgroundEventManager();
        eventually(() -> events.getBackgroundEventSize() == 1);
        acceptShownEvent(events);

        XMPPContact dave = eventually(() -> {
            XMPPContact c = app.getXmppContactManager().findContactByXmppUri("dave@localhost");
            return c != null && c.isSubscribed()
                    && c.getStatus() == OwnPresenceManager.STATUS_ONLINE ? c : null;
        });
        assertEquals("dave", dave.getDisplayName());

        app.getOwnPresenceManager().changePresence(OwnPresenceManager.STATUS_AWAY, "at lunch");

        Presence seen = eventually(() -> {
            Presence p = peer.connection.getRoster().getPresence("carol@localhost");
            return p.getMode() == Presence.Mode.away ? p : null;
        });
        assertEquals("at lunch", seen.getStatus());
    }

    @Test
    public void wrongPasswordFailsWithTheXmppOnlyConnectFailure() throws Exception {
        signInWith("alice", "wrong");

        assertEquals("started", connectionEvents.poll(10, TimeUnit.SECONDS));
        assertEquals("failed", connectionEvents.poll(10, TimeUnit.SECONDS));
        assertFalse(app.isXmppConnected());
        assertFalse(app.getXmppManager().hasConfirmedParams());
    }

    private void signIn(String user, String password) throws Exception {
        signInWith(user, password);
        assertEquals("started", connectionEvents.poll(10, TimeUnit.SECONDS));
        assertEquals("connected", connectionEvents.poll(10, TimeUnit.SECONDS));
        assertTrue(app.isXmppEnabled());
        assertTrue(app.isXmppConnected());
    }

    /**
     * Signs in as the login does: configuration with the XMPP account and this machine's server,
     * then the XMPP login of the ConnectionManager.
     */
    private void signInWith(String user, String password) {
        UCConfiguration config = new UCConfiguration();
        config.setXmppCredentials(user + "@" + Peer.DOMAIN, password, Peer.DOMAIN);
        config.setXmppServer(Peer.HOST, Peer.PORT);
        app.setUCConfiguration(config);
        app.getConnectionManager().setConnectionEventListener(new ConnectionEventListener() {
            @Override
            public void onConnectivityChange() {
                connectionEvents.add("changed");
            }

            @Override
            public void onLogoutXmppOnlyStarted() {
                connectionEvents.add("logout");
            }

            @Override
            public void onLoginXmppOnlyStarted() {
                connectionEvents.add("started");
            }

            @Override
            public void onXmppOnlyConnectFailed() {
                connectionEvents.add("failed");
            }

            @Override
            public void onXmppOnlyConnect() {
                connectionEvents.add("connected");
            }
        });
        app.getConnectionManager().loginXmpp();
    }

    private void listenToGroupChats() {
        app.getXmppManager().setChatManagementListener(new ChatManagementListener() {
            @Override
            public void onGroupChatCreated(XmppRoom groupChat) {
                createdRooms.add(groupChat);
            }

            @Override
            public void onGroupChatJoinFailed(boolean userIsNotRoomOwner) {
                failedJoins.add(userIsNotRoomOwner);
            }

            @Override
            public void startNewGroupChatChooser(ChatBean replacedChat) {
            }

            @Override
            public void startNewSingleChat() {
            }

            @Override
            public void initiateChat(ChatBean chat) {
            }

            @Override
            public void closeChatFragment(ChatBean chat) {
            }

            @Override
            public void onCreateChat(XMPPContact contact) {
            }

            @Override
            public void onLeaveAllGroupChatRooms() {
            }
        });
    }

    /**
     * Shows the waiting event as the foreground activity does and presses its accept button.
     */
    private static void acceptShownEvent(BackgroundEventManager events) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        events.checkForEvents(activity);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    }

    private static DBMessage last(List<DBMessage> history) {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    private static List<String> occupantNicks(MultiUserChat muc) {
        List<String> nicks = new java.util.ArrayList<String>();
        for (java.util.Iterator<String> it = muc.getOccupants(); it.hasNext();) {
            nicks.add(StringUtils.parseResource(it.next()));
        }
        return nicks;
    }
}
