package com.belrito.android.common.listener;

/**
 * Called when the communication view has no chat and no call left to show.
 */
public interface CommunicationViewEventListener {
	public void onEmptyCommunicationFragment();
}
