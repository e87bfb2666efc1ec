package com.belrito.android.xmpp;

/**
 * Told when a chat partner starts or stops typing; cid is the chat's session id (the partner's
 * bare JID).
 */
public interface INotificationListener {

    public void onTypingNotification(String cid);

    public void onTypingNotificationCanceled(String cid);
}
