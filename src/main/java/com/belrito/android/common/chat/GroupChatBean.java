package com.belrito.android.common.chat;

import android.content.Context;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.XmppRoom;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A group chat in a multi-user chat room; its session id is the room JID. Occupants are kept by
 * their room nickname (the app joins with its bare JID as nickname); roles and affiliations can
 * be looked up by nickname, by "room/nickname" or by the occupant's real JID.
 */
public class GroupChatBean extends ChatBean {

    private static final String TAG = Log.getTagClient(GroupChatBean.class);

    private XmppRoom xmppRoom;
    private final ArrayList<String> occupants = new ArrayList<String>();
    private final Map<String, String> roles = new HashMap<String, String>();
    private final Map<String, String> affiliations = new HashMap<String, String>();
    private final Map<String, String> guests = new HashMap<String, String>();
    /** Nicknames by the occupants' real bare JIDs, where the room shows them. */
    private final Map<String, String> nicks = new HashMap<String, String>();
    private final ArrayList<String> pendingMessages = new ArrayList<String>();
    private String roomName;
    private boolean membersOnly;
    private boolean persistent;

    public GroupChatBean(XmppRoom room) {
        this.type = GROUP_CHAT;
        this.sessionId = room.getRoomJid();
        this.title = StringUtils.parseName(room.getRoomJid());
        this.xmppRoom = room;
    }

    public synchronized XmppRoom getXmppRoom() {
        return xmppRoom;
    }

    /**
     * Puts in the room of a new join of the same room JID.
     */
    public synchronized void setXmppRoom(XmppRoom room) {
        this.xmppRoom = room;
    }

    /**
     * Leaves the room; the chat and its history stay.
     */
    public void leaveRoom() {
        ClientCommonApplication.getInstance().getXmppManager().leaveGroupChat(this);
    }

    /**
     * The occupants' nicknames, the user's own included, in a new list.
     */
    public synchronized ArrayList<String> getOccupants() {
        return new ArrayList<String>(occupants);
    }

    /**
     * Adds an occupant unless present.
     *
     * @return true when it was not present
     */
    public synchronized boolean addOccupant(String nick) {
        if (occupants.contains(nick)) {
            return false;
        }
        occupants.add(nick);
        return true;
    }

    /**
     * Removes an occupant and what is known of it.
     */
    public synchronized void removeOccupant(String nick) {
        occupants.remove(nick);
        roles.remove(nick);
        affiliations.remove(nick);
    }

    /**
     * Records an occupant's role and affiliation under its nickname and, when the room shows it,
     * its real bare JID.
     */
    public synchronized void setOccupantRole(String nick, String realJid, String role,
            String affiliation) {
        for (String key : new String[] {nick, realJid == null ? null : StringUtils.parseBareAddress(realJid)}) {
            if (key != null) {
                roles.put(key, role);
                affiliations.put(key, affiliation);
            }
        }
        if (realJid != null) {
            nicks.put(StringUtils.parseBareAddress(realJid), nick);
        }
    }

    /**
     * The room nickname of the occupant with this real JID (full or bare); the given name itself
     * when the room showed no such JID (it is a nickname then).
     */
    public synchronized String getOccupantNick(String jid) {
        String nick = jid == null ? null : nicks.get(StringUtils.parseBareAddress(jid));
        return nick == null ? jid : nick;
    }

    private String lookup(Map<String, String> map, String jid) {
        if (jid == null) {
            return null;
        }
        String value = map.get(jid);
        if (value == null) {
            value = map.get(StringUtils.parseBareAddress(jid));
        }
        if (value == null && jid.startsWith(sessionId + "/")) {
            value = map.get(StringUtils.parseResource(jid));
        }
        return value;
    }

    public synchronized boolean isOwner(String jid) {
        return "owner".equals(lookup(affiliations, jid));
    }

    public synchronized boolean isModerator(String jid) {
        return "moderator".equals(lookup(roles, jid));
    }

    /**
     * The occupant's MUC role ("moderator", "participant", "visitor"), or an empty string.
     */
    public synchronized String getOccupantRole(String jid) {
        String role = lookup(roles, jid);
        return role == null ? "" : role;
    }

    /**
     * Marks an occupant as a guest who entered with a guest request.
     */
    public synchronized void addGuestOccupant(String nick, String guestName) {
        guests.put(nick, guestName == null ? "" : guestName);
    }

    public synchronized boolean isGuestOccupant(String nick) {
        return guests.containsKey(nick);
    }

    /**
     * True when the guest gave a name.
     */
    public synchronized boolean hasGuestData(String nick) {
        return !TextUtils.isEmpty(guests.get(nick));
    }

    /**
     * The name the guest gave.
     */
    public synchronized String getGuestOccupant(String nick) {
        return guests.get(nick);
    }

    /**
     * Keeps a message until the room echoes it back.
     */
    public synchronized void addPendingMessage(String html) {
        pendingMessages.add(html);
    }

    /**
     * Drops a pending message the room echoed back.
     */
    public synchronized void removePendingMessage(String html) {
        pendingMessages.remove(html);
    }

    /**
     * Sends the messages not echoed yet, after the room was (re)joined; each stays pending until
     * its echo arrives.
     */
    public void resumeSession() {
        ArrayList<String> messages;
        MultiUserChat chat;
        synchronized (this) {
            messages = new ArrayList<String>(pendingMessages);
            chat = xmppRoom.getChat();
        }
        if (chat == null || !chat.isJoined()) {
            return;
        }
        for (String html : messages) {
            Message m = new Message(sessionId, Message.Type.groupchat);
            m.setBody(html);
            try {
                chat.sendMessage(m);
            } catch (XMPPException e) {
                Log.e(TAG, "pending message not sent to " + sessionId, e);
            }
        }
    }

    /**
     * Takes in what the room's service discovery tells: its name and kind.
     */
    public synchronized void setRoomInfo(String roomName, boolean membersOnly, boolean persistent) {
        this.roomName = roomName;
        this.membersOnly = membersOnly;
        this.persistent = persistent;
    }

    public synchronized boolean isRoomMembersOnly() {
        return membersOnly;
    }

    public synchronized boolean isRoomPersistant() {
        return persistent;
    }

    /**
     * True for a user's own room: the user's or a contact's.
     */
    public boolean isRoomUser() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        return sessionId.equals(MockMSRPChatManager.getInstance().getOwnRoomId())
                || app.getXmppContactManager().getContactForRoom(sessionId) != null;
    }

    /**
     * True for a temporary room made for a group chat: neither persistent nor a user's room.
     */
    public boolean isRoomAdHoc() {
        return !isRoomPersistant() && !isRoomUser();
    }

    /**
     * The room's name as its service gives it; a group chat room without one is called by the
     * generic group chat name, any other by the room JID's node.
     */
    public String getRoomName(Context context) {
        String name;
        synchronized (this) {
            name = roomName;
        }
        if (!TextUtils.isEmpty(name) && !name.equals(StringUtils.parseName(sessionId))) {
            return name;
        }
        return isRoomAdHoc() ? context.getString(R.string.xmpp_group_chat_name) : title;
    }
}
