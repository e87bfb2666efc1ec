/*
 * Stand-in for the maker's XMPP library (not available here): a multi-user chat room the user
 * is in, handed on to Smack's MultiUserChat.
 */
package com.belrito.xmpp.android.core;

import com.belrito.xmpp.android.core.util.RoomBridgeData;

import org.jivesoftware.smackx.muc.MultiUserChat;

/**
 * A room: its Smack MultiUserChat, its JID and its conference-bridge data.
 */
public class XmppRoom {

    private final MultiUserChat chat;
    private final String roomJid;
    private final RoomBridgeData data;

    public XmppRoom(MultiUserChat chat, String roomJid, RoomBridgeData data) {
        this.chat = chat;
        this.roomJid = roomJid;
        this.data = data;
    }

    /**
     * The Smack room; isJoined() tells whether the user is in it.
     */
    public MultiUserChat getChat() {
        return chat;
    }

    public String getRoomJid() {
        return roomJid;
    }

    /**
     * How to call the room's bridge; never null.
     */
    public RoomBridgeData getData() {
        return data;
    }
}
