package com.belrito.android.common.listener;

import com.belrito.xmpp.android.extended.Group;

/**
 * The actions of a contact group's overflow menu.
 */
public interface GroupOverflowEventListener {
	public void onStartGroupChat(Group group);

	public void onEditGroup(Group group);

	public void onRemoveGroup(Group group);
}
