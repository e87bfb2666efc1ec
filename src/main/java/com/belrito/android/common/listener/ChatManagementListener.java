/*
 * Callbacks through which chat screens ask a host to start, open or close chats, and through which
 * they report group room creation, join failures and leaving all group rooms.
 */
package com.belrito.android.common.listener;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.XmppRoom;

public interface ChatManagementListener {
	
	public void startNewGroupChatChooser(ChatBean replacedChat);
	public void startNewSingleChat();
	public void initiateChat(ChatBean chat);
	public void closeChatFragment(ChatBean chat);
	public void onGroupChatJoinFailed(boolean isRestricted);
    public void onGroupChatCreated(XmppRoom groupChat);
    public void onCreateChat(XMPPContact contact);
    public void onLeaveAllGroupChatRooms();

}
