package com.belrito.android.common.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrito.android.common.listener.FragmentBackstackListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.xmpp.android.core.XMPPConnector;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.XMPPException;

/**
 * Adds a contact to the user's buddies: the form's fields to the address book on the server, and
 * a roster entry for its chat address, if it has one (which also asks for the contact's presence).
 * A progress dialog shows meanwhile, a toast tells the result, and the add-contact form (host of
 * the long constructor) closes on success.
 */
public class ContactTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = Log.getTagClient(ContactTask.class);

	private final Activity activity;
	private final String messagingId;
	private final String displayName;
	/** The form's numbers, PINs, web URL and conference flag; null for a directory person. */
	private String homePhone, conferencePhone, pin1, pin2, webUrl;
	private boolean isConference;
	private boolean fromForm;
	private ProgressDialog dialog;

	/**
	 * The contact of the add-contact form; a conference contact may have no chat address.
	 */
	public ContactTask(Activity activity, String messagingId, String displayName, String homePhone,
			String conferencePhone, String pin1, String pin2, String webUrl, boolean isConference) {
		this(activity, messagingId, displayName);
		this.homePhone = homePhone;
		this.conferencePhone = conferencePhone;
		this.pin1 = pin1;
		this.pin2 = pin2;
		this.webUrl = webUrl;
		this.isConference = isConference;
		this.fromForm = true;
	}

	/**
	 * A directory person, by chat address and name.
	 */
	public ContactTask(Activity activity, String xmppUri, String displayName) {
		this.activity = activity;
		this.messagingId = xmppUri;
		this.displayName = displayName;
	}

	@Override
	protected void onPreExecute() {
		dialog = ProgressDialog.show(activity, "", activity.getString(R.string.processing), true);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		if (TextUtils.isEmpty(messagingId) && !fromForm) {
			return false;
		}
		Connection connection = XMPPConnector.getInstance(activity).getConnection();
		if (connection == null) {
			return false;
		}
		try {
			if (fromForm) {
				// Stored before the roster entry, whose change reads the address book again.
				XMPPContactManager contacts = ClientCommonApplication.getInstance().getXmppContactManager();
				contacts.getAddressbook().addContact(messagingId, displayName, homePhone, conferencePhone,
						pin1, pin2, webUrl, isConference);
				if (TextUtils.isEmpty(messagingId)) {
					contacts.initializeAddressBookFromXMPPContacts();
					return true;
				}
			}
			connection.getRoster().createEntry(messagingId,
					TextUtils.isEmpty(displayName) ? null : displayName, null);
			return true;
		} catch (XMPPException e) {
			Log.e(TAG, messagingId + " not added to the roster", e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean added) {
		dismissDialog();
		if (activity.isFinishing()) {
			return;
		}
		String who = TextUtils.isEmpty(displayName) ? messagingId : displayName;
		if (added) {
			Toast.makeText(activity, activity.getString(R.string.contact_added, who), Toast.LENGTH_SHORT).show();
			if (fromForm && activity instanceof FragmentBackstackListener) {
				((FragmentBackstackListener) activity).onFragmentPopBackStack();
			}
		} else {
			Toast.makeText(activity, activity.getString(R.string.contact_addfalse, who), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Closes the progress dialog if it shows; safe before the task started and after it ended.
	 */
	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
}
