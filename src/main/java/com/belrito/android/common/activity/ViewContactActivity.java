package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrito.android.common.fragments.ViewContactFragment;
import com.belrito.android.common.listener.ViewContactDetailsListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The card of a buddy or address-book entry (ViewContactFragment). The contact travels as its
 * id: EXTRA_CONTACT_JID for a buddy (or another chat partner), EXTRA_ENTRY_ID for an address-book
 * entry. A contact that can't be found again closes the screen.
 */
public class ViewContactActivity extends ActivityBase {

	public static final String EXTRA_CONTACT_JID = "com.belrito.android.common.activity.EXTRA_CONTACT_JID";
	public static final String EXTRA_ENTRY_ID = "com.belrito.android.common.activity.EXTRA_ENTRY_ID";

	/**
	 * Shows the contact's card: in the screen itself when it shows cards (the main screen), else
	 * in this activity.
	 */
	public static void launchViewContact(Activity activity, AbstractContact contact) {
		if (activity instanceof ViewContactDetailsListener) {
			((ViewContactDetailsListener) activity).viewContactDetail(contact);
		} else {
			launchViewContactActivity(activity, contact);
		}
	}

	/**
	 * Opens this activity for the contact.
	 */
	public static void launchViewContactActivity(Context context, AbstractContact contact) {
		Intent intent = new Intent(context, ViewContactActivity.class);
		if (contact instanceof ExtendedContact) {
			intent.putExtra(EXTRA_ENTRY_ID, contact.getId());
		} else if (contact instanceof XMPPContact) {
			intent.putExtra(EXTRA_CONTACT_JID, ((XMPPContact) contact).getUri());
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AbstractContact contact = findContact(getIntent());
		if (contact == null) {
			finish();
		} else if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, ViewContactFragment.newInstance(contact, null)).commit();
		}
	}

	private static AbstractContact findContact(Intent intent) {
		XMPPContactManager manager = ClientCommonApplication.getInstance().getXmppContactManager();
		String entryId = intent.getStringExtra(EXTRA_ENTRY_ID);
		if (entryId != null) {
			try {
				return manager.getAddressbook().getContactById(Integer.parseInt(entryId));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		String jid = intent.getStringExtra(EXTRA_CONTACT_JID);
		return jid == null ? null : manager.createContactFromParticipant(jid);
	}
}
