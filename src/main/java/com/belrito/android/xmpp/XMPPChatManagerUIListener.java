/*
 * Gives each chat that a partner opens on the Smack connection the shared message listener, which
 * hands its messages to the XMPP manager.
 */
package com.belrito.android.xmpp;

import android.content.Context;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManagerListener;

/**
 * Registered with Smack's chat manager: a chat that a partner opens gets the app's message
 * listener.
 */
public class XMPPChatManagerUIListener implements ChatManagerListener {

    private static XMPPChatManagerUIListener instance;

    private final Context context;

    private XMPPChatManagerUIListener(Context context) {
        // Keeps the application context, which outlives any activity passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context fixes the instance; later contexts are ignored.
     */
    public static synchronized XMPPChatManagerUIListener getInstance(Context context) {
        if (instance == null) {
            instance = new XMPPChatManagerUIListener(context);
        }
        return instance;
    }

    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        // Locally created chats are skipped because createChat already passes them this listener.
        if (!createdLocally) {
            chat.addMessageListener(XMPPMessageUIListener.getInstance(context));
        }
    }
}
