package com.belrito.android.common.listener;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * Called when a contact is removed from the list.
 */
public interface ContactListListener {
	public void onContactRemoved(AbstractContact contact);
}
