package com.belrito.android.common.listener;

import com.belrito.android.common.chat.GroupChatBean;

/**
 * Joining reports the room and the occupant who entered; leaving reports only the occupant who left.
 */
public interface OnOwnRoomEventListener {
	
	public void onOwnRoomJoined(GroupChatBean room, String who);
	
	public void onOwnRoomLeft(String who);

}
