/*
 * Builds a list of XMPP contacts to pick for a one-to-one chat, filters it as the user types and
 * reports the picked contact's URI to a SingleChatChooserListener. onCreateView shows a toast and
 * finishes the activity when XMPP is disconnected or no contacts are found. It gathers contacts
 * from the XMPP contact manager and turns them into ParticipantData rows in initBuddieList. Each
 * text change cancels the running SearchBuddieTask and starts another over mBuddies. The task's
 * result replaces mFilteredBuddies and the adapter contents, so click positions index
 * mFilteredBuddies.
 */
package com.belrito.android.common.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.listener.SingleChatChooserListener;
import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class SingleChatChooserFragment
	extends Fragment {

	public static final String SELECTED_BUDDY_EXTRA = "SELECTED_BUDDY_EXTRA";

	/**
	 * Application context taken in onCreate and used for the toasts.
	 */
	private Context mContext;

	/**
	 * Full participant list, built once in initBuddieList; every search filters this list.
	 */
	private ArrayList<ParticipantData> mBuddies;
	/**
	 * Rows currently shown: at first the same list object as mBuddies, then replaced by each
	 * search result.
	 */
	private ArrayList<ParticipantData> mFilteredBuddies;

	private EditText mSearchField;
	private ParticipantAdapter mAdapter;
	/**
	 * Most recent search task, kept so the next text change can cancel it.
	 */
	private SearchBuddieTask searchBuddieTask;

	private SingleChatChooserListener mSingleChatChooserListener;

	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		super.onCreate ( savedInstanceState );
		mContext = getActivity ().getApplicationContext ();
	}

	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate ( R.layout.create_single_chat_fragment, container, false );

		boolean xmppConnected = ClientCommonApplication.getInstance ().isXmppConnected ();

		// finish() does not end this method: the view is still built and returned, and the scan
		// below is skipped, so the list stays empty.
		if ( !xmppConnected ) {
			Toast.makeText ( mContext, R.string.connectionlost, Toast.LENGTH_SHORT ).show ();
			getActivity ().finish ();
		}

		List<AbstractContact> onlineContacts = new ArrayList<AbstractContact> ();

		if ( xmppConnected ) {

			// The manager's list is wrapped read-only so the loop cannot change it.
			List<AbstractContact> contacts = Collections.unmodifiableList ( ClientCommonApplication
				.getInstance ().getXmppContactManager ().getContacts () );

			// Add contacts which have at least one of the XMPP JIDs present in the contacts list to the buddy
			// list
			ArrayList<String> jids = null;
			ExtendedContact extContact = null;
			// Each extended contact adds at most one entry. With JIDs [a, b], if a has no contact,
			// createTempXmppContact(extContact) is tried; a non-null result is added and the loop
			// breaks, so b is never looked up.
			for ( AbstractContact contact : contacts ) {
				if ( contact instanceof ExtendedContact ) {
					extContact = ( ExtendedContact ) contact;
					jids = extContact.getJidList ();
					if ( !jids.isEmpty () ) {
						for ( String jid : jids ) {
							// The loop variable is reused for the resolved contact; the original
							// stays reachable through extContact.
							contact =
								ClientCommonApplication.getInstance ().getXmppContactManager ().findContactByXmppUri (
									jid );
							// Create a temporary contact to be visible in the list even if was not added
							// previously
							if ( contact == null ) {
								contact =
									ClientCommonApplication.getInstance ().getXmppContactManager ()
										.createTempXmppContact ( extContact );
							}
							if ( contact != null ) {
								onlineContacts.add ( contact );
								break;
							}
						}
					}
				} else {
					// Not an extended contact, add it anyway
					onlineContacts.add ( contact );
				}
			}
		}

		// Empty when disconnected or when no contact produced an entry.
		if ( onlineContacts.size () == 0 ) {
			Toast.makeText ( mContext, R.string.group_chat_no_contacts_found, Toast.LENGTH_SHORT ).show ();
			getActivity ().finish ();
		}

		initBuddieList ( onlineContacts );

		TextWatcher searchBuddiesTextWatcher = new TextWatcher () {

			@Override public void onTextChanged ( CharSequence s, int start, int before, int count ) {
				// AsyncTask skips onPostExecute for a cancelled task, so an older search cannot
				// overwrite the result of a newer one.
				if ( searchBuddieTask != null ) {
					searchBuddieTask.cancel ( true );
				}

				if ( mBuddies != null ) {
					searchBuddieTask = new SearchBuddieTask ( mBuddies );
					// Trimmed, so text of only spaces restores the full list.
					searchBuddieTask.execute ( mSearchField.getText ().toString ().trim () );
				}
			}

			@Override public void beforeTextChanged ( CharSequence s, int start, int count, int after ) {
			}

			@Override public void afterTextChanged ( Editable s ) {
			}

		};

		// Set the buddie list adaptor
		mSearchField = ( EditText ) view.findViewById ( R.id.search_buddies );
		if ( mSearchField != null ) {
			mSearchField.addTextChangedListener ( searchBuddiesTextWatcher );
		}
		// The adapter starts with the full, unfiltered list.
		mAdapter = new ParticipantAdapter ( getActivity (), mBuddies, false );
		ListView listView = ( ListView ) view.findViewById ( R.id.list );
		listView.setAdapter ( mAdapter );

		listView.setOnItemClickListener ( new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick ( AdapterView<?> parent, View view, int position, long id ) {

				if ( mSingleChatChooserListener != null ) {
					// Position indexes mFilteredBuddies, the list last given to the adapter.
					mSingleChatChooserListener.onParticipantChosen ( mFilteredBuddies.get ( position )
						.getContactUri () );
				}
			}
		} );

		return view;

	}

	private void initBuddieList ( List<AbstractContact> contacts ) {

		mBuddies = new ArrayList<ParticipantData> ();
		// Same object as mBuddies until the first search replaces it.
		mFilteredBuddies = mBuddies;
		String uri,
			displayName;
		int presenceState;
		XMPPContact xmppContact;
		ParticipantData data;
		ArrayList<ExtendedContact> exContacts;

		for ( AbstractContact contact : contacts ) {

			xmppContact = ( XMPPContact ) contact;

			presenceState = ParticipantData.getXMPPStatusResId ( xmppContact );

			uri = xmppContact.getUri ();

			// The first address-book contact with this JID supplies the display name; otherwise
			// the XMPP contact's own name is used.
			exContacts =
				ClientCommonApplication.getInstance ().getXmppContactManager ().getAddressbook ().getContactsByJid (
					xmppContact.getUri () );
			if ( exContacts != null && !exContacts.isEmpty () ) {
				displayName = exContacts.get ( 0 ).getDisplayName ();
			} else {
				displayName = xmppContact.getDisplayName ();
			}

			data = new ParticipantData ( uri, presenceState, displayName );
			mBuddies.add ( data );
		}
	}

	public void setSingleChatChooserListener ( SingleChatChooserListener mSingleChatChooserListener ) {
		this.mSingleChatChooserListener = mSingleChatChooserListener;
	}

	/*
	 * Async task for participant searching
	 */
	private class SearchBuddieTask
		extends AsyncTask<String, Void, ArrayList<ParticipantData>> {

		private ArrayList<ParticipantData> mBuddies;

		public SearchBuddieTask ( ArrayList<ParticipantData> mBuddies ) {
			// The list is captured when the task is constructed, and this field shadows the outer
			// mBuddies.
			this.mBuddies = mBuddies;
		}

		@Override
		protected ArrayList<ParticipantData> doInBackground ( String... params ) {
			// An empty query returns the unfiltered list itself, so mFilteredBuddies becomes
			// mBuddies again.
			if ( !TextUtils.isEmpty ( params [ 0 ] ) ) {
				return ClientCommonApplication.getInstance ().getXmppContactManager ().searchParticipants (
					params [ 0 ],
					Collections.unmodifiableList ( mBuddies ) );
			} else {
				return mBuddies;
			}
		}

		@Override
		protected void onPostExecute ( ArrayList<ParticipantData> result ) {
			mFilteredBuddies = result;
			// The adapter gets the field's untrimmed text, while the search used the trimmed text.
			mAdapter.update ( result, mSearchField.getText ().toString () );
		}
	}
}
