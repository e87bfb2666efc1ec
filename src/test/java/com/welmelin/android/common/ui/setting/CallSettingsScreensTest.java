package com.welmelin.android.common.ui.setting;

import static com.belrito.android.common.activity.SignInTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.activity.SignInTest;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.welmelin.android.common.tab.DialpadTabFragment;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The call settings and BroadWorks Mobility screens, opened as the app opens them, against the
 * Xsi library replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class CallSettingsScreensTest {

    /** Row ids (the screens' FEATURE_* indexes). */
    private static final int DND = 0;
    private static final int FORWARD_ALWAYS = 1;
    private static final int ANYWHERE = 7;
    private static final int MOBILITY_SETTINGS = 8;
    private static final int SIM_RING = 10;
    private static final int CALL_TYPE = 9;
    private static final int CALL_WAITING = 11;
    private static final int MY_ROOM = 13;
    private static final int MOBILITY_ON = 0;
    private static final int MOBILE_NUMBER = 1;
    private static final int PHONES_TO_RING = 2;

    private ClientCommonApplication app;
    private XsiRequestManager xsi;

    @Before
    public void signIn() {
        app = ClientCommonApplication.getInstance();
        UCConfiguration config = new UCConfiguration();
        config.setSipCredentials("alice", "secret", "localhost");
        config.setXmppCredentials("alice", "secret", "localhost");
        app.setUCConfiguration(config);
        xsi = app.getXsiRequestManager();
    }

    @Test
    public void callSettingsListTheSupportedFeatures() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        CallSettingsActivity screen = openCallSettings();
        List<String> titles = new ArrayList<String>();
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(text(screen, i, android.R.id.title));
        }
        assertEquals(Arrays.asList("Do not disturb", "Call forwarding always", "Call forwarding on no answer",
                "Call forwarding on busy", "Call forwarding when not reachable", "Remote office", "Hide my number",
                "BroadWorks Anywhere", "BroadWorks Mobility", "Default call type", "Simultaneous ring",
                "Own phone number", "My Room"), titles);
        assertEquals(View.GONE, screen.findViewById(R.id.error_message).getVisibility());
    }

    @Test
    public void callForwardingAlwaysWithANumberIsEnabled() throws Exception {
        CallSettingsActivity screen = openCallSettings();
        forwardAlwaysTo(screen, "+15550100500");

        waitFor(() -> "Enabled".equals(summary(screen, FORWARD_ALWAYS)));
        assertEquals("+15550100500", xsi.getCallForwardServicesRequest(201).getForwardNumber());
    }

    @Test
    public void callForwardingAlwaysWithoutANumberKeepsTheDialogOpen() throws Exception {
        CallSettingsActivity screen = openCallSettings();
        ThemedAlertDialog dialog = forwardAlwaysTo(screen, "");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.xsi_missing_number), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(xsi.getCallForwardServicesRequest(201).isActive());
    }

    @Test
    public void doNotDisturbGoesOnThenOff() {
        CallSettingsActivity screen = openCallSettings();
        for (boolean on : new boolean[] {true, false}) {
            ThemedAlertDialog dialog = openDialog(screen, DND);
            ((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(on);
            dialog.findViewById(android.R.id.button1).performClick();
            String expected = on ? "Enabled" : "Disabled";
            waitFor(() -> expected.equals(summary(screen, DND)) && !dialog.isShowing());
        }
    }

    @Test
    public void mobilityOnAndNewMobileNumberComeBackOnReload() throws Exception {
        MobilitySettingsActivity screen = openFromCallSettings(MOBILITY_SETTINGS, MobilitySettingsActivity.class);
        waitFor(() -> "Disabled".equals(summary(screen, MOBILITY_ON)));

        ThemedAlertDialog dialog = openDialog(screen, MOBILITY_ON);
        find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
        dialog.findViewById(android.R.id.button1).performClick();
        waitFor(() -> "Enabled".equals(summary(screen, MOBILITY_ON)));

        dialog = openDialog(screen, MOBILE_NUMBER);
        find(dialog.getWindow().getDecorView(), EditText.class).setText("+15550100999");
        dialog.findViewById(android.R.id.button1).performClick();
        waitFor(() -> "+15550100999".equals(summary(screen, MOBILE_NUMBER)));

        BroadWorksMobilityData stored = xsi.getBroadWorksMobilityServicesRequest(false);
        assertTrue(stored.isActive());
        assertEquals("+15550100999", stored.getMobilePhoneNumber());
        MobilitySettingsActivity reloaded = Robolectric.buildActivity(MobilitySettingsActivity.class,
                screen.getIntent()).setup().get();
        waitFor(() -> "+15550100999".equals(summary(reloaded, MOBILE_NUMBER))
                && "Enabled".equals(summary(reloaded, MOBILITY_ON)));
    }

    @Test
    public void phonesToRingIsChosenWhenTheServerGaveNone() throws Exception {
        Field mobility = XsiRequestManager.class.getDeclaredField("mobility");
        mobility.setAccessible(true);
        ((BroadWorksMobilityData) mobility.get(xsi)).setPhonesToRing(null);
        MobilitySettingsActivity screen = openFromCallSettings(MOBILITY_SETTINGS, MobilitySettingsActivity.class);
        waitFor(() -> "Both".equals(summary(screen, PHONES_TO_RING)));

        ThemedAlertDialog dialog = openDialog(screen, PHONES_TO_RING);
        ((RadioButton) dialog.findViewById(R.string.mobility_phones_to_ring_fixed)).setChecked(true);
        dialog.findViewById(android.R.id.button1).performClick();
        waitFor(() -> "Fixed".equals(summary(screen, PHONES_TO_RING)));
        assertEquals("Fixed", xsi.getBroadWorksMobilityServicesRequest(false).getPhonesToRing());
    }

    @Test
    public void anywhereLocationIsAddedEditedAndRemoved() throws Exception {
        BroadWorksAnywhereActivity screen = openFromCallSettings(ANYWHERE, BroadWorksAnywhereActivity.class);
        waitFor(() -> rows(screen) == 2);
        // The last row adds a location; its switches start as the configuration gives them.
        ThemedAlertDialog dialog = tap(screen, 1);
        assertTrue(((CheckBox) dialog.findViewById(R.id.anywhere_active)).isChecked());
        assertFalse(((CheckBox) dialog.findViewById(R.id.anywhere_call_control)).isChecked());
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.xsi_missing_number), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.anywhere_number)).setText("+15550100202");
        ((EditText) dialog.findViewById(R.id.anywhere_description)).setText("Car");
        ((CheckBox) dialog.findViewById(R.id.anywhere_call_control)).setChecked(true);
        dialog.findViewById(android.R.id.button1).performClick();
        waitFor(() -> rows(screen) == 3);

        // Reopened, the screen shows it as stored; it is switched off under another number.
        BroadWorksAnywhereActivity reopened = Robolectric.buildActivity(BroadWorksAnywhereActivity.class,
                screen.getIntent()).setup().get();
        waitFor(() -> "+15550100202".equals(text(reopened, 1, android.R.id.title)));
        assertEquals("Car (Enabled)", text(reopened, 1, android.R.id.summary));
        dialog = tap(reopened, 1);
        assertTrue(((CheckBox) dialog.findViewById(R.id.anywhere_call_control)).isChecked());
        ((CheckBox) dialog.findViewById(R.id.anywhere_active)).setChecked(false);
        ((EditText) dialog.findViewById(R.id.anywhere_number)).setText("+15550100203");
        dialog.findViewById(android.R.id.button1).performClick();
        waitFor(() -> "+15550100203".equals(text(reopened, 1, android.R.id.title)));
        BroadWorksAnywhereLocData stored = xsi.getBroadWorksAnywhereServicesRequest().getLocations().get(1);
        assertEquals("Car", stored.getDescription());
        assertFalse(stored.isActive() || stored.hasAnswerConfirmation() || stored.toUseDiversionInhibitor());
        assertTrue(stored.hasCallControl());

        // The location's Delete, confirmed, removes it.
        tap(reopened, 1).findViewById(R.id.anywhere_remove).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        waitFor(() -> rows(reopened) == 2);
        assertEquals(1, xsi.getBroadWorksAnywhereServicesRequest().getLocations().size());
    }

    @Test
    public void simultaneousRingFlagIsSentBack() throws Exception {
        SimRingActivity screen = openFromCallSettings(SIM_RING, SimRingActivity.class);
        waitFor(() -> "Enabled".equals(text(screen, 0, android.R.id.summary)));
        assertEquals("+15550100301", text(screen, 1, android.R.id.title));
        screen.getListView().performItemClick(null, 0, 0);

        waitFor(() -> "Disabled".equals(text(screen, 0, android.R.id.summary)));
        assertFalse(xsi.getSimRingServicesRequest().isEnabled());
    }

    @Test
    public void simultaneousRingNumberIsAddedAndOneRemoved() throws Exception {
        SimRingActivity screen = openFromCallSettings(SIM_RING, SimRingActivity.class);
        waitFor(() -> rows(screen) == 3);
        ThemedAlertDialog dialog = tap(screen, 2);
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.xsi_missing_number), ShadowToast.getTextOfLatestToast());
        find(dialog.getWindow().getDecorView(), EditText.class).setText("+15550100302");
        dialog.findViewById(android.R.id.button1).performClick();
        waitFor(() -> rows(screen) == 4);

        tap(screen, 1).findViewById(android.R.id.button1).performClick();
        waitFor(() -> rows(screen) == 3);
        SimRingActivity reopened = Robolectric.buildActivity(SimRingActivity.class, screen.getIntent()).setup().get();
        waitFor(() -> "+15550100302".equals(text(reopened, 1, android.R.id.title)));
        assertEquals(1, xsi.getSimRingServicesRequest().getSimRingItems().size());
    }

    @Test
    public void callWaitingRowShowsTheServersStateWithoutForwardingServices() throws Exception {
        app.setUCConfiguration(new UCConfiguration() {
            @Override
            public boolean isCallWaitingShown() {
                return true;
            }
        });
        Field assigned = XsiRequestManager.class.getDeclaredField("assignedServices");
        assigned.setAccessible(true);
        ((Set<?>) assigned.get(xsi)).removeAll(Arrays.asList(200, 201, 202, 203, 204, 205, 206));
        CallSettingsActivity screen = Robolectric.buildActivity(CallSettingsActivity.class,
                new Intent(app, CallSettingsActivity.class)).setup().get();

        waitFor(() -> "Enabled".equals(summary(screen, CALL_WAITING)));
    }

    @Test
    public void alwaysAskAsksTheWayAndCallsThatWay() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        app.setUCConfiguration(null);
        MainActivity main = SignInTest.signIn(SignInTest.openLoginForm());
        try {
            ThemedAlertDialog callType = openDialog(openCallSettings(), CALL_TYPE);
            ((RadioButton) callType.findViewById(R.id.mobility_ask)).setChecked(true);
            callType.findViewById(android.R.id.button1).performClick();

            main.getSupportActionBar().getTabAt(1).select();
            View dialpad = SignInTest.fragment(main, DialpadTabFragment.class).getView();
            ((EditText) dialpad.findViewById(R.id.digitsText)).setText("+15550100777");
            while (shadowOf(main).getNextStartedActivity() != null) {
                continue;
            }
            dialpad.findViewById(R.id.voice_button).performClick();
            ThemedAlertDialog ask = (ThemedAlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(ask.isShowing());
            assertEquals(View.GONE, ask.findViewById(R.id.mobility_ask).getVisibility());
            assertNull(app.getSipCallManager().getCurrentCall());
            ((RadioButton) ask.findViewById(R.id.mobility_mobile)).setChecked(true);
            ask.findViewById(android.R.id.button1).performClick();

            Intent call = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_CALL, call.getAction());
            assertEquals("+15550100777", call.getData().getSchemeSpecificPart());
            assertNull(app.getSipCallManager().getCurrentCall());
        } finally {
            app.getXmppManager().logout();
        }
    }

    @Test
    public void myRoomBridgeCredentialsAreKept() {
        MyRoomCallBridgeCredentialsActivity screen = openFromCallSettings(MY_ROOM,
                MyRoomCallBridgeCredentialsActivity.class);
        ((EditText) screen.findViewById(R.id.bridge_number)).setText("+15550108000");
        ((EditText) screen.findViewById(R.id.conference_id)).setText("4242");
        screen.findViewById(R.id.save).performClick();

        assertTrue(screen.isFinishing());
        MeetMeConferenceRoomData bridge = CallSettings.getInstance().getMyRoomBridgeData();
        assertEquals("+15550108000", bridge.getBridgeNumber());
        assertEquals("4242", bridge.getConferenceId());
    }

    /** Switches call forwarding always on to number in its dialog and presses OK. */
    private ThemedAlertDialog forwardAlwaysTo(CallSettingsActivity screen, String number) {
        ThemedAlertDialog dialog = openDialog(screen, FORWARD_ALWAYS);
        ((CheckBox) dialog.findViewById(R.id.configchkboxenable)).setChecked(true);
        ((EditText) dialog.findViewById(R.id.configdialogedit)).setText(number);
        dialog.findViewById(android.R.id.button1).performClick();
        return dialog;
    }

    /** Taps a call settings row and starts the screen it asks for. */
    private <T extends Activity> T openFromCallSettings(int rowId, Class<T> type) {
        CallSettingsActivity callSettings = openCallSettings();
        click(callSettings, rowId);
        Intent intent = shadowOf(callSettings).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the call settings as the main screen's drawer does and waits for the server's rows. */
    private CallSettingsActivity openCallSettings() {
        CallSettingsActivity screen = Robolectric.buildActivity(CallSettingsActivity.class,
                new Intent(app, CallSettingsActivity.class)).setup().get();
        waitFor(() -> position(screen, DND) >= 0);
        return screen;
    }

    /** Taps the row at position of a screen whose rows open a dialog; the dialog. */
    private static ThemedAlertDialog tap(ListActivity screen, int position) {
        screen.getListView().performItemClick(null, position, position);
        return (ThemedAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static int rows(ListActivity screen) {
        ListAdapter adapter = screen.getListView().getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    /** Taps the row until its dialog opens (the screen answers once the row's data arrived). */
    private ThemedAlertDialog openDialog(ListActivity screen, int rowId) {
        Dialog before = ShadowDialog.getLatestDialog();
        waitFor(() -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != before && latest instanceof ThemedAlertDialog && latest.isShowing()) {
                return true;
            }
            click(screen, rowId);
            return false;
        });
        return (ThemedAlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(ListActivity screen, int rowId) {
        int position = position(screen, rowId);
        if (position >= 0) {
            screen.getListView().performItemClick(null, position, rowId);
        }
    }

    private static int position(ListActivity screen, int rowId) {
        ListAdapter adapter = screen.getListView().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == rowId) {
                return i;
            }
        }
        return -1;
    }

    private static String summary(ListActivity screen, int rowId) {
        int position = position(screen, rowId);
        return position < 0 ? null : text(screen, position, android.R.id.summary);
    }

    private static String text(ListActivity screen, int position, int viewId) {
        ListView list = screen.getListView();
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /** Runs the main looper, where the screens' worker threads post, until condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        SignInTest.await("condition", condition);
    }
}
