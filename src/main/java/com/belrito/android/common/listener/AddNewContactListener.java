package com.belrito.android.common.listener;

/**
 * Called to add a contact; the extra names the kind (IM buddy or conference contact).
 */
public interface AddNewContactListener {
	public void onAddContact(String extra);
}
