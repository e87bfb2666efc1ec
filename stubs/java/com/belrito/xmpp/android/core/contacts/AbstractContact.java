/*
 * Stand-in for the maker's XMPP library (not available here): the base of roster buddies
 * (XMPPContact) and address-book entries (ExtendedContact).
 */
package com.belrito.xmpp.android.core.contacts;

/**
 * A contact of the user: a roster buddy or an address-book entry.
 */
public abstract class AbstractContact {

    /**
     * The name shown for the contact.
     */
    public abstract String getDisplayName();

    /**
     * The contact's id: the bare JID of a buddy, the number of an address-book entry.
     */
    public abstract String getId();

    /**
     * The SIP URI that calls the contact, or an empty string.
     */
    public abstract String getSipUri();

    /**
     * The contact's name; the same as the display name.
     */
    public String getName() {
        return getDisplayName();
    }
}
