package com.belrito.android.common.listener;

import java.util.ArrayList;

/**
 * Called to edit a contact group with its members' ids, or to create a new one.
 */
public interface GroupManagementListener {
	public void onUpdateGroup(int groupId, ArrayList<String> contacts);

	public void onCreateNewGroup();
}
