package com.belrito.android.xmpp;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.ChatManagementListener;
import com.belrito.android.common.listener.GroupChatManagementListener;
import com.belrito.android.common.listener.OnOwnRoomEventListener;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.contacts.ContactVCard;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.GroupChatInvitation;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.jivesoftware.smackx.packet.DefaultPrivateData;
import org.jivesoftware.smackx.packet.DiscoverInfo;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The user's XMPP session on Smack: login and logout, one-to-one chats with their typing notices,
 * group chats in multi-user chat rooms (joined with the user's bare JID as nickname), the user's
 * own room, invitations and subscription requests (raised as background events), the room list,
 * address-book groups, guest requests and the local history. Network work runs in order on one
 * worker thread; results reach the listeners from that thread or Smack's.
 */
public class XmppManager {

    private static final String TAG = Log.getTagClient(XmppManager.class);

    private static final String RESOURCE = "uc-client";
    private static final String MUC_USER_NAMESPACE = "http://jabber.org/protocol/muc#user";
    private static final String CHAT_STATES_NAMESPACE = "http://jabber.org/protocol/chatstates";
    private static final String GUEST_LINK_ELEMENT = "guestlink";
    private static final String GUEST_LINK_NAMESPACE = "urn:uc-client:guestlink";

    private final Context context;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "xmpp-worker");
            t.setDaemon(true);
            return t;
        }
    });
    private final Map<String, RoomSession> rooms = new ConcurrentHashMap<String, RoomSession>();
    private final ArrayList<GuestIQ> pendingGuests = new ArrayList<GuestIQ>();
    private volatile ChatManagementListener chatManagementListener;
    private volatile INotificationListener typingListener;
    private volatile OnOwnRoomEventListener ownRoomEventListener;
    private volatile String ownJid;
    private volatile String domain;
    private volatile String mucService;
    private volatile boolean confirmedParams;
    private volatile boolean loggingOut;

    public XmppManager(Context context) {
        this.context = context.getApplicationContext();
    }

    private XMPPConnector connector() {
        return XMPPConnector.getInstance(context);
    }

    private Connection connection() {
        return connector().getConnection();
    }

    private ClientCommonApplication app() {
        return ClientCommonApplication.getInstance();
    }

    /**
     * Runs network work on the worker thread.
     */
    private void execute(Runnable work) {
        worker.execute(work);
    }

    // ---------------------------------------------------------------- session

    /**
     * Logs in with the configuration's XMPP credentials on its XMPP server (host and port of the
     * settings; the user name is a bare JID or a node of the XMPP domain), then takes the roster,
     * publishes the own presence, finds the MUC service and the own room. Blocks.
     *
     * @throws XMPPException when the server can't be reached or refuses the credentials
     */
    public void login(UCConfiguration config) throws XMPPException {
        if (!config.hasXmppCredentials()) {
            throw new XMPPException("no XMPP account");
        }
        String user = config.getXmppUserName();
        String node = user.indexOf('@') >= 0 ? StringUtils.parseName(user) : user;
        domain = user.indexOf('@') >= 0 ? StringUtils.parseServer(user) : config.getXmppDomain();
        String host = TextUtils.isEmpty(config.getXmppServerHost()) ? domain
                : config.getXmppServerHost();
        // A connection still open is closed as a logout, not as a lost connection.
        loggingOut = true;
        connector().disconnect();
        loggingOut = false;
        XMPPConnection c = connector().login(host, config.getXmppServerPort(), domain, node,
                config.getXmppPassword(), RESOURCE);
        ownJid = StringUtils.parseBareAddress(c.getUser()).toLowerCase(Locale.US);
        confirmedParams = true;

        c.addConnectionListener(new ConnectionListener() {
            @Override
            public void connectionClosed() {
                onConnectionLost();
            }

            @Override
            public void connectionClosedOnError(Exception e) {
                onConnectionLost();
            }

            @Override
            public void reconnectingIn(int seconds) {
            }

            @Override
            public void reconnectionSuccessful() {
            }

            @Override
            public void reconnectionFailed(Exception e) {
            }
        });
        c.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                onPresence((Presence) packet);
            }
        }, new PacketTypeFilter(Presence.class));
        c.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                onDirectInvitation((Message) packet);
            }
        }, new PacketExtensionFilter("x", GroupChatInvitation.NAMESPACE));
        MultiUserChat.addInvitationListener(c, new InvitationListener() {
            @Override
            public void invitationReceived(Connection conn, String room, String inviter,
                    String reason, String password, Message message) {
                raiseRoomInvite(inviter, room, password);
            }
        });
        c.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                onGuestRequest((GuestIQ) packet);
            }
        }, new PacketTypeFilter(GuestIQ.class));
        c.getChatManager().addChatListener(XMPPChatManagerUIListener.getInstance(context));

        app().getXmppContactManager().onLogin(c);
        app().getOwnPresenceManager().publish();

        try {
            Collection<String> services = MultiUserChat.getServiceNames(c);
            mucService = services.isEmpty() ? null : services.iterator().next();
        } catch (XMPPException e) {
            mucService = null;
        }
        VCard own = new VCard();
        try {
            own.load(c);
        } catch (XMPPException e) {
            Log.d(TAG, "no own vCard");
        }
        ContactVCard ownCard = new ContactVCard(own);
        String ownRoom = TextUtils.isEmpty(ownCard.getRoomId()) ? getUserRoomId(ownJid)
                : ownCard.getRoomId();
        String roomType = TextUtils.isEmpty(ownCard.getRoomType()) ? config.getMyRoomType()
                : ownCard.getRoomType();
        MockMSRPChatManager.getInstance().setMyRoomInfoData(new RoomBridgeData(roomType, ownRoom,
                ownCard.getCallId(), ownCard.getDialInNumber(), ownCard.getRoomPin()));
        MockMSRPChatManager.getInstance().setOwnRoomId(ownRoom);
        app().getOwnAvatarManager().onOwnVCard(own);

        execute(new Runnable() {
            @Override
            public void run() {
                app().getXmppContactManager().loadVCards(c);
            }
        });
    }

    /**
     * Leaves the rooms and closes the connection; the session's chats are forgotten. Blocks.
     */
    public void logout() {
        loggingOut = true;
        for (RoomSession s : rooms.values()) {
            s.leaving = true;
            if (s.muc.isJoined()) {
                s.muc.leave();
            }
        }
        connector().disconnect();
        endSession();
        MockMSRPChatManager.getInstance().clear();
    }

    private void onConnectionLost() {
        if (loggingOut) {
            return;
        }
        Log.d(TAG, "XMPP connection lost");
        connector().disconnect();
        endSession();
        app().getConnectionManager().onXmppConnectionLost();
    }

    private void endSession() {
        rooms.clear();
        synchronized (pendingGuests) {
            pendingGuests.clear();
        }
        app().getXmppContactManager().onLogout();
        ChatManagementListener l = chatManagementListener;
        if (l != null) {
            l.onLeaveAllGroupChatRooms();
        }
    }

    /**
     * True while logged in.
     */
    public boolean isConnected() {
        Connection c = connection();
        return c != null && c.isAuthenticated();
    }

    /**
     * True once the server accepted the XMPP account.
     */
    public boolean hasConfirmedParams() {
        return confirmedParams;
    }

    /**
     * The screen told about group chats made, joined or left; also (if it implements
     * GroupChatManagementListener) about guests. Chats that partners open are taken in again.
     */
    public void setChatManagementListener(ChatManagementListener listener) {
        chatManagementListener = listener;
        Connection c = connection();
        if (c != null) {
            c.getChatManager().addChatListener(XMPPChatManagerUIListener.getInstance(context));
        }
    }

    /**
     * Chats that partners open are no longer taken in.
     */
    public void unregisterChatListener(XMPPChatManagerUIListener listener) {
        Connection c = connection();
        if (c != null) {
            c.getChatManager().removeChatListener(listener);
        }
    }

    /**
     * The one listener told about the partners' typing.
     */
    public void setTypingNotificationListener(INotificationListener listener) {
        typingListener = listener;
    }

    /**
     * The listener told when someone (the user included) enters or leaves the own room.
     */
    public void setOwnRoomEventListener(OnOwnRoomEventListener listener) {
        ownRoomEventListener = listener;
    }

    // ---------------------------------------------------------------- one-to-one chats

    /**
     * Opens a Smack chat with a bare JID; null when not logged in.
     */
    public Chat createChat(String bareJid) {
        Connection c = connection();
        if (c == null) {
            return null;
        }
        return c.getChatManager().createChat(bareJid, XMPPMessageUIListener.getInstance(context));
    }

    /**
     * Sends a message in a one-to-one chat and adds it to the chat's history.
     *
     * @return false when not logged in or the server refused it
     */
    public boolean sendChatMessage(ChatBean chat, String text) {
        if (chat.getChat() == null) {
            chat.setChat(createChat(chat.getSessionId()));
        }
        if (chat.getChat() == null) {
            return false;
        }
        Message m = new Message();
        m.setBody(text);
        m.addExtension(new ChatStateExtension(ChatState.active));
        try {
            chat.getChat().sendMessage(m);
        } catch (XMPPException e) {
            Log.e(TAG, "message not sent to " + chat.getSessionId(), e);
            return false;
        }
        DBMessage row = new DBMessage(chat.getSessionId(), ownJid, text,
                System.currentTimeMillis(), false);
        connector().storeMessage(row);
        MockMSRPChatManager.getInstance().addMessage(chat, row, false);
        return true;
    }

    /**
     * Tells the chat partner that the user is typing.
     */
    public void sendTypingNotification(ChatBean chat) {
        sendChatState(chat, ChatState.composing);
    }

    /**
     * Tells the chat partner that the user stopped typing.
     */
    public void sendTypingCanceledNotification(ChatBean chat) {
        sendChatState(chat, ChatState.paused);
    }

    private void sendChatState(ChatBean chat, ChatState state) {
        if (chat.getChat() == null) {
            return;
        }
        Message m = new Message();
        m.addExtension(new ChatStateExtension(state));
        try {
            chat.getChat().sendMessage(m);
        } catch (XMPPException | IllegalStateException e) {
            // IllegalStateException: the typing timeout may end after the connection went.
            Log.e(TAG, "chat state not sent", e);
        }
    }

    /**
     * A message of a one-to-one chat: its chat state goes to the typing listener, its body into
     * the history and the chat list (unread unless the chat is on screen). Invitations are left
     * to the invitation listeners.
     */
    void onChatMessage(Chat chat, Message message) {
        String from = StringUtils.parseBareAddress(chat.getParticipant()).toLowerCase(Locale.US);
        INotificationListener typing = typingListener;
        for (PacketExtension extension : message.getExtensions()) {
            if (typing != null && CHAT_STATES_NAMESPACE.equals(extension.getNamespace())) {
                if (ChatState.composing.name().equals(extension.getElementName())) {
                    typing.onTypingNotification(from);
                } else {
                    typing.onTypingNotificationCanceled(from);
                }
            }
        }
        // Room invitations come as normal messages; they are background events, not chat.
        if (message.getBody() == null || message.getType() == Message.Type.error
                || message.getExtension("x", MUC_USER_NAMESPACE) != null
                || message.getExtension("x", GroupChatInvitation.NAMESPACE) != null) {
            return;
        }
        XMPPContact contact = app().getXmppContactManager().createContactFromParticipant(from);
        ChatBean bean = MockMSRPChatManager.getInstance().retrieveContactChat(contact, chat);
        DBMessage row = connector().createDBMessage(message, from, true, bean.getSessionId());
        if (connector().storeMessage(row)) {
            MockMSRPChatManager.getInstance().addMessage(bean, row, true);
        }
    }

    // ---------------------------------------------------------------- history

    /**
     * The stored messages of a room, oldest first, in a new list.
     */
    public List<DBMessage> getLocalRoomHistory(String roomJid) {
        return connector().getHistory(roomJid);
    }

    /**
     * Deletes the stored messages of a one-to-one chat.
     */
    public void clearHistory(String sessionId) {
        connector().deleteHistory(sessionId);
    }

    /**
     * Deletes the stored messages of a room.
     */
    public void deleteMessagesForRoom(String roomJid) {
        connector().deleteHistory(roomJid);
    }

    // ---------------------------------------------------------------- rooms

    /**
     * The JID of a user's own room: the user's node on the MUC service.
     */
    public String getUserRoomId(String bareJid) {
        String service = mucService != null ? mucService
                : "conference." + StringUtils.parseServer(bareJid);
        return StringUtils.parseName(bareJid) + "@" + service;
    }

    /**
     * The joined room of a JID, or null.
     */
    public MultiUserChat getRoom(String roomJid) {
        RoomSession s = roomJid == null ? null : rooms.get(roomJid);
        return s == null ? null : s.muc;
    }

    /**
     * Joins a room; the chat management listener hears onGroupChatCreated, or
     * onGroupChatJoinFailed(true) when the room admits members only or refuses the user.
     */
    public void joinGroupChat(String roomJid) {
        joinGroupChat(roomJid, null);
    }

    /**
     * Joins a room with its password (an invitation's), null for none; as joinGroupChat(String).
     */
    public void joinGroupChat(final String roomJid, final String password) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RoomSession s = joinRoom(roomJid, password);
                    readRoomInfo(s);
                    roomJoined(s);
                } catch (XMPPException e) {
                    joinFailed(roomJid, e);
                }
            }
        });
    }

    /**
     * Makes a new room for a group chat (a unique JID on the MUC service, non-anonymous, neither
     * persistent nor listed), invites the buddies and tells the chat management listener.
     *
     * @param name the room's name, empty for none
     * @param jids bare JIDs of the invitees
     */
    public void createGroupChat(final String name, final ArrayList<String> jids) {
        execute(new Runnable() {
            @Override
            public void run() {
                String base = TextUtils.isEmpty(name) ? "chat" : name.trim().toLowerCase(Locale.US);
                String roomJid = StringUtils.escapeNode(base) + "-"
                        + UUID.randomUUID().toString().substring(0, 8) + "@" + mucServiceName();
                try {
                    RoomSession s = joinRoom(roomJid, null);
                    configure(s.muc, name, false);
                    readRoomInfo(s);
                    for (String jid : jids) {
                        s.muc.invite(jid, "");
                    }
                    roomJoined(s);
                } catch (XMPPException e) {
                    joinFailed(roomJid, e);
                }
            }
        });
    }

    /**
     * Joins the user's own room, making it (persistent and listed) when it does not exist yet.
     */
    public void joinOwnRoom() {
        execute(new Runnable() {
            @Override
            public void run() {
                String roomJid = MockMSRPChatManager.getInstance().getOwnRoomId();
                if (TextUtils.isEmpty(roomJid) || getRoom(roomJid) != null) {
                    return;
                }
                try {
                    RoomSession s = joinRoom(roomJid, null);
                    try {
                        configure(s.muc, null, true);
                    } catch (XMPPException e) {
                        Log.d(TAG, "own room not configured: " + e.getMessage());
                    }
                    readRoomInfo(s);
                    roomJoined(s);
                } catch (XMPPException e) {
                    joinFailed(roomJid, e);
                }
            }
        });
    }

    /**
     * Leaves the room of a group chat; the chat and its history stay.
     */
    public void leaveGroupChat(GroupChatBean bean) {
        RoomSession s = rooms.remove(bean.getSessionId());
        if (s == null) {
            return;
        }
        s.leaving = true;
        s.muc.leave();
        s.muc.removeMessageListener(s.messageListener);
        s.muc.removeParticipantListener(s.presenceListener);
        if (isOwnRoom(s.roomJid)) {
            OnOwnRoomEventListener l = ownRoomEventListener;
            if (l != null) {
                l.onOwnRoomLeft(ownJid);
            }
        }
    }

    /**
     * Declines an invitation to a room.
     */
    public void declineGroupChat(final String room, final String inviter) {
        final Connection c = connection();
        if (c != null) {
            MultiUserChat.decline(c, room, inviter, "");
        }
    }

    /**
     * Fetches the rooms of the MUC service for MockMSRPChatManager (an empty list on failure),
     * which tells its room-list listeners.
     */
    public void retrieveRoomsList() {
        execute(new Runnable() {
            @Override
            public void run() {
                Connection c = connection();
                Collection<org.jivesoftware.smackx.muc.HostedRoom> found =
                        new ArrayList<org.jivesoftware.smackx.muc.HostedRoom>();
                if (c != null) {
                    try {
                        found = MultiUserChat.getHostedRooms(c, mucServiceName());
                    } catch (XMPPException e) {
                        Log.e(TAG, "room list not fetched", e);
                    }
                }
                MockMSRPChatManager.getInstance().setRoomList(found);
            }
        });
    }

    private String mucServiceName() {
        return mucService != null ? mucService : "conference." + domain;
    }

    private boolean isOwnRoom(String roomJid) {
        return roomJid.equals(MockMSRPChatManager.getInstance().getOwnRoomId());
    }

    /**
     * Enters a room with the user's bare JID as nickname (a new room is made by the server),
     * asking for the history not stored yet. The group chat exists before the join, so the
     * replayed history lands in it. Blocks.
     *
     * @param password the room's password, null for none
     */
    private RoomSession joinRoom(String roomJid, String password) throws XMPPException {
        Connection c = connection();
        if (c == null) {
            throw new XMPPException("not connected");
        }
        RoomSession existing = rooms.get(roomJid);
        if (existing != null && existing.muc.isJoined()) {
            return existing;
        }
        MultiUserChat muc = new MultiUserChat(c, roomJid);
        boolean known = MockMSRPChatManager.getInstance().findChatByXmppUri(roomJid) != null;
        GroupChatBean bean = MockMSRPChatManager.getInstance().createGroupChatBean(
                new XmppRoom(muc, roomJid, bridgeDataFor(roomJid)));
        RoomSession s = new RoomSession(muc, bean, roomJid);
        muc.addMessageListener(s.messageListener);
        muc.addParticipantListener(s.presenceListener);
        rooms.put(roomJid, s);

        DiscussionHistory history = new DiscussionHistory();
        long last = connector().getLastArchivedTime(roomJid);
        if (last > 0) {
            history.setSeconds((int) Math.max(0, (System.currentTimeMillis() - last) / 1000));
        } else {
            history.setMaxStanzas(UCConfiguration.ROOM_HISTORY_SIZE);
        }
        try {
            muc.join(ownJid, password, history, SmackConfiguration.getPacketReplyTimeout());
        } catch (XMPPException e) {
            rooms.remove(roomJid);
            muc.removeMessageListener(s.messageListener);
            muc.removeParticipantListener(s.presenceListener);
            if (!known) {
                MockMSRPChatManager.getInstance().closeChat(bean);
            }
            throw e;
        }
        return s;
    }

    private RoomBridgeData bridgeDataFor(String roomJid) {
        if (isOwnRoom(roomJid)) {
            return MockMSRPChatManager.getInstance().getMyRoomInfoData();
        }
        XMPPContact owner = app().getXmppContactManager().getContactForRoom(roomJid);
        ContactVCard card = owner == null ? null : owner.getvCard();
        if (card == null) {
            return new RoomBridgeData(null, roomJid, null, null, null);
        }
        return new RoomBridgeData(card.getRoomType(), roomJid, card.getCallId(),
                card.getDialInNumber(), card.getRoomPin());
    }

    /**
     * Submits the room configuration at once (a new room stays locked until then): the server's
     * defaults, with real JIDs shown to all, the name, and persistent and listed as asked.
     */
    private void configure(MultiUserChat muc, String name, boolean persistent) throws XMPPException {
        Form form = muc.getConfigurationForm();
        Form answer = form.createAnswerForm();
        Iterator<FormField> fields = form.getFields();
        while (fields.hasNext()) {
            FormField field = fields.next();
            if (field.getVariable() != null && !FormField.TYPE_HIDDEN.equals(field.getType())
                    && !FormField.TYPE_FIXED.equals(field.getType())) {
                answer.setDefaultAnswer(field.getVariable());
            }
        }
        if (!TextUtils.isEmpty(name) && form.getField("muc#roomconfig_roomname") != null) {
            answer.setAnswer("muc#roomconfig_roomname", name);
        }
        if (form.getField("muc#roomconfig_persistentroom") != null) {
            answer.setAnswer("muc#roomconfig_persistentroom", persistent);
        }
        if (form.getField("muc#roomconfig_publicroom") != null) {
            answer.setAnswer("muc#roomconfig_publicroom", persistent);
        }
        if (form.getField("muc#roomconfig_whois") != null) {
            List<String> anyone = new ArrayList<String>();
            anyone.add("anyone");
            answer.setAnswer("muc#roomconfig_whois", anyone);
        }
        muc.sendConfigurationForm(answer);
    }

    /**
     * Reads the room's name and kind from its service discovery into its group chat.
     */
    private void readRoomInfo(RoomSession s) {
        Connection c = connection();
        if (c == null) {
            return;
        }
        try {
            DiscoverInfo info = ServiceDiscoveryManager.getInstanceFor(c).discoverInfo(s.roomJid);
            Iterator<DiscoverInfo.Identity> identities = info.getIdentities();
            String name = identities.hasNext() ? identities.next().getName() : null;
            s.bean.setRoomInfo(name, info.containsFeature("muc_membersonly"),
                    info.containsFeature("muc_persistent"));
        } catch (XMPPException e) {
            Log.e(TAG, "room info not read for " + s.roomJid, e);
        }
    }

    private void roomJoined(RoomSession s) {
        ChatManagementListener l = chatManagementListener;
        if (l != null) {
            l.onGroupChatCreated(s.bean.getXmppRoom());
        }
        OnOwnRoomEventListener own = ownRoomEventListener;
        if (own != null && isOwnRoom(s.roomJid)) {
            own.onOwnRoomJoined(s.bean, ownJid);
        }
    }

    private void joinFailed(String roomJid, XMPPException e) {
        Log.e(TAG, "room " + roomJid + " not joined", e);
        XMPPError error = e.getXMPPError();
        boolean restricted = error != null && (error.getCode() == 403 || error.getCode() == 407
                || "forbidden".equals(error.getCondition())
                || "registration-required".equals(error.getCondition()));
        ChatManagementListener l = chatManagementListener;
        if (l != null) {
            l.onGroupChatJoinFailed(restricted);
        }
    }

    /**
     * A room message: stored in the room's history (the user's own echo as sent, which also
     * settles it as pending) and added to the group chat, unread when it is live and not the
     * user's.
     */
    private void onRoomMessage(RoomSession s, Message m) {
        if (m.getBody() == null || m.getType() == Message.Type.error) {
            return;
        }
        String nick = StringUtils.parseResource(m.getFrom());
        boolean own = nick.equalsIgnoreCase(ownJid);
        String userId = nick.length() == 0 ? ChatBean.SYSTEM_MESSAGES_USER_ID : nick;
        DBMessage row = connector().createDBMessage(m, userId, !own, s.roomJid);
        if (own) {
            s.bean.removePendingMessage(m.getBody());
        }
        if (connector().storeMessage(row)) {
            boolean live = m.getExtension("delay", "urn:xmpp:delay") == null
                    && m.getExtension("x", "jabber:x:delay") == null;
            MockMSRPChatManager.getInstance().addMessage(s.bean, row, live && !own);
        }
    }

    /**
     * An occupant's presence: the group chat's occupants and roles follow it; once the user is
     * in, joins and leaves become system lines ("name joined"/"name left"; the user's own line,
     * when the room put the user out, names the user's JID). A waiting guest who enters becomes
     * a guest occupant; the own room's listener hears of every entry and exit.
     */
    private void onRoomPresence(RoomSession s, Presence p) {
        String nick = StringUtils.parseResource(p.getFrom());
        if (nick.length() == 0) {
            return;
        }
        boolean own = nick.equalsIgnoreCase(ownJid);
        MUCUser user = (MUCUser) p.getExtension("x", MUC_USER_NAMESPACE);
        MUCUser.Item item = user == null ? null : user.getItem();
        OnOwnRoomEventListener ownRoom = isOwnRoom(s.roomJid) ? ownRoomEventListener : null;
        if (p.getType() == Presence.Type.available) {
            boolean arrived = s.bean.addOccupant(nick);
            if (own) {
                // The room sends the user's own presence after those of the occupants there.
                s.joined = true;
            }
            if (item != null) {
                s.bean.setOccupantRole(nick, item.getJid(), item.getRole(), item.getAffiliation());
                admitGuest(s, nick, item.getJid());
            }
            if (arrived && s.joined && !own) {
                addSystemLine(s, "<b>" + nameOf(nick) + "</b> "
                        + context.getString(R.string.joined_chat));
                if (ownRoom != null) {
                    ownRoom.onOwnRoomJoined(s.bean, nick);
                }
            }
        } else if (p.getType() == Presence.Type.unavailable) {
            s.bean.removeOccupant(nick);
            if (s.joined && !(own && s.leaving)) {
                addSystemLine(s, "<b>" + (own ? nick : nameOf(nick)) + "</b> "
                        + context.getString(R.string.left_chat));
            }
            if (own && !s.leaving) {
                rooms.remove(s.roomJid);
            }
            if (ownRoom != null && !(own && s.leaving)) {
                ownRoom.onOwnRoomLeft(nick);
            }
        }
    }

    private String nameOf(String jid) {
        ArrayList<ExtendedContact> entries =
                app().getXmppContactManager().getAddressbook().getContactsByJid(jid);
        if (!entries.isEmpty()) {
            return entries.get(0).getDisplayName();
        }
        XMPPContact contact = app().getXmppContactManager().findContactByXmppUri(jid);
        return contact != null ? contact.getDisplayName() : jid;
    }

    private void addSystemLine(RoomSession s, String html) {
        DBMessage row = new DBMessage(s.roomJid, ChatBean.SYSTEM_MESSAGES_USER_ID, html,
                System.currentTimeMillis(), true);
        connector().storeMessage(row);
        MockMSRPChatManager.getInstance().addMessage(s.bean, row, false);
    }

    // ---------------------------------------------------------------- invitations, subscriptions

    /**
     * A direct invitation (jabber:x:conference). A room's mediated invitation may carry one too;
     * that one is taken by the MUC invitation listener.
     */
    private void onDirectInvitation(Message m) {
        if (m.getExtension("x", MUC_USER_NAMESPACE) != null) {
            return;
        }
        GroupChatInvitation invitation =
                (GroupChatInvitation) m.getExtension("x", GroupChatInvitation.NAMESPACE);
        raiseRoomInvite(m.getFrom(), invitation.getRoomAddress(), null);
    }

    private void raiseRoomInvite(String inviter, String room, String password) {
        String jid = StringUtils.parseBareAddress(inviter);
        app().getBackgroundEventManager().createRoomInviteRequest(jid, nameOf(jid),
                StringUtils.parseBareAddress(room), password);
    }

    /**
     * A subscription request: granted at once to a buddy the user follows already, otherwise
     * raised as a background event.
     */
    private void onPresence(Presence p) {
        if (p.getType() != Presence.Type.subscribe) {
            return;
        }
        String from = StringUtils.parseBareAddress(p.getFrom()).toLowerCase(Locale.US);
        XMPPContact contact = app().getXmppContactManager().findContactByXmppUri(from);
        if (contact != null && contact.isSubscribed()) {
            sendPresence(Presence.Type.subscribed, from);
            return;
        }
        app().getBackgroundEventManager().createSubscribtionRequest(from, nameOf(from));
    }

    private void sendPresence(Presence.Type type, String to) {
        Connection c = connection();
        if (c != null) {
            Presence reply = new Presence(type);
            reply.setTo(to);
            c.sendPacket(reply);
        }
    }

    /**
     * Grants a subscription request and, unless the user follows the contact already, adds the
     * contact to the roster and asks for its presence in turn.
     */
    public void sendSubscribeAccepted(final String jid) {
        execute(new Runnable() {
            @Override
            public void run() {
                sendPresence(Presence.Type.subscribed, jid);
                Connection c = connection();
                if (c == null) {
                    return;
                }
                RosterEntry entry = c.getRoster().getEntry(jid);
                if (entry == null || entry.getType() == RosterPacket.ItemType.none
                        || entry.getType() == RosterPacket.ItemType.from) {
                    try {
                        c.getRoster().createEntry(jid, StringUtils.parseName(jid), null);
                    } catch (XMPPException e) {
                        Log.e(TAG, jid + " not added to the roster", e);
                    }
                }
            }
        });
    }

    /**
     * Refuses a subscription request.
     */
    public void sendSubscribeRejected(String jid) {
        sendPresence(Presence.Type.unsubscribed, jid);
    }

    // ---------------------------------------------------------------- address-book groups

    /**
     * Stores an address-book group on the server.
     */
    public void editGroup(final Group group, final Addressbook addressbook) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    addressbook.saveGroup(group);
                } catch (XMPPException e) {
                    Log.e(TAG, "group " + group.getName() + " not stored", e);
                }
            }
        });
    }

    /**
     * Removes an address-book group from the server.
     */
    public void removeGroup(final Group group, final Addressbook addressbook) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    addressbook.deleteGroup(group);
                } catch (XMPPException e) {
                    Log.e(TAG, "group " + group.getName() + " not removed", e);
                }
            }
        });
    }

    // ---------------------------------------------------------------- guests

    /**
     * A guest's request to enter the own room: kept as pending until the guest enters,
     * acknowledged, shown in a notification and handed to the chat management listener.
     */
    private void onGuestRequest(GuestIQ request) {
        if (request.getType() != IQ.Type.SET) {
            return;
        }
        synchronized (pendingGuests) {
            pendingGuests.add(request);
        }
        app().getAppNotificationManager().showPendingGuestsNotification(getRoomPendingGuestClients().size());
        IQ result = new IQ() {
            @Override
            public String getChildElementXML() {
                return null;
            }
        };
        result.setType(IQ.Type.RESULT);
        result.setPacketID(request.getPacketID());
        result.setTo(request.getFrom());
        Connection c = connection();
        if (c != null) {
            c.sendPacket(result);
        }
        ChatManagementListener l = chatManagementListener;
        if (l instanceof GroupChatManagementListener) {
            ((GroupChatManagementListener) l).onGuestClientRequestReceived(request);
        }
    }

    private void admitGuest(RoomSession s, String nick, String realJid) {
        if (realJid == null) {
            return;
        }
        String bare = StringUtils.parseBareAddress(realJid);
        synchronized (pendingGuests) {
            for (Iterator<GuestIQ> it = pendingGuests.iterator(); it.hasNext();) {
                GuestIQ guest = it.next();
                if (s.roomJid.equals(guest.getRoomJid())
                        && bare.equals(StringUtils.parseBareAddress(guest.getFrom()))) {
                    s.bean.addGuestOccupant(nick, guest.getGuestName());
                    it.remove();
                }
            }
        }
    }

    /**
     * The guests waiting to enter the own room, in a new list.
     */
    public Collection<GuestIQ> getRoomPendingGuestClients() {
        synchronized (pendingGuests) {
            return new ArrayList<GuestIQ>(pendingGuests);
        }
    }

    /**
     * Fetches the room's guest link (made when there is none); the chat management listener
     * hears onRoomsGuestLinkDataRetrieved with the given action.
     */
    public void getRoomGuestClientLinkData(final String roomJid, final int action) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String link = guestLink(roomJid, false);
                    ChatManagementListener l = chatManagementListener;
                    if (l instanceof GroupChatManagementListener) {
                        ((GroupChatManagementListener) l).onRoomsGuestLinkDataRetrieved(link,
                                ownJid, roomJid, action);
                    }
                } catch (XMPPException e) {
                    Log.e(TAG, "guest link not read", e);
                }
            }
        });
    }

    /**
     * Replaces the room's guest link by a new one, so the old one no longer works.
     */
    public void resetRoomGuestClientLinkData(final String roomJid) {
        execute(new Runnable() {
            @Override
            public void run() {
                try {
                    guestLink(roomJid, true);
                } catch (XMPPException e) {
                    Log.e(TAG, "guest link not reset", e);
                }
            }
        });
    }

    /**
     * The guest link token of a room, kept in the user's private storage on the server; a new
     * one is made when asked, or when none is kept for the room.
     */
    private String guestLink(String roomJid, boolean reset) throws XMPPException {
        Connection c = connection();
        if (c == null) {
            throw new XMPPException("not connected");
        }
        PrivateDataManager storage = new PrivateDataManager(c);
        DefaultPrivateData stored = (DefaultPrivateData) storage.getPrivateData(GUEST_LINK_ELEMENT,
                GUEST_LINK_NAMESPACE);
        String token = stored.getValue("token");
        if (reset || token == null || !roomJid.equals(stored.getValue("room"))) {
            token = UUID.randomUUID().toString();
            DefaultPrivateData data = new DefaultPrivateData(GUEST_LINK_ELEMENT, GUEST_LINK_NAMESPACE);
            data.setValue("room", roomJid);
            data.setValue("token", token);
            storage.setPrivateData(data);
        }
        return token;
    }

    /**
     * A joined room: its Smack room, group chat and the listeners that feed it.
     */
    private final class RoomSession {
        final MultiUserChat muc;
        final GroupChatBean bean;
        final String roomJid;
        /**
         * Set by the user's own presence; presences before it are the occupants already there.
         */
        volatile boolean joined;
        /** Set when the user leaves on purpose. */
        volatile boolean leaving;

        final PacketListener messageListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                onRoomMessage(RoomSession.this, (Message) packet);
            }
        };

        final PacketListener presenceListener = new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                onRoomPresence(RoomSession.this, (Presence) packet);
            }
        };

        RoomSession(MultiUserChat muc, GroupChatBean bean, String roomJid) {
            this.muc = muc;
            this.bean = bean;
            this.roomJid = roomJid;
        }
    }
}
