package com.belrito.android.common.listener;

import com.belrito.android.common.chat.GroupChatBean;

/**
 * Joining reports the room and its password; leaving reports only the room name.
 */
public interface OnOwnRoomEventListener {
	
	public void onOwnRoomJoined(GroupChatBean room, String password);
	
	public void onOwnRoomLeft(String roomName);

}
