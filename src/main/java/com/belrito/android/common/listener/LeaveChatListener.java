/*
 * Single callback that receives the chat being left.
 */
package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;

public interface LeaveChatListener {
	void onLeaveChat(ChatBean chat);
}
