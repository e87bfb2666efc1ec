package com.belrito.android.common.listener;

/**
 * Told when the room list of the MUC service arrived and when the own room's id is known. May be
 * called off the UI thread.
 */
public interface OnRoomListRetrievedListener {

	public void onRoomListRetrieved();

	public void onOwnRoomIdRetrieved();
}
