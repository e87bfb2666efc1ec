/*
 * Builds a selectable, searchable list of buddies for a group chat and returns the chosen JIDs to
 * a listener, together with the session id given at construction, which is an empty string when no
 * room exists yet. The three public constructors differ in what they fix up front: nothing, a
 * one-to-one partner who starts selected, or a room whose present members are left out. Rows are
 * built once in onCreateView from the address book. The search field then swaps the adapter's
 * list, and Done reads the selections back from the full list.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.listener.GroupChatChooserListener;
import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.util.StringUtils;

/**
 * Picks buddies for a group chat: a new one, one that a one-to-one chat turns into (its partner
 * chosen already), or an existing room (the buddies in it left out). Done hands the session id
 * (empty for a new chat) and the chosen JIDs to the listener.
 */
public class GroupChatChooserFragment extends Fragment {

	/**
	 * Passed unchanged to the listener; empty for a new chat.
	 */
	private final String sessionId;
	private final String buddyJid;
	/**
	 * Holds bare JIDs in lower case, so membership tests ignore resource and case; for example,
	 * "Ann@host/phone" is stored as "ann@host".
	 */
	private final Set<String> inChat = new HashSet<String>();

	private ArrayList<ParticipantData> mBuddies = new ArrayList<ParticipantData>();
	/**
	 * Starts as the full list and is replaced on each search; clicks index into it because it is
	 * the list the adapter was last given.
	 */
	private ArrayList<ParticipantData> mFilteredBuddies = mBuddies;
	private ParticipantAdapter mAdapter;
	private EditText mSearchField;
	private GroupChatChooserListener mListener;

	/**
	 * A new group chat.
	 */
	public GroupChatChooserFragment() {
		// An empty session id, not null, marks a new chat for the listener.
		this("", null, null);
	}

	/**
	 * A new group chat with the partner of a one-to-one chat.
	 */
	public GroupChatChooserFragment(String buddyJid) {
		this("", buddyJid, null);
	}

	/**
	 * More buddies for the room of sessionId; those of inChat (may be null) are in it already.
	 */
	public GroupChatChooserFragment(String sessionId, ArrayList<String> inChat) {
		this(sessionId, null, inChat);
	}

	/**
	 * Reduces each JID of inChat to its lower-case bare address; a null list leaves the set empty.
	 */
	private GroupChatChooserFragment(String sessionId, String buddyJid, ArrayList<String> inChat) {
		this.sessionId = sessionId;
		this.buddyJid = buddyJid;
		if (inChat != null) {
			for (String jid : inChat) {
				this.inChat.add(StringUtils.parseBareAddress(jid).toLowerCase());
			}
		}
	}

	public void setGroupChatChooserListener(GroupChatChooserListener listener) {
		mListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.create_single_chat_fragment, container, false);
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		// Without an XMPP connection the activity is finished, but the view is still built below
		// with an empty list, because onCreateView must return one.
		if (!app.isXmppConnected()) {
			Toast.makeText(getActivity(), R.string.connectionlost, Toast.LENGTH_SHORT).show();
			getActivity().finish();
		} else {
			initBuddies(app.getXmppContactManager(), app.getUCConfiguration().getXmppUserName());
		}

		mAdapter = new ParticipantAdapter(getActivity(), mBuddies, true);
		ListView listView = (ListView) view.findViewById(R.id.list);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// The position refers to the filtered list the adapter shows; updateBuddySelection
				// redraws only the tapped row.
				ParticipantData buddy = mFilteredBuddies.get(position);
				buddy.setSelected(!buddy.isSelected());
				mAdapter.updateBuddySelection(row);
			}
		});

		mSearchField = (EditText) view.findViewById(R.id.search_buddies);
		mSearchField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Blank or whitespace-only text restores the full list; any other text searches a
				// read-only view of mBuddies.
				String filter = s.toString().trim();
				mFilteredBuddies = filter.isEmpty() ? mBuddies
						: ClientCommonApplication.getInstance().getXmppContactManager()
								.searchParticipants(filter, Collections.unmodifiableList(mBuddies));
				mAdapter.update(mFilteredBuddies, filter);
			}
		});
		return view;
	}

	/**
	 * One row per address-book entry with a JID (its first), leaving out the user and the buddies
	 * in the chat already; the one-to-one partner starts chosen.
	 */
	private void initBuddies(XMPPContactManager manager, String ownJid) {
		// A null own JID maps to the empty string, so the equals test below needs no null check.
		String own = ownJid == null ? "" : StringUtils.parseBareAddress(ownJid).toLowerCase();
		String partnerBare = buddyJid == null ? null : StringUtils.parseBareAddress(buddyJid).toLowerCase();
		boolean partnerListed = false;
		for (AbstractContact contact : manager.getContacts()) {
			// Contacts that aren't ExtendedContact, and entries without a JID, get no row; only
			// the first JID of each entry is used.
			if (!(contact instanceof ExtendedContact) || ((ExtendedContact) contact).getJidList().isEmpty()) {
				continue;
			}
			String jid = ((ExtendedContact) contact).getJidList().get(0);
			String bare = StringUtils.parseBareAddress(jid).toLowerCase();
			// Compares lower-case bare addresses, normalised the same way as inChat and the
			// partner.
			if (bare.equals(own) || inChat.contains(bare)) {
				continue;
			}
			ParticipantData buddy = new ParticipantData(jid,
					ParticipantData.getXMPPStatusResId(manager.findContactByXmppUri(jid)), contact.getDisplayName());
			buddy.setSelected(bare.equals(partnerBare));
			// Records whether the partner turned up in the address book, so the fallback below
			// doesn't add a second row for them.
			partnerListed |= buddy.isSelected();
			mBuddies.add(buddy);
		}
		// The partner of the one-to-one chat is chosen even when not in the address book.
		if (buddyJid != null && !partnerListed) {
			// The display name comes from a contact built from the JID itself, since there is no
			// address-book entry for it.
			ParticipantData partner = new ParticipantData(buddyJid,
					ParticipantData.getXMPPStatusResId(manager.findContactByXmppUri(buddyJid)),
					manager.createContactFromParticipant(buddyJid).getDisplayName());
			partner.setSelected(true);
			mBuddies.add(partner);
		}
		// Runs after the partner row is added, so that row takes its place in the order set by
		// ParticipantData's compareTo.
		Collections.sort(mBuddies);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.choose_participants_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() != R.id.done) {
			return super.onOptionsItemSelected(item);
		}
		// Collects from the full list rather than the filtered one, so buddies chosen before a
		// search narrowed the view are still included.
		ArrayList<String> chosen = new ArrayList<String>();
		for (ParticipantData buddy : mBuddies) {
			if (buddy.isSelected()) {
				chosen.add(buddy.getContactUri());
			}
		}
		// With nothing chosen the screen stays open with a hint; with no listener set, Done does
		// nothing. Either way the item counts as handled.
		if (chosen.isEmpty()) {
			Toast.makeText(getActivity(), R.string.group_chat_choose_buddies, Toast.LENGTH_SHORT).show();
		} else if (mListener != null) {
			mListener.onMultipleParticipantsChosen(sessionId, chosen);
		}
		return true;
	}
}
