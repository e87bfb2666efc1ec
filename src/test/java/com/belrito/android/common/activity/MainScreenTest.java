/*
 * Robolectric tests that sign in through the login form (SignInTest's openLoginForm and signIn)
 * and then check what the main screen does: routing from the launcher, tabs and their badges, the
 * drawer and menu, connectivity status, chat and subscription prompts, the dial pad, queued
 * dialogs and the tablet chat pane. Every test shares the application in app. They drive the SIP
 * side by calling the JNI manager's callbacks directly, and they reach the XMPP side through other
 * users logged in with Peer. Much of this happens off the main thread, so most checks poll with
 * await instead of asserting at once. The private helpers at the end find the dialog, view, badge
 * or notification that each step inspects.
 */
package com.belrito.android.common.activity;

import static com.belrito.android.common.activity.SignInTest.await;
import static com.belrito.android.common.activity.SignInTest.openLoginForm;
import static com.belrito.android.common.activity.SignInTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrito.android.common.configuration.OrderedTab;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.service.NotificationService;
import com.belrito.android.xmpp.Peer;
import com.welmelin.android.common.tab.ChatTabFragment;
import com.welmelin.android.common.tab.DialpadTabFragment;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.ui.setting.Settings;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The main screen's own jobs, on the screen the launcher and the login form open.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Each test reads every manager (XMPP, SIP, connection, notification, configuration) from this
     * one Robolectric application, so a state change made in one step is what the next step
     * observes.
     */
    private final ClientCommonApplication app = (ClientCommonApplication) RuntimeEnvironment.getApplication();

    /** The XMPP session outlives the test's application: it ends here. */
    @After
    public void signOutOfXmpp() {
        // Runs after every test, including failed ones, so the next test's sign-in never finds an
        // XMPP session still open.
        app.getXmppManager().logout();
    }

    @Test
    public void launcherRoutesByActionAndRefusesADeviceWithoutTheNativeLibrary() throws Exception {
        MainActivity main = signIn(openLoginForm());
        // An intent with the "view_pending_list" action and a room extra goes to the launcher,
        // which is expected to start MainActivity and carry the room extra across unchanged.
        Intent pending = new Intent("view_pending_list").putExtra("room", "alice");
        Intent toMain = shadowOf(launch(pending)).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("alice", toMain.getStringExtra("room"));
        // Robolectric only records the started intent and does not deliver it, so it is handed to
        // the running main screen by hand; that should select the tab tagged "rooms".
        main.onNewIntent(toMain);
        assertEquals("rooms", main.getSupportActionBar().getSelectedTab().getTag());

        launch(new Intent("action_voice_call"));
        // A call action is expected to make the launcher start CallActivity with the same action;
        // the started intent is read from the application's queue rather than from the launcher's.
        Intent toCall = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), toCall.getComponent().getClassName());
        assertEquals("action_voice_call", toCall.getAction());

        // libsLoaded is a static field, so set(null, ...) writes it without an instance; false
        // stands for a device whose native library failed to load.
        Field loaded = ClientCommonApplication.class.getDeclaredField("libsLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        try {
            // With the library missing, the launcher must finish, start nothing and show the
            // not-compatible toast.
            LauncherActivity launcher = launch(new Intent(Intent.ACTION_MAIN));
            assertTrue(launcher.isFinishing());
            assertNull(shadowOf(launcher).getNextStartedActivity());
            assertEquals(app.getString(R.string.application_not_compatible), ShadowToast.getTextOfLatestToast());
        } finally {
            // Restored in finally so that later tests in the same JVM still see the library as
            // loaded, even if an assertion above fails.
            loaded.set(null, true);
        }
    }

    @Test
    public void tabsShowTheirIconsNamesAndBadges() {
        MainActivity main = signIn(openLoginForm());
        ActionBar bar = main.getSupportActionBar();
        // Tab order expected at indexes 0 to 4; badge(main, n) and dialpad() below depend on these
        // positions, for example 1 is "call" and 3 is "history".
        String[] tags = {"contacts", "call", "im", "history", "rooms"};
        for (int i = 0; i < tags.length; i++) {
            assertEquals(tags[i], bar.getTabAt(i).getTag());
            assertNotNull(((ImageView) bar.getTabAt(i).getCustomView().findViewById(R.id.tab_icon)).getDrawable());
        }
        // A long press on a tab shows its name as a toast; index 3 is the history tab.
        bar.getTabAt(3).getCustomView().performLongClick();
        assertEquals(main.getString(R.string.tabname_history), ShadowToast.getTextOfLatestToast());

        // Joining the own room shows on the rooms tab's icon.
        ImageView rooms = (ImageView) bar.getTabAt(4).getCustomView().findViewById(R.id.tab_icon);
        // Drawables are compared through their ConstantState, since each getDrawable call can
        // return a new object. The not-equal check first proves that the icon actually changes
        // when the room is joined.
        Drawable.ConstantState joined = main.getResources().getDrawable(R.drawable.tab_rooms_joined).getConstantState();
        assertNotEquals(joined, rooms.getDrawable().getConstantState());
        // joinOwnRoom needs a live XMPP connection, so the test waits for sign-in first.
        await("XMPP signed in", () -> app.isXmppConnected());
        app.getXmppManager().joinOwnRoom();
        await("rooms icon joined", () -> joined == rooms.getDrawable().getConstantState());

        // The SIP server's message-waiting count and a missed call badge their tabs.
        app.getTPJniManager().onMwiNotify(2);
        // A message-waiting count of 2 from the SIP side should appear as the text "2" on tab 1,
        // the call tab.
        await("voicemail badge", () -> "2".equals(badge(main, 1).getText().toString()));
        app.getAppNotificationManager().showMissedCallsNotification("bob");
        await("missed call badge", () -> badge(main, 3).getVisibility() == View.VISIBLE);
        // One missed call from "bob" gives the history tab (index 3) a badge of "1".
        assertEquals("1", badge(main, 3).getText().toString());

        // The missed-calls notification opens the history and clears itself and the badge.
        deliver(main, notificationIntent("action_missed_calls"));
        assertEquals("history", bar.getSelectedTab().getTag());
        // After delivery the app must have cancelled the notification, so searching for it by
        // action now returns null.
        assertNull(notificationIntent("action_missed_calls"));
        await("badge cleared", () -> badge(main, 3).getVisibility() != View.VISIBLE);

        // The voicemail notification dials the voicemail.
        deliver(main, notificationIntent("action_voicemail"));
        // The voicemail notification should start a SIP call; the call is ended and the test waits
        // for it to go so that the next step starts with no current call.
        await("voicemail dialled", () -> app.getSipCallManager().getCurrentCall() != null);
        app.getCallControllerBusinessLogic().endCall();
        await("voicemail call ended", () -> app.getSipCallManager().getCurrentCall() == null);

        // A call intent (the test call's, the device's dialler) places the call.
        main.onNewIntent(new Intent("android.intent.action.CALL_PRIVILEGED")
                .putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI", "2000"));
        await("call placed", () -> app.getSipCallManager().getCurrentCall() != null);
        // The number placed is the one carried in the remote-contact extra.
        assertEquals("2000", app.getSipCallManager().getCurrentCall().getOriginalDialedNumber());
        app.getCallControllerBusinessLogic().endCall();
    }

    @Test
    public void drawerOpensItsScreens() {
        MainActivity main = signIn(openLoginForm());
        ListView items = (ListView) main.findViewById(R.id.left_drawer_list_view);
        // Records, for each drawer row, the class of the activity it starts or, for an intent with
        // no component, its action; row 3 is expected to start a plain ACTION_VIEW intent.
        String[] opened = new String[items.getCount()];
        for (int i = 0; i < items.getCount(); i++) {
            shadowOf(items).performItemClick(i);
            Intent next = shadowOf(main).getNextStartedActivity();
            opened[i] = next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
        }
        assertEquals(CallSettingsActivity.class.getName(), opened[0]);
        assertEquals(Settings.class.getName(), opened[1]);
        assertEquals(AboutActivity.class.getName(), opened[2]);
        assertEquals(Intent.ACTION_VIEW, opened[3]);

        // Tapping the own-presence view at the top of the drawer opens the presence editor.
        main.findViewById(R.id.left_drawer_own_presence_view).performClick();
        assertEquals(PresenceEditActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = ((TextView) about.findViewById(R.id.client_version)).getText().toString();
        // The About screen is built on its own; its version text must contain the application
        // version string, and the message on failure is that text.
        assertTrue(version, version.contains(com.belrito.android.utils.ApplicationVersion.getApplicationVersion(app)));

        main.findViewById(R.id.left_drawer_sigout_view).performClick();
        String signOut = main.getString(R.string.signout);
        // Sign-out from the drawer must show a dialog whose title is the sign-out string, with
        // that text visible exactly once in its window; shown() returns null for any other latest
        // dialog, and the test then fails.
        assertEquals(1, shownTexts(shown(signOut).getWindow().getDecorView(), signOut));
    }

    @Test
    public void menuSignsOutAfterConfirmationAndStartsChats() {
        MainActivity main = signIn(openLoginForm());
        // Both chat menu items start their chooser screens for a result, so the intents are read
        // from the for-result queue.
        shadowOf(main).clickMenuItem(R.id.new_chat_single);
        assertEquals(SingleChatChooserActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.new_chat_group);
        assertEquals(GroupChatChooserActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.signout);
        // button2 is the alert dialog's negative button, so cancelling must leave the main screen
        // running.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        assertFalse(main.isFinishing());
        shadowOf(main).clickMenuItem(R.id.signout);
        // button1 is the positive button: confirming finishes the main screen and starts the login
        // form with ACTION_LOGOUT.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.ACTION_LOGOUT, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void forcedLogoutByTheServerSignsOutAsTheMenuDoes() {
        signIn(openLoginForm());
        await("signed in", () -> app.isSipConnected() && app.isXmppConnected());
        // The server's forced logout arrives through the JNI callback; the login form is started
        // asynchronously, hence the polling on the application's queue.
        app.getTPJniManager().onForceLogout();
        await("the login form is started", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent logout = shadowOf(app).getNextStartedActivity();
        assertEquals(LoginActivity.ACTION_LOGOUT, logout.getAction());
        // The logout intent must clear the task, so no screen from the session stays behind it.
        assertTrue((logout.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // Building the login form with the logout intent performs the sign-out: the logged-in flag
        // drops at once, while SIP and XMPP disconnect later and are polled for.
        Robolectric.buildActivity(LoginActivity.class, logout).setup();
        assertFalse(app.isLoggedIn());
        await("SIP and XMPP signed out", () -> !app.isSipConnected() && !app.isXmppConnected());
    }

    @Test
    public void connectivityBarAndStatusFollowSipAndXmpp() {
        MainActivity main = signIn(openLoginForm());
        await("signed in", () -> app.isSipConnected() && app.isXmppConnected());
        View bar = main.findViewById(R.id.connectivity_bar);
        TextView label = (TextView) main.findViewById(R.id.connectivity_label);

        // Dropping only XMPP shows a progress dialog, then the connectivity bar with "chat
        // unavailable", and the status notification carries the same text.
        app.getConnectionManager().logoutXmpp();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        await("chat unavailable", () -> bar.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.chat_unavailable), label.getText().toString());
        assertEquals(main.getString(R.string.chat_unavailable), runStatusService());

        // Losing the SIP connection as well switches both the bar and the status notification to
        // the text for chat and calls unavailable.
        app.getTPJniManager().onConnectionLost();
        await("both unavailable", () -> label.getText().toString().equals(main.getString(R.string.chat_calls_unavailable)));
        assertEquals(main.getString(R.string.chat_calls_unavailable), runStatusService());

        // A refused XMPP sign-in says so and leaves chat unavailable.
        app.getUCConfiguration().setXmppCredentials("alice", "wrong", "localhost");
        app.getConnectionManager().loginXmpp();
        await("failure toast", () -> main.getString(R.string.xmpp_failed_to_connect).equals(ShadowToast.getTextOfLatestToast()));
        // With the wrong password the client shows the failure toast and stays disconnected from
        // XMPP.
        assertFalse(app.isXmppConnected());

        // SIP is reported connected again and XMPP signs in with the right password, so the bar
        // hides and, with nothing unavailable, the status service posts no notification (null).
        app.getTPJniManager().onConnected();
        app.getUCConfiguration().setXmppCredentials("alice", "secret", "localhost");
        app.getConnectionManager().loginXmpp();
        await("back", () -> bar.getVisibility() == View.GONE);
        await("toast", () -> main.getString(R.string.xmpp_connected).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(runStatusService());
    }

    @Test
    public void chatMessageBadgesTheChatTabAndItsNotificationOpensTheChat() throws Exception {
        MainActivity main = signIn(openLoginForm());
        await("XMPP signed in", () -> app.isXmppConnected());
        Peer bob = Peer.login("bob");
        try {
            // A message from bob to alice must badge tab 2, the "im" tab, with a count of 1.
            bob.chatWith("alice@localhost").sendMessage("hello alice");
            await("chat badge", () -> badge(main, 2).getVisibility() == View.VISIBLE);
            assertEquals("1", badge(main, 2).getText().toString());

            deliver(main, notificationIntent("action_xmpp_message"));
            Intent chat = shadowOf(main).getNextStartedActivity();
            assertEquals(CallActivity.class.getName(), chat.getComponent().getClassName());
            // Opening the chat notification starts CallActivity with bob's bare address in the
            // session-id extra, whose key is used exactly as it stands.
            assertEquals("bob@localhost", chat.getStringExtra("com.belrito.android.common.activity.SEESION_ID_EXTRA"));
        } finally {
            bob.close();
        }
    }

    @Test
    public void subscriptionRequestAndRoomInviteAskOverTheMainScreen() throws Exception {
        // Both rosters are emptied so that dave's request below is a new subscription on every run
        // rather than one already answered.
        Peer.clearRoster("alice");
        Peer.clearRoster("dave");
        MainActivity main = signIn(openLoginForm());
        await("XMPP signed in", () -> app.isXmppConnected());
        Peer dave = Peer.login("dave");
        try {
            // Dave adding alice to his roster sends her a subscription request, which should
            // appear over the main screen as a dialog titled with the presence-request string.
            dave.connection.getRoster().createEntry("alice@localhost", "Alice", null);
            String request = main.getString(R.string.presence_request_title);
            await("request dialog", () -> shown(request) != null);
            shown(request).findViewById(android.R.id.button1).performClick();
            // Accepting with button1 must reach dave's roster: alice's entry there gets a
            // subscription type other than none.
            await("dave sees alice", () -> dave.connection.getRoster().getEntry("alice@localhost") != null
                    && dave.connection.getRoster().getEntry("alice@localhost").getType() != RosterPacket.ItemType.none);

            // The room name includes nanoTime so that runs against the same server never reuse a
            // room.
            MultiUserChat room = dave.createRoom("plans-" + System.nanoTime() + "@conference.localhost");
            BlockingQueue<String> declines = new LinkedBlockingQueue<String>();
            room.addInvitationRejectionListener((invitee, reason) -> declines.add(invitee));
            room.invite("alice@localhost", "plans");
            String invite = main.getString(R.string.group_chat_title);
            await("invite dialog", () -> shown(invite) != null);
            shown(invite).findViewById(android.R.id.button2).performClick();
            // Declining with button2 must send a rejection back to dave's room. The invitee may
            // carry a resource, so only the bare address is compared, and poll yields null after
            // 10 seconds if no rejection arrives, which fails the assertion.
            assertEquals("alice@localhost", StringUtils.parseBareAddress(declines.poll(10, TimeUnit.SECONDS)));
            // Once both prompts are answered, nothing may be left in the background event queue.
            assertEquals(0, app.getBackgroundEventManager().getBackgroundEventSize());
        } finally {
            dave.close();
        }
    }

    @Test
    public void dialpadOffersNoUnlicensedVideoAndItsOverflowPullsAndRetrievesCalls() {
        MainActivity main = signIn(openLoginForm());
        await("SIP signed in", () -> app.isSipConnected());
        DialpadTabFragment dialpad = dialpad(main);
        // Video calls wait behind the licence, which this build never grants.
        assertNotEquals(View.VISIBLE, dialpad.getView().findViewById(R.id.video_button).getVisibility());
        // The number each overflow row is expected to dial, indexed like the rows: row 0 dials
        // codes[0].
        String[] codes = {"*11", "*88"};
        for (int i = 0; i < codes.length; i++) {
            dialpad.getView().findViewById(R.id.menuOverflow).performClick();
            // Idling the main looper lets the overflow menu's child fragment show, so get(0) finds
            // it as the dial pad's first child fragment.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            ListFragment overflow = (ListFragment) dialpad.getChildFragmentManager().getFragments().get(0);
            shadowOf(overflow.getListView()).performItemClick(i);
            // The menu closes in the tap's frame, before any next tap.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            await("code dialled", () -> app.getSipCallManager().getCurrentCall() != null);
            assertEquals(codes[i], app.getSipCallManager().getCurrentCall().getOriginalDialedNumber());
            app.getCallControllerBusinessLogic().endCall();
            // Each call is ended and awaited before the next row is tried, so the next check of
            // the current call sees only the new call.
            await("call ended", () -> app.getSipCallManager().getCurrentCall() == null);
        }
    }

    @Test
    public void queuedDialogsStayUntilEachIsConfirmed() {
        // ANYWHERE_DIALOG stands for the reminder dialog in this test; the same intent is reused
        // later, with only the dialog type changed.
        Intent anywhere = new Intent(DialogActivity.ACTION_SHOW_ALERT_DIALOG)
                .putExtra(DialogActivity.EXTRA_DIALOG_TYPE, DialogActivity.ANYWHERE_DIALOG);
        ActivityController<DialogActivity> dialogs = Robolectric.buildActivity(DialogActivity.class, anywhere).setup();
        Dialog reminder = ShadowDialog.getLatestDialog();
        // A welcome dialog is queued on top of the reminder through newIntent. Confirming it must
        // neither finish the screen nor dismiss the reminder beneath.
        dialogs.newIntent(new Intent(anywhere).putExtra(DialogActivity.EXTRA_DIALOG_TYPE, DialogActivity.WELCOME_DIALOG));
        shown(app.getString(R.string.welcome_title)).findViewById(android.R.id.button1).performClick();
        assertFalse(dialogs.get().isFinishing());
        assertTrue(reminder.isShowing());
        reminder.findViewById(android.R.id.button1).performClick();
        assertTrue(dialogs.get().isFinishing());
        // Only when the last queued dialog is confirmed does the screen finish and the static
        // queue report no dialogs.
        assertFalse(DialogActivity.hasDialogs());

        // One still waiting when its screen is gone shows on the next, which the main screen opens.
        dialogs = Robolectric.buildActivity(DialogActivity.class, anywhere).setup();
        Dialog closedOne = ShadowDialog.getLatestDialog();
        // The screen is torn down while the reminder is still unanswered.
        dialogs.pause().stop().destroy();
        // Signing in, the main screen starts the next screen for the waiting dialog; that started
        // intent builds the new DialogActivity.
        Intent pending = shadowOf(signIn(openLoginForm())).getNextStartedActivity();
        dialogs = Robolectric.buildActivity(DialogActivity.class, pending).setup();
        reminder = ShadowDialog.getLatestDialog();
        // The reminder is shown again by a new Dialog object, not by the one that belonged to the
        // destroyed screen.
        assertNotSame(closedOne, reminder);
        assertTrue(reminder.isShowing());
        reminder.findViewById(android.R.id.button1).performClick();
        assertFalse(DialogActivity.hasDialogs());
    }

    @Test
    public void mainScreenRecreatedWhileSignedOutOpensTheLoginForm() {
        MainActivity main = signIn(openLoginForm());
        Bundle state = new Bundle();
        // The main screen's state is saved while signed in, then a logout through the login form
        // leaves the app signed out before the saved state is used.
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, state);
        Robolectric.buildActivity(LoginActivity.class, new Intent(main, LoginActivity.class)
                .setAction(LoginActivity.ACTION_LOGOUT)).setup();

        // The process died; Android re-creates the screen from recents and, as it finishes in
        // onCreate, goes on to no other step.
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class, main.getIntent());
        assertTrue(restored.create(state).get().isFinishing());
        Intent toLauncher = shadowOf(restored.get()).getNextStartedActivity();
        // The restored screen starts the launcher, and the launcher, with no user signed in, must
        // go on to the login form with ACTION_LOGIN.
        assertEquals(LoginActivity.ACTION_LOGIN, shadowOf(launch(toLauncher)).getNextStartedActivity().getAction());
        restored.destroy();
    }

    @Test
    public void currentCallsStripDropsAWaitingCallThatEnded() {
        MainActivity main = signIn(openLoginForm());
        await("SIP signed in", () -> app.isSipConnected());
        View keys = dialpad(main).getView();
        // Dials "2004" on the dial pad and waits until that call is accepted and the current-calls
        // strip lists one row.
        SignInTest.type(keys, R.id.digitsText, "2004");
        keys.findViewById(R.id.voice_button).performClick();
        ListView strip = (ListView) main.findViewById(R.id.current_calls);
        await("answered", () -> app.getSipCallManager().getCurrentCall() != null
                && app.getSipCallManager().getCurrentCall().isAccepted());
        await("one call", () -> strip.getAdapter() != null && strip.getAdapter().getCount() == 1);

        // Call id 900 ties the incoming call from "carol" to its termination below. While it rings
        // it adds a second row to the strip, and ending it must drop the row, leaving one.
        app.getTPJniManager().onIncomingCall(900, "", "carol", "carol", "localhost", false);
        app.getTPJniManager().startRing();
        await("carol waits", () -> strip.getAdapter().getCount() == 2);
        app.getTPJniManager().onCallTerminated(900);
        await("carol gone", () -> strip.getAdapter().getCount() == 1);
        app.getCallControllerBusinessLogic().endCall();
    }

    @Test
    public void settingsScreenAndItsDialogsShowTheirTitles() {
        MainActivity main = signIn(openLoginForm());
        // Row 0 of the drawer opens the call settings, as drawerOpensItsScreens checks, and the
        // started intent builds the settings screen here.
        shadowOf((ListView) main.findViewById(R.id.left_drawer_list_view)).performItemClick(0);
        CallSettingsActivity settings = Robolectric.buildActivity(CallSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // The pre-call settings title must be visible exactly once in the settings window.
        assertEquals(1, shownTexts(settings.getWindow().getDecorView(), main.getString(R.string.pre_call_settings)));

        String forwarding = main.getString(R.string.callsettings_call_forward_always);
        ListView rows = settings.getListView();
        // Each poll builds every row anew through the adapter and clicks the one titled with the
        // forwarding string. The click is repeated on every poll until a dialog with that title
        // shows, so a click made before the list was ready is retried.
        await("forwarding dialog", () -> {
            for (int i = 0; i < rows.getCount(); i++) {
                View row = rows.getAdapter().getView(i, null, rows);
                if (forwarding.contentEquals(((TextView) row.findViewById(android.R.id.title)).getText())) {
                    rows.performItemClick(row, i, rows.getItemIdAtPosition(i));
                }
            }
            return shown(forwarding) != null;
        });
        // The forwarding dialog shows its title text exactly once.
        assertEquals(1, shownTexts(shown(forwarding).getWindow().getDecorView(), forwarding));
    }

    @Test
    public void roomsTabFirstWithNoLoginTabOpensTheScreenOnIt() throws Exception {
        MainActivity main = signIn(openLoginForm());
        ArrayList<OrderedTab> order = new ArrayList<OrderedTab>();
        for (String tag : new String[] {"rooms", "contacts", "call"}) {
            order.add(new OrderedTab(tag, null));
        }
        // The private ordered-tabs list in the configuration is replaced by reflection with three
        // entries, rooms first, each with a null second argument.
        Field tabs = UCConfiguration.class.getDeclaredField("orderedTabsList");
        tabs.setAccessible(true);
        tabs.set(app.getUCConfiguration(), order);
        // A new main screen built with that configuration must create only those three tabs and
        // open on "rooms".
        ActionBar bar = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup().get().getSupportActionBar();
        assertEquals(3, bar.getTabCount());
        assertEquals("rooms", bar.getSelectedTab().getTag());
    }

    @Test
    public void subscriptionRequestsMeetingAClosingScreenAskOnTheNextOrSurviveACancel() throws Exception {
        Peer.clearRoster("alice");
        Peer.clearRoster("dave");
        signIn(openLoginForm());
        await("XMPP signed in", () -> app.isXmppConnected());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Pressing back on the About screen makes it the screen that is closing when dave's
        // request arrives.
        about.onBackPressed();
        Peer dave = Peer.login("dave");
        Peer otherDevice = null;
        try {
            // The request meets the closing screen: it waits for the next one.
            dave.connection.getRoster().createEntry("alice@localhost", "Dave", null);
            // The request cannot be shown on the closing screen, so it must wait as one event in
            // the background event manager.
            await("request kept", () -> app.getBackgroundEventManager().getBackgroundEventSize() == 1);
            // The next screen to open, a fresh About screen, must pick up the kept request and
            // show its dialog.
            Robolectric.buildActivity(AboutActivity.class).setup();
            String request = app.getString(R.string.presence_request_title);
            await("request dialog", () -> shown(request) != null);

            // Alice's other device accepts it just as the user cancels it here.
            Dialog dialog = shown(request);
            otherDevice = Peer.login("alice");
            long end = System.currentTimeMillis() + 10000;
            // Waits up to 10 seconds, checking every 20 ms, until alice's other login has accepted
            // dave and he appears in this client's contacts.
            while (app.getXmppContactManager().findContactByXmppUri("dave@localhost") == null) {
                assertTrue("dave not in alice's roster", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
            // The pause puts the cancel just after the other device's acceptance has reached this
            // client.
            Thread.sleep(300);
            dialog.onBackPressed();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            // After the back press and an idle main looper, the dialog must be dismissed and the
            // test must finish without failure.
            assertFalse(dialog.isShowing());
        } finally {
            dave.close();
            // otherDevice stays null if the test fails before alice's second login, so only a peer
            // that was opened gets closed.
            if (otherDevice != null) {
                otherDevice.close();
            }
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletChatPaneKeepsItsChatSelectedAndBackLeavesTheWelcomePane() throws Exception {
        // The sw600dp-land qualifier gives the two-pane tablet layout, where a chat opens in a
        // pane beside the list.
        MainActivity main = signIn(openLoginForm());
        await("XMPP signed in", () -> app.isXmppConnected());
        Peer bob = Peer.login("bob");
        try {
            bob.chatWith("alice@localhost").sendMessage("hello alice");
            await("chat notified", () -> notificationIntent("action_xmpp_message") != null);
            deliver(main, notificationIntent("action_xmpp_message"));
            // The chat pane opens through posted work, so the looper is advanced by 200 ms before
            // the pane and the list are checked.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            assertTrue(main.getCommunicationFragment().isVisible());
            ListView chats = SignInTest.fragment(main, ChatTabFragment.class).getListView();
            // The opened chat is row 0 of the chat list and must be the checked row.
            assertEquals(0, chats.getCheckedItemPosition());
            // Tapping the open chat in the list shows its pane anew, and it stays selected.
            shadowOf(chats).performItemClick(0);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(main.getCommunicationFragment().isVisible());
            assertEquals(0, chats.getCheckedItemPosition());
            // Back twice within a frame: only the chat pane goes.
            main.onBackPressed();
            main.onBackPressed();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertFalse(main.getCommunicationFragment().isVisible());
            // After the two back presses, the welcome fragment takes the pane back.
            assertTrue(main.getSupportFragmentManager().findFragmentByTag("WELCOME_FRAGMENT_TAG").isVisible());
        } finally {
            bob.close();
        }
    }

    /** The dialog showing last, if its title is the one given. */
    private static Dialog shown(String title) {
        // Only the newest dialog is examined: an older dialog with the given title is not found.
        // The dialog must also still be showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && title.contentEquals(shadowOf(dialog).getTitle()) ? dialog : null;
    }

    /** How many views under view show the text. */
    private static int shownTexts(View view, String text) {
        // isShown is true only when the view and all its ancestors are visible, so text hidden
        // under a gone parent does not count.
        int count = view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()) ? 1 : 0;
        // The instanceof test sits in the loop condition, so a view that is not a ViewGroup ends
        // the loop at once and only its own count is returned.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += shownTexts(((ViewGroup) view).getChildAt(i), text);
        }
        return count;
    }

    /** Selects the dial pad's tab; its page. */
    private static DialpadTabFragment dialpad(MainActivity main) {
        // Tab index 1 is "call", the tab that holds the dial pad fragment.
        main.getSupportActionBar().getTabAt(1).select();
        return SignInTest.fragment(main, DialpadTabFragment.class);
    }

    private static LauncherActivity launch(Intent intent) {
        // setup runs the launcher through create, start and resume, so any forwarding done in
        // those steps has been recorded by the time the activity is returned.
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    private static TextView badge(MainActivity main, int tab) {
        // Tab indexes follow the tags order checked in tabsShowTheirIconsNamesAndBadges: 1 call, 2
        // im, 3 history.
        return (TextView) main.getSupportActionBar().getTabAt(tab).getCustomView().findViewById(R.id.tab_badge);
    }

    /** The intent of the app's notification with the action, or null when none shows. */
    private Intent notificationIntent(String action) {
        // Walks every posted notification and returns the saved intent of the first one whose
        // content intent has the given action.
        for (Notification n : shadowOf(notifications()).getAllNotifications()) {
            Intent intent = shadowOf(n.contentIntent).getSavedIntent();
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    /** Hands a notification's intent through the launcher to the main screen, as Android does. */
    private static void deliver(MainActivity main, Intent notification) {
        // The notification's intent goes to a new launcher, and whatever the launcher starts is
        // passed to the running main screen.
        Intent toMain = shadowOf(launch(notification)).getNextStartedActivity();
        main.onNewIntent(toMain);
        // Idling runs the work the main screen posts while handling the intent, so the caller can
        // assert at once.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs the status service the main screen last started; the status notification's text, if any. */
    private String runStatusService() {
        Intent status = null;
        // Drains the application's queue of started services, keeping the last, which is the
        // status the main screen asked for most recently.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            status = next;
        }
        assertEquals(NotificationService.class.getName(), status.getComponent().getClassName());
        // The service is created and given one start command (flags 0, start id 1), so it posts or
        // withholds its status notification before it is read.
        Robolectric.buildService(NotificationService.class, status).create().startCommand(0, 1);
        Notification shown = shadowOf(notifications()).getNotification(NotificationService.NOTIFICATION_ID);
        // Null when the service posted no notification under its id, which is what the check at
        // the end of connectivityBarAndStatusFollowSipAndXmpp expects while both connections are
        // up.
        return shown == null ? null : shadowOf(shown).getContentText().toString();
    }

    private NotificationManager notifications() {
        // The system notification service, whose Robolectric shadow lists the notifications the
        // app has posted.
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
