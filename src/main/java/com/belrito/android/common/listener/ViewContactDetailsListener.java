package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

/**
 * Called to show the card of a buddy, or of a directory or phone-book contact.
 */
public interface ViewContactDetailsListener {
	public void viewContactDetail(AbstractContact contact);

	public void viewDirectoryContactDetail(ContactInfo contactInfo);
}
