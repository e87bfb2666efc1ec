package com.belrito.android.xmpp;

import android.text.TextUtils;

import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.contacts.ContactVCard;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;

/**
 * A buddy of the roster (or a passing contact, such as a room occupant): bare JID, name,
 * presence and vCard.
 */
public class XMPPContact extends AbstractContact {

    private final String uri;
    private volatile String name;
    private volatile Presence presence;
    private volatile boolean subscribed;
    private volatile ContactVCard vCard;

    /**
     * @param uri the bare JID
     * @param name the roster name, or null to use the JID's node
     */
    public XMPPContact(String uri, String name) {
        this.uri = StringUtils.parseBareAddress(uri);
        this.name = name;
    }

    /**
     * The bare JID.
     */
    public String getUri() {
        return uri;
    }

    /**
     * The roster name, else the JID's node.
     */
    @Override
    public String getDisplayName() {
        return TextUtils.isEmpty(name) ? StringUtils.parseName(uri) : name;
    }

    void setName(String name) {
        this.name = name;
    }

    /**
     * The bare JID.
     */
    @Override
    public String getId() {
        return uri;
    }

    /**
     * The SIP URI of the same address as the JID.
     */
    @Override
    public String getSipUri() {
        return "sip:" + uri;
    }

    /**
     * True when the user receives this contact's presence (the contact accepted the
     * subscription).
     */
    public boolean isSubscribed() {
        return subscribed;
    }

    void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    void setPresence(Presence presence) {
        this.presence = presence;
    }

    /**
     * The contact's status as an OwnPresenceManager status code; offline without presence.
     */
    public int getStatus() {
        Presence p = presence;
        if (p == null || p.getType() != Presence.Type.available) {
            return OwnPresenceManager.STATUS_OFFLINE;
        }
        Presence.Mode mode = p.getMode();
        if (mode == Presence.Mode.away || mode == Presence.Mode.xa) {
            return OwnPresenceManager.STATUS_AWAY;
        }
        if (mode == Presence.Mode.dnd) {
            return OwnPresenceManager.STATUS_BUSY;
        }
        return OwnPresenceManager.STATUS_ONLINE;
    }

    /**
     * The contact's status message, or an empty string.
     */
    public String getStatusMessage() {
        Presence p = presence;
        return p == null || p.getStatus() == null ? "" : p.getStatus();
    }

    /**
     * The contact's vCard, or null until it was read.
     */
    public ContactVCard getvCard() {
        return vCard;
    }

    void setvCard(ContactVCard vCard) {
        this.vCard = vCard;
    }

    /**
     * The JID of the contact's own room: as its vCard gives it, else the room of its name on the
     * MUC service.
     */
    public String getMyRoomId() {
        ContactVCard card = vCard;
        if (card != null && !TextUtils.isEmpty(card.getRoomId())) {
            return card.getRoomId();
        }
        return ClientCommonApplication.getInstance().getXmppManager().getUserRoomId(uri);
    }

    /**
     * The number that calls the contact's own room, or an empty string.
     */
    public String getMyRoomCallId() {
        ContactVCard card = vCard;
        return card == null || card.getCallId() == null ? "" : card.getCallId();
    }
}
