/*
 * Lets the user filter the group chat rooms held by the chat manager and join one by tapping it.
 * Typing or pressing search calls searchRoomList. That call may first start a server room-list
 * download through the XMPP manager, then runs SearchRoomsTask to filter in the background. The
 * task stores its result in mRooms and shows it through an adapter that is created on the first
 * non-empty result. The fragment registers as room-list listener in onCreateView and unregisters
 * in onDestroy. mIsRetrieving decides whether the refresh action shows progress and whether an
 * empty result shows the progress bar or the no-matches text.
 */
package com.belrito.android.common.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.adapter.RoomListAdapter;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.OnRoomListRetrievedListener;
import com.belrito.android.xmpp.XmppManager;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.HostedRoom;

public class SearchRoomsFragment
	extends Fragment
	implements OnRoomListRetrievedListener {

	/**
	 * Singleton that both runs the room search and reports finished room-list downloads to this
	 * fragment.
	 */
	private MockMSRPChatManager mChatManager;
	private XmppManager mXmppManager;
	private RoomListAdapter mRoomsAdapter;
	private ListView listView;
	private EditText mSearchRoomsField;
	private ImageButton clearButton;
	private View mView;
	private TextView mNoRoomsFoundTextview;
	private LinearLayout mRetrievingRoomsProgressBar;
	/**
	 * Latest search result, written on the background thread in SearchRoomsTask.doInBackground and
	 * read in onPostExecute.
	 */
	private ArrayList<HostedRoom> mRooms;
	/**
	 * Set in refreshRoomListFromServer when a download starts and stays true until
	 * onRoomListRetrieved runs.
	 */
	private boolean mIsRetrieving;
	/**
	 * Captured in onPrepareOptionsMenu; while null, setRefreshActionButtonState does nothing.
	 */
	private Menu optionsMenu;

	@Override
	public void onCreate ( Bundle savedInstanceState ) {
		super.onCreate ( savedInstanceState );

		// Tell the system to call the onCreateOptionsMenu() method
		// for the action bar menu.
		setHasOptionsMenu ( true );
	}

	@Override
	public View onCreateView ( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
		View view = inflater.inflate ( R.layout.chat_room_search_fragment, container, false );
		mView = view;

		mChatManager = MockMSRPChatManager.getInstance ();
		// This registration is matched by the removal in onDestroy.
		mChatManager.addRoomListRetrievedListener ( this );
		mXmppManager = ClientCommonApplication.getInstance ().getXmppManager ();

		mRetrievingRoomsProgressBar = ( LinearLayout ) view.findViewById ( R.id.rooms_progressbar );
		mRetrievingRoomsProgressBar.setVisibility ( View.GONE );

		mNoRoomsFoundTextview = ( TextView ) view.findViewById ( R.id.noMatchesMessage );
		mNoRoomsFoundTextview.setVisibility ( View.GONE );
		listView = ( ListView ) view.findViewById ( R.id.roomsList );
		listView.setDivider (
			getActivity ().getResources ().getDrawable ( R.color.listitem_divider_color ) );
		listView.setDividerHeight ( 1 );
		listView.setCacheColorHint ( getResources ().getColor ( R.color.listview_background ) );

		listView.setOnItemClickListener ( new AdapterView.OnItemClickListener () {
			@Override
			public void onItemClick ( AdapterView<?> parent, View view, int position, long id ) {
				// The position indexes the rows shown, which a newer search result in mRooms
				// replaces only once it is posted.
				joinRoom ( ( ( HostedRoom ) parent.getItemAtPosition ( position ) ).getJid () );
			}
		} );

		/*
		 * Search text watcher to watch search field
		 */
		TextWatcher searchRoomTextWatcher = new TextWatcher () {

			@Override public void onTextChanged ( CharSequence s, int start, int before, int count ) {
			}

			@Override public void beforeTextChanged ( CharSequence s, int start, int count, int after ) {
			}

			// Runs after every edit, including the clear button's setText(""), so clearing hides
			// the button and empties the list through searchRoomList's empty branch.
			@Override public void afterTextChanged ( Editable editable ) {
				if ( TextUtils.isEmpty ( editable ) ) {
					clearButton.setVisibility ( View.GONE );
				} else {
					clearButton.setVisibility ( View.VISIBLE );
				}
				// Trimmed, so text of only spaces clears the list instead of searching.
				searchRoomList ( mSearchRoomsField.getText ().toString ().trim () );
			}

		};

		View emptyRoomsList = mView.findViewById ( R.id.emptyRoomsList );
		listView.setEmptyView ( emptyRoomsList );
		mSearchRoomsField = ( EditText ) view.findViewById ( R.id.search_chat_rooms_editfield );

		mSearchRoomsField.addTextChangedListener ( searchRoomTextWatcher );
		mSearchRoomsField.setOnEditorActionListener ( new TextView.OnEditorActionListener () {
			@Override
			public boolean onEditorAction ( TextView v, int actionId, KeyEvent event ) {
				boolean handled = false;
				// IME_NULL is the action id reported for the Enter key, so Enter searches like the
				// keyboard's search action.
				if (
					actionId == EditorInfo.IME_ACTION_SEARCH ||
						actionId == EditorInfo.IME_NULL
					) {

					clearButton.setVisibility ( View.VISIBLE );

					ContextUtils.hideSoftInput ( getActivity (), mSearchRoomsField );

					searchRoomList ( mSearchRoomsField.getText ().toString ().trim () );
					handled = true;
				}
				// Returning false for other actions leaves them to the default editor handling.
				return handled;
			}
		} );

		// The watcher and editor listener above read clearButton only when they fire, after this
		// assignment has run.
		clearButton = ( ImageButton ) view.findViewById ( R.id.clearbutton );

		clearButton.setOnClickListener ( new View.OnClickListener () {

			@Override public void onClick ( View v ) {
				// Setting empty text fires the watcher, which hides this button and clears the
				// list.
				mSearchRoomsField.setText ( "" );
			}
		} );
		clearButton.setVisibility ( View.GONE );

		return view;
	}

	@Override
	public void onRoomListRetrieved () {
		// Cleared before the search below is rerun, so an empty result shows the no-matches text
		// instead of the progress bar.
		mIsRetrieving = false;
		// View changes are posted to the UI thread because the callback's thread is not assumed to
		// be the main one.
		getActivity ().runOnUiThread ( new Runnable () {

			@Override
			public void run () {
				setRefreshActionButtonState ();
				mRetrievingRoomsProgressBar.setVisibility ( View.GONE );
				// Reruns the current filter against the newly downloaded rooms; an empty field
				// just clears the list.
				searchRoomList ( mSearchRoomsField.getText ().toString ().trim () );
			}
		} );
	}

	@Override
	public void onOwnRoomIdRetrieved () {
	}

	@Override
	public void onResume () {
		super.onResume ();
		// false means a download starts only if the chat manager's shouldDownloadRooms asks for
		// one.
		refreshRoomListFromServer ( false );
	}

	@Override
	public void onDestroy () {
		mChatManager.removeRoomsListRetrievedListener ( this );
		super.onDestroy ();
	}

	/**
	 * Check whether or not the Activity is still alive.
	 *
	 * @return					true - if the Activity exists and is not finishing, otherwise false
	 */
	private boolean isParentActivityAlive () {
		return getActivity () != null && !getActivity ().isFinishing ();
	}

	/**
	 * Joins the selected room
	 */
	private void joinRoom ( String jid ) {

		// Hide virtual keyboard
		ContextUtils.hideSoftInput ( getActivity (), mSearchRoomsField );

		mXmppManager.joinGroupChat ( jid );
	}

	@Override
	public void onCreateOptionsMenu ( Menu menu, MenuInflater inflater ) {
		super.onCreateOptionsMenu ( menu, inflater );
	}

	@Override
	public void onPrepareOptionsMenu ( Menu menu ) {
		optionsMenu = menu;
		setRefreshActionButtonState ();
		super.onPrepareOptionsMenu ( menu );
	}

	@Override
	public boolean onOptionsItemSelected ( MenuItem item ) {
		boolean isHandled = true;
		super.onOptionsItemSelected ( item );
		// Any other item returns false so the activity or other fragments can handle it.
		if ( item.getItemId () == R.id.refresh ) {
			refreshRoomListFromServer ( true );
		} else {
			isHandled = false;
		}
		return isHandled;
	}

	/**
	 * Called with true from the refresh menu item, and with false from onResume and from every
	 * search.
	 */
	private void refreshRoomListFromServer ( boolean isUserAlsoForcedRefresh ) {
		// Refresh the room list only if forced by user or the chat manager asks for a download
		if ( isUserAlsoForcedRefresh || mChatManager.shouldDownloadRooms () ) {
			mIsRetrieving = true;
			// Refresh the option menu item refresh icon to indicate loading
			setRefreshActionButtonState ();
			// mIsRetrieving stays true until onRoomListRetrieved runs, which reruns the search
			// over the new list.
			mXmppManager.retrieveRoomsList ();
			mRetrievingRoomsProgressBar.setVisibility ( View.VISIBLE );
			// hide no rooms found message if it was showing
			mNoRoomsFoundTextview.setVisibility ( View.GONE );
		}
	}

	/*
	 * Functionality for ActionBar refresh button animation
	 */
	public void setRefreshActionButtonState () {
		if ( optionsMenu != null ) {
			final MenuItem refreshItem = optionsMenu.findItem ( R.id.refresh );
			if ( refreshItem != null ) {
				// While retrieving, an indeterminate progress layout replaces the refresh icon; a
				// null action view restores the icon.
				if ( mIsRetrieving ) {
					MenuItemCompat.setActionView ( refreshItem, R.layout.actionbar_indeterminate_progress );
				} else {
					MenuItemCompat.setActionView ( refreshItem, null );
				}
			}
		}
	}

	private void searchRoomList ( String searchText ) {
		// Any non-empty trimmed text searches, for example "a"; an empty string clears the list.
		if ( searchText.length () >= 1 ) {
			// hide no rooms found message if it was showing
			mNoRoomsFoundTextview.setVisibility ( View.GONE );

			// The search below runs against the rooms the chat manager already holds; if a
			// download starts here, onRoomListRetrieved searches again afterwards.
			refreshRoomListFromServer ( false );

			new SearchRoomsTask ().execute ( searchText );
		} else {
			mNoRoomsFoundTextview.setVisibility ( View.GONE );
			clearRoomList ();
		}
	}

	private void clearRoomList () {
		// A null adapter means no rooms were ever shown, so there is nothing to clear.
		if ( mRoomsAdapter != null && isParentActivityAlive () ) {
			getActivity ().runOnUiThread ( new Runnable () {

				@Override
				public void run () {
					// Empty room list together with an empty search string.
					mRoomsAdapter.updateRooms ( new ArrayList<HostedRoom> (), "" );
				}
			} );
		}
	}

	private class SearchRoomsTask
		extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground ( String... params ) {
			// The result goes into the shared field rather than the task's return value.
			mRooms = mChatManager.search (
				params [ 0 ] );
			return null;
		}

		@Override
		protected void onPostExecute ( Void result ) {
			// Empty result: the progress bar if a download is still running, otherwise the
			// no-matches text.
			if ( mRooms.isEmpty () ) {
				if ( mIsRetrieving ) {
					mRetrievingRoomsProgressBar.setVisibility ( View.VISIBLE );
				} else {
					mNoRoomsFoundTextview.setVisibility ( View.VISIBLE );
				}
				clearRoomList ();
			} else {
				mRetrievingRoomsProgressBar.setVisibility ( View.GONE );
				mNoRoomsFoundTextview.setVisibility ( View.GONE );
				// The first non-empty result creates the adapter over mRooms; later ones update it
				// with the rooms and the field's current untrimmed text.
				if ( mRoomsAdapter == null ) {
					mRoomsAdapter = new RoomListAdapter ( getActivity (), mRooms );
				} else if ( isParentActivityAlive () ) {
					getActivity ().runOnUiThread ( new Runnable () {

						@Override
						public void run () {
							mRoomsAdapter.updateRooms ( mRooms, mSearchRoomsField.getText ().toString () );
						}
					} );
				}
				listView.setAdapter ( mRoomsAdapter );
			}
		}
	}
}
