/*
 * Stand-in for the maker's XMPP library (not available here): a row of the local chat history,
 * kept in SQLite by HistoryDatabase.
 */
package com.belrito.xmpp.android.database;

/**
 * One message of the local chat history. The session id is the partner's bare JID for a
 * one-to-one chat and the room JID for a group chat.
 */
public class DBMessage {

    private final String sessionId;
    private final String userId;
    private final String message;
    private final long archivedTime;
    private final boolean received;

    /**
     * @param sessionId partner's bare JID or room JID; null for a row that is shown but not kept
     * @param userId who wrote it: a bare JID, a room nickname or ChatBean.SYSTEM_MESSAGES_USER_ID
     * @param message the body, HTML markup allowed
     * @param archivedTime when it was sent, in milliseconds
     * @param received false for the user's own messages
     */
    public DBMessage(String sessionId, String userId, String message, long archivedTime,
            boolean received) {
        this.sessionId = sessionId;
        this.userId = userId;
        this.message = message;
        this.archivedTime = archivedTime;
        this.received = received;
    }

    /**
     * The partner's bare JID or the room JID the message belongs to.
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Who wrote the message.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * The message text (HTML).
     */
    public String getMessage() {
        return message;
    }

    /**
     * When the message was sent, in milliseconds since the epoch.
     */
    public long getArchivedTime() {
        return archivedTime;
    }

    /**
     * True for messages from others, false for the user's own.
     */
    public boolean isReceived() {
        return received;
    }
}
