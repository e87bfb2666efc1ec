package com.belrito.android.xmpp;

import android.content.Context;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.packet.Message;

/**
 * Takes the messages of one-to-one chats to the XMPP manager: into the history, the chat list
 * and the typing notices.
 */
public class XMPPMessageUIListener implements MessageListener {

    private static XMPPMessageUIListener instance;

    private XMPPMessageUIListener() {
    }

    public static synchronized XMPPMessageUIListener getInstance(Context context) {
        if (instance == null) {
            instance = new XMPPMessageUIListener();
        }
        return instance;
    }

    @Override
    public void processMessage(Chat chat, Message message) {
        ClientCommonApplication.getInstance().getXmppManager().onChatMessage(chat, message);
    }
}
