package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;

/**
 * Called to choose more participants for a chat.
 */
public interface AddParticipantsListener {
	public void onAddParticipantChooser(ChatBean currentChatBean);
}
