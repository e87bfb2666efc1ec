/*
 * Fills a ContactInfo for a call from its SIP URI. The number and a provisional display name are
 * set at once; a background thread then looks up a better name and calls the listener. The number
 * used for lookups is the identity taken from the URI, with any leading country code removed, or
 * the unknown label when nothing is left. Names are tried in a fixed order: directory, XMPP
 * contacts, local contacts by number and then by URI, and finally the stripped URI.
 */
package com.belrito.android.common.contacts;

import android.text.TextUtils;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.listener.CallInfoUpdateListener;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.contact.LocalContactsManager;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.welmelin.android.common.util.ContactUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallInfoLoader {

	private static final String TAG = Log.getTagClient(CallInfoLoader.class);
	/**
	 * Resolved once when the class loads, so the application instance must already exist. It also
	 * serves as a marker that skips the contact lookups.
	 */
	private static final String UNKNOWN = ClientCommonApplication
			.getInstance().getString(R.string.unknown);

	public void extractInfoForUri(final ContactInfo info, final String uri,
			final CallInfoUpdateListener listener) {
		String number = ContactUtils.getContactIndenty(uri);
		number = removeCountryPrefixIfNeeded(number);
		Log.v(TAG, "[lookup] extract info for number: " + number);
		if (TextUtils.isEmpty(number)) {
			number = UNKNOWN;
		}
		// Set before the thread starts so the caller can show the URI-based name right away; the
		// worker overwrites both fields later.
		info.setNumber(uri);
		info.setDisplayName(SipSimpleUtils.partialStripSipUri(uri));
		extractInfoFromContacts(info, number, uri, listener);
	}

	private void extractInfoFromContacts(final ContactInfo info,
			final String number, final String uri,
			final CallInfoUpdateListener listener) {
		new Thread() {
			@Override
			public void run() {
				Log.v(TAG, "[lookup] xsi search for name");
				String name = ContactUtils.getNameByNumberFromXsiDirectory(number);
				// For the unknown label or a FAC number only the directory result is kept, and it
				// may be empty.
				if (!UNKNOWN.equals(number) && !CallHelper.isFACNumber(number)) {
					AbstractContact contact = ClientCommonApplication
							.getInstance().getXmppContactManager()
							.findContactBySipUri(uri);
					if (contact != null
							&& !TextUtils.isEmpty(contact.getDisplayName())) {
						name = contact.getDisplayName();
					}
					if (TextUtils.isEmpty(name)) {
						LocalContactsManager localContactsManager = LocalContactsManager
								.getInstance(ClientCommonApplication
										.getInstance());
						name = localContactsManager.getContactNameByPhone(number);
						if (TextUtils.isEmpty(name)) {
							name = localContactsManager.getContactNameByPhone(uri);
							if (TextUtils.isEmpty(name)) {
								name = SipSimpleUtils.partialStripSipUri(uri);
							}
						}
					}
				}
				info.setNumber(uri);
				info.setDisplayName(name);
				Log.v(TAG, "[lookup] info extarcted: number: " + number
						+ " name: " + name);
				// The listener runs on this worker thread, not on the UI thread.
				if (listener != null) {
					listener.onCallInfoUpdated();
				}
			}

		}.start();
	}

	private String removeCountryPrefixIfNeeded(String number) {
		final PhoneNumberUtil phoneUtils = PhoneNumberUtil.getInstance();

		Phonenumber.PhoneNumber phoneNumber = new Phonenumber.PhoneNumber();
		boolean success = true;
		try {
			phoneUtils.parse(number, "US", phoneNumber);
			// Digits that are not a valid US number are retried as "+digits", so any leading
			// country code is read from them. A "+1" followed by a valid ten-digit US number comes
			// back as just the ten digits; if neither parse is valid, the input is returned
			// unchanged.
			if (!phoneUtils.isValidNumber(phoneNumber)) {
				phoneNumber.clear();
				phoneUtils.parse("+" + number, "US", phoneNumber);
				success = phoneUtils.isValidNumber(phoneNumber);
			}
		} catch (NumberParseException e) {
			success = false;
		}
		if(success) {
			try {
				number = phoneUtils.getNationalSignificantNumber(phoneNumber);
			} catch (Throwable e) {
				Log.e(TAG, "number can't be parsed", e);
			}
		}
		return number;
	}
}
