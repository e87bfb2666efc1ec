/*
 * Callback that receives a chosen contact's name, URI and integer type.
 */
package com.belrito.android.common.listener;

public interface ContactChooserListener {
	void onContactNumberChosen(String contactName, String uri, int type);
}
