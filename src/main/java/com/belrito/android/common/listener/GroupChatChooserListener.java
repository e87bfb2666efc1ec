package com.belrito.android.common.listener;

import java.util.ArrayList;

/**
 * Called with the buddies chosen for a group chat; the session id is empty for a new chat.
 */
public interface GroupChatChooserListener {
	public void onMultipleParticipantsChosen(String sessionId, ArrayList<String> buddies);
}
