package com.belrito.android.common.fragments;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;

/**
 * Makes the chat screen that fits a chat.
 */
public final class ChatFragmentFactory {

	private ChatFragmentFactory() {
	}

	/**
	 * A GroupChatFragment for a group chat, a SingleChatFragment for any other chat. The caller
	 * sets the arguments (SESSION_ID_EXTRA).
	 */
	public static ChatFragment newChatFragment(ChatBean chatBean) {
		if (chatBean instanceof GroupChatBean) {
			return new GroupChatFragment();
		}
		return new SingleChatFragment();
	}
}
