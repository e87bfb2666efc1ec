/*
 * Lets the user create or edit an address book group through a name field, a list of every address
 * book contact, and a token field showing the chosen ones. onCreateView turns each contact into a
 * ParticipantData, marks the ids given in the arguments as chosen, and adds a token for each of
 * them. List clicks and token removal both keep mSelectedBuddies, each entry's selected flag and
 * the tokens in step. Typing in the token field starts a background search, and its result
 * replaces the filtered list that the adapter shows and that clicks index into. The done menu item
 * checks the name, builds a Group from the chosen contacts, stores it through the address book and
 * the XMPP manager, then asks the activity to pop the fragment.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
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

import com.belrito.android.common.listener.FragmentBackstackListener;
import com.belrito.android.common.view.TokenTextView;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ContactsGroupFragment extends Fragment implements TokenTextView.TokenListener {
	/**
	 * Every address book contact as a ParticipantData, whose contact uri holds the contact's
	 * numeric id as text.
	 */
	private ArrayList<ParticipantData> mBuddies;
	private Context mContext;
	private TokenTextView mTokenView;
	private ParticipantAdapter mAdapter;
	/**
	 * The list the adapter currently shows. It starts as mBuddies itself and is replaced by each
	 * search result, so a clicked row position is looked up here.
	 */
	private ArrayList<ParticipantData> mFilteredBuddies;
	private SearchBuddieTask searchBuddieTask;
	/**
	 * Chosen entries in the order they were chosen. They are the same objects as in mBuddies, so
	 * this list and their selected flags change together.
	 */
	private ArrayList<ParticipantData> mSelectedBuddies = new ArrayList<ParticipantData>();
	private EditText editGroupName;
	/**
	 * Stays NEW_GROUP_ID unless the arguments give another id, and decides on done whether a group
	 * is created or an existing one updated.
	 */
	private int groupID = Addressbook.NEW_GROUP_ID;
	/**
	 * Contact ids to choose when the view is built, taken from the arguments or rebuilt from the
	 * earlier view's selection.
	 */
	private ArrayList<String> buddies;

	public ContactsGroupFragment() {

	}

	public ContactsGroupFragment(int groupID, ArrayList<String> buddies) {
		// Kept in the arguments, so a fragment the system makes again edits the same group.
		Bundle args = new Bundle();
		args.putInt("groupID", groupID);
		args.putStringArrayList("buddies", buddies);
		setArguments(args);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			groupID = getArguments().getInt("groupID");
			buddies = getArguments().getStringArrayList("buddies");
		}
		setHasOptionsMenu(true);
		mContext = getActivity().getApplicationContext();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.contact_group_fragment,
				container, false);

		editGroupName = (EditText) view.findViewById(R.id.groupName);
		// An existing group's name fills the field; if the id is no longer found, the field stays
		// empty.
		if (groupID != Addressbook.NEW_GROUP_ID) {
			Group g = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getGroupById(groupID);
			if (null != g) {
				editGroupName.setText(g.getName());
			}
		}

		// With no XMPP connection the fragment asks a FragmentBackstackListener activity to pop it
		// and returns the view with no list; any other activity gets the full view built anyway.
		if (!ClientCommonApplication.getInstance().isXmppConnected()) {
			Toast.makeText(mContext, R.string.connectionlost, Toast.LENGTH_SHORT)
					.show();
			if (getActivity() instanceof FragmentBackstackListener) {
				((FragmentBackstackListener) getActivity())
						.onFragmentPopBackStack();
				return view;
			}
		}

		List<AbstractContact> contacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactList();
		
		mBuddies = new ArrayList<ParticipantData>();
		mFilteredBuddies = mBuddies;
		for (AbstractContact contact : contacts) {
			// Every contact is cast to ExtendedContact; a contact of another kind would throw
			// ClassCastException here.
			ExtendedContact c = (ExtendedContact)contact;
			String nickName = c.getDisplayName();
			int xmppStat;
			// A contact with no JID gets status -1; otherwise the status comes from the contact
			// found by its first JID.
			if(c.getJidList().isEmpty()) {
				xmppStat = -1;
			} else {
				xmppStat = ParticipantData
					.getXMPPStatusResId(ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(c.getJidList().get(0)));
			}

			// The id is kept as text, e.g. contact 42 becomes "42", and is parsed back to an int
			// when the group is saved.
			mBuddies.add(new ParticipantData(""+c.getId(), xmppStat, nickName));
		}

		// A view made again for this fragment chooses on the new list what the earlier view had
		// chosen, in place of the group's ids.
		if (mTokenView != null) {
			buddies = new ArrayList<String>();
			for (ParticipantData b : mSelectedBuddies) {
				buddies.add(b.getContactUri());
			}
			mSelectedBuddies.clear();
		}
		mTokenView = (TokenTextView) view.findViewById(R.id.searchView);
		mTokenView.setTokenListener(this);
		// The tokens come from the selection below; text restored over them would drop them.
		mTokenView.setSaveEnabled(false);
		mTokenView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// A cancelled AsyncTask skips onPostExecute, so an older search cannot overwrite
				// the result of the newer one started below.
				if (searchBuddieTask != null) {
					searchBuddieTask.cancel(true);
				}
				if (mBuddies != null) {
					searchBuddieTask = new SearchBuddieTask(mBuddies);
					searchBuddieTask.execute(mTokenView.getCurrentFilterText());
				}
			}
		});

		if (null != buddies) {
			// Each id is matched against every entry; an id with no matching contact is skipped.
			for (String id : buddies) {
				for (ParticipantData pd : mBuddies) {
					if(pd.getContactUri().equals(id)) {
						pd.setSelected(true);
						mSelectedBuddies.add(pd);
					}
				}
				
			}
		}
		// Tokens for the chosen buddies.
		for (ParticipantData b : mSelectedBuddies) {
			if (b.isSelected()) {
				mTokenView.addBuddy(b);
			}
		}

		mAdapter = new ParticipantAdapter(getActivity(), mBuddies, true);

		ListView listView = (ListView) view.findViewById(R.id.list);

		listView.setAdapter(mAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position indexes mFilteredBuddies, the list the adapter last received, so it
				// matches the row shown after a search.
				ParticipantData participantData = mFilteredBuddies
						.get(position);
				mAdapter.updateBuddySelection(view);

				// A click toggles the entry: a chosen one leaves the selection and the tokens, any
				// other one joins both.
				if (mSelectedBuddies.contains(participantData)) {

					mSelectedBuddies.remove(participantData);
					participantData.setSelected(false);
					mTokenView.removeBuddy(participantData);
				} else {
					mSelectedBuddies.add(participantData);
					participantData.setSelected(true);
					mTokenView.addBuddy(participantData);
				}
			}
		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.choose_participants_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		boolean result = false;
		// Only the done item is handled, and true is returned only once the group has been stored.
		if (item.getItemId() == R.id.done) {
			String name = editGroupName.getText().toString();
			FragmentActivity parent = getActivity();
			if (null != parent && !parent.isFinishing()) {
				// The checks run in order: the address book can be uploaded, the name is not
				// empty, and no other group has this name. Each failure shows a toast and returns
				// false, leaving the fragment open.
				if (!ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().canUploadAddressBook()) {
					BackgroundToast.show(ClientCommonApplication.getInstance(),
							ClientCommonApplication.getInstance().getString(R.string.address_book_schema_error));
					return result;
				}
				if (TextUtils.isEmpty(name)) {
					Toast.makeText(parent,
							getString(R.string.please_input_group_name),
							Toast.LENGTH_SHORT).show();
					return result;
				}
				Group group = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().findGroupByName(name);
				// A group with the same name is a clash only if it has a different id, so saving
				// an existing group under its own name passes.
				boolean exist = (null != group
						&& groupID != group.getId());
				if (exist) {
					Toast.makeText(parent,
							getString(R.string.group_exists),
							Toast.LENGTH_SHORT).show();
					return result;
				}
				XMPPContactManager xmppContactManager = ClientCommonApplication.getInstance().getXmppContactManager();
				Addressbook addressBook = xmppContactManager.getAddressbook();

				// check whether need to initialize address book data from xmpp
				// contacts
				if (addressBook.getContactList().isEmpty()) {
					xmppContactManager.initializeAddressBookFromXMPPContacts();
				}

				// get all the contacts in group
				ArrayList<AbstractContact> contacts = new ArrayList<AbstractContact>();
				for (ParticipantData data : mSelectedBuddies) {
					// The contact uri is parsed back to the id it was built from in onCreateView.
					contacts.add(addressBook.getContactById(Integer.parseInt(data
									.getContactUri())));
				}

				ContextUtils.hideSoftInput(mContext, mTokenView);

				Group g = new Group();
				g.setId(groupID);
				g.setName(name);
				g.setContacts(contacts);
				// A new group is always stored and sent; an existing one only when the built Group
				// differs from the stored one by equals.
				if (groupID == Addressbook.NEW_GROUP_ID) {
					addressBook.updateGroup(g);
					ClientCommonApplication.getInstance().getXmppManager().editGroup(g, addressBook);
				} else {
					Group oldGroup = addressBook.getGroupById(groupID);
					boolean isChanged = !g.equals(oldGroup);
					if (isChanged) {
						addressBook.updateGroup(g);
						ClientCommonApplication.getInstance().getXmppManager().editGroup(g, addressBook);
					}
				}
				if (null != parent && !parent.isFinishing()
						&& parent instanceof FragmentBackstackListener) {
					((FragmentBackstackListener) parent)
							.onFragmentPopBackStack();
				}
				result = true;
			}
		}
		return result;
	}

	@Override
	public void onTokenAdded(Object token) {

	}

	@Override
	public void onTokenRemoved(Object token) {
		// Tokens come from addBuddy with ParticipantData. Removing one clears its selection, and
		// notifyDataSetChanged lets the list redraw the row's state.
		ParticipantData buddy = (ParticipantData) token;
		if (mSelectedBuddies.contains(buddy)) {
			mSelectedBuddies.remove(buddy);
			buddy.setSelected(false);
			mTokenView.removeBuddy(buddy);
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Filters a fixed contact list off the UI thread and hands the result to the adapter on the UI
	 * thread.
	 */
	private class SearchBuddieTask
			extends
				AsyncTask<String, Void, ArrayList<ParticipantData>> {

		private ArrayList<ParticipantData> mBuddies;

		public SearchBuddieTask(ArrayList<ParticipantData> buddies) {
			mBuddies = buddies;
		}

		@Override
		protected ArrayList<ParticipantData> doInBackground(String... params) {
			// Non-empty filter text searches a read-only view of the list; empty or null text
			// returns mBuddies itself, which restores the full list.
			if (!TextUtils.isEmpty(params[0]))
				return ClientCommonApplication.getInstance().getXmppContactManager()
						.searchParticipants(
								params[0],
								Collections.unmodifiableList(mBuddies));

			return mBuddies;
		}

		@Override
		protected void onPostExecute(ArrayList<ParticipantData> buddiesSearched) {
			// Setting mFilteredBuddies together with the adapter update keeps click positions
			// matching the rows shown.
			mFilteredBuddies = buddiesSearched;
			mAdapter.update(buddiesSearched,
					mTokenView.getCurrentFilterText());

		}
	}
}
