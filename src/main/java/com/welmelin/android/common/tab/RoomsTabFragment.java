package com.welmelin.android.common.tab;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.fragments.MyRoomFragment;
import com.belrito.android.common.fragments.SearchRoomsFragment;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.OnOwnRoomEventListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.xmpp.android.core.GuestIQ;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The rooms tab: the room search (SearchRoomsFragment) when project rooms are on, else the
 * user's own room (MyRoomFragment). It hears the own room's joins and leaves from the XmppManager
 * and hands them on to MyRoomFragment; a MyRoomFragment made after the user joined is told of the
 * join when it shows.
 */
public class RoomsTabFragment extends Fragment implements TabAdapter, OnLanguageChangedListener,
		OnOwnRoomEventListener {

	private static final String TAG_ROOM = "ROOMS_TAB_CONTENT";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The newest rooms tab takes the events over; a destroyed one is not detached, since a new
		// main screen registers its tab before the old one is destroyed. Without a view it ignores
		// them.
		ClientCommonApplication.getInstance().getXmppManager().setOwnRoomEventListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState == null) {
			Fragment content = ClientCommonApplication.getInstance().getUCConfiguration().areProjectRoomsEnabled()
					? new SearchRoomsFragment() : new MyRoomFragment();
			getChildFragmentManager().beginTransaction().add(R.id.tab_content, content, TAG_ROOM).commit();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		replayJoin();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		Fragment content = isAdded() ? getChildFragmentManager().findFragmentByTag(TAG_ROOM) : null;
		boolean ownRoom = content != null ? content instanceof MyRoomFragment
				: !ClientCommonApplication.getInstance().getUCConfiguration().areProjectRoomsEnabled();
		inflater.inflate(ownRoom ? R.menu.my_room_menu : R.menu.search_rooms_menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	private MyRoomFragment myRoom() {
		if (!isAdded()) {
			return null;
		}
		Fragment content = getChildFragmentManager().findFragmentByTag(TAG_ROOM);
		return content instanceof MyRoomFragment ? (MyRoomFragment) content : null;
	}

	/**
	 * Tells the MyRoomFragment that the user is in the own room, if the user is: the join may have
	 * been heard before the fragment (or this tab) existed.
	 */
	private void replayJoin() {
		MyRoomFragment myRoom = myRoom();
		MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
		ChatBean room = chatManager.findChatByXmppUri(chatManager.getOwnRoomId());
		if (myRoom != null && room instanceof GroupChatBean && chatManager.isOwnRoomJoined()) {
			myRoom.onRoomJoined((GroupChatBean) room,
					ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName());
		}
	}

	/**
	 * Someone entered the own room; for the user's own entry the tab icon shows it joined.
	 *
	 * @param who the occupant who entered (the user's JID for the own entry)
	 */
	@Override
	public void onOwnRoomJoined(GroupChatBean room, String who) {
		UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
		if (who.equalsIgnoreCase(config.getXmppUserName())) {
			Activity activity = getActivity();
			if (activity instanceof MainActivity) {
				((MainActivity) activity).updateRoomsTab(true);
			}
		}
		MyRoomFragment myRoom = myRoom();
		if (myRoom != null) {
			myRoom.onRoomJoined(room, who);
		}
	}

	/**
	 * Someone left the own room (who: the occupant who left; the user's name when the user left
	 * or the connection went).
	 */
	@Override
	public void onOwnRoomLeft(String who) {
		MyRoomFragment myRoom = myRoom();
		if (myRoom != null) {
			myRoom.onRoomLeft(who);
		}
	}

	/**
	 * Shows the own room (it may show the room search before).
	 */
	public void switchToMyRoom() {
		if (!isAdded() || myRoom() != null
				|| !ClientCommonApplication.getInstance().getUCConfiguration().isMyRoomEnabled()) {
			return;
		}
		getChildFragmentManager().beginTransaction().replace(R.id.tab_content, new MyRoomFragment(), TAG_ROOM)
				.commitNow();
		replayJoin();
		getActivity().supportInvalidateOptionsMenu();
	}

	/**
	 * A guest asks to enter the own room: the room's participant list shows the request.
	 */
	public void onGuestClientRequestReceived(GuestIQ request) {
		MyRoomFragment myRoom = myRoom();
		if (myRoom != null) {
			myRoom.onGuestClientRequestReceived(request);
		}
	}

	@Override
	public void onLanguageChanged() {
		MyRoomFragment myRoom = myRoom();
		if (myRoom != null) {
			myRoom.onLanguageChanged();
		}
	}

	@Override
	public void onTabSelected() {
	}

	@Override
	public void onTabUnselected() {
	}

	@Override
	public void onClear() {
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onChangeViewOrientation(int orientation) {
	}
}
