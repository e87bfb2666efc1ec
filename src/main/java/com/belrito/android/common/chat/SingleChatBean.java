package com.belrito.android.common.chat;

import com.belrito.android.xmpp.XMPPContact;

/**
 * A one-to-one chat; its session id is the partner's bare JID.
 */
public class SingleChatBean extends ChatBean {

    private final XMPPContact contact;

    public SingleChatBean(XMPPContact contact) {
        this.contact = contact;
        this.type = SINGLE_CHAT;
        this.sessionId = contact.getUri();
        this.title = contact.getDisplayName();
    }

    /**
     * The chat partner.
     */
    public XMPPContact getContact() {
        return contact;
    }
}
