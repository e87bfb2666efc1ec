/*
 * Shows and runs one multi-user XMPP room chat inside the shared chat screen. applyChatBean
 * switches the fragment to a room: it loads the room's local history into the list, registers the
 * room as the current chat, and starts a worker thread that resubmits the room configuration and
 * posts a "joined" system line for each other occupant. sendMessage turns the typed text into HTML
 * and either sends it to the joined room or queues it and asks to join. The options menu is
 * trimmed per room and licence; its items start calls, list participants on a worker thread, or
 * leave the room. currentChatBean, read by almost every method, and the own user name are the
 * shared state; updateChatTitle posts every header change to the UI thread.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.ViewContactActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.XMPPChatHistoryAdapter;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.FragmentBackstackListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.ParticipantAdapter;
import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.XMPPConnector;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.database.DBMessage;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.HtmlUtils;
import com.welmelin.android.common.util.SmileyHelper;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * The Fragment which handles the view and operation for One to Many Chat
 */

public class GroupChatFragment extends ChatFragment {
    
    private static final String TAG = Log.getTagClient(GroupChatFragment.class);

    /**
     * Application context taken in onCreate; used for toasts and string lookups, including from
     * worker threads, since it does not depend on the fragment's activity staying alive.
     */
    private Context mContext;
    /**
     * Header widgets bound in onCreateView and set only by updateChatTitle: room type icon, own
     * role badge and participant count.
     */
    protected ImageView roomTypeIcon;
    protected ImageView badgeUserRole;
    protected TextView participantCount;

    /**
     * Own XMPP user name, read once in onCreate; matched against occupant strings with contains to
     * skip oneself, and passed to isOwner and isModerator for the role checks.
     */
    private String user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not called,
        // so the room menu would never appear.
        setHasOptionsMenu(true);
        // getActivity() is non-null here because onCreate runs after the fragment is attached.
        mContext = getActivity().getApplicationContext();
        user = ClientCommonApplication.getInstance().getUCConfiguration().getXmppUserName();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.xmpp_chat_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The group layout is used instead of the one-to-one layout; attachToRoot is false because
        // the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.chat_view_group, container, false);
        // The inherited initView binds the common chat widgets from this view; only the three
        // header widgets below belong to the group layout.
        initView(view);

        roomTypeIcon = (ImageView) view
                .findViewById(R.id.room_type_icon);
        badgeUserRole = (ImageView) view.findViewById(R.id.badge_user_role);
        // Role badge and count start hidden until updateChatTitle knows the user's role and the
        // room's occupant count.
        badgeUserRole.setVisibility(View.GONE);
        participantCount = (TextView) view
                .findViewById(R.id.participant_count);
        participantCount.setVisibility(View.GONE);
        // prepareChat comes from the base class; updateContactPresenceStatus is a no-op in this
        // class.
        prepareChat();
        updateContactPresenceStatus();
        return view;
    }

    /**
     * Switches the screen to the given room. The bean must be a GroupChatBean and must not be
     * null, because its session id is compared and it is cast below. When offline, only a toast
     * appears and nothing changes, not even the title. The same session id only refreshes the
     * adapter; a different one replaces history, registers the chat and starts background setup.
     */
    @Override
    protected void applyChatBean(ChatBean chatbean) {
        Log.started(TAG, "applyChatBean()#started");
        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            Toast.makeText(mContext, R.string.connectionlost,
                    Toast.LENGTH_SHORT).show();
        } else {
            MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
            if (currentChatBean != null
                    && currentChatBean.getSessionId().equals(
                            chatbean.getSessionId())) {
                if (chatHistoryAdapter != null) {
                    chatHistoryAdapter.notifyDataSetChanged();
                }
            } else {
                currentChatBean = chatbean;
                // clear the message box
                editMessage.setText("");
                // History for a newly opened room comes from the local database by room JID,
                // unlike getChatBeanMessages, which asks the chat manager.
                List<DBMessage> messages = xmppManager.getLocalRoomHistory(((GroupChatBean) currentChatBean).getXmppRoom().getRoomJid());
                if (chatHistoryAdapter != null) {
                    chatHistoryAdapter.replaceStory(messages, true);
                    chatHistoryAdapter.setChatBean(currentChatBean);
                    chatHistoryAdapter.notifyDataSetChanged();
                    // Only the reuse path sends CONTACT_DATA_CHANGED to the inherited handler; a
                    // freshly created adapter gets no such message.
                    handler.sendEmptyMessage(CONTACT_DATA_CHANGED);
                } else {
                    chatHistoryAdapter = new XMPPChatHistoryAdapter(getActivity(),
                            messages, true);
                    chatHistoryAdapter.setChatBean(currentChatBean);
                    chatlistView.setAdapter(chatHistoryAdapter);
                }
                // Selecting the position equal to the row count scrolls to the end of the list,
                // where the newest message is.
                chatlistView.setSelection(chatHistoryAdapter.getCount());
                // Unread count is cleared and the manager is told the current chat before
                // initChat, whose worker thread reads currentChatBean, which was set above.
                chatbean.clearNewMessageCount();
                chatManager.setCurrentChat(currentChatBean);
                chatManager.notifyChatChanged();
                initChat();
            }
            // Runs for both the same-room and new-room paths, so the header reflects the bean's
            // current roles and occupants.
            updateChatTitle();
            Log.finished(TAG, "applyChatBean()#finished");
        }
    }
    
    /**
     * Checks the connection again and moves the room queries off the UI thread, because Smack's
     * configuration and occupant calls block while waiting for server replies.
     */
    private void initChat() {
        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            Toast.makeText(mContext, R.string.connectionlost,
                    Toast.LENGTH_SHORT).show();
        } else {
            new Thread() {
                public void run() {
                    initBackgroundInfo();
                }
            }.start();
        }
    }
    
    /**
     * Runs on a worker thread. It returns at once if the fragment is detached, has no activity or
     * no current room. It then resubmits the room configuration and collects one system message
     * per other occupant. Messages reach the adapter only through runOnUiThread.
     */
    private void initBackgroundInfo() {
        final Activity activity = getActivity();
        if (!isDetached() && activity != null && currentChatBean != null) {
            GroupChatBean currentBean = (GroupChatBean)currentChatBean;
            MultiUserChat room = currentBean.getXmppRoom().getChat();
            Form form;
            try {
                // Builds a submit form holding every field the server returned and sends it back,
                // so the room keeps its current settings. With no server form an empty submit form
                // is sent. Any exception, such as an error reply from the server, is swallowed and
                // the step is skipped.
                Form serverForm = room.getConfigurationForm();
                if (serverForm == null) {
                    form = new Form(Form.TYPE_SUBMIT);
                    room.sendConfigurationForm(form);
                } else {
                    form = new Form(Form.TYPE_SUBMIT);
                    Iterator<FormField> it = serverForm.getFields();
                    while (it.hasNext()) {
                        FormField field = it.next();
                        form.addField(field);
                    }
                    room.sendConfigurationForm(form);
                }
            } catch (Exception e) {
            }
            final ArrayList<DBMessage> systemMessages = new ArrayList<DBMessage>();
            Collection<Occupant> contacts = null;
            Iterator<String> occupants = null;
            try {
                // Each query may throw, for example when the server refuses the request, and is
                // then left null. Participants are preferred; the occupant list is the fallback.
                contacts = room.getParticipants();
            } catch (Exception e) {
            }
            try {
                occupants = room.getOccupants();
            } catch (Exception e) {
            }
            if (contacts != null && !contacts.isEmpty()) {
                for (Occupant contact : contacts) {
                    addSystemMessageForUser(currentBean, room, systemMessages, contact.getNick());
                }
            } else if (occupants != null) {
                // The first occupant iterator serves only to show that the query worked; a second
                // getOccupants call supplies the names that are walked.
                Iterator<String> names = room.getOccupants();
                while (names.hasNext()) {
                    addSystemMessageForUser(currentBean, room, systemMessages, names.next());
                }
            }
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Each system message is added and the list refreshed on the UI thread; an
                    // empty collection leaves the history untouched.
                    for (DBMessage message : systemMessages) {
                        chatHistoryAdapter.addRecord(message);
                        chatHistoryAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }
    
    /**
     * Adds one "joined" system message for an occupant, unless the occupant string contains the
     * own user name (a substring test, not equality). A leading room name and one separator
     * character are cut off, so "ROOM/NICK" becomes "NICK". The name shown is the first
     * address-book match, then the roster contact's name, then stored guest data, else the cut
     * string. The occupant is also recorded in the bean.
     */
    private void addSystemMessageForUser(GroupChatBean currentBean, MultiUserChat room, ArrayList<DBMessage> systemMessages, String userJID) {
        if (!userJID.contains(user)) {
            if (userJID.contains(room.getRoom())) {
                userJID = userJID.substring(userJID.indexOf(room.getRoom()) + room.getRoom().length() + 1);
            }
            XMPPContact contact = ClientCommonApplication.getInstance().getXmppContactManager().findContactByXmppUri(userJID);
            String fullName = userJID;
            ArrayList<ExtendedContact> extendedContacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(userJID);
            if (extendedContacts != null && !extendedContacts.isEmpty()) {
                fullName = extendedContacts.get(0).getDisplayName();
            } else if (contact != null) {
                fullName = contact.getDisplayName();
            } else if (currentBean.isGuestOccupant(userJID) && currentBean.hasGuestData(userJID)) {
                fullName = currentBean.getGuestOccupant(userJID);
            }
            // Recording the occupant in the bean feeds the ad-hoc participant count in
            // updateChatTitle and the last fallback list in showContacts.
            currentBean.addOccupant(userJID);
            Message m = new Message();
            // The body is HTML: the bold display name followed by the localized "joined" text,
            // sent as the system-messages user.
            m.setBody("<b>" + fullName + "</b> " + mContext.getString(R.string.joined_chat));
            m.setFrom(ChatBean.SYSTEM_MESSAGES_USER_ID);
            DBMessage message = XMPPConnector.getInstance(mContext).createDBMessage(m, ChatBean.SYSTEM_MESSAGES_USER_ID, true, null);
            systemMessages.add(message);
            // Called once per occupant, so one title update is posted to the UI thread for each.
            updateChatTitle();
        }
    }

    @Override
    public List<DBMessage> getChatBeanMessages() {
        return MockMSRPChatManager.getInstance().getChatRoomHistory(
                currentChatBean);
    }

    @Override
    public void onContactChanged(AbstractContact contact) {

    }

    /**
     * The send button is handled here; every other click goes to the base class.
     */
    public void onClick(View v) {
        if (v == btnSend) {
            sendMessage();
        } else {
            super.onClick(v);
        }
    }

    /**
     * Closes the smiley panel first, even when offline. Empty text only shows a toast. The text is
     * then converted to HTML and sent to the room, or queued when the room has no chat object.
     */
    private void sendMessage() {
        removeSmileysLayout();
        if (!ClientCommonApplication.getInstance().isXmppConnected()) {
            Toast.makeText(mContext, R.string.connectionlost,
                    Toast.LENGTH_SHORT).show();
        } else {

            Editable e = editMessage.getText();
            String message = e.toString();

            if (TextUtils.isEmpty(message)) {
                Toast.makeText(mContext,
                        getString(R.string.chat_send_message_null),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                // Html.toHtml keeps the editable's spans; smiley and font markup are then filtered
                // and the result trimmed. If any step throws, the plain text from above is sent
                // instead.
                String htmlMessage = Html.toHtml(e);
                htmlMessage = SmileyHelper.filterHtml(htmlMessage);
                htmlMessage = HtmlUtils.filterFont(htmlMessage);
                htmlMessage = htmlMessage.trim();
                message = htmlMessage;
            } catch (Exception ex) {
                // keep the plain text message
            }

            // Copied to a local so one bean is used for the whole send.
            ChatBean chatBean = currentChatBean;

            if (chatBean != null) {

                // The box is cleared before sending, so the text is gone even if the send then
                // fails, since that exception is swallowed.
                editMessage.setText("");

                try {
                    MultiUserChat room = ((GroupChatBean) chatBean)
                            .getXmppRoom().getChat();

                    // No chat object yet: the bean is registered as pending with the manager, the
                    // message is queued on it, and a join is requested by session id.
                    if (room == null) {

                        MockMSRPChatManager
                                .getInstance()
                                .addPendingChatBean(
                                        (GroupChatBean) chatBean);
                        ((GroupChatBean) chatBean)
                                .addPendingMessage(message);

                        hideKeyboard();
                        xmppManager.joinGroupChat(chatBean.getSessionId());
                    } else {

                        ((GroupChatBean) chatBean)
                                .addPendingMessage(message);

                        // Addressed to the room's bare JID as a groupchat message; Smack's
                        // parseName gives the part of the user name before '@' as the sender.
                        Message m = new Message(room.getRoom(), Message.Type.groupchat);
                        m.setBody(message);
                        m.setFrom(StringUtils.parseName(user));
                        room.sendMessage(m);
                    }

                } catch (Exception ex) {
                }
            }

        }

    }
    
    /**
     * Runs on a worker thread started from the menu. The participants menu item is removed when no
     * room is set, so currentChatBean is expected to be non-null here. It builds the participant
     * list from one of three sources, then shows the list dialog on the UI thread.
     */
    private void showContacts() {
        // The bean is read once: the user may leave the screen, which clears the field, while the
        // room is queried.
        final GroupChatBean currentBean = (GroupChatBean) currentChatBean;
        MultiUserChat room = currentBean.getXmppRoom().getChat();
        Collection<Occupant> contacts = null;
        Iterator<String> occupants = null;
        // Only owners ask for the participant list; for others the occupant list or the bean's
        // stored occupants are used.
        if (currentBean.isOwner(user)) {
            try {
                contacts = room.getParticipants();
            } catch (Exception e) {
            }
        }
        try {
            occupants = room.getOccupants();
        } catch (Exception e) {
        }
        final List<ParticipantData> participants = new ArrayList<ParticipantData>();
        if (contacts != null && !contacts.isEmpty()) {
            for (Occupant contact : contacts) {
                XMPPContact xmppContact = ClientCommonApplication
                        .getInstance()
                        .getXmppContactManager()
                        .findContactByXmppUri(contact.getJid());
                // Presence icon id is -1 when the JID has no roster contact.
                int presenceResId = xmppContact == null ? -1
                        : ParticipantData
                                .getXMPPStatusResId(xmppContact);
                String nick = contact.getNick();
                // Name precedence is the first address-book entry, then the roster contact, then
                // the occupant's nick; extractParticipantDataFromContact may still replace it with
                // guest data.
                ArrayList<ExtendedContact> extendedContacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(contact.getJid());
                if (extendedContacts != null && !extendedContacts.isEmpty()) {
                    nick = extendedContacts.get(0).getDisplayName();
                } else if (xmppContact != null) {
                    nick = xmppContact.getDisplayName();
                }
                extractParticipantDataFromContact(currentBean, participants, nick, contact.getJid(), presenceResId);
            }
        } else if (occupants != null) {
            // As in initBackgroundInfo, a fresh occupant iterator is walked. Own entries are
            // skipped and the room prefix plus separator are cut off before lookup.
            Iterator<String> names = room.getOccupants();
            while (names.hasNext()) {
                String jid = names.next();
                if (!jid.contains(user)) {
                    if (jid.contains(room.getRoom()))
                        jid = jid.substring(jid.indexOf(room.getRoom())
                                + room.getRoom().length() + 1);
                    XMPPContact xmppContact = ClientCommonApplication
                            .getInstance()
                            .getXmppContactManager()
                            .findContactByXmppUri(jid);
                    int presenceResId = xmppContact == null ? -1
                            : ParticipantData
                                    .getXMPPStatusResId(xmppContact);
                    String nick = jid;
                    ArrayList<ExtendedContact> extendedContacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(jid);
                    if (extendedContacts != null && !extendedContacts.isEmpty()) {
                        nick = extendedContacts.get(0).getDisplayName();
                    } else if (xmppContact != null) {
                        nick = xmppContact.getDisplayName();
                    }
                    extractParticipantDataFromContact(currentBean, participants, nick, jid, presenceResId);
                }
            }
        } else {
            // Last fallback when both queries failed: the occupants this bean recorded through
            // addOccupant.
            for (String jid : currentBean.getOccupants()) {
                XMPPContact xmppContact = ClientCommonApplication
                        .getInstance()
                        .getXmppContactManager()
                        .findContactByXmppUri(jid);
                int presenceResId = xmppContact == null ? -1
                        : ParticipantData
                                .getXMPPStatusResId(xmppContact);
                String nick = jid;
                ArrayList<ExtendedContact> extendedContacts = ClientCommonApplication.getInstance().getXmppContactManager().getAddressbook().getContactsByJid(jid);
                if (extendedContacts != null && !extendedContacts.isEmpty()) {
                    nick = extendedContacts.get(0).getDisplayName();
                } else if (xmppContact != null) {
                    nick = xmppContact.getDisplayName();
                }
                extractParticipantDataFromContact(currentBean, participants, nick, jid, presenceResId);
            }
        }
        
        final Activity activity = getActivity();
        // This method runs on a worker thread, so the dialog is built and shown on the UI thread.
        // A detached fragment, or one whose screen is gone, shows nothing.
        if (!isDetached() && activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
            // The list and an empty-state text share one FrameLayout; setEmptyView below makes the
            // list show that text when the adapter has no rows.
            final ParticipantAdapter participantAdapter = new ParticipantAdapter(activity, participants, false);
            FrameLayout content = new FrameLayout(activity);
            final ListView participantList = new ListView(activity);
            participantList.setDivider(activity.getResources().getDrawable(R.color.listitem_divider_color));
            participantList.setDividerHeight(1);
            participantList.setCacheColorHint(activity.getResources().getColor(R.color.listview_background));
            
            participantList.setAdapter(participantAdapter);

            final TextView emptyView = new TextView(activity);
            emptyView.setTextAppearance(activity, R.style.TextAppearance_DialogMessage);
            emptyView.setText(R.string.no_participants);

            content.addView(participantList);

            int margin = ContextUtils.translateDimensionToPixels(activity,
                    R.dimen.offsetMedium);
            emptyView.setPadding(margin, margin, margin, margin);

            content.addView(emptyView);

            ThemedAlertDialog.Builder contactListBuilder = new ThemedAlertDialog.Builder(
                    activity);
            contactListBuilder
                    .setTitle(R.string.btn_manage_conference_value)
                    .setContentView(content)
                    .setPositiveButton(R.string.ok, null);
            // Built before the click listener is set so the details action can close it.
            final ThemedAlertDialog contactListDialog = contactListBuilder
                    .build();

            participantList.setEmptyView(emptyView);

            participantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        // Builds the per-participant options on each tap. itemIds maps a row of
                        // the options list to its action, because rows are added only when
                        // allowed. Example: a guest tapped by an owner gives one row, mapped to 0
                        // for dismiss. These checks read currentChatBean at tap time.
                        public void onItemClick(AdapterView<?> parent, View v, final int participantPosition, long rowId) {  
                            final ParticipantData p = participants.get(participantPosition);
                            final String jid = p.getContactUri();
                            ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
                            final ArrayList<Integer> itemIds = new ArrayList<Integer>();
                            // Dismiss is offered to owners, and to moderators unless the target is
                            // an owner.
                            if (((GroupChatBean)currentChatBean).isOwner(user) || (((GroupChatBean)currentChatBean).isModerator(user) && !((GroupChatBean)currentChatBean).isOwner(jid))) {
                                items.add(new DialogListItem(
                                        getString(R.string.group_chat_participant_dismiss), 0));
                                itemIds.add(0);
                            }
                            // Details are offered for every participant who is not a guest
                            // occupant.
                            if (!((GroupChatBean)currentChatBean).isGuestOccupant(jid)) {
                                items.add(new DialogListItem(
                                        getString(R.string.contact_details), 1));
                                itemIds.add(1);
                            }
                            // With no allowed action no dialog opens.
                            if (items.size() >= 1) {
                                DialogListAdapter optionsAdapter = new DialogListAdapter(activity, items);
                                ListView optionsList = new ListView(activity);
                                optionsList.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
                                optionsList.setDividerHeight(1);
                                optionsList.setCacheColorHint(getResources().getColor(R.color.listview_background));
                                
                                optionsList.setAdapter(optionsAdapter);

                                ThemedAlertDialog.Builder optionsDialogBuilder = new ThemedAlertDialog.Builder(activity);

                                optionsDialogBuilder.setTitle(R.string.group_chat_participant_options)
                                                    .setContentView(optionsList)
                                                    .setCancelable(true)
                                                    .setCanceledOnTouchOutside(true);
                                final ThemedAlertDialog optionsDialog = optionsDialogBuilder.build();
                                
                                optionsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent,
                                            View view, int position, long rowId) {
                                        int id = itemIds.get(position);
                                        if (id == 0) {
                                            // Kicks by the nick the bean holds for this JID, with
                                            // the reason "kicked". On success the row at the
                                            // captured position is removed from the shown list; on
                                            // failure the list is unchanged.
                                            try {
                                                ((GroupChatBean)currentChatBean).getXmppRoom().getChat().kickParticipant(
                                                        ((GroupChatBean)currentChatBean).getOccupantNick(jid), "kicked");
                                                participants.remove(participantPosition);
                                                participantAdapter.notifyDataSetChanged();
                                            } catch (Exception ex) {
                                            }
                                        } else if (id == 1) {
                                            AbstractContact contact = ClientCommonApplication
                                                    .getInstance()
                                                    .getXmppContactManager()
                                                    .findContactByXmppUri(jid);
                                            // A participant not in the roster gets a contact made
                                            // from the JID so the details screen can still open;
                                            // the participant list closes as well.
                                            if (contact == null) {
                                                contact = ClientCommonApplication
                                                        .getInstance()
                                                        .getXmppContactManager()
                                                        .createContactFromParticipant(jid);
                                            }
                                            ViewContactActivity.launchViewContact(activity, contact);
                                            contactListDialog.dismiss();
                                        }
                                        // Runs for either action, after it has been carried out.
                                        optionsDialog.dismiss();
                                    }
                                });   
                                
                                optionsDialog.show();
                            }
                        }

                    });

            // The dialog is not shown on a finishing activity, so no window is attached to a
            // closing screen.
            if (!activity.isFinishing())
                contactListDialog.show();
                
                }
    		});
        }
    }
    
    /**
     * Adds one row: stored guest data replaces the given name for guest occupants, and the role
     * comes from the bean.
     */
    private void extractParticipantDataFromContact(GroupChatBean currentBean, List<ParticipantData> participants, String nick, String uri, int presenceResId) {
        String name = nick;
        if (currentBean.isGuestOccupant(uri) && currentBean.hasGuestData(uri)) {
            name = currentBean.getGuestOccupant(uri);
        }
        participants.add(new ParticipantData(uri, presenceResId, name, currentBean.getOccupantRole(uri)));
    }
    
    /**
     * Trims the menu for the current room. Calls need either the own "my room" (feature on, this
     * is it, vCard number present) or a room contact with a call id. Video also needs a licence
     * and is off in an audio-only own room. Contact card is always removed. Adding participants is
     * removed for members-only rooms, and leaving is removed while a call for this chat is active.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
        boolean hasCallPrerequisites = false;
        if (currentChatBean != null) {
            // chatId must be non-null because equals is called on it below.
            String chatId = currentChatBean.getSessionId();
            String ownChatId = chatManager.getOwnRoomId();
            XMPPContact contact = ClientCommonApplication.getInstance()
                    .getXmppContactManager().getContactForRoom(chatId);
            if ((ClientCommonApplication.getInstance().getUCConfiguration().isMyRoomEnabled() &&
                    chatId.equals(ownChatId) &&
                    !TextUtils.isEmpty(chatManager.getMyRoomInfoData()
                            .getVCardNumber()))  ||
                			(contact != null && !TextUtils
                            .isEmpty(contact.getMyRoomCallId()))) {
                hasCallPrerequisites = true;
            }
            MenuItem callVoice = menu.findItem(R.id.action_call_voice);
            if (callVoice != null && !hasCallPrerequisites) {
                menu.removeItem(R.id.action_call_voice);
            }
            MenuItem callVideo = menu.findItem(R.id.action_call_video);
            if (callVideo != null) {
                boolean isMyRoomAudioOnly = false;
                if (chatId.equals(ownChatId) && ClientCommonApplication
                        .getInstance().getUCConfiguration()
                        .isMyRoomAudioOnly()) {
                    isMyRoomAudioOnly = true;
                }
                // With a UVS audio licence, video needs the UVS video licence; without it, the
                // plain video licence. Example: UVS audio on and UVS video off gives false, so
                // video is removed.
                boolean isVideoLicensed = (!LicenseManager.getInstance()
                        .isUvsAudioLicensed() && LicenseManager.getInstance()
                        .isVideoLicensed())
                        || (LicenseManager.getInstance().isUvsAudioLicensed() &&
                                LicenseManager.getInstance()
                                .isUvsVideoLicensed());
                if (!hasCallPrerequisites || !isVideoLicensed ||
                        isMyRoomAudioOnly) {
                    menu.removeItem(R.id.action_call_video);
                }
            }
            MenuItem contactcard = menu.findItem(R.id.action_contactcard);
            if (contactcard != null) {
                menu.removeItem(R.id.action_contactcard);
            }
            MenuItem addParticipants = menu.findItem(R.id.action_participants_add);
            if (currentChatBean == null || ((GroupChatBean) currentChatBean).isRoomMembersOnly()) {
                if (addParticipants != null) {
                    menu.removeItem(R.id.action_participants_add);
                }
            }
            if (ClientCommonApplication.getInstance().getCallControllerBusinessLogic().hasActiveCallForChat(currentChatBean)) {
                if (menu.findItem(R.id.leave_chat) != null) {
                    menu.removeItem(R.id.leave_chat);
                }
            }
        } else {
            // No room was applied (opened offline): there is nothing to call, list or add to.
            menu.removeItem(R.id.action_call_voice);
            menu.removeItem(R.id.action_call_video);
            // Contact card and leave items are not removed on this path.
            menu.removeItem(R.id.action_participants_view);
            menu.removeItem(R.id.action_participants_add);
        }
    }

    /**
     * Call items and the participant list act and then fall through to the base class; only
     * leaving returns true directly.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.action_call_voice) {
            handleCallRoom(false);
        } else if (item.getItemId() == R.id.action_call_video) {
            handleCallRoom(true);
        } else if (item.getItemId() == R.id.action_participants_view) {
            new Thread() {
                public void run() {
                    // showContacts blocks on room queries, so it runs on its own thread.
                    showContacts();
                }
            }.start();
        } else if (item.getItemId() == R.id.leave_chat) {
            Log.d(TAG, "onOptionsItemSelected# close_chat");
            // close current chat
            final Activity activity = getActivity();
            hideKeyboard();
            // The room is left only when it exists and is joined. The field is then cleared, which
            // makes pending title updates return early, and the back stack is popped only when the
            // activity implements FragmentBackstackListener.
            MultiUserChat room = currentChatBean == null ? null : ((GroupChatBean) currentChatBean).getXmppRoom().getChat();
            if (room != null && room.isJoined()) {
                ((GroupChatBean)currentChatBean).leaveRoom();
            }
            currentChatBean = null;
            if (activity instanceof FragmentBackstackListener) {
                ((FragmentBackstackListener) activity).onFragmentPopBackStack();
                activity.onBackPressed();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses the number to dial. If the room has a roster contact, a UVS conference uses its UVS
     * SIP number and others the contact's call id. The own room uses its conference number.
     * Otherwise the number stays empty and no conference data is passed.
     */
    private void handleCallRoom(boolean isVideo) {
        MockMSRPChatManager chatManager = MockMSRPChatManager.getInstance();
        String chatId = currentChatBean.getSessionId();
        String ownChatId = chatManager.getOwnRoomId();
        String roomNumber = "";

        XMPPContact contact = ClientCommonApplication.getInstance()
                .getXmppContactManager().getContactForRoom(chatId);
        
        RoomBridgeData conferenceData = null;
        if (contact != null) {
            conferenceData = ((GroupChatBean)currentChatBean).getXmppRoom().getData();
            if (currentChatBean != null && "UVS".equals(conferenceData.getConfType())) {
                roomNumber = conferenceData.getUVSSIPNumber();
            } else {
                roomNumber = contact.getMyRoomCallId();
            }
        } else if (ownChatId.equals(chatId)) {
            conferenceData = chatManager
                    .getMyRoomInfoData();
            roomNumber = conferenceData.getConferenceNumber();
        }

        CallHelper helper = new CallHelper(getActivity());
        if (isVideo) {
            helper.makeVideoCall(roomNumber, conferenceData);
        } else {
            // Voice calls also pass the outgoing call option from call settings; video calls do
            // not.
            int callOption = CallSettings.getInstance()
                    .getOutgoingCallOption();
            helper.makeVoiceCall(roomNumber, callOption, conferenceData);
        }
    }

    @Override
    protected void updateContactPresenceStatus() {

    }

    @Override
    protected void sendCanceledNotification() {

    }

    @Override
    protected void sendTypingNotification() {
    }

    @Override
    protected void onTypingNotification() {     

    }

    @Override
    protected void updateChatTitle() {
        if (currentChatBean != null) {
            final Activity activity = getActivity();
            if (!isDetached() && activity != null) {
	            activity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    // The chat may have been left since this was posted.
	                    if (currentChatBean == null) {
	                        return;
	                    }
	                    int type = -1;
	                    int badgeType = -1;
	                    String chatIdentifier = "";
	                    // -1 and "" mean no icon, badge or count; they are passed as is to the
	                    // tablet header.
	                    String chatName = ((GroupChatBean)currentChatBean).getRoomName(mContext);
	                    tvdisplayname.setText(chatName);
	                    // Owner badge only when the user owns a room that is not a user room;
	                    // otherwise moderators get their badge; everyone else gets none.
	                    if (((GroupChatBean)currentChatBean).isOwner(user) && !((GroupChatBean)currentChatBean).isRoomUser()) {
	                        badgeType = R.drawable.badge_owner;
	                        badgeUserRole.setVisibility(View.VISIBLE);
	                    } else if (((GroupChatBean)currentChatBean).isModerator(user)) {
	                        badgeType = R.drawable.badge_moderator;
	                        badgeUserRole.setVisibility(View.VISIBLE);
	                    } else {
	                        badgeUserRole.setVisibility(View.GONE);
	                    }
	                    if (badgeType != -1) {
	                        badgeUserRole.setImageResource(badgeType);
	                    }
	                    // Later checks win: a persistent room gets the public icon, a user room
	                    // overrides it and hides the badge, an ad-hoc room overrides both.
	                    if (((GroupChatBean)currentChatBean).isRoomPersistant()) {
	                        type = R.drawable.room_type_public;
	                    } 
	                    if (((GroupChatBean)currentChatBean).isRoomUser()) {
	                        type = R.drawable.room_type_user;
	                        badgeUserRole.setVisibility(View.GONE);
	                    }
	                    if (((GroupChatBean)currentChatBean).isRoomAdHoc()) {
	                        type = R.drawable.room_type_group;
	                        // Count is the recorded occupants minus one: four show "(3)", one or
	                        // none hide the count. Only ad-hoc rooms change its visibility here.
	                        int occupants = ((GroupChatBean)currentChatBean).getOccupants().size() - 1;
	                        if (occupants > 0) {
	                            chatIdentifier = "(" + occupants + ")";
	                            participantCount.setText(chatIdentifier);
	                            participantCount.setVisibility(View.VISIBLE);
	                        } else {
	                            participantCount.setVisibility(View.GONE);
	                        }
	                    }
	    
	                    if (type != -1) {
	                        roomTypeIcon.setImageResource(type);
	                    }
	    
	                    // On tablets the main activity's header mirrors the same icon, badge,
	                    // title and count.
	                    if (ClientCommonApplication.getInstance().isTablet()
	                            && activity instanceof MainActivity) {
	                        ((MainActivity) getActivity()).setHeaderIcon(type);
	                        ((MainActivity) getActivity()).setHeaderBadge(badgeType);
	                        ((MainActivity) getActivity()).setHeaderTitle(chatName);
	                        ((MainActivity) getActivity()).setHeaderCount(chatIdentifier);
	                    }
	                }
	            });
			}
        }

    }

}
