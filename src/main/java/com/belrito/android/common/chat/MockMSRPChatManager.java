package com.belrito.android.common.chat;

import com.belrito.android.common.listener.OnChatHistoryChangedEventListener;
import com.belrito.android.common.listener.OnRoomListRetrievedListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.XmppRoom;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.database.DBMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * The chats of the session (one-to-one and group, by session id), the one on screen, the chats
 * with unread messages, group chats waiting for a (re)join, the room list of the MUC service and
 * the user's own room.
 */
public class MockMSRPChatManager {

    private static MockMSRPChatManager instance;

    private final Map<String, ChatBean> chats = new LinkedHashMap<String, ChatBean>();
    private ChatBean currentChat;
    private final Set<String> notificationUris = new LinkedHashSet<String>();
    private final ArrayList<GroupChatBean> pendingChatBeans = new ArrayList<GroupChatBean>();
    private ArrayList<HostedRoom> rooms;
    private String ownRoomId = "";
    private RoomBridgeData myRoomInfoData = new RoomBridgeData(null, null, null, null, null);
    private final List<OnChatHistoryChangedEventListener> historyListeners =
            new CopyOnWriteArrayList<OnChatHistoryChangedEventListener>();
    private final List<OnRoomListRetrievedListener> roomListListeners =
            new CopyOnWriteArrayList<OnRoomListRetrievedListener>();

    public static synchronized MockMSRPChatManager getInstance() {
        if (instance == null) {
            instance = new MockMSRPChatManager();
        }
        return instance;
    }

    /**
     * The chat of a bare JID or room JID (a resource is ignored), or null; null gives null.
     */
    public synchronized ChatBean findChatByXmppUri(String uri) {
        if (uri == null) {
            return null;
        }
        return chats.get(StringUtils.parseBareAddress(uri));
    }

    /**
     * All chats, unread first, then newest first (ChatBean's order), in a new list.
     */
    public synchronized ArrayList<ChatBean> getChats() {
        ArrayList<ChatBean> list = new ArrayList<ChatBean>(chats.values());
        Collections.sort(list);
        return list;
    }

    /**
     * The one-to-one chat with a contact, made if there is none. A given Smack chat (one the
     * partner opened) replaces the chat's own; without one, a chat is opened when there is none.
     */
    public ChatBean retrieveContactChat(XMPPContact contact, Chat chat) {
        ChatBean bean;
        boolean created = false;
        synchronized (this) {
            bean = chats.get(contact.getUri());
            if (bean == null) {
                bean = new SingleChatBean(contact);
                chats.put(bean.getSessionId(), bean);
                created = true;
            }
        }
        if (chat != null) {
            bean.setChat(chat);
        } else if (bean.getChat() == null) {
            bean.setChat(ClientCommonApplication.getInstance().getXmppManager()
                    .createChat(contact.getUri()));
        }
        if (created) {
            notifyChatChanged();
        }
        return bean;
    }

    /**
     * The group chat of a room, made if there is none; an existing one takes the new room in.
     * Null for a null room.
     */
    public GroupChatBean createGroupChatBean(XmppRoom room) {
        if (room == null) {
            return null;
        }
        GroupChatBean bean;
        synchronized (this) {
            ChatBean existing = chats.get(room.getRoomJid());
            if (existing instanceof GroupChatBean) {
                bean = (GroupChatBean) existing;
                bean.setXmppRoom(room);
                return bean;
            }
            bean = new GroupChatBean(room);
            chats.put(bean.getSessionId(), bean);
        }
        notifyChatChanged();
        return bean;
    }

    /**
     * Drops a chat from the list.
     */
    public void closeChat(ChatBean chat) {
        synchronized (this) {
            chats.remove(chat.getSessionId());
            notificationUris.remove(chat.getSessionId());
            if (chat.equals(currentChat)) {
                currentChat = null;
            }
        }
        notifyChatChanged();
    }

    /**
     * Adds a message to a chat: it becomes the chat's last message, counts as unread (with a
     * notification) when asked and the chat is not on screen, and the history listeners hear of it.
     */
    public void addMessage(ChatBean chat, DBMessage message, boolean unread) {
        boolean notify;
        synchronized (this) {
            chat.setLastMessage(message.getMessage());
            chat.setLastMessageTime(new Date(message.getArchivedTime()));
            notify = unread && !chat.equals(currentChat);
            if (notify) {
                chat.setHaveNewMessage();
                notificationUris.add(chat.getSessionId());
            }
        }
        if (notify) {
            ClientCommonApplication.getInstance().getAppNotificationManager()
                    .showXMPPMessage(chat.getSessionId(), chat.getTitle(), message.getMessage());
        }
        for (OnChatHistoryChangedEventListener l : historyListeners) {
            l.onChatHistoryChanged(chat, message);
        }
    }

    /**
     * Tells the history listeners that the chat list changed (chat and message null).
     */
    public void notifyChatChanged() {
        for (OnChatHistoryChangedEventListener l : historyListeners) {
            l.onChatHistoryChanged(null, null);
        }
    }

    public void addChatHistoryChangedListener(OnChatHistoryChangedEventListener listener) {
        if (!historyListeners.contains(listener)) {
            historyListeners.add(listener);
        }
    }

    public void removeChatHistoryChangedListener(OnChatHistoryChangedEventListener listener) {
        historyListeners.remove(listener);
    }

    /**
     * The chat on screen, or null.
     */
    public synchronized ChatBean getCurrentChat() {
        return currentChat;
    }

    public synchronized void setCurrentChat(ChatBean chat) {
        currentChat = chat;
    }

    /**
     * No chat is on screen any more.
     */
    public synchronized void releaseChat() {
        currentChat = null;
    }

    /**
     * The stored messages of a chat, oldest first, in a new list.
     */
    public List<DBMessage> getChatRoomHistory(ChatBean chat) {
        return XMPPConnector.getInstance(ClientCommonApplication.getInstance())
                .getHistory(chat.getSessionId());
    }

    /**
     * How many chats have unread messages.
     */
    public synchronized int getNotificationUrisSize() {
        return notificationUris.size();
    }

    /**
     * The chat is read; the message notification goes when no chat is left unread.
     */
    public void removeNotificationUri(String uri) {
        boolean none;
        synchronized (this) {
            notificationUris.remove(uri);
            none = notificationUris.isEmpty();
        }
        if (none) {
            ClientCommonApplication.getInstance().getAppNotificationManager().cancelXMPPMessage();
        }
    }

    /**
     * Keeps a group chat that waits for its room to be (re)joined.
     */
    public synchronized void addPendingChatBean(GroupChatBean chat) {
        if (!pendingChatBeans.contains(chat)) {
            pendingChatBeans.add(chat);
        }
    }

    public synchronized ArrayList<GroupChatBean> getPendingChatBeans() {
        return new ArrayList<GroupChatBean>(pendingChatBeans);
    }

    public synchronized void removePendingChatBean(GroupChatBean chat) {
        pendingChatBeans.remove(chat);
    }

    /**
     * The JID of the user's own room; empty until the login found it.
     */
    public synchronized String getOwnRoomId() {
        return ownRoomId;
    }

    /**
     * Sets the own room's JID and tells the room-list listeners.
     */
    public void setOwnRoomId(String roomId) {
        synchronized (this) {
            ownRoomId = roomId == null ? "" : roomId;
        }
        for (OnRoomListRetrievedListener l : roomListListeners) {
            l.onOwnRoomIdRetrieved();
        }
    }

    /**
     * The bridge data of the user's own room; never null.
     */
    public synchronized RoomBridgeData getMyRoomInfoData() {
        return myRoomInfoData;
    }

    public synchronized void setMyRoomInfoData(RoomBridgeData data) {
        myRoomInfoData = data;
    }

    /**
     * True while the user is in the own room.
     */
    public synchronized boolean isOwnRoomJoined() {
        ChatBean own = chats.get(ownRoomId);
        if (own instanceof GroupChatBean) {
            MultiUserChat chat = ((GroupChatBean) own).getXmppRoom().getChat();
            return chat != null && chat.isJoined();
        }
        return false;
    }

    public void addRoomListRetrievedListener(OnRoomListRetrievedListener listener) {
        if (!roomListListeners.contains(listener)) {
            roomListListeners.add(listener);
        }
    }

    public void removeRoomsListRetrievedListener(OnRoomListRetrievedListener listener) {
        roomListListeners.remove(listener);
    }

    /**
     * Keeps the room list of the MUC service and tells the room-list listeners.
     */
    public void setRoomList(Collection<HostedRoom> list) {
        synchronized (this) {
            rooms = new ArrayList<HostedRoom>(list);
        }
        for (OnRoomListRetrievedListener l : roomListListeners) {
            l.onRoomListRetrieved();
        }
    }

    /**
     * True until a room list has been fetched.
     */
    public synchronized boolean shouldDownloadRooms() {
        return rooms == null;
    }

    /**
     * The fetched rooms whose name or JID contains the text, ignoring case; all for empty text.
     */
    public synchronized ArrayList<HostedRoom> search(String text) {
        ArrayList<HostedRoom> found = new ArrayList<HostedRoom>();
        if (rooms == null) {
            return found;
        }
        String needle = text == null ? "" : text.trim().toLowerCase(Locale.getDefault());
        for (HostedRoom room : rooms) {
            String name = room.getName() == null ? "" : room.getName();
            if (name.toLowerCase(Locale.getDefault()).contains(needle)
                    || room.getJid().toLowerCase(Locale.getDefault()).contains(needle)) {
                found.add(room);
            }
        }
        return found;
    }

    /**
     * Forgets the session's chats, rooms and own room (sign-out).
     */
    public synchronized void clear() {
        chats.clear();
        currentChat = null;
        notificationUris.clear();
        pendingChatBeans.clear();
        rooms = null;
        ownRoomId = "";
        myRoomInfoData = new RoomBridgeData(null, null, null, null, null);
    }
}
