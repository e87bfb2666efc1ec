package com.belrito.android.common.chat;

import java.util.Date;

import org.jivesoftware.smack.Chat;

/**
 * Holds one chat conversation for list display: its type, session id, title, last message and
 * time, unread count, and the Smack Chat it wraps. Equality and hashing rest only on the class and
 * the session id. The ordering places unread chats first, then the most recent, then falls back to
 * the session id.
 */
public abstract class ChatBean implements Comparable<ChatBean> {

    public static final String SYSTEM_MESSAGES_USER_ID = "system_messages_user_id";

    public static final String SHARING_LINK_MAIN_TAG = "<uss-share><room-ip>";

    public static final int SINGLE_CHAT = 1;

    public static final int GROUP_CHAT = 2;

    /**
     * Either SINGLE_CHAT or GROUP_CHAT; subclasses set it through this protected field.
     */
    protected int type = SINGLE_CHAT;

    protected Date lastMessageTime;

    protected String sessionId;

    private String lastMessage;

    private Chat chat;

    protected String title;

    /**
     * Raised by one on each setHaveNewMessage call and set back to 0 by clearNewMessageCount.
     */
    protected int newMessageCount = 0;

    public String getSessionId() {
        return sessionId;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    public Date getLastMessageTime() {
        return lastMessageTime;
    }

    public void setLastMessageTime(Date lastMessageTime) {
        this.lastMessageTime = lastMessageTime;
    }

    public String getTitle() {
        return title;
    }

    public Chat getChat() {
        return chat;
    }

    public void setChat(Chat chat) {
        this.chat = chat;
    }

    public int getNewMessageCount() {
        return newMessageCount;
    }

    public void setHaveNewMessage() {
        newMessageCount++;
    }

    public void clearNewMessageCount() {
        this.newMessageCount = 0;
    }

    public int getChatType() {
        return type;
    }

    @Override
    public String toString() {
        return "ChatBean{"
                + "type=" + type
                + ", sessionId='" + sessionId + '\''
                + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }

        // Only the session id is compared, so two beans of the same class with null ids are equal.
        ChatBean other = (ChatBean) o;

        if (sessionId == null) {
            if (other.sessionId != null) {
                return false;
            }
        } else if (!sessionId.equals(other.sessionId)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because it uses only sessionId; a null id hashes to 31.
        int result = sessionId == null ? 0 : sessionId.hashCode();
        result += 31;
        return result;
    }

    @Override
    public int compareTo(ChatBean another) {
        int compare;
        // A bean whose session id is null never takes this shortcut, even against itself.
        if (sessionId != null && sessionId.equals(another.sessionId)) {
            compare = 0;
        } else {
            // Unread status comes first. For example, this with 2 unread against the other with 0
            // gives -1, so this sorts ahead.
            boolean newMessageInThis = newMessageCount > 0;
            boolean newMessagesInOther = another.newMessageCount > 0;
            if (newMessageInThis == newMessagesInOther) {
                if (lastMessageTime == null && another.lastMessageTime == null) {
                    String thisSessionId = sessionId;
                    String otherSessionId = another.sessionId;
                    // Used when neither chat has a message time. Ids are compared ignoring case,
                    // and ties such as "abc" and "ABC" are broken case-sensitively so distinct ids
                    // never compare as 0.
                    compare = thisSessionId.compareToIgnoreCase(otherSessionId);
                    if (compare == 0) {
                        compare = thisSessionId.compareTo(otherSessionId);
                    }
                } else if (lastMessageTime != null
                        && another.lastMessageTime == null) {
                    compare = -1;
                } else {
                    // A null time sorts after the other chat. Otherwise the result is negated so
                    // newer chats come first: this at 10:05 against the other at 10:00 gives a
                    // positive compareTo, negated to put this first.
                    compare = lastMessageTime == null
                            ? 1 : -lastMessageTime.compareTo(another.lastMessageTime);
                }
            } else {
                compare = newMessageInThis ? -1 : 1;
            }
        }
        return compare;
    }

}
