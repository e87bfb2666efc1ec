/*
 * Builds a contact card and keeps it current. onResume draws it and registers for contact changes,
 * and onPause unregisters. updateContact, the chat button and the change callback all draw through
 * showContact, which reads the chat address from jid(). The number rows are built in code, and
 * their buttons start voice calls through CallHelper. Each drawing, and each return from hidden,
 * selects the contact through the SelectionListener.
 */
package com.belrito.android.common.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.CallActivity;
import com.belrito.android.common.activity.ExpandedIMStatusActivity;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.view.UserDirectoryInfo;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The card of a buddy or address-book entry: picture, name, presence and status message of its
 * chat address, a call button per number, and a chat button. Showing a contact selects it in
 * the list through the SelectionListener.
 */
public class ViewContactFragment extends SelectableFragment implements OnContactChangedEventListener {

	private AbstractContact contact;
	private View focusPool;

	public static ViewContactFragment newInstance(AbstractContact contact, SelectionListener selectionListener) {
		ViewContactFragment fragment = new ViewContactFragment();
		// The contact is set on the field before the fragment has a view; it is drawn first in
		// onResume.
		fragment.contact = contact;
		fragment.setSelectionListener(selectionListener);
		return fragment;
	}

	/**
	 * Shows another contact; the same one again is not redrawn.
	 */
	public void updateContact(AbstractContact contact) {
		// Compared by reference, so an equal but different contact object is still redrawn. Before
		// onCreateView only the field changes, and onResume draws it later.
		if (this.contact != contact) {
			this.contact = contact;
			if (getView() != null) {
				showContact(getView());
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity is finished when nobody is logged in, but this method still returns
		// normally and the fragment's setup goes on.
		if (!ClientCommonApplication.getInstance().isLoggedIn()) {
			getActivity().finish();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.view_contact_fragment, container, false);
		focusPool = view.findViewById(R.id.contact_focus_pool);
		view.findViewById(R.id.contact_start_chat).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startChat();
			}
		});
		view.findViewById(R.id.contact_status_message).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showFullStatus(((TextView) v).getText().toString());
			}
		});
		// Nothing is drawn here; the first drawing waits for onResume, once the listener is
		// registered.
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registering before drawing means a change that arrives during the draw still triggers
		// another redraw.
		ClientCommonApplication.getInstance().getXmppContactManager().addContactChangedEventListener(this);
		if (getView() != null) {
			showContact(getView());
		}
	}

	@Override
	public void onPause() {
		ClientCommonApplication.getInstance().getXmppContactManager().removeContactChangedEventListener(this);
		super.onPause();
	}

	/** The contact's chat address: a buddy's JID, an entry's first JID, or null. */
	private String jid() {
		if (contact instanceof XMPPContact) {
			return ((XMPPContact) contact).getUri();
		}
		// An address-book entry with an empty JID list falls through to null, like any other
		// contact type.
		if (contact instanceof ExtendedContact && !((ExtendedContact) contact).getJidList().isEmpty()) {
			return ((ExtendedContact) contact).getJidList().get(0);
		}
		return null;
	}

	private void showContact(View view) {
		if (contact == null) {
			return;
		}
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		String jid = jid();
		// The jid may be null here, and both the avatar and the presence lookup are called with
		// it.
		app.getXmppAvatarManager().displayImage(jid, (ImageView) view.findViewById(R.id.contact_avatar));
		((TextView) view.findViewById(R.id.contact_name)).setText(contact.getDisplayName());
		UserDirectoryInfo.showPresence((TextView) view.findViewById(R.id.contact_presence),
				(TextView) view.findViewById(R.id.contact_status_message),
				app.getXmppContactManager().findContactByXmppUri(jid));

		LinearLayout numbers = (LinearLayout) view.findViewById(R.id.contact_numbers);
		// Clearing first keeps repeated draws from resume, updates and changes from stacking
		// duplicate number rows.
		numbers.removeAllViews();
		if (contact instanceof ExtendedContact) {
			for (Communication number : ((ExtendedContact) contact).getAllNumbers()) {
				numbers.addView(numberRow(number.getNumberToBeDialed()));
			}
		}

		Button chat = (Button) view.findViewById(R.id.contact_start_chat);
		// Without a chat address, or with XMPP turned off, the chat button is removed from the
		// layout (GONE), not just hidden.
		chat.setVisibility(jid != null && app.isXmppEnabled() ? View.VISIBLE : View.GONE);

		// Runs on every draw, so the list selection follows the contact shown.
		onSelectContact(contact);
	}

	/** A number with the button that calls it. */
	private View numberRow(final String number) {
		LinearLayout row = new LinearLayout(getActivity());
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		TextView text = new TextView(getActivity());
		text.setText(number);
		// Zero width with weight 1 lets the number take all the space left, which pushes the call
		// button to the row's end.
		row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
		ImageButton call = new ImageButton(getActivity());
		call.setImageResource(R.drawable.call_btn_handset);
		call.setContentDescription(getString(R.string.contextmenu_voicecall));
		call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The outgoing call option is read at tap time, so a settings change made after
				// drawing is honoured.
				new CallHelper(getActivity()).makeVoiceCall(number, CallSettings.getInstance().getOutgoingCallOption());
			}
		});
		row.addView(call);
		return row;
	}

	/** Opens the contact's full status message on its own screen. */
	private void showFullStatus(String status) {
		startActivity(new Intent(getActivity(), ExpandedIMStatusActivity.class)
				.putExtra(ExpandedIMStatusActivity.EXTRA_NAME, contact.getDisplayName())
				.putExtra(ExpandedIMStatusActivity.EXTRA_STATUS, status));
	}

	/** Opens the chat with the contact's chat address; needs the XMPP connection. */
	private void startChat() {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		String jid = jid();
		if (jid == null) {
			return;
		}
		// A missing address returns silently; only a lost connection gives the user a message.
		if (!app.isXmppConnected()) {
			Toast.makeText(getActivity(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
			return;
		}
		XMPPContact partner = app.getXmppContactManager().createContactFromParticipant(jid);
		// A null chat means no chat screen is opened.
		ChatBean bean = MockMSRPChatManager.getInstance().retrieveContactChat(partner, null);
		if (bean != null) {
			CallActivity.launchChat(getActivity(), bean);
		}
	}

	@Override
	public void onContactChanged(final AbstractContact changed) {
		String jid = jid();
		// Only a change to the buddy whose URI matches this card's address, ignoring case, causes
		// a redraw; changes to every other contact are dropped.
		if (jid != null && changed instanceof XMPPContact && ((XMPPContact) changed).getUri().equalsIgnoreCase(jid)) {
			runOnUiThreadIfAttached(new Runnable() {
				@Override
				public void run() {
					// The view is checked again inside the runnable because the fragment may have
					// lost its view before the runnable runs.
					if (getView() != null) {
						showContact(getView());
					}
				}
			});
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Hiding clears the list selection; showing it again restores the selection only when a
		// contact is set.
		if (hidden) {
			onRemoveContactSelection();
		} else if (contact != null) {
			onSelectContact(contact);
		}
	}

	@Override
	protected View getFocusPool() {
		// Null until onCreateView has run.
		return focusPool;
	}
}
