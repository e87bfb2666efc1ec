package com.belrito.android.xmpp;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * The user's XMPP buddies. Placeholder with the one member the call core uses until the XMPP
 * side's manager replaces it: without an XMPP session there are no buddies.
 */
public class XMPPContactManager {

    /**
     * The buddy a SIP URI calls, or null: none without an XMPP session.
     */
    public AbstractContact findContactBySipUri(String sipUri) {
        return null;
    }
}
