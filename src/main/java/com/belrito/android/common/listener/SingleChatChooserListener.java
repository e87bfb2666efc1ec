package com.belrito.android.common.listener;

/**
 * Called with the XMPP URI of the buddy chosen for a one-to-one chat.
 */
public interface SingleChatChooserListener {
	public void onParticipantChosen(String uri);
}
