package com.belrito.android.common.listener;

import com.belrito.xmpp.android.core.GuestIQ;

/**
 * Told about the guests of the user's own room: a guest's request to enter, and the guest link
 * that was asked for. Called off the UI thread.
 */
public interface GroupChatManagementListener {

	/**
	 * The guest link of a room arrived.
	 *
	 * @param guestLinkData the link's token
	 * @param userName the room owner's XMPP user name
	 * @param roomId the room's JID
	 * @param action what the link was asked for, as given to getRoomGuestClientLinkData
	 */
	public void onRoomsGuestLinkDataRetrieved(String guestLinkData, String userName, String roomId,
			int action);

	/**
	 * A guest asks to enter the user's own room.
	 */
	public void onGuestClientRequestReceived(GuestIQ iqe);
}
