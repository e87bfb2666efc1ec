package com.belrito.android.common.listener;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * Told when a contact's presence, name or vCard changed.
 */
public interface OnContactChangedEventListener {

	public void onContactChanged(AbstractContact contact);
}
