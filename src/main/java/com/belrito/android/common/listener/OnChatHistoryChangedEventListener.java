package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.xmpp.android.database.DBMessage;

/**
 * Told about new messages of a chat, and about changes of the chat list.
 */
public interface OnChatHistoryChangedEventListener {

	/**
	 * A message was added to a chat's history; chat and data are both null when only the chat
	 * list changed (a chat opened, closed or read).
	 */
	public void onChatHistoryChanged(ChatBean chat, DBMessage data);
}
