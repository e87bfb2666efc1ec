package com.belrito.android.common.activity;

import static com.belrito.android.common.activity.SignInTest.await;
import static com.belrito.android.common.activity.SignInTest.openLoginForm;
import static com.belrito.android.common.activity.SignInTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.service.NotificationService;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.ui.setting.Settings;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * The main screen's own jobs, on the screen the launcher and the login form open.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private final ClientCommonApplication app = (ClientCommonApplication) RuntimeEnvironment.getApplication();

    /** The XMPP session outlives the test's application: it ends here. */
    @After
    public void signOutOfXmpp() {
        app.getXmppManager().logout();
    }

    @Test
    public void launcherRoutesByActionAndRefusesADeviceWithoutTheNativeLibrary() throws Exception {
        signIn(openLoginForm());
        Intent pending = new Intent("view_pending_list").putExtra("room", "alice");
        Intent toMain = shadowOf(launch(pending)).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), toMain.getComponent().getClassName());
        assertEquals("view_pending_list", toMain.getAction());
        assertEquals("alice", toMain.getStringExtra("room"));

        launch(new Intent("action_voice_call"));
        Intent toCall = shadowOf(app).getNextStartedActivity();
        assertEquals(CallActivity.class.getName(), toCall.getComponent().getClassName());
        assertEquals("action_voice_call", toCall.getAction());

        Field loaded = ClientCommonApplication.class.getDeclaredField("libsLoaded");
        loaded.setAccessible(true);
        loaded.set(null, false);
        try {
            LauncherActivity launcher = launch(new Intent(Intent.ACTION_MAIN));
            assertTrue(launcher.isFinishing());
            assertNull(shadowOf(launcher).getNextStartedActivity());
            assertEquals(app.getString(R.string.application_not_compatible), ShadowToast.getTextOfLatestToast());
        } finally {
            loaded.set(null, true);
        }
    }

    @Test
    public void tabsShowTheirIconsNamesAndBadges() {
        MainActivity main = signIn(openLoginForm());
        ActionBar bar = main.getSupportActionBar();
        String[] tags = {"contacts", "call", "im", "history", "rooms"};
        for (int i = 0; i < tags.length; i++) {
            assertEquals(tags[i], bar.getTabAt(i).getTag());
            assertNotNull(((ImageView) bar.getTabAt(i).getCustomView().findViewById(R.id.tab_icon)).getDrawable());
        }
        bar.getTabAt(3).getCustomView().performLongClick();
        assertEquals(main.getString(R.string.tabname_history), ShadowToast.getTextOfLatestToast());

        // The SIP server's message-waiting count and a missed call badge their tabs.
        app.getTPJniManager().onMwiNotify(2);
        await("voicemail badge", () -> "2".equals(badge(main, 1).getText().toString()));
        app.getAppNotificationManager().showMissedCallsNotification("bob");
        await("missed call badge", () -> badge(main, 3).getVisibility() == View.VISIBLE);
        assertEquals("1", badge(main, 3).getText().toString());

        // The missed-calls notification opens the history and clears itself and the badge.
        deliver(main, notificationIntent("action_missed_calls"));
        assertEquals("history", bar.getSelectedTab().getTag());
        assertNull(notificationIntent("action_missed_calls"));
        await("badge cleared", () -> badge(main, 3).getVisibility() != View.VISIBLE);

        // The voicemail notification dials the voicemail.
        deliver(main, notificationIntent("action_voicemail"));
        await("voicemail dialled", () -> app.getSipCallManager().getCurrentCall() != null);
        app.getCallControllerBusinessLogic().endCall();
    }

    @Test
    public void drawerOpensItsScreens() {
        MainActivity main = signIn(openLoginForm());
        ListView items = (ListView) main.findViewById(R.id.left_drawer_list_view);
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

        main.findViewById(R.id.left_drawer_own_presence_view).performClick();
        assertEquals(PresenceEditActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        String version = ((TextView) about.findViewById(R.id.client_version)).getText().toString();
        assertTrue(version, version.contains(com.belrito.android.utils.ApplicationVersion.getApplicationVersion(app)));

        main.findViewById(R.id.left_drawer_sigout_view).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuSignsOutAfterConfirmationAndStartsChats() {
        MainActivity main = signIn(openLoginForm());
        shadowOf(main).clickMenuItem(R.id.new_chat_single);
        assertEquals(SingleChatChooserActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        shadowOf(main).clickMenuItem(R.id.new_chat_group);
        assertEquals(GroupChatChooserActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.signout);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        assertFalse(main.isFinishing());
        shadowOf(main).clickMenuItem(R.id.signout);
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.ACTION_LOGOUT, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void connectivityBarAndStatusFollowSipAndXmpp() {
        MainActivity main = signIn(openLoginForm());
        await("signed in", () -> app.isSipConnected() && app.isXmppConnected());
        View bar = main.findViewById(R.id.connectivity_bar);
        TextView label = (TextView) main.findViewById(R.id.connectivity_label);

        app.getConnectionManager().logoutXmpp();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        await("chat unavailable", () -> bar.getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.chat_unavailable), label.getText().toString());
        assertEquals(main.getString(R.string.chat_unavailable), runStatusService());

        app.getTPJniManager().onConnectionLost();
        await("both unavailable", () -> label.getText().toString().equals(main.getString(R.string.chat_calls_unavailable)));
        assertEquals(main.getString(R.string.chat_calls_unavailable), runStatusService());

        app.getTPJniManager().onConnected();
        app.getConnectionManager().loginXmpp();
        await("back", () -> bar.getVisibility() == View.GONE);
        await("toast", () -> main.getString(R.string.xmpp_connected).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(runStatusService());
    }

    private static LauncherActivity launch(Intent intent) {
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    private static TextView badge(MainActivity main, int tab) {
        return (TextView) main.getSupportActionBar().getTabAt(tab).getCustomView().findViewById(R.id.tab_badge);
    }

    /** The intent of the app's notification with the action, or null when none shows. */
    private Intent notificationIntent(String action) {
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
        Intent toMain = shadowOf(launch(notification)).getNextStartedActivity();
        main.onNewIntent(toMain);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Runs the status service the main screen last started; the status notification's text, if any. */
    private String runStatusService() {
        Intent status = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            status = next;
        }
        assertEquals(NotificationService.class.getName(), status.getComponent().getClassName());
        Robolectric.buildService(NotificationService.class, status).create().startCommand(0, 1);
        Notification shown = shadowOf(notifications()).getNotification(NotificationService.NOTIFICATION_ID);
        return shown == null ? null : shadowOf(shown).getContentText().toString();
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
