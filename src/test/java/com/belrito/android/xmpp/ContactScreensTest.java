/*
 * Drives, under Robolectric, the screens that the main screen opens for contacts, call history and
 * the user's own presence, and checks what they do against the XMPP server's rosters, vCards and
 * presence. Each test gets a signed-in MainActivity from signIn, which reuses the login-form flow
 * of SignInTest and then waits until XMPP and SIP are connected and the address book can upload.
 * Separate Smack connections, opened and closed through Peer, set up server state before sign-in
 * and read it back afterwards. Setup registers PhoneBookProvider and empties the roster, and
 * teardown logs out, so every test starts with no buddies and no open session. Asynchronous
 * results are awaited with Peer.eventually, and the helpers at the end find list rows by name, tap
 * dialog commands and read vCard photos.
 */
package com.belrito.android.xmpp;

import static com.belrito.android.common.activity.SignInTest.find;
import static com.belrito.android.common.activity.SignInTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.provider.MediaStore;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActivity;
import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.activity.ContactGroupActivity;
import com.belrito.android.common.activity.ExpandedIMStatusActivity;
import com.belrito.android.common.activity.IncallContactChooserActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.SignInTest;
import com.belrito.android.common.activity.PresenceEditActivity;
import com.belrito.android.common.cropping.CropImageActivity;
import com.belrito.android.common.activity.ViewCallLogContactActivity;
import com.belrito.android.common.activity.ViewContactActivity;
import com.belrito.android.common.activity.ViewDirectoryContactActivity;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.fragments.BuddiesFragment;
import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.fragments.ViewCallLogContactFragment;
import com.belrito.android.phonebook.PhoneBookProvider;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;
import com.welmelin.android.common.tab.CallLogTabFragment;
import com.welmelin.android.common.tab.ContactTabFragment;
import com.welmelin.android.common.ui.setting.CallSettings;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The contacts, history and own-status screens as the main screen opens them, signed in as alice
 * on the project's Prosody with the Xsi replacement and the phone-book stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactScreensTest {

    /**
     * Cast to the app's own application class so the tests can reach the XMPP, SIP, Xsi and
     * call-control managers that they drive and inspect.
     */
    private final ClientCommonApplication app = (ClientCommonApplication) RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, and before any activity is built, so the phone-book queries the
     * screens make reach PhoneBookProvider. Clearing the signed-in account's roster keeps buddies
     * from an earlier test from shifting row positions or group counts.
     */
    @Before
    public void phoneBookAndEmptyRoster() throws Exception {
        Robolectric.setupContentProvider(PhoneBookProvider.class, ContactsContract.AUTHORITY);
        Peer.clearRoster("alice");
    }

    @After
    public void signOutOfXmpp() {
        // Ends the XMPP session after each test, so the next test's signIn starts a fresh session
        // instead of finding one still open.
        app.getXmppManager().logout();
    }

    @Test
    public void contactsTabSearchListsPhoneBookAndDirectoryAndOpensTheCard() throws Exception {
        // The contact tab is searched in its directory view, and the first row of the result opens
        // the directory card.
        MainActivity main = signIn();
        ContactTabFragment tab = fragment(main, ContactTabFragment.class);
        // Switches the tab to its directory view before the text is typed; the list read below is
        // the directory list.
        tab.getView().findViewById(R.id.contact_tab_directory).performClick();
        ((EditText) tab.getView().findViewById(R.id.search_name_field)).setText("ad");
        final ListView list = (ListView) tab.getView().findViewById(R.id.frdirectoryListView);
        // Search results arrive asynchronously, so this waits until an expected name shows up.
        // Only then is the whole list compared, which keeps the exact-order assertion off an empty
        // or earlier adapter.
        Peer.eventually(() -> names(list.getAdapter()).contains("Ada Lovelace"));
        assertEquals("[Adam Smith, Ada Lovelace]", names(list.getAdapter()).toString());

        // Position 0 is the first name of the asserted order; getNextStartedActivity reads the
        // intent Robolectric recorded instead of running the card.
        list.performItemClick(null, 0, 0);
        Intent card = shadowOf(main).getNextStartedActivity();
        assertEquals(ViewDirectoryContactActivity.class.getName(), card.getComponent().getClassName());
    }

    @Test
    public void directoryCardCallsTextsAndAddsTheBuddy() throws Exception {
        signIn();
        // Takes the first directory match for "Alan" straight from the Xsi request manager and
        // hands it to the card as EXTRA_CONTACT_INFO, bypassing the tab.
        ContactInfo alan = app.getXsiRequestManager().searchEnterpriseDirectoryRequest("Alan", false).get(0);
        Activity card = Robolectric.buildActivity(ViewDirectoryContactActivity.class, new Intent()
                .putExtra(ViewDirectoryContactActivity.EXTRA_CONTACT_INFO, alan)).setup().get();
        // The SMS button answers with a dialog rather than an activity, and only that the dialog
        // is showing is checked.
        card.findViewById(R.id.send_sms_mms_button).performClick();
        assertTrue(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        // Adding to the phone book goes through the system contact-insert intent, so only its
        // action is compared.
        card.findViewById(R.id.addtocontact).performClick();
        assertEquals(ContactsContract.Intents.Insert.ACTION, shadowOf(card).getNextStartedActivity().getAction());
        // Adding as an IM buddy goes to the server; the wait ends once the contact manager knows
        // the chat address.
        card.findViewById(R.id.addtoimbuddies).performClick();
        Peer.eventually(() -> app.getXmppContactManager().findContactByXmppUri("alan@localhost"));
        card.findViewById(R.id.startchat).performClick();
        assertEquals(CallActivity.class.getName(), shadowOf(card).getNextStartedActivity().getComponent().getClassName());

        // The voice-call button places a SIP call. The dialed number is compared with the card's
        // number, and the call is ended so it does not outlive the test.
        card.findViewById(R.id.number_voice_call).performClick();
        Peer.eventually(() -> app.getSipCallManager().getCurrentCall());
        assertEquals("+15550102002", app.getSipCallManager().getCurrentCall().getOriginalDialedNumber());
        app.getCallControllerBusinessLogic().endCall();
    }

    @Test
    public void historyTabShowsTheServerLogAndTheCardDeletesAnEntry() throws Exception {
        // The server's call log has three entries, and the newest, at row 0, is a missed call.
        MainActivity main = signIn();
        CallLogTabFragment tab = fragment(main, CallLogTabFragment.class);
        final ListView list = (ListView) tab.getView().findViewById(android.R.id.list);
        // The log loads asynchronously; waiting for exactly three rows keeps getItem(0) from
        // reading a partly filled adapter.
        Peer.eventually(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        CallLogInfo missed = (CallLogInfo) list.getAdapter().getItem(0);
        assertTrue(missed.isMissed());

        list.performItemClick(null, 0, 0);
        Intent toCard = shadowOf(main).getNextStartedActivity();
        // recreate() simulates a configuration change, so the card has to rebuild its contact from
        // the intent that started it; the name check shows it did.
        FragmentActivity card = Robolectric.buildActivity(ViewCallLogContactActivity.class, toCard).setup().recreate().get();
        assertEquals("Ada Lovelace", ((TextView) card.findViewById(R.id.name)).getText().toString());
        // Adding the entry as a buddy opens the add form with the entry's number passed in
        // extra_number.
        card.findViewById(R.id.addtoimbuddies).performClick();
        Intent toAdd = shadowOf(card).getNextStartedActivity();
        assertEquals(ContactAddActivity.class.getName(), toAdd.getComponent().getClassName());
        assertEquals("+15550102001", toAdd.getStringExtra("extra_number"));

        // The remove menu item deletes the entry on the server and finishes the card; the server
        // log then drops from three entries to two.
        shadowOf(card).clickMenuItem(R.id.remove);
        Peer.eventually(() -> card.isFinishing());
        assertEquals(2, app.getXsiRequestManager().getCallLogServiceRequest().getAllCallLogs().size());
    }

    @Test
    public void addContactCompletesTheDomainAndKeepsTheNumbersAndAConferenceContactIsListed() throws Exception {
        // Adds an IM buddy through the form, then a conference contact, and checks that both show
        // up in the buddies list with their numbers.
        MainActivity main = signIn();
        main.onAddContact(ContactAddFragment.ACTION_ADD_IM);
        Activity form = Robolectric.buildActivity(ContactAddActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        EditText id = (EditText) form.findViewById(R.id.chat_id);
        // The chat-id field has to hold focus first; moving focus to the display name is what
        // makes the form complete the address, so "dave" becomes "dave@localhost".
        id.requestFocus();
        id.setText("dave");
        form.findViewById(R.id.displayname).requestFocus();
        assertEquals("dave@localhost", id.getText().toString());
        ((EditText) form.findViewById(R.id.displayname)).setText("Dave D");
        ((EditText) form.findViewById(R.id.homePhoneEditText)).setText("+15550108001");
        // Submitting finishes the form once the buddy is added. A fresh connection then confirms
        // that the roster entry exists on the server.
        form.findViewById(R.id.ok).performClick();
        Peer.eventually(() -> form.isFinishing());
        Peer alice = Peer.login("alice");
        assertNotNull(alice.connection.getRoster().getEntry("dave@localhost"));
        alice.close();

        // Dave's card, from the buddies list, shows his number.
        ListView list = buddyList(main);
        // The row index that Peer.eventually hands back is used as both position and id of the
        // click.
        int dave = Peer.eventually(() -> row(list, "Dave D"));
        list.performItemClick(null, dave, dave);
        Activity card = Robolectric.buildActivity(ViewContactActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ViewGroup numbers = (ViewGroup) card.findViewById(R.id.contact_numbers);
        // The first child of the first number row holds the number text.
        assertEquals("+15550108001", ((TextView) ((ViewGroup) numbers.getChildAt(0)).getChildAt(0)).getText().toString());

        // A conference contact, without a chat address, is listed with its number.
        main.onAddContact(ContactAddFragment.ACTION_ADD_CONFERENCE);
        // The conference form takes a display name, a bridge number and a PIN, but no chat
        // address.
        Activity conference = Robolectric.buildActivity(ContactAddActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) conference.findViewById(R.id.displayname)).setText("Weekly bridge");
        ((EditText) conference.findViewById(R.id.confNumberEditText)).setText("+15550109100");
        ((EditText) conference.findViewById(R.id.pin1EditText)).setText("4321");
        conference.findViewById(R.id.ok).performClick();
        Peer.eventually(() -> conference.isFinishing());
        // The tab is refreshed by hand before waiting for the new conference row.
        fragment(main, ContactTabFragment.class).onRefresh();
        int bridge = Peer.eventually(() -> row(list, "Weekly bridge"));
        // The listed item is an ExtendedContact, and its first number must be the bridge number
        // typed into the form.
        assertEquals("+15550109100", ((ExtendedContact) list.getAdapter().getItem(bridge)).getAllNumbers().get(0).getNumber());
    }

    @Test
    public void buddyRemovedFromTheListAndTheServer() throws Exception {
        // Both buddies are created on the server before sign-in, so they come with the roster that
        // the app loads.
        addBuddy("bob");
        addBuddy("carol");
        MainActivity main = signIn();
        ListView list = buddyList(main);
        int bob = Peer.eventually(() -> row(list, "bob"));
        // The long-click listener is called directly with a null view; only the position matters
        // to it here.
        list.getOnItemLongClickListener().onItemLongClick(list, null, bob, bob);
        // Position 1 of the long-click dialog's list is the remove command in this flow.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 1, 1);
        // The removed buddy's row disappears while the other buddy stays listed.
        Peer.eventually(() -> row(list, "bob") == null);
        assertNotNull(row(list, "carol"));
        Peer alice = Peer.login("alice");
        // Waiting until the remaining buddy is visible proves that the roster has loaded. Without
        // that wait, the absence check below would also pass on a roster that had not arrived yet.
        Peer.eventually(() -> alice.connection.getRoster().getEntry("carol@localhost"));
        assertNull(alice.connection.getRoster().getEntry("bob@localhost"));
        alice.close();
    }

    @Test
    public void groupOfTheListOpensTheEditorStartsAChatAndIsRemoved() throws Exception {
        Peer alice = Peer.login("alice");
        // The buddy is created in group "Team" on the server, so the buddies list shows the group
        // as its own row.
        alice.connection.getRoster().createEntry("bob@localhost", "Bob", new String[] {"Team"});
        alice.close();
        // This connection stays open so it can receive the chat invitation that the group command
        // sends later.
        Peer bob = Peer.login("bob");
        MainActivity main = signIn();
        ListView list = buddyList(main);
        int team = Peer.eventually(() -> row(list, "Team"));
        // The row just above the group holds the "groups" header string, not a Group.
        assertEquals(app.getString(R.string.groups), list.getAdapter().getItem(team - 1));

        // Group dialog command 1 opens the group editor.
        groupCommand(list, team, 1);
        Intent editor = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactGroupActivity.class.getName(), editor.getComponent().getClassName());
        // The editor is told which group to edit by its address-book id, passed as GROUP_ID_EXTRA.
        assertEquals(app.getXmppContactManager().getAddressbook().findGroupByName("Team").getId(),
                editor.getIntExtra(ContactGroupActivity.GROUP_ID_EXTRA, -1));
        // Turned, the editor still edits Team with bob in it: Done saves it, with no other group.
        FragmentActivity turned = Robolectric.buildActivity(ContactGroupActivity.class, editor).setup().recreate().get();
        // After recreation the search field still shows the member as a token.
        assertTrue(((EditText) turned.findViewById(R.id.searchView)).getText().toString().contains("Bob"));
        // Done saves and finishes the editor, and the address book still holds exactly one group
        // with one member, so no duplicate group was made.
        shadowOf(turned).clickMenuItem(R.id.done);
        assertTrue(turned.isFinishing());
        assertEquals(1, app.getXmppContactManager().getAddressbook().getGroups().size());
        assertEquals(1, app.getXmppContactManager().getAddressbook().findGroupByName("Team").getContacts().size());

        // Command 0 starts a group chat; the member's connection must receive an invitation within
        // ten seconds.
        groupCommand(list, team, 0);
        assertNotNull(bob.invitations.poll(10, TimeUnit.SECONDS));
        bob.close();

        // Command 2 removes the group, and its row is gone at once, without waiting.
        groupCommand(list, team, 2);
        assertNull(row(list, "Team"));
        Peer again = Peer.login("alice");
        // Removing the group drops it from the server roster but keeps the buddy himself.
        Peer.eventually(() -> again.connection.getRoster().getEntry("bob@localhost") != null
                && again.connection.getRoster().getGroup("Team") == null);
        again.close();
    }

    @Test
    public void historyTabListsThePlacedAndMissedCallsOfTheLocalLog() throws Exception {
        // With local call logs switched on, one placed call and one unanswered incoming call
        // appear in the history tab in newest-first order.
        MainActivity main = signIn();
        UCConfiguration signedIn = app.getUCConfiguration();
        // Only isLocalCallLogsType is overridden, so history comes from the device's own log
        // instead of the server.
        UCConfiguration local = new UCConfiguration() {
            @Override
            public boolean isLocalCallLogsType() {
                return true;
            }
        };
        // The new configuration gets the signed-in SIP credentials and domain, so calls can still
        // be placed with it.
        local.setSipCredentials(signedIn.getSipUserName(), signedIn.getSipPassword(), signedIn.getDomain());
        app.setUCConfiguration(local);
        // Dials "2000" over VoIP through the same helper the screens use.
        new CallHelper(main).makeVoiceCall("2000", CallSettings.OUTGOING_CALL_VOIP);
        // The call must exist before it is ended, and be gone before the next call starts, so that
        // the two are logged as separate entries.
        Peer.eventually(() -> app.getSipCallManager().getCurrentCall());
        app.getCallControllerBusinessLogic().endCall();
        Peer.eventually(() -> app.getSipCallManager().getCurrentCall() == null);
        // Feeds the app the engine callbacks for an incoming call with id 901. It rings and is
        // then terminated without being answered, which makes it a missed call.
        app.getTPJniManager().onIncomingCall(901, "", "bob", "bob", "localhost", false);
        app.getTPJniManager().startRing();
        Peer.eventually(() -> app.getSipCallManager().getCall(901));
        app.getTPJniManager().onCallTerminated(901);
        Peer.eventually(() -> app.getSipCallManager().getCall(901) == null);

        // Tab index 3 of the main action bar is the history tab.
        main.getSupportActionBar().getTabAt(3).select();
        CallLogTabFragment tab = fragment(main, CallLogTabFragment.class);
        // Polls until the list view exists and its adapter holds exactly the two calls, then hands
        // back that ListView.
        ListView list = Peer.eventually(() -> {
            ListView l = (ListView) tab.getView().findViewById(android.R.id.list);
            return l != null && l.getAdapter() != null && l.getAdapter().getCount() == 2 ? l : null;
        });
        // The signed-in configuration is restored before the assertions, so it is back even if one
        // of them fails.
        app.setUCConfiguration(signedIn);
        // Newest first: the missed incoming call is row 0 and the placed call to "2000" is row 1.
        CallLogInfo missed = (CallLogInfo) list.getAdapter().getItem(0);
        CallLogInfo placed = (CallLogInfo) list.getAdapter().getItem(1);
        assertTrue(missed.isMissed());
        assertTrue(placed.isPlaced());
        assertEquals("2000", placed.getNumber());
    }

    @Test
    public void addContactRefusesEmptyOwnExistingAndMalformedIds() throws Exception {
        MainActivity main = signIn();
        addBuddy("bob");
        // Waits until the buddy is known locally, so entering "bob" hits the already-exists check.
        Peer.eventually(() -> app.getXmppContactManager().findContactByXmppUri("bob@localhost"));
        // The form is built directly with ACTION_ADD_IM instead of going through the main screen.
        Intent intent = new Intent().putExtra(ContactAddFragment.EXTRA_ACTION, ContactAddFragment.ACTION_ADD_IM);
        Activity form = Robolectric.buildActivity(ContactAddActivity.class, intent).setup().get();
        // Each pair holds the text typed into the chat-id field and the toast that must refuse it:
        // empty, the user's own id, an existing buddy, and two malformed addresses.
        String[][] cases = {
            {"", app.getString(R.string.please_input_contact_information)},
            {"alice", app.getString(R.string.contactownerremind)},
            {"bob", app.getString(R.string.search_exists, "bob")},
            {"bob@@x", app.getString(R.string.invalidcontactname)},
            {"sip:bob@", app.getString(R.string.invalidcontactname)},
        };
        for (String[] c : cases) {
            ((EditText) form.findViewById(R.id.chat_id)).setText(c[0]);
            form.findViewById(R.id.ok).performClick();
            // The typed text is the assertion message, which names the failing case.
            assertEquals(c[0], c[1], ShadowToast.getTextOfLatestToast());
            // A refused entry leaves the form open, which lets the same form be reused for the
            // next case.
            assertTrue(!form.isFinishing());
        }
    }

    @Test
    public void addMenuOpensTheFormsAndTheGroupEditorSavesTheGroupOnTheServer() throws Exception {
        // Checks the tab's add menu: its entries open the conference form, the phone-book insert
        // and the group editor, and the editor saves a two-member group on the server.
        MainActivity main = signIn();
        addBuddy("bob");
        addBuddy("carol");
        // Both buddies must be in the address book before the editor opens, so it lists two
        // candidates.
        Peer.eventually(() -> app.getXmppContactManager().getAddressbook().getContactList().size() == 2);
        ContactTabFragment tab = fragment(main, ContactTabFragment.class);
        tab.getView().findViewById(R.id.contact_tab_add).performClick();
        // Running the main looper lets the overflow popup build its list before its adapter is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView menu = (ListView) tab.getView().findViewById(R.id.contact_tab_overflow)
                .findViewById(android.R.id.list);
        // The menu has four entries; positions 1, 2 and 3 are used below.
        assertEquals(4, menu.getAdapter().getCount());
        menu.performItemClick(null, 1, 1);
        assertEquals(ContactAddFragment.ACTION_ADD_CONFERENCE,
                shadowOf(main).getNextStartedActivity().getStringExtra(ContactAddFragment.EXTRA_ACTION));
        // The menu closes after each choice, so it is opened again before the next click.
        tab.getView().findViewById(R.id.contact_tab_add).performClick();
        menu.performItemClick(null, 2, 2);
        assertEquals(ContactsContract.Intents.Insert.ACTION, shadowOf(main).getNextStartedActivity().getAction());
        tab.getView().findViewById(R.id.contact_tab_add).performClick();
        menu.performItemClick(null, 3, 3);

        FragmentActivity editor = Robolectric.buildActivity(ContactGroupActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ((EditText) editor.findViewById(R.id.groupName)).setText("Team");
        ListView buddies = (ListView) editor.findViewById(R.id.list);
        for (int i = 0; i < 2; i++) {
            // getView builds a real row view to pass as the clicked view, and the row's position
            // doubles as its id.
            buddies.performItemClick(buddies.getAdapter().getView(i, null, buddies), i, i);
            // The search that the new token starts has ended before the next choice.
            Thread.sleep(200);
            // Runs what the search posted to the main thread before the next row is chosen.
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Done saves the group and finishes the editor.
        shadowOf(editor).clickMenuItem(R.id.done);
        assertTrue(editor.isFinishing());
        Peer alice = Peer.login("alice");
        // Waits for each roster entry and then for group "Team" to contain both of them, since the
        // group change reaches the server after the entries do.
        RosterEntry bob = Peer.eventually(() -> alice.connection.getRoster().getEntry("bob@localhost"));
        RosterEntry carol = Peer.eventually(() -> alice.connection.getRoster().getEntry("carol@localhost"));
        Peer.eventually(() -> alice.connection.getRoster().getGroup("Team") != null
                && alice.connection.getRoster().getGroup("Team").contains(bob)
                && alice.connection.getRoster().getGroup("Team").contains(carol));
        alice.close();

        // Editing it again shows its members as tokens in the search field.
        int id = app.getXmppContactManager().getAddressbook().findGroupByName("Team").getId();
        // Member ids are passed as strings in IN_GROUP_BUDDIES, the form the editor reads when it
        // edits an existing group.
        ArrayList<String> ids = new ArrayList<String>();
        ids.add("" + app.getXmppContactManager().getAddressbook().getContactsByJid("bob@localhost").get(0).getId());
        // Reopens the editor for the saved group with one member id, and that member must appear
        // as a token.
        editor = Robolectric.buildActivity(ContactGroupActivity.class, new Intent()
                .putExtra(ContactGroupActivity.GROUP_ID_EXTRA, id)
                .putStringArrayListExtra(ContactGroupActivity.IN_GROUP_BUDDIES, ids)).setup().get();
        assertTrue(((EditText) editor.findViewById(R.id.searchView)).getText().toString().contains("bob"));
    }

    @Test
    public void ownPresenceMessageAndAvatarReachTheOtherUser() throws Exception {
        // The user's own presence and avatar, set in the presence editor, must be seen by another
        // account that is subscribed to the user.
        Peer alice = Peer.login("alice");
        Peer bob = Peer.login("bob");
        // The other account asks for the user as a roster entry. The wait ends once the server
        // gives that entry a subscription type other than none, so presence updates can reach it.
        bob.connection.getRoster().createEntry("alice@localhost", "alice", null);
        Peer.eventually(() -> bob.connection.getRoster().getEntry("alice@localhost").getType()
                != RosterPacket.ItemType.none);
        // The direct connection closes before the app signs in as the same account.
        alice.close();
        MainActivity main = signIn();
        // The own-presence view in the drawer opens PresenceEditActivity.
        main.findViewById(R.id.left_drawer_own_presence_view).performClick();
        FragmentActivity status = Robolectric.buildActivity(PresenceEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Choosing away, typing a status message and tapping Done finishes the editor and
        // publishes the presence.
        status.findViewById(R.id.away).performClick();
        ((EditText) status.findViewById(R.id.message)).setText("at lunch");
        status.findViewById(R.id.done).performClick();
        assertTrue(status.isFinishing());
        // Waits for a presence carrying the new status message and hands it back, so its mode can
        // be checked.
        Presence seen = Peer.eventually(() -> {
            Presence p = bob.connection.getRoster().getPresence("alice@localhost");
            return "at lunch".equals(p.getStatus()) ? p : null;
        });
        assertEquals(Presence.Mode.away, seen.getMode());

        // A picture from the gallery, cropped, becomes the vCard photo; clearing removes it.
        File picture = File.createTempFile("avatar", ".png");
        // Writes a 400 by 300 PNG to the temporary file to serve as the gallery picture.
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // A fresh editor, built without an intent, is enough for the avatar menu.
        status = Robolectric.buildActivity(PresenceEditActivity.class).setup().get();
        // Avatar menu item 0 starts the picture picker.
        chooseAvatarMenuItem(status, 0);
        Intent gallery = shadowOf(status).getNextStartedActivity();
        // The picker's answer carries the file URI, and the editor reacts by starting the crop
        // screen.
        shadowOf(status).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent toCrop = shadowOf(status).getNextStartedActivity();
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, toCrop).setup().get();
        // The crop activity's result code and intent are fed back to the editor as the crop's
        // answer.
        shadowOf(status).receiveResult(toCrop, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // The vCard photo becomes readable by the other account; item 1 then clears it, and the
        // photo disappears.
        Peer.eventually(() -> avatarOf(bob) != null);
        chooseAvatarMenuItem(status, 1);
        Peer.eventually(() -> avatarOf(bob) == null);
        bob.close();
    }

    @Test
    public void cameraPhotoAnsweredWithAnEmptyIntentIsCropped() throws Exception {
        signIn();
        // Registers camera info so the device reports a camera.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        // Makes the image-capture intent resolve to an activity, so the avatar menu's item 0
        // offers it within a chooser.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        FragmentActivity status = Robolectric.buildActivity(PresenceEditActivity.class).setup().get();
        chooseAvatarMenuItem(status, 0);
        Intent chooser = shadowOf(status).getNextStartedActivity();
        // The file the camera should write to is the EXTRA_OUTPUT of the intent wrapped inside the
        // chooser.
        Uri photo = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes the photo to the file it was given and answers with an empty intent.
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // An empty result intent must still lead to cropping the file that was given to the
        // camera.
        shadowOf(status).receiveResult(chooser, Activity.RESULT_OK, new Intent());
        Intent toCrop = shadowOf(status).getNextStartedActivity();
        // The crop screen receives that output URI as its data, and the crop ends with RESULT_OK.
        assertEquals(photo, toCrop.getData());
        Activity crop = Robolectric.buildActivity(CropImageActivity.class, toCrop).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletCallLogCardOffersTheCallOfAnEntryWithANumberAfterOneWithout() throws Exception {
        MainActivity main = signIn();
        // On a tablet-width screen the card is a fragment of the main screen. An entry with an
        // empty number hides the voice-call button.
        main.onShowCallLogContactCard(null, new CallLogInfo("9", CallLogInfo.MISSED, "", "anonymous"));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View card = fragment(main, ViewCallLogContactFragment.class).getView();
        assertEquals(View.INVISIBLE, card.findViewById(R.id.voice_call).getVisibility());

        CallLogTabFragment tab = fragment(main, CallLogTabFragment.class);
        final ListView list = (ListView) tab.getView().findViewById(android.R.id.list);
        // Waits for the three server entries before tapping the first, which has a number.
        Peer.eventually(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        list.performItemClick(null, 0, 0);
        // The same card view shows that entry's number and makes the call, SMS and
        // add-to-phone-book controls visible again.
        assertEquals("+15550102001", ((TextView) card.findViewById(R.id.phoneno_link)).getText().toString());
        assertEquals(View.VISIBLE, card.findViewById(R.id.voice_call).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.sms_layout).getVisibility());
        assertEquals(View.VISIBLE, card.findViewById(R.id.add_local_layout).getVisibility());
    }

    @Test
    public void buddiesTabOfTheCallPickerListsFavoritesFirstAndOffersANumberChooser() throws Exception {
        Peer carol = Peer.login("carol");
        // Gives the account a vCard with a work number and a home number, so picking it needs a
        // choice between two numbers.
        VCard card = new VCard();
        card.load(carol.connection);
        card.setPhoneWork("VOICE", "+15550107001");
        card.setPhoneHome("VOICE", "+15550107002");
        card.save(carol.connection);
        carol.close();
        Peer alice = Peer.login("alice");
        alice.connection.getRoster().createEntry("carol@localhost", "Carol", null);
        // One buddy is filed under "Favorites" and the other under no group.
        alice.connection.getRoster().createEntry("bob@localhost", "Bob", new String[] {"Favorites"});
        alice.close();
        signIn();
        IncallContactChooserActivity picker = Robolectric.buildActivity(IncallContactChooserActivity.class,
                new Intent().putExtra("requestCode", IncallContactChooserActivity.REQUEST_NEW_CALL)).setup().get();
        // Selects the buddies tab by its tag instead of by index.
        for (int i = 0; i < picker.getSupportActionBar().getTabCount(); i++) {
            if ("buddies".equals(picker.getSupportActionBar().getTabAt(i).getTag())) {
                picker.getSupportActionBar().selectTab(picker.getSupportActionBar().getTabAt(i));
            }
        }
        // Runs pending main-thread work so the tab's fragment and its list are in place.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = fragment(picker, BuddiesFragment.class).getListView();
        // Favorites come first: the header at row 0 and its member at row 1. The other buddy is at
        // row 3.
        assertEquals(app.getString(R.string.favorites), list.getAdapter().getItem(0));
        assertEquals("Bob", ((AbstractContact) list.getAdapter().getItem(1)).getDisplayName());
        assertEquals("Carol", ((AbstractContact) list.getAdapter().getItem(3)).getDisplayName());

        // Picking the buddy with two numbers opens a dialog that lists both.
        list.performItemClick(null, 3, 3);
        ListView numbers = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        assertEquals(2, numbers.getAdapter().getCount());
    }

    @Test
    public void buddyCardOpensTheFullStatusMessage() throws Exception {
        Peer bob = Peer.login("bob");
        Presence status = new Presence(Presence.Type.available);
        status.setStatus("Out of office until Monday, ask carol");
        // Publishes a long status message before the buddy is added, so the app reads it as part
        // of the buddy's presence.
        bob.connection.sendPacket(status);
        addBuddy("bob");
        signIn();
        // Waits until the contact has arrived with a non-empty status message and hands it back.
        XMPPContact buddy = Peer.eventually(() -> {
            XMPPContact c = app.getXmppContactManager().findContactByXmppUri("bob@localhost");
            return c != null && c.getStatusMessage().length() > 0 ? c : null;
        });
        Activity card = Robolectric.buildActivity(ViewContactActivity.class, new Intent()
                .putExtra(ViewContactActivity.EXTRA_CONTACT_JID, buddy.getUri())).setup().get();
        // Tapping the short status message opens ExpandedIMStatusActivity.
        card.findViewById(R.id.contact_status_message).performClick();
        ActivityController<ExpandedIMStatusActivity> shown = Robolectric.buildActivity(ExpandedIMStatusActivity.class,
                shadowOf(card).getNextStartedActivity()).setup();
        // Shown again after the activity is made anew (rotation).
        for (int turn = 0; turn < 2; turn++) {
            // The first pass checks the first instance; the second recreates it, as a rotation
            // would, and the full text and title must survive.
            Activity full = turn == 0 ? shown.get() : shown.recreate().get();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("Out of office until Monday, ask carol",
                    ((TextView) full.findViewById(R.id.expanded_im_status)).getText().toString());
            // The action bar title is the buddy's name.
            assertEquals("bob", full.getActionBar().getTitle().toString());
        }
        bob.close();
    }

    /** Taps the group's row and the command of its dialog. */
    private static void groupCommand(ListView list, int row, int command) {
        // The row's tap opens a dialog, and position command of the dialog's list is tapped, with
        // the position again used as the id.
        list.performItemClick(null, row, row);
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, command, command);
    }

    private static ListView buddyList(MainActivity main) {
        // The buddies list is the plain list inside the tab's buddies content area.
        return (ListView) fragment(main, ContactTabFragment.class).getView()
                .findViewById(R.id.contact_tab_buddies_content).findViewById(android.R.id.list);
    }

    /** The row of the buddies list that shows the group or contact of the name, or null. */
    private static Integer row(ListView list, String name) {
        // A null adapter counts as no rows, so callers can poll before the list is filled.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Group rows match on group name and contact rows on display name; the first match
            // wins, and header strings never match.
            if (item instanceof Group && name.equals(((Group) item).getName())
                    || item instanceof AbstractContact && name.equals(((AbstractContact) item).getDisplayName())) {
                return i;
            }
        }
        // Null tells a polling caller that the row is not there yet, or is gone.
        return null;
    }

    private static void chooseAvatarMenuItem(Activity status, int position) {
        // The avatar view opens a dialog whose list holds the avatar commands, and position picks
        // one of them.
        status.findViewById(R.id.avatar).performClick();
        ListView menu = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        menu.performItemClick(null, position, position);
    }

    /** The photo of alice's vCard as bob reads it, or null. */
    private static byte[] avatarOf(Peer bob) throws Exception {
        VCard vCard = new VCard();
        // Loads the user's vCard over the given connection, so what the server serves to another
        // user is read.
        vCard.load(bob.connection, "alice@localhost");
        return vCard.getAvatar();
    }

    private static void addBuddy(String user) throws Exception {
        // Uses its own connection, opened and closed here; the app sees the entry through the
        // roster it loads, and closing releases the session.
        Peer alice = Peer.login("alice");
        alice.connection.getRoster().createEntry(user + "@localhost", user, null);
        alice.close();
    }

    /** Signs in as alice as the login form does and opens the main screen. */
    private MainActivity signIn() {
        // Fills in and submits the login form the way SignInTest does.
        MainActivity main = SignInTest.signIn(SignInTest.openLoginForm());
        try {
            // Waits until both XMPP and SIP are connected and the address book can upload, since
            // the tests click at once and expect a ready roster.
            Peer.eventually(() -> app.isXmppConnected() && app.isSipConnected() && app.getXmppContactManager().getAddressbook()
                    .canUploadAddressBook());
        } catch (Exception e) {
            // Turns the wait's checked exception into an AssertionError so signIn can be called
            // without a throws clause.
            throw new AssertionError(e);
        }
        return main;
    }

    private static List<String> names(ListAdapter adapter) {
        // Reads each row as a ContactInfo display name in adapter order; a null adapter yields an
        // empty list, which the polling caller treats as not ready.
        List<String> names = new ArrayList<String>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            names.add(((ContactInfo) adapter.getItem(i)).getDisplayName());
        }
        return names;
    }
}
