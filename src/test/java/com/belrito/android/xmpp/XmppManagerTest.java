package com.belrito.android.xmpp;

import static com.belrito.android.xmpp.Peer.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The XMPP side as the app joins it (ConnectionManager login, XmppManager, MockMSRPChatManager)
 * against the project's Prosody, with a second user on a plain Smack client.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppManagerTest {

    private final ClientCommonApplication app =
            (ClientCommonApplication) RuntimeEnvironment.getApplication();
    private final MockMSRPChatManager chats = MockMSRPChatManager.getInstance();
    private final BlockingQueue<String> connectionEvents = new LinkedBlockingQueue<String>();
    private final BlockingQueue<XmppRoom> createdRooms = new LinkedBlockingQueue<XmppRoom>();
    private Peer peer;

    @After
    public void signOut() {
        app.getXmppManager().logout();
        if (peer != null) {
            peer.close();
        }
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

    /**
     * Signs in as the login does: configuration with the XMPP account and this machine's server,
     * then the XMPP login of the ConnectionManager.
     */
    private void signIn(String user, String password) throws Exception {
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
        assertEquals("started", connectionEvents.poll(10, TimeUnit.SECONDS));
        assertEquals("connected", connectionEvents.poll(10, TimeUnit.SECONDS));
        assertTrue(app.isXmppEnabled());
        assertTrue(app.isXmppConnected());
    }

    private void listenToGroupChats() {
        app.getXmppManager().setChatManagementListener(new ChatManagementListener() {
            @Override
            public void onGroupChatCreated(XmppRoom groupChat) {
                createdRooms.add(groupChat);
            }

            @Override
            public void onGroupChatJoinFailed(boolean userIsNotRoomOwner) {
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

    private static DBMessage last(List<DBMessage> history) {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }
}
