/*
 * Drives the app's real chat, room and search screens under Robolectric against a live XMPP
 * server, while other users are played by separate Smack connections from Peer. Each test signs in
 * through signIn, which first seeds alice's roster and then goes through the launcher, login and
 * main screens. Every screen opened through open is recorded in screens, and signOut destroys them
 * in reverse order before it logs the app out and closes bob. chatScreen waits for the chat
 * screen's start intent, opens that screen and stores its fragment in the shared chatFragment
 * field, so tests must call it before they use that field. Conditions that change asynchronously
 * are awaited through eventually, which also hands back the value it waited for.
 */
package com.belrito.android.xmpp;

import static com.belrito.android.common.activity.SignInTest.find;
import static com.belrito.android.common.activity.SignInTest.fragment;
import static com.belrito.android.xmpp.Peer.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.widget.TextView;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.text.ClipboardManager;
import android.text.style.ImageSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.belrito.android.common.activity.CallActivity;
import com.belrito.android.common.activity.GroupChatChooserActivity;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.activity.LoginActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.SearchRoomsActivity;
import com.belrito.android.common.activity.SingleChatChooserActivity;
import com.belrito.android.common.fragments.MyRoomFragment;
import com.belrito.xmpp.android.core.GuestIQ;
import com.belrito.xmpp.android.core.contacts.ContactVCard;
import com.welmelin.android.common.tab.RoomsTabFragment;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.activity.ViewContactActivity;
import com.belrito.android.common.fragments.ChatFragment;
import com.belrito.xmpp.android.database.DBMessage;
import com.welmelin.android.common.tab.ChatTabFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ChatState;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.ChatStateExtension;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The chat and room screens as the main screen opens them, signed in as alice on the project's
 * Prosody, with bob and carol on plain Smack clients.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatScreensTest {

    /**
     * The running Robolectric application, cast to the app's class so the tests can reach its
     * XMPP, SIP and call managers.
     */
    private final ClientCommonApplication app = (ClientCommonApplication) RuntimeEnvironment.getApplication();
    /**
     * The chat manager whose beans and stored history the tests read to confirm what the screens
     * did.
     */
    private final MockMSRPChatManager chats = MockMSRPChatManager.getInstance();
    /**
     * Controllers kept in the order the screens were opened, so they can be torn down after each
     * test.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();
    /**
     * Only tests that need bob set this field, so it stays null in the others and signOut checks
     * for that.
     */
    private Peer bob;

    @After
    public void signOut() {
        // Screens are destroyed last-opened first, so a screen always goes before the screen that
        // started it.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        // The app logs out only after its screens are gone, so no screen is left running against a
        // closed session.
        app.getXmppManager().logout();
        if (bob != null) {
            bob.close();
        }
    }

    @Test
    public void oneToOneChatFromTheChooserSendsReceivesAndClearsTheUnreadCount() throws Exception {
        bob = Peer.login("bob");
        MainActivity main = signIn("bob");
        // Bob writes before alice opens the chat, so the chat bean is created by an incoming
        // message, with an unread count of 1 and a notification.
        bob.chatWith("alice@localhost").sendMessage("first");
        ChatBean unread = eventually(() -> chats.findChatByXmppUri("bob@localhost"));
        eventually(() -> unread.getNewMessageCount() == 1 && !notifications().isEmpty());

        // The new-chat menu item starts the buddy chooser for a result; startedForResult only
        // peeks at that request, so returnResult can still take it.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.new_chat_single));
        SingleChatChooserActivity chooser = startedForResult(main, SingleChatChooserActivity.class);
        ListView buddies = (ListView) chooser.findViewById(R.id.list);
        // The roster holds only bob, so the chooser has exactly one row.
        eventually(() -> buddies.getCount() == 1);
        shadowOf(buddies).performItemClick(0);
        returnResult(main, chooser);
        View chat = chatScreen(main);
        // Opening the chat resets the unread count from 1 to 0 and removes the notification.
        assertEquals(0, unread.getNewMessageCount());
        assertTrue(notifications().isEmpty());

        // Sending with an empty field shows a toast and sends nothing to bob.
        chat.findViewById(R.id.btn_chat_send).performClick();
        assertEquals(app.getString(R.string.chat_send_message_null), ShadowToast.getTextOfLatestToast());
        ((EditText) chat.findViewById(R.id.edit_chat_msg)).setText("hi bob");
        // Typing alone makes the app send bob a chat-state message, before any body is sent;
        // nextChatMessage waits up to 10 s for it.
        assertNotNull(nextChatMessage().getExtension("http://jabber.org/protocol/chatstates"));
        chat.findViewById(R.id.btn_chat_send).performClick();
        assertTrue(nextChatMessage().getBody().contains("hi bob"));

        // A chat message with only a composing state and no body is what makes alice's screen show
        // the typing indicator.
        Message composing = new Message("alice@localhost", Message.Type.chat);
        composing.addExtension(new ChatStateExtension(ChatState.composing));
        bob.connection.sendPacket(composing);
        View typing = chat.findViewById(R.id.is_typing_text_view);
        eventually(() -> typing.getVisibility() == View.VISIBLE);
        bob.chatWith("alice@localhost").sendMessage("second");
        ListView history = (ListView) chat.findViewById(R.id.list);
        // The history holds three lines: "first" at 0, alice's "hi bob" at 1 and "second" at 2.
        eventually(() -> history.getAdapter().getCount() == 3);
        assertEquals("first", ((DBMessage) history.getAdapter().getItem(0)).getMessage());
        assertEquals("second", ((DBMessage) history.getAdapter().getItem(2)).getMessage());
    }

    @Test
    public void chatScreenPicksSmileysCopiesReloadsClearsAndShowsTheCard() throws Exception {
        bob = Peer.login("bob");
        MainActivity main = signIn("bob");
        bob.chatWith("alice@localhost").sendMessage("copy me");
        eventually(() -> chats.findChatByXmppUri("bob@localhost"));
        // This time the chat is opened from the chat tab, which lists it once bob's message has
        // arrived.
        ListView chatList = fragment(main, ChatTabFragment.class).getListView();
        eventually(() -> chatList.getCount() == 1);
        shadowOf(chatList).performItemClick(0);
        View chat = chatScreen(main);
        // The fragment is kept in a local variable for the menu calls further down.
        ChatFragment fragment = chatFragment;

        chat.findViewById(R.id.chat_smileys).performClick();
        // The smiley grid is the first child of the smiley panel; tapping one inserts a single
        // ImageSpan into the message field.
        GridView smileys = (GridView) ((ViewGroup) chat.findViewById(R.id.smileysLayout)).getChildAt(0);
        shadowOf(smileys).performItemClick(0);
        EditText edit = (EditText) chat.findViewById(R.id.edit_chat_msg);
        assertEquals(1, edit.getText().getSpans(0, edit.length(), ImageSpan.class).length);

        ListView history = (ListView) chat.findViewById(R.id.list);
        // A long click on the first history row copies that message's text to the clipboard.
        history.getAdapter().getView(0, null, history).performLongClick();
        assertEquals("copy me", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

        bob.chatWith("alice@localhost").sendMessage("more");
        // Dragging the list down from its top reloads the history, which then shows "copy me" and
        // "more", two lines.
        pull(history);
        eventually(() -> history.getAdapter().getCount() == 2);

        // Clearing empties the list on screen and also the history stored by the chat manager.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.clear_history));
        eventually(() -> history.getAdapter().getCount() == 0);
        assertTrue(chats.getChatRoomHistory(chats.findChatByXmppUri("bob@localhost")).isEmpty());

        // The contact-card item starts the contact view screen, which is read back from the
        // started intents.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_contactcard));
        Intent card = shadowOf(fragment.getActivity()).getNextStartedActivity();
        assertEquals(ViewContactActivity.class.getName(), card.getComponent().getClassName());
    }

    @Test
    public void backClosesTheSmileyPanelFirstAndDropsAnEmptyChat() throws Exception {
        // Dave is added to the roster but never logs in, so his chat gets no messages and stays
        // empty.
        MainActivity main = signIn("dave");
        main.onCreateChat(app.getXmppContactManager().findContactByXmppUri("dave@localhost"));
        View chat = chatScreen(main);
        Activity screen = chatFragment.getActivity();
        chat.findViewById(R.id.chat_smileys).performClick();
        // The first back press only closes the smiley panel, and the screen stays open.
        screen.onBackPressed();
        assertEquals(View.GONE, chat.findViewById(R.id.smileysLayout).getVisibility());
        assertFalse(screen.isFinishing());

        // The second back press finishes the screen; since no message was exchanged, the chat also
        // disappears from the chat tab.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        ListView chatList = fragment(main, ChatTabFragment.class).getListView();
        eventually(() -> chatList.getCount() == 0);
    }

    @Test
    public void reopenedGroupChatCountsEachOccupantOnceAndOffersARemovedOneAgain() throws Exception {
        bob = Peer.login("bob");
        Peer carol = Peer.login("carol");
        try {
            // The roster has three buddies, and dave is left out of the room so that the chooser
            // later has someone who is not in it.
            MainActivity main = signIn("bob", "carol", "dave");
            ArrayList<String> invited = new ArrayList<String>();
            invited.add(bob.jid);
            invited.add(carol.jid);
            // Alice creates a room and invites bob and carol; the room's JID is learnt from bob's
            // invitation queue, which is polled for up to 10 s.
            app.getXmppManager().createGroupChat("", invited);
            String roomJid = bob.invitations.poll(10, TimeUnit.SECONDS);
            GroupChatBean room = (GroupChatBean) chats.findChatByXmppUri(roomJid);
            // This consumes the chat screen start that creating the room causes; the room is
            // reopened from the chat tab below.
            chatScreen(main);
            new MultiUserChat(bob.connection, roomJid).join(bob.jid);
            new MultiUserChat(carol.connection, roomJid).join(carol.jid);
            // Three occupants are expected: alice, bob and carol.
            eventually(() -> room.getOccupants().size() == 3);

            ListView chatList = fragment(main, ChatTabFragment.class).getListView();
            shadowOf(chatList).performItemClick(0);
            View chat = chatScreen(main);
            ListView history = (ListView) chat.findViewById(R.id.list);
            // The two joins stored while alice was in, and a line for each as the screen reads the room.
            eventually(() -> history.getAdapter().getCount() == 4);
            // The count shows 2 while the room has 3 occupants, so it leaves alice out.
            assertEquals("(2)", ((TextView) chat.findViewById(R.id.participant_count)).getText().toString());

            chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_participants_view));
            ListView participants = eventually(() -> listIn(ShadowDialog.getLatestDialog()));
            // The row order of the participant list is not fixed, so the test picks carol's row: 0
            // if the first row is carol, otherwise 1.
            int row = ((ParticipantData) participants.getItemAtPosition(0)).getContactUri().startsWith("carol") ? 0 : 1;
            shadowOf(participants).performItemClick(row);
            // The first option of the dialog that opens for a participant removes that participant
            // from the room.
            shadowOf(listIn(ShadowDialog.getLatestDialog())).performItemClick(0);
            eventually(() -> !room.getOccupants().contains(carol.jid));
            assertEquals(2, room.getOccupants().size());

            chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_participants_add));
            GroupChatChooserActivity chooser = startedForResult(chatFragment.getActivity(), GroupChatChooserActivity.class);
            // With alice and bob left in the room, the chooser offers carol and dave, two buddies,
            // so a removed occupant can be invited again.
            assertEquals(2, ((ListView) chooser.findViewById(R.id.list)).getCount());
        } finally {
            carol.close();
        }
    }

    @Test
    public void newGroupChatInvitesTheChosenBuddyWhoChatsAndIsRemovedByTheOwner() throws Exception {
        bob = Peer.login("bob");
        MainActivity main = signIn("bob", "carol");
        main.onOptionsItemSelected(new RoboMenuItem(R.id.new_chat_group));
        GroupChatChooserActivity chooser = startedForResult(main, GroupChatChooserActivity.class);
        ListView buddies = (ListView) chooser.findViewById(R.id.list);
        // The roster holds bob and carol; row 0 must be bob, because the test then waits for his
        // invitation.
        eventually(() -> buddies.getCount() == 2);
        shadowOf(buddies).performItemClick(0);
        // The chooser confirms through the Done menu item of its first fragment, which finishes it
        // with a result.
        chooser.getSupportFragmentManager().getFragments().get(0).onOptionsItemSelected(new RoboMenuItem(R.id.done));
        returnResult(main, chooser);
        String roomJid = bob.invitations.poll(10, TimeUnit.SECONDS);
        View chat = chatScreen(main);
        GroupChatBean room = (GroupChatBean) chats.findChatByXmppUri(roomJid);

        MultiUserChat bobsView = new MultiUserChat(bob.connection, roomJid);
        bobsView.join(bob.jid);
        ListView history = (ListView) chat.findViewById(R.id.list);
        // When bob joins, a line naming him appears in alice's history.
        eventually(() -> shows(history, "bob"));
        bobsView.sendMessage("hello all");
        eventually(() -> shows(history, "hello all"));
        send(chat, "hi bob");
        // Bob's messages are read 500 ms at a time until one carries alice's text.
        eventually(() -> {
            Message m = bobsView.nextMessage(500);
            return m != null && m.getBody() != null && m.getBody().contains("hi bob");
        });

        chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_participants_view));
        ListView participants = eventually(() -> listIn(ShadowDialog.getLatestDialog()));
        // The only participant listed is bob, since alice is not shown.
        assertEquals(1, participants.getCount());
        shadowOf(participants).performItemClick(0);
        shadowOf(listIn(ShadowDialog.getLatestDialog())).performItemClick(0);
        eventually(() -> !room.getOccupants().contains(bob.jid));

        chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.leave_chat));
        // Leaving from the menu also leaves the room on the server.
        assertFalse(room.getXmppRoom().getChat().isJoined());
    }

    @Test
    public void oneToOneChatBecomesAGroupChatWithTheAddedBuddy() throws Exception {
        bob = Peer.login("bob");
        Peer carol = Peer.login("carol");
        try {
            MainActivity main = signIn("bob", "carol");
            // The flow starts from a one-to-one chat with bob.
            main.onCreateChat(app.getXmppContactManager().findContactByXmppUri("bob@localhost"));
            chatScreen(main);
            chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_participants_add));
            Activity screen = chatFragment.getActivity();
            GroupChatChooserActivity chooser = startedForResult(screen, GroupChatChooserActivity.class);
            ListView buddies = (ListView) chooser.findViewById(R.id.list);
            // Row 1 is picked; the assertions below need bob, from the one-to-one chat, and carol
            // to receive the same room's invitation.
            shadowOf(buddies).performItemClick(1);
            chooser.getSupportFragmentManager().getFragments().get(0).onOptionsItemSelected(new RoboMenuItem(R.id.done));
            returnResult(screen, chooser);

            String room = bob.invitations.poll(10, TimeUnit.SECONDS);
            assertEquals(room, carol.invitations.poll(10, TimeUnit.SECONDS));
            // The new room is registered as a group chat rather than a one-to-one chat.
            assertTrue(chats.findChatByXmppUri(room) instanceof GroupChatBean);
        } finally {
            carol.close();
        }
    }

    @Test
    public void invitationWaitsAsABackgroundEventAndTheJoinedRoomShowsWhoLeaves() throws Exception {
        bob = Peer.login("bob");
        MultiUserChat bobsRoom = inBobsRoom(signIn("bob"));
        View chat = chatFragment.getView();

        bobsRoom.sendMessage("welcome");
        ListView history = (ListView) chat.findViewById(R.id.list);
        eventually(() -> shows(history, "welcome"));
        chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_participants_view));
        ListView participants = eventually(() -> listIn(ShadowDialog.getLatestDialog()));
        // Tapping a participant and then the first option of the next dialog opens that
        // participant's contact card.
        shadowOf(participants).performItemClick(0);
        shadowOf(listIn(ShadowDialog.getLatestDialog())).performItemClick(0);
        Intent card = shadowOf(chatFragment.getActivity()).getNextStartedActivity();
        assertEquals(ViewContactActivity.class.getName(), card.getComponent().getClassName());

        // When bob leaves, the last history line carries the left-chat text.
        bobsRoom.leave();
        eventually(() -> ((DBMessage) history.getAdapter().getItem(history.getAdapter().getCount() - 1))
                .getMessage().contains(app.getString(R.string.left_chat)));
    }

    @Test
    public void invitationToAPasswordRoomIsAcceptedWithItsPassword() throws Exception {
        bob = Peer.login("bob");
        MainActivity main = signIn("bob");
        // A random suffix keeps the room new on each run against the same server.
        String roomJid = "locked-" + UUID.randomUUID().toString().substring(0, 8) + "@conference.localhost";
        MultiUserChat bobsRoom = bob.createRoom(roomJid);
        Form answer = bobsRoom.getConfigurationForm().createAnswerForm();
        // The room gets a secret before bob invites alice; the test passes only if accepting the
        // invitation joins with it, because the chat must exist under this JID.
        answer.setAnswer("muc#roomconfig_roomsecret", "pw42");
        bobsRoom.sendConfigurationForm(answer);
        bobsRoom.invite("alice@localhost", "join us");
        acceptInvitation(roomJid);
        chatScreen(main);
        // After the invitation is accepted, the room becomes the current chat.
        assertEquals(roomJid, chats.getCurrentChat().getSessionId());
    }

    @Test
    public void guestRequestNotificationOpensTheRoomsTab() throws Exception {
        bob = Peer.login("bob");
        MainActivity main = signIn("bob");
        // A guest request for alice's own room is addressed to the resource the app logs in with,
        // so the app receives it.
        GuestIQ guest = new GuestIQ(chats.getOwnRoomId(), "Gus");
        guest.setTo("alice@localhost/uc-client");
        bob.connection.sendPacket(guest);
        Notification shown = eventually(() -> notifications().isEmpty() ? null : notifications().get(0));
        // The notification title carries the count of waiting guests, here 1.
        assertEquals(app.getString(R.string.xmpp_notification_pending_guests, 1),
                shown.extras.getString(Notification.EXTRA_TITLE));
        // The notification's intent opens the launcher, which starts the main screen; passing that
        // intent to onNewIntent selects the rooms tab.
        LauncherActivity launcher = open(LauncherActivity.class, shadowOf(shown.contentIntent).getSavedIntent());
        main.onNewIntent(shadowOf(launcher).getNextStartedActivity());
        assertEquals("rooms", main.getSupportActionBar().getSelectedTab().getTag());
    }

    /** A new room of bob's that alice joins on his invitation, with its chat screen open. */
    private MultiUserChat inBobsRoom(MainActivity main) throws Exception {
        // A random suffix keeps each room new.
        String roomJid = "talk-" + UUID.randomUUID().toString().substring(0, 8) + "@conference.localhost";
        MultiUserChat bobsRoom = bob.createRoom(roomJid);
        bobsRoom.invite("alice@localhost", "join us");
        acceptInvitation(roomJid);
        chatScreen(main);
        return bobsRoom;
    }

    /**
     * Accepts what shows over the main screen until the room's chat exists: the invitation shows
     * after any request waiting before it.
     */
    private void acceptInvitation(String roomJid) throws Exception {
        // On each try the positive button of any dialog that is showing is pressed, so earlier
        // requests are accepted too, until the room's chat exists.
        eventually(() -> {
            Dialog shown = ShadowDialog.getLatestDialog();
            if (shown != null && shown.isShowing()) {
                shown.findViewById(android.R.id.button1).performClick();
            }
            return chats.findChatByXmppUri(roomJid);
        });
    }

    private void send(View chat, String text) {
        ((EditText) chat.findViewById(R.id.edit_chat_msg)).setText(text);
        chat.findViewById(R.id.btn_chat_send).performClick();
    }

    /** The list of a dialog, or null. */
    private static ListView listIn(Dialog dialog) {
        // A dialog that is missing or already closed gives null, so eventually keeps waiting for
        // the next dialog.
        return dialog == null || !dialog.isShowing() ? null : find(dialog.getWindow().getDecorView(), ListView.class);
    }

    @Test
    public void myRoomJoinsWithItsDialInShowsParticipantsAndGuestsAndIsCalledFromItsChat() throws Exception {
        bob = Peer.login("bob");
        Peer alice = Peer.login("alice");
        VCard card = new VCard();
        // Alice's vCard gets a call ID, a dial-in number and a PIN from a separate connection
        // before the app signs in; the room screen is expected to show these.
        card.setField(ContactVCard.FIELD_CALL_ID, "3000");
        card.setField(ContactVCard.FIELD_DIAL_IN, "5550100");
        card.setField(ContactVCard.FIELD_ROOM_PIN, "1234");
        card.save(alice.connection);
        alice.close();
        MainActivity main = signIn("bob");
        ActionBar bar = main.getSupportActionBar();
        // The rooms tab is found by its tag and selected, whatever its position.
        for (int i = 0; i < bar.getTabCount(); i++) {
            if ("rooms".equals(bar.getTabAt(i).getTag())) {
                bar.selectTab(bar.getTabAt(i));
            }
        }
        // The my-room screen is a child fragment of the rooms tab, looked up by tag once it has
        // been added.
        MyRoomFragment myRoom = eventually(() -> (MyRoomFragment) fragment(main, RoomsTabFragment.class)
                .getChildFragmentManager().findFragmentByTag("ROOMS_TAB_CONTENT"));
        View view = myRoom.getView();
        assertEquals("5550100", ((TextView) view.findViewById(R.id.dial_in_number_value)).getText().toString());
        assertEquals("1234", ((TextView) view.findViewById(R.id.security_pin_value)).getText().toString());

        // The leave button toggles membership; its label reads the leave text while the room is
        // joined and the join text after leaving.
        view.findViewById(R.id.leave).performClick();
        TextView leave = (TextView) view.findViewById(R.id.leaveLabel);
        eventually(() -> app.getString(R.string.leave_room).equals(leave.getText().toString()));
        String roomJid = chats.getOwnRoomId();
        MultiUserChat bobsView = new MultiUserChat(bob.connection, roomJid);
        bobsView.join(bob.jid);
        ListView participants = (ListView) view.findViewById(R.id.participantList);
        // Once bob joins, the participant list has one row.
        eventually(() -> participants.getAdapter() != null && participants.getAdapter().getCount() == 1);
        GuestIQ guest = new GuestIQ(roomJid, "Gus");
        guest.setTo("alice@localhost/uc-client");
        bob.connection.sendPacket(guest);
        // The guest request adds a second row, so guests are listed with participants.
        eventually(() -> participants.getAdapter().getCount() == 2);

        myRoom.onOptionsItemSelected(new RoboMenuItem(R.id.copy_guest_link));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied guest link starts with "xmpp:" followed by the room's JID.
        eventually(() -> clipboard.getText() != null && clipboard.getText().toString().startsWith("xmpp:" + roomJid));
        myRoom.onOptionsItemSelected(new RoboMenuItem(R.id.reset_guest_link));

        view.findViewById(R.id.chat).performClick();
        View chat = chatScreen(main);
        send(chat, "hello room");
        eventually(() -> {
            Message m = bobsView.nextMessage(500);
            return m != null && m.getBody() != null && m.getBody().contains("hello room");
        });
        // The voice call is placed only once SIP is connected, and it dials the vCard's call ID
        // "3000".
        eventually(() -> app.isSipConnected());
        chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_call_voice));
        eventually(() -> app.getSipCallManager().getCurrentCall() != null);
        assertEquals("3000", app.getSipCallManager().getCurrentCall().getOriginalDialedNumber());
        // The call is ended so that the test leaves no call running.
        app.getCallControllerBusinessLogic().endCall();

        // A long press on the first participant, followed by the first option, removes bob from
        // the room.
        participants.getOnItemLongClickListener().onItemLongClick(participants, null, 0, 0);
        shadowOf(listIn(ShadowDialog.getLatestDialog())).performItemClick(0);
        eventually(() -> !((GroupChatBean) chats.findChatByXmppUri(roomJid)).getOccupants().contains(bob.jid));
        view.findViewById(R.id.leave).performClick();
        eventually(() -> app.getString(R.string.join_room).equals(leave.getText().toString()));
    }

    @Test
    public void roomSearchFiltersTheServicesRoomsAndJoinsOneButNotAClosedOne() throws Exception {
        bob = Peer.login("bob");
        String tag = UUID.randomUUID().toString().substring(0, 8);
        // Both rooms are public; only the one named "closed-" is set as members-only.
        for (String name : new String[] {"open-", "closed-"}) {
            MultiUserChat room = bob.createRoom(name + tag + "@conference.localhost");
            Form answer = room.getConfigurationForm().createAnswerForm();
            answer.setAnswer("muc#roomconfig_publicroom", true);
            answer.setAnswer("muc#roomconfig_membersonly", name.equals("closed-"));
            room.sendConfigurationForm(answer);
        }
        // No buddies are needed, since the rooms are found through the search screen.
        MainActivity main = signIn();

        SearchRoomsActivity search = open(SearchRoomsActivity.class, null);
        ListView rooms = (ListView) search.findViewById(R.id.roomsList);
        EditText text = (EditText) search.findViewById(R.id.search_chat_rooms_editfield);
        text.setText(tag);
        // The random tag matches both rooms, so the search shows 2 rows.
        eventually(() -> rooms.getAdapter() != null && rooms.getCount() == 2);
        text.setText("closed-" + tag);
        eventually(() -> rooms.getCount() == 1);
        shadowOf(rooms).performItemClick(0);
        // Tapping the members-only room shows the private-room error instead of joining.
        eventually(() -> app.getString(R.string.group_chat_join_private_error).equals(ShadowToast.getTextOfLatestToast()));

        // A row tapped while the next search's result is not shown yet is the room the row shows.
        ShadowToast.reset();
        text.setText("open-" + tag);
        // The pause lets the new search start, but the tap comes while the list still shows the
        // closed room, so the error is expected again.
        Thread.sleep(500);
        shadowOf(rooms).performItemClick(0);
        eventually(() -> app.getString(R.string.group_chat_join_private_error).equals(ShadowToast.getTextOfLatestToast()));

        // Only after the open room is listed does the next tap join it.
        eventually(() -> rooms.getCount() == 1
                && ((HostedRoom) rooms.getItemAtPosition(0)).getJid().startsWith("open-"));
        shadowOf(rooms).performItemClick(0);
        chatScreen(main);
        assertEquals("open-" + tag + "@conference.localhost", chats.getCurrentChat().getSessionId());
    }

    @Test
    public void historyClearedJustBeforeLeavingTheChatIsCleared() throws Exception {
        bob = Peer.login("bob");
        MainActivity main = signIn("bob");
        bob.chatWith("alice@localhost").sendMessage("old");
        ChatBean chat = eventually(() -> chats.findChatByXmppUri("bob@localhost"));
        main.onCreateChat(app.getXmppContactManager().findContactByXmppUri("bob@localhost"));
        chatScreen(main);
        // The clearing waits for other background work while the user leaves the chat screen.
        CountDownLatch busy = new CountDownLatch(1);
        // A task that blocks on the latch occupies AsyncTask's serial executor, so the clearing
        // queued after it cannot run until the screen is gone.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
            }
        });
        chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.clear_history));
        // The chat screen is taken out of screens before being destroyed here, so signOut does not
        // destroy it a second time.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        // Releasing the latch lets the queued clearing run after the screen is destroyed, and the
        // history must still end up empty.
        busy.countDown();
        eventually(() -> chats.getChatRoomHistory(chat).isEmpty());
    }

    @Test
    public void roomTextNamingTheUserAsLeavingKeepsHerInUntilSheIsRemoved() throws Exception {
        bob = Peer.login("bob");
        MultiUserChat bobsRoom = inBobsRoom(signIn("bob"));
        GroupChatBean room = (GroupChatBean) chats.findChatByXmppUri(bobsRoom.getRoom());
        // Room text that names alice together with the left-chat text must not be taken as her
        // leaving.
        String text = "alice@localhost " + app.getString(R.string.left_chat);
        bobsRoom.sendMessage(text);
        eventually(() -> shows((ListView) chatFragment.getView().findViewById(R.id.list), text));
        assertTrue(room.getXmppRoom().getChat().isJoined());

        // Being kicked shows a toast and finishes the chat screen.
        bobsRoom.kickParticipant("alice@localhost", "bye");
        eventually(() -> app.getString(R.string.group_chat_participant_kicked_message)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(chatFragment.getActivity().isFinishing());
    }

    @Test
    public void groupChatOpenedOfflineCanBeLeft() throws Exception {
        bob = Peer.login("bob");
        MainActivity main = signIn("bob");
        inBobsRoom(main);
        // A second login on the app's resource puts the app offline.
        ConnectionConfiguration config = new ConnectionConfiguration(Peer.HOST, Peer.PORT, Peer.DOMAIN);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection twin = new XMPPConnection(config);
        twin.connect();
        try {
            // The twin logs in as alice on "uc-client", the resource the guest requests are sent
            // to, and the app's connection then drops.
            twin.login("alice", Peer.PASSWORD, "uc-client");
            eventually(() -> !app.isXmppConnected());
            ListView chatList = fragment(main, ChatTabFragment.class).getListView();
            eventually(() -> chatList.getCount() == 1);
            shadowOf(chatList).performItemClick(0);
            chatScreen(main);
            // Opening the room while offline shows the connection-lost toast.
            assertEquals(app.getString(R.string.connectionlost), ShadowToast.getTextOfLatestToast());
            // With no room applied, its menu offers no call and no participants, only leaving.
            Menu menu = shadowOf(chatFragment.getActivity()).getOptionsMenu();
            for (int item : new int[] {R.id.action_call_voice, R.id.action_participants_view}) {
                assertNull(menu.findItem(item));
            }
            assertNotNull(menu.findItem(R.id.leave_chat));
            chatFragment.onOptionsItemSelected(new RoboMenuItem(R.id.leave_chat));
            assertTrue(chatFragment.getActivity().isFinishing());
        } finally {
            // The twin is disconnected even if the test fails, so it cannot displace the next
            // test's sign-in.
            twin.disconnect();
        }
    }

    /**
     * Set by chatScreen to the fragment of the chat screen it opened last; tests read it after
     * that call.
     */
    private ChatFragment chatFragment;

    /** The chat screen that the main screen started, with its chat shown. */
    private View chatScreen(Activity from) throws Exception {
        // Started intents are taken one at a time and dropped until one targets CallActivity; null
        // keeps eventually waiting.
        Intent intent = eventually(() -> {
            Intent next = shadowOf(from).getNextStartedActivity();
            return next == null || next.getComponent() == null
                    || !next.getComponent().getClassName().equals(CallActivity.class.getName()) ? null : next;
        });
        CallActivity screen = open(CallActivity.class, intent);
        chatFragment = screen.getCommunicationFragment().getChatFragment();
        return chatFragment.getView();
    }

    /** Opens a screen as the system does; it is closed after the test. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the screen through creation, start and resume, as the system would before
        // showing it.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Whether a line of the chat's history holds the text (the screen adds "joined" lines of its own as it opens). */
    private static boolean shows(ListView history, String text) {
        // Every row is checked, because the screen adds lines of its own and the text may appear
        // at any position.
        for (int i = 0; i < history.getAdapter().getCount(); i++) {
            if (((DBMessage) history.getAdapter().getItem(i)).getMessage().contains(text)) {
                return true;
            }
        }
        return false;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
    }

    /** The next chat message bob gets, waiting up to 10 s. */
    private Message nextChatMessage() {
        return (Message) bob.chatMessages.nextResult(10000);
    }

    /** Pulls the list down from its top row. */
    private static void pull(ListView list) {
        // The touch goes down at y=10 and comes up at y=800, a 790-pixel downward drag with both
        // events given the same time.
        long now = SystemClock.uptimeMillis();
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 800, 0));
    }

    /** Signs in as alice with the buddies in her roster, as the login form does, and opens the main screen. */
    private MainActivity signIn(String... buddies) throws Exception {
        // Alice's roster is emptied first, so that buddies added by earlier tests do not remain.
        Peer.clearRoster("alice");
        Peer alice = Peer.login("alice");
        for (String buddy : buddies) {
            alice.connection.getRoster().createEntry(buddy + "@localhost", buddy, null);
        }
        // This helper connection is closed before the app logs in as alice.
        alice.close();
        // The launcher starts the login screen, whose fields are then filled in as a user would.
        LauncherActivity launcher = open(LauncherActivity.class, new Intent(Intent.ACTION_MAIN));
        LoginActivity login = open(LoginActivity.class, shadowOf(launcher).getNextStartedActivity());
        ((EditText) login.findViewById(R.id.login_user)).setText("alice");
        ((EditText) login.findViewById(R.id.login_password)).setText(Peer.PASSWORD);
        ((EditText) login.findViewById(R.id.login_server)).setText("localhost:" + Peer.PORT);
        login.findViewById(R.id.login_button).performClick();
        MainActivity main = open(MainActivity.class, shadowOf(login).getNextStartedActivity());
        // The main screen is returned only after the app's XMPP connection is up.
        eventually(() -> app.isXmppConnected());
        return main;
    }

    private <T extends Activity> T startedForResult(Activity from, Class<T> type) {
        // The request is only peeked at and left in place for returnResult to take.
        ShadowActivity.IntentForResult started = shadowOf(from).peekNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return open(type, started.intent);
    }

    /** Hands the chooser's result back to the screen that started it. */
    private static void returnResult(Activity from, Activity chooser) {
        // This takes the request that startedForResult left in place and hands the chooser's
        // result code and intent back to the screen that started it.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertTrue(chooser.isFinishing());
        shadowOf(from).receiveResult(started.intent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
    }
}
