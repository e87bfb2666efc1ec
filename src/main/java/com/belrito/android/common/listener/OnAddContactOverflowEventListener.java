package com.belrito.android.common.listener;

/**
 * Called with the command chosen in the add-contact overflow menu (0 buddy, 1 conference contact,
 * 2 phone-book contact, 3 group).
 */
public interface OnAddContactOverflowEventListener {
	public void onAddContactOverflowEvent(int command);
}
