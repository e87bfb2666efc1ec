/*
 * Shows the user's own conference room: join or leave, call it, open its chat, read its dial-in
 * details and manage the people in it. onCreate captures the XMPP user name and the chat manager,
 * and onCreateView binds the views and wires the buttons. Room events (onRoomJoined, onRoomLeft,
 * onContactChanged, onGuestClientRequestReceived) update the shared myRoom and participants state
 * and rebuild the participant list, which is then posted to the UI thread. onCreate must run
 * before onCreateView, and the views must be bound before updateRoomButtons runs, because both
 * dereference fields set earlier.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.ViewContactActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.common.listener.OnRoomListRetrievedListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xmpp.MyRoomParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * Screen for the user's own room: join/leave, call, chat, dial-in details and the participant
 * list. The room-list listener is added in onCreateView and removed in onDestroy; the contact
 * listener is added on join and removed on the local user's leave or in onDestroy.
 */
public class MyRoomFragment extends Fragment implements OnContactChangedEventListener, OnRoomListRetrievedListener, OnLanguageChangedListener {

    /**
     * Enabled only while the own room is joined and has a non-empty conference number; see
     * updateRoomButtons.
     */
    private ImageButton callBtn;
    private ImageButton chatBtn;
    private ImageButton leaveBtn;
    private TextView chatLabel;
    private TextView callLabel;
    private TextView leaveLabel;
    private ListView participantList;
    private TextView dialInTitleLabel;
    private TextView dialInNumberLabel;
    private TextView conferenceIDLabel;
    private TextView moderatorPinLabel;
    private TextView securityPinLabel;
    private TextView dial_in_number_value;
    private TextView conference_id_value;
    private TextView moderator_pin_value;
    private TextView security_pin_value;

    /**
     * Set by onRoomJoined and reset to null when the local user leaves, so null means this
     * fragment holds no joined room; most handlers check it before touching the room.
     */
    private GroupChatBean myRoom;
    private MockMSRPChatManager chatManager;
    /**
     * Replaced with a new list on each populateParticipants call; it never contains the local user
     * and is sorted before display.
     */
    private List<ParticipantData> participants;
    /**
     * The local XMPP user name, read once in onCreate and compared against occupant ids to tell
     * the local user apart from others.
     */
    private String user;

    private ImageView dial_in_group_indicator;
    private RelativeLayout dial_in_content;
    private LinearLayout dial_in_info;

    /**
     * Recreated on every participant rebuild and set to null by clearParticipants, so the
     * long-click handler reads whichever adapter is current.
     */
    private MyRoomParticipantAdapter participantAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
        chatManager = MockMSRPChatManager.getInstance();

        // Needed so onPrepareOptionsMenu is called, which is where the guest-link items are shown
        // or hidden.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rooms_myroom_fragment, container, false);
        chatManager.addRoomListRetrievedListener(this);
        callBtn = (ImageButton) view.findViewById(R.id.call);
        callBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dials the room's conference number with the outgoing-call option from the call
                // settings, passing the bridge data along with it.
                RoomBridgeData data = chatManager.getMyRoomInfoData();
                String roomNumber = data.getConferenceNumber();
                CallHelper helper = new CallHelper(getActivity());
                int callOption = CallSettings.getInstance().getOutgoingCallOption();
                helper.makeVoiceCall(roomNumber, callOption, data);
            }
        });

        chatBtn = (ImageButton) view.findViewById(R.id.chat);
        chatBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startChat();
            }
        });
        leaveBtn = (ImageButton) view.findViewById(R.id.leave);
        leaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button does both jobs: with no room or an unjoined chat it asks the XMPP
                // manager to join the own room, and the result arrives later through onRoomJoined,
                // which sets myRoom.
                if (myRoom == null || !myRoom.getXmppRoom().getChat().isJoined()) {
                    ClientCommonApplication.getInstance().getXmppManager().joinOwnRoom();
                } else {
                    leaveRoom();
                }
            }
        });
        leaveLabel = (TextView) view.findViewById(R.id.leaveLabel);
        chatLabel = (TextView) view.findViewById(R.id.chatLabel);

        callLabel = (TextView) view.findViewById(R.id.callLabel);
        // Placed after callBtn, chatBtn, leaveBtn and leaveLabel are bound, because
        // updateRoomButtons dereferences all four; moving it higher would hit null fields.
        updateRoomButtons();

        dialInTitleLabel = (TextView) view.findViewById(R.id.dial_in_title);
        dialInNumberLabel = (TextView) view.findViewById(R.id.dial_in_number);
        conferenceIDLabel = (TextView) view.findViewById(R.id.conference_id);
        moderatorPinLabel = (TextView) view.findViewById(R.id.moderator_pin);
        securityPinLabel = (TextView) view.findViewById(R.id.security_pin);

        dial_in_info = (LinearLayout) view.findViewById(R.id.dial_in_info);
        dial_in_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the collapsible dial-in panel; isShown is read again after the change so
                // the arrow icon matches the new state (expanded arrow when visible).
                dial_in_content.setVisibility(dial_in_content.isShown() ? View.GONE : View.VISIBLE);
                if (dial_in_content.isShown()) {
                    dial_in_group_indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.group_indicator_arrow_expanded));
                } else {
                    dial_in_group_indicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.group_indicator_arrow));
                }
            }
        });
        // These views are bound after the click listener is set, which works because the listener
        // only reads them when a click happens later.
        dial_in_group_indicator = (ImageView) view.findViewById(R.id.dial_in_group_indicator);
        dial_in_content = (RelativeLayout) view.findViewById(R.id.dial_in_content);
        dial_in_number_value = (TextView) view.findViewById(R.id.dial_in_number_value);
        conference_id_value = (TextView) view.findViewById(R.id.conference_id_value);
        moderator_pin_value = (TextView) view.findViewById(R.id.moderator_pin_value);
        security_pin_value = (TextView) view.findViewById(R.id.security_pin_value);

        View participantEmptyView = view.findViewById(R.id.participantEmptyView);
        participantList = (ListView) view.findViewById(R.id.participantList);
        // The empty view appears whenever the list has no adapter or an empty one, for example
        // after clearParticipants.
        participantList.setEmptyView(participantEmptyView);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        boolean shown = ClientCommonApplication.getInstance().getUCConfiguration().isGuestClientSupportEnabled();
        // Guest-link items need guest support enabled and a joined room chat; the && chain stops
        // before getXmppRoom when myRoom is null.
        shown = shown && myRoom != null && myRoom.getXmppRoom().getChat() != null && myRoom.getXmppRoom().getChat().isJoined();
        MenuItem item = menu.findItem(R.id.copy_guest_link);
        // findItem returns null when the menu has no such item, so each item is guarded
        // separately.
        if (item != null) {
            item.setVisible(shown);
        }
        item = menu.findItem(R.id.reset_guest_link);
        if (item != null) {
            item.setVisible(shown);
        }
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        if (item.getItemId() == R.id.copy_guest_link) {
            // Only requests the guest link data for the room's session with 0 as the second
            // argument; any result is handled outside this method. The item is only visible when
            // myRoom is non-null, per onPrepareOptionsMenu.
            ClientCommonApplication.getInstance().getXmppManager().getRoomGuestClientLinkData(myRoom.getSessionId(), 0);
            processed = true;
        } else if (item.getItemId() == R.id.reset_guest_link) {
            ClientCommonApplication.getInstance().getXmppManager().resetRoomGuestClientLinkData(myRoom.getSessionId());
            BackgroundToast.show(getActivity(), getString(R.string.guest_link_reset));
            processed = true;
        } else {
            // Any other item goes to the default Fragment handling, whose return value is passed
            // back.
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dial-in details are refreshed first, then onRefresh brings the buttons and participant
        // list in line with the chat manager's current joined state.
        updateDialInInfo();
        onRefresh();
    }

    @Override
    public void onDestroy() {
        // Both listeners are removed here, so no room-list or contact callbacks reach this
        // fragment after it is destroyed.
        chatManager.removeRoomsListRetrievedListener(this);
        ClientCommonApplication.getInstance().getXmppContactManager()
                .removeContactChangedEventListener(this);
        super.onDestroy();
    }

    /**
     * Does nothing until onCreateView has bound dial_in_info and the chat manager has room data;
     * the text updates go through runOnUiThread, which runs them at once on the UI thread and
     * queues them otherwise.
     */
    private void updateDialInInfo() {
        if (dial_in_info != null) {
            final RoomBridgeData room = chatManager.getMyRoomInfoData();
            if (room != null) {
                final String dialNumber = room.getNumber();
                if (isParentActivityAlive()) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (dial_in_number_value != null) {
                                dial_in_number_value.setText(dialNumber);
                            }
                            if (conference_id_value != null) {
                                // Two layouts by conference type: for "UVS" the room id is shown
                                // as the conference ID and the moderator PIN rows are hidden; for
                                // any other type the conference ID comes from the MeetMe bridge
                                // data and the room id is shown as the moderator PIN.
                                if (!"UVS".equals(room.getConfType())) {
                                    MeetMeConferenceRoomData myRoomBridgeData = ClientCommonApplication.getInstance().getMyRoomDataManager().getMyRoomBridgeData();
                                    // With no bridge data the conference ID keeps whatever text it
                                    // had before.
                                    if (myRoomBridgeData != null) {
                                        conference_id_value.setText(myRoomBridgeData.getConferenceId());
                                    }
                                } else {
                                    conference_id_value.setText(room.getRoomId());
                                }

                            }
                            if ("UVS".equals(room.getConfType())) {
                                if (moderatorPinLabel != null) {
                                    moderatorPinLabel.setVisibility(View.GONE);
                                }
                                if (moderator_pin_value != null) {
                                    moderator_pin_value.setVisibility(View.GONE);
                                }
                            } else {
                                if (moderatorPinLabel != null) {
                                    moderatorPinLabel.setVisibility(View.VISIBLE);
                                }
                                if (moderator_pin_value != null) {
                                    moderator_pin_value.setVisibility(View.VISIBLE);
                                    moderator_pin_value.setText(room.getRoomId());
                                }
                            }
                            if (security_pin_value != null) {
                                security_pin_value.setText(room.getPin());
                            }
                        }

                    });
                }
            }
        }

    }

    /**
     * Acts only when a room is held; if the chat manager reports the own room no longer joined, it
     * is handled as the local user leaving, which clears myRoom and the list.
     */
    private void onRefresh() {
        if (myRoom != null) {
            if (chatManager.isOwnRoomJoined()) {
                updateRoomButtons();
                populateParticipants();
            } else {
                onRoomLeft(user);
            }
        }
    }

    /**
     * getActivity is null while the fragment is not attached, and a finishing activity is being
     * torn down; UI posts and menu updates are skipped in both cases.
     */
    private boolean isParentActivityAlive() {
        return getActivity() != null && !getActivity().isFinishing();
    }

    private void startChat() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Looks the room up again through the chat manager's own room id instead of the field (the
        // local variable shadows it); the chat opens only when XMPP is enabled, connected and the
        // room chat is joined.
        GroupChatBean myRoom = (GroupChatBean) chatManager.findChatByXmppUri(chatManager.getOwnRoomId());
        if (app.isXmppEnabled() && app.isXmppConnected() && myRoom != null
                && myRoom.getXmppRoom().getChat().isJoined()) {
            CallActivity.launchChat(getActivity(), myRoom);
        }
    }

    private void leaveRoom() {
        // onRoomLeft(user) clears local state right away instead of waiting for a leave event; the
        // tab update casts the activity to MainActivity, so this path needs that host, and it runs
        // only while the configured user name still equals the captured one.
        if (myRoom != null && myRoom.getXmppRoom().getChat().isJoined()) {
            myRoom.leaveRoom();
            onRoomLeft(user);
            if (isParentActivityAlive()
                    && user.equals(ClientCommonApplication.getInstance().getUCConfiguration()
                            .getXmppUserName())) {
                ((MainActivity) getActivity()).updateRoomsTab(false);
            }
            // Lets the chat manager tell its own listeners that the chat state changed after the
            // leave.
            chatManager.notifyChatChanged();
            ClientCommonApplication.getInstance().getXmppContactManager()
                    .removeContactChangedEventListener(this);
        }
    }

    /**
     * myRoom is set for any joiner, but the buttons are refreshed only when the joiner is the
     * local user; the menu is invalidated so the guest-link items are re-evaluated, and contact
     * changes start being watched.
     */
    public void onRoomJoined(GroupChatBean room, String who) {
        myRoom = room;
        if (who.equals(user)) {
            final Activity activity = getActivity();
            if (isParentActivityAlive() && !isDetached()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateRoomButtons();
                    }
                });
            }
        }
        populateParticipants();
        if (isParentActivityAlive()) {
            getActivity().supportInvalidateOptionsMenu();
        }
        ClientCommonApplication.getInstance().getXmppContactManager()
                .addContactChangedEventListener(this);
    }

    /**
     * Another occupant leaving only rebuilds the list; the local user leaving clears myRoom,
     * empties the list on the UI thread, re-evaluates the menu and stops contact callbacks.
     */
    public void onRoomLeft(String who) {
        if (!who.equals(user)) {
            populateParticipants();
        } else {
            myRoom = null;
            final Activity activity = getActivity();

            if (isParentActivityAlive() && !isDetached()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateRoomButtons();
                        clearParticipants();
                    }
                });
            }
            if (isParentActivityAlive()) {
                getActivity().supportInvalidateOptionsMenu();
            }
            ClientCommonApplication.getInstance().getXmppContactManager()
                    .removeContactChangedEventListener(this);
        }
    }

    /**
     * Reads the joined state from the chat manager, not from myRoom. Example: joined with an empty
     * conference number disables call, enables chat, and shows the leave icon and "leave room"
     * label; not joined disables both and shows join.
     */
    protected void updateRoomButtons() {
        boolean isJoined = chatManager.isOwnRoomJoined();
        RoomBridgeData data = chatManager.getMyRoomInfoData();
        String roomNumber = data.getConferenceNumber();
        callBtn.setEnabled(isJoined && !TextUtils.isEmpty(roomNumber));
        chatBtn.setEnabled(isJoined);
        int iconId = (isJoined) ? R.drawable.myroom_leave : R.drawable.myroom_join;
        leaveBtn.setImageDrawable(this.getResources().getDrawable(iconId));
        int resId = isJoined ? R.string.leave_room : R.string.join_room;
        leaveLabel.setText(resId);
    }

    /**
     * Synchronized on the fragment; the order comes from ParticipantData's natural ordering.
     */
    public synchronized void sortParticipants() {
        Collections.sort(participants);
    }

    /**
     * Builds the list from the MUC participants, or from myRoom's occupant strings when that
     * collection is null or empty. Each non-local entry gets a presence resource id (-1 with no
     * XMPP contact) and a name: first address-book match's display name, else the XMPP contact's,
     * else the occupant nick (MUC path) or the raw entry (fallback path).
     */
    private void populateParticipants() {
        if (myRoom != null) {
            MultiUserChat room = myRoom.getXmppRoom().getChat();
            Collection<Occupant> roomParticipants = null;
            // Any exception from getParticipants leaves the collection null, which sends the
            // method down the occupant-string fallback.
            try {
                roomParticipants = room.getParticipants();
            } catch (Exception e) {
                // Participants are null, ignore it.
            }
            // A fresh list is built each time; the UI runnable reads the field when it runs, so it
            // shows whichever list is current then.
            participants = new ArrayList<ParticipantData>();
            String nickName;
            int presenceId;
            if (roomParticipants == null || roomParticipants.isEmpty()) {
                for (String entry : myRoom.getOccupants()) {
                    if (!entry.equals(user)) {
                        XMPPContact participantContact = ClientCommonApplication.getInstance()
                                .getXmppContactManager().findContactByXmppUri(entry);
                        presenceId = participantContact == null ? -1 : ParticipantData.getXMPPStatusResId(participantContact);
                        nickName = entry;
                        ArrayList<ExtendedContact> foundContacts = ClientCommonApplication.getInstance()
                                .getXmppContactManager().getAddressbook().getContactsByJid(entry);
                        if (foundContacts != null && !foundContacts.isEmpty()) {
                            nickName = foundContacts.get(0).getDisplayName();
                        } else if (participantContact != null) {
                            nickName = participantContact.getDisplayName();
                        }
                        extractParticipantDataFromContact(participants, nickName, entry, presenceId);
                    }
                }
            } else {
                for (Occupant entry : roomParticipants) {
                    if (!entry.getJid().equals(user)) {
                        XMPPContact participantContact = ClientCommonApplication.getInstance()
                                .getXmppContactManager().findContactByXmppUri(entry.getJid());
                        presenceId = participantContact == null ? -1 : ParticipantData.getXMPPStatusResId(participantContact);
                        nickName = entry.getNick();
                        ArrayList<ExtendedContact> foundContacts = ClientCommonApplication.getInstance()
                                .getXmppContactManager().getAddressbook().getContactsByJid(entry.getJid());
                        if (foundContacts != null && !foundContacts.isEmpty()) {
                            nickName = foundContacts.get(0).getDisplayName();
                        } else if (participantContact != null) {
                            nickName = participantContact.getDisplayName();
                        }
                        extractParticipantDataFromContact(participants, nickName, entry.getJid(), presenceId);
                    }
                }
            }
            // Sorting happens before the UI post, so the new adapter receives the list already
            // ordered.
            sortParticipants();
            if (isParentActivityAlive() && !isDetached()) {
                final Activity activity = getActivity();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        participantAdapter = new MyRoomParticipantAdapter(activity, participants, false);
                        // The adapter also receives the XMPP manager's pending guest clients,
                        // which is why a guest request triggers a full rebuild.
                        participantAdapter.updateGuests(ClientCommonApplication.getInstance().getXmppManager().getRoomPendingGuestClients());
                        participantList.setAdapter(participantAdapter);
                        // The long-press menu always offers dismiss (id 0) and adds contact
                        // details (id 1) only for non-guests; itemIds maps each dialog row to its
                        // action, e.g. a guest gets rows [dismiss] and a regular occupant
                        // [dismiss, details].
                        participantList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                            @Override
                            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                                Object object = participantAdapter.getItem(position);
                                if (object instanceof ParticipantData) {
                                    final ParticipantData participant = (ParticipantData) object;
                                    final String jid = participant.getContactUri();
                                    final ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();

                                    final ArrayList<Integer> itemIds = new ArrayList<Integer>();
                                    items.add(new DialogListItem(getString(R.string.group_chat_participant_dismiss), 0));
                                    itemIds.add(0);
                                    if (!myRoom.isGuestOccupant(jid)) {
                                        items.add(new DialogListItem(getString(R.string.contact_details), 1));
                                        itemIds.add(1);
                                    }
                                    if (items.size() >= 1) {
                                        DialogListAdapter optionsAdapter = new DialogListAdapter(activity, items);
                                        ListView optionsList = new ListView(activity);
                                        optionsList.setDivider(MyRoomFragment.this.getResources().getDrawable(R.color.listitem_divider_color));
                                        optionsList.setDividerHeight(1);
                                        optionsList.setCacheColorHint(MyRoomFragment.this.getResources().getColor(R.color.listview_background));
                                        optionsList.setAdapter(optionsAdapter);
                                        final ThemedAlertDialog.Builder optionsBuilder = new ThemedAlertDialog.Builder(activity);
                                        optionsBuilder.setTitle(R.string.group_chat_participant_options).setContentView(optionsList)
                                                .setCancelable(true).setCanceledOnTouchOutside(true);
                                        final ThemedAlertDialog optionsDialog = optionsBuilder.build();
                                        optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                            @Override
                                            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                                                int id = itemIds.get(position);
                                                if (id == 0) {

                                                    try {
                                                        // Kicks by the occupant nick looked up from the JID
                                                        // with the reason "kicked"; on success the entry is
                                                        // removed locally and the adapter refreshed, and on
                                                        // failure the exception is swallowed and the dialog
                                                        // still closes.
                                                        myRoom.getXmppRoom().getChat().kickParticipant(myRoom.getOccupantNick(jid), "kicked");
                                                        participants.remove(participant);
                                                        participantAdapter.notifyDataSetChanged();
                                                    } catch (Exception e) {
                                                    }
                                                } else if (id == 1) {
                                                    AbstractContact contact = ClientCommonApplication.getInstance()
                                                            .getXmppContactManager().findContactByXmppUri(jid);
                                                    // When no contact is known for the JID, one is built
                                                    // from the participant so the details screen still
                                                    // has something to show.
                                                    if (contact == null) {
                                                        contact = ClientCommonApplication.getInstance().getXmppContactManager().createContactFromParticipant(jid);
                                                    }
                                                    ViewContactActivity.launchViewContact(activity, contact);
                                                }
                                                optionsDialog.dismiss();
                                            }
                                        });
                                        optionsDialog.show();
                                    }
                                }
                                // Returning false leaves the long click unconsumed by this
                                // handler.
                                return false;
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * A guest occupant with stored guest data shows the guest name instead of the given nickname;
     * the role is always taken from myRoom, so myRoom must be non-null here.
     */
    private void extractParticipantDataFromContact(List<ParticipantData> participants,
            String nickName, String jid, int presenceId) {
        String nick = nickName;
        if (myRoom.isGuestOccupant(jid) && myRoom.hasGuestData(jid)) {
            nick = myRoom.getGuestOccupant(jid);
        }
        participants.add(new ParticipantData(jid, presenceId, nick, myRoom.getOccupantRole(jid)));
    }

    /**
     * Removing the adapter makes the list show its empty view; participantAdapter is nulled to
     * match.
     */
    private void clearParticipants() {
        participantList.setAdapter(null);
        participantAdapter = null;
    }

    /**
     * Rebuilds only when the changed XMPP contact is in the room: the fallback path matches its id
     * against occupant strings, the MUC path matches its URI against occupant JIDs, and break
     * limits this to one rebuild per change.
     */
    @Override
    public void onContactChanged(AbstractContact contact) {
        if (myRoom != null && contact instanceof XMPPContact) {
            MultiUserChat room = myRoom.getXmppRoom().getChat();
            Collection<Occupant> roomParticipants = null;
            try {
                roomParticipants = room.getParticipants();
            } catch (Exception e) {
                // Participants are null, ignore it.
            }
            if (roomParticipants == null || roomParticipants.isEmpty()) {
                for (String entry : myRoom.getOccupants()) {
                    if (entry.equals(((XMPPContact) contact).getId())) {
                        populateParticipants();
                        break;
                    }
                }
            } else {
                for (Occupant entry : roomParticipants) {
                    if (entry.getJid().equals(((XMPPContact) contact).getUri())) {
                        populateParticipants();
                        break;
                    }
                }
            }
        }
    }

    /**
     * The room list itself is not shown here, so there is nothing to update.
     */
    @Override
    public void onRoomListRetrieved() {
    }

    /**
     * The own room id is what the dial-in details depend on, so they are redrawn once it arrives.
     */
    @Override
    public void onOwnRoomIdRetrieved() {
        updateDialInInfo();
    }

    /**
     * Reapplies every translatable label; updateRoomButtons runs first because it resets the
     * join/leave label from the joined state.
     */
    @Override
    public void onLanguageChanged() {
        updateRoomButtons();
        if (chatLabel != null) {
            chatLabel.setText(R.string.chat);
        }
        if (callLabel != null) {
            callLabel.setText(R.string.call);
        }
        if (dialInTitleLabel != null) {
            dialInTitleLabel.setText(R.string.bridge_dial_in_info);
        }
        if (dialInNumberLabel != null) {
            dialInNumberLabel.setText(R.string.pre_bridge_dial);
        }
        if (conferenceIDLabel != null) {
            conferenceIDLabel.setText(R.string.pre_bridge_conf_id);
        }
        if (moderatorPinLabel != null) {
            moderatorPinLabel.setText(R.string.pre_bridge_moderator_pin);
        }
        if (securityPinLabel != null) {
            securityPinLabel.setText(R.string.pre_bridge_security_pin);
        }
    }

    /**
     * Rebuilds the list so the new adapter picks up the updated pending guests.
     */
    public void onGuestClientRequestReceived(GuestIQ request) {
       populateParticipants();
    }
}
