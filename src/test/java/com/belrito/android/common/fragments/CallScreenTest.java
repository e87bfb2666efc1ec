/*
 * Exercises CallActivity end to end after the SIP sign-in done in @Before. Calls are placed
 * through CallHelper or raised through TPJniManager's callbacks, and Robolectric builds each call
 * screen from the intent the app starts. The field shown keeps the controller of the latest screen
 * so later steps can deliver new intents to it or recreate it, which means open must run first.
 * Helpers press call functions by title in the grid or the overflow list, hand chooser results
 * back to the screen, and sample drawn pixels to check colour contrast. @After resets the licence
 * and recording singletons.
 */
package com.belrito.android.common.fragments;

import static com.belrito.android.common.activity.SignInTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.belrito.android.common.activity.SignInTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrito.android.common.activity.CallActivity;
import com.belrito.android.common.activity.IncallContactChooserActivity;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogicTest;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.xmpp.XMPPContact;
import com.welmelin.android.common.ui.setting.CallSettings;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;


/**
 * The call screen as a call placed or received through the call controller opens it, on the SIP
 * stack stand-in: its status, its grid and overflow controls and the contact chooser they open.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreenTest {

    private ClientCommonApplication app;
    private CallControllerBusinessLogic controller;
    private SipCallManager calls;
    /**
     * Set by open. waiting, newIntent and recreate use it, so they throw NullPointerException
     * unless a screen was opened first.
     */
    private ActivityController<CallActivity> shown;

    @Before
    public void signIn() {
        app = (ClientCommonApplication) RuntimeEnvironment.getApplication();
        // Each test starts registered, because signInSip blocks until SIP reports connected.
        CallControllerBusinessLogicTest.signInSip(app);
        controller = app.getCallControllerBusinessLogic();
        calls = app.getSipCallManager();
    }

    /** Video stays unlicensed and recording off in the running app: a test that sets them clears them. */
    @After
    public void clearLicenceAndRecording() {
        LicenseManager.getInstance().setLicense(null);
        CallRecordingManager.getInstance().onCallRecordingModeChanged("<recording/>");
    }

    @Test
    public void outgoingCallShowsTheCalleeAndTheTimerAndEndClosesTheScreen() {
        CallActivity screen = dial("2000");
        assertEquals("2000", text(screen, R.id.tv_call_displayname));
        final TextView clock = (TextView) screen.findViewById(R.id.tv_call_clock);
        // Captures the clock's text when the screen first shows; the await passes once a later
        // text differs, proving the timer updates.
        final String first = clock.getText().toString();
        await("the clock ticks", () -> !clock.getText().toString().equals(first));

        screen.findViewById(R.id.btn_call_hangup).performClick();
        // Hanging up must both finish the screen and leave the controller with no call.
        await("the screen closes", () -> screen.isFinishing());
        assertFalse(controller.isCurrentlyCalling());
    }

    @Test
    public void incomingCallIsAnsweredFromTheScreen() {
        CallActivity screen = ring(101, "carol");
        assertEquals("carol", text(screen, R.id.tv_call_displayname));
        assertEquals(screen.getString(R.string.ringing), text(screen, R.id.tv_call_status));
        screen.findViewById(R.id.btn_call_answer).performClick();
        // Answering counts only when the SIP call is accepted and the clock has become visible;
        // the incoming controls must then be gone.
        await("answered", () -> calls.getCall(101).isAccepted()
                && screen.findViewById(R.id.tv_call_clock).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, screen.findViewById(R.id.incomingCallControls).getVisibility());
    }

    @Test
    public void incomingCallIsDeclinedFromTheScreen() {
        CallActivity screen = ring(102, "carol");
        screen.findViewById(R.id.btn_call_decline).performClick();
        await("declined and closed", () -> calls.getCall(102) == null && screen.isFinishing());
    }

    @Test
    public void anAudioCallReadsRingingInCallAndOnHold() {
        CallActivity screen = ring(103, "carol");
        // Contrast is checked in three states: ringing, answered (the clock) and held, when the
        // status switches to the on-hold string.
        assertReadable(screen, R.id.tv_call_status);
        screen.findViewById(R.id.btn_call_answer).performClick();
        await("answered", () -> screen.findViewById(R.id.tv_call_clock).getVisibility() == View.VISIBLE);
        assertReadable(screen, R.id.tv_call_clock);
        function(screen, R.string.btn_call_hold_value);
        await("held", () -> screen.getString(R.string.onhold).equals(text(screen, R.id.tv_call_status)));
        assertReadable(screen, R.id.tv_call_status);
        // isShown is false if the view or any ancestor is hidden, so this holds whichever of them
        // is hidden.
        assertFalse(screen.findViewById(R.id.video_hold_label).isShown());
    }

    @Test
    public void aVolumeKeySilencesTheRinging() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        CallActivity screen = ring(104, "carol");
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        // dispatchKeyEvent returns true only when the key was consumed; the volume key must be
        // consumed and must stop the vibration.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void aWaitingCallIsAbandonedDeclinedOrAnsweredWithTheFirstCallHeld() {
        CallActivity screen = dial("2000");
        Call first = calls.getCurrentCall();
        // Rechecked after each of the three waiting calls: the first call is current again and not
        // held, its number is shown, and both the incoming controls and the waiting-calls row are
        // gone.
        BooleanSupplier firstShown = () -> calls.getCurrentCall() == first && !first.isOnHold()
                && "2000".equals(text(screen, R.id.tv_call_displayname))
                && screen.findViewById(R.id.incomingCallControls).getVisibility() == View.GONE
                && screen.findViewById(R.id.waiting_calls_layout).getVisibility() == View.GONE;
        waiting(200, "carol");
        // The caller abandons call 200: ringing stops, then the call ends without any user action.
        app.getTPJniManager().stopRing();
        app.getTPJniManager().onCallTerminated(200);
        await("the caller gave up, the first call goes on", firstShown);
        waiting(201, "carol");
        screen.findViewById(R.id.btn_call_decline).performClick();
        await("declined, the first call goes on", () -> calls.getCall(201) == null && firstShown.getAsBoolean());
        waiting(202, "carol");
        screen.findViewById(R.id.btn_call_answer).performClick();
        // Answering the third waiting call (202) puts the first call on hold and makes 202 the
        // current call.
        await("answered, the first call held", () -> calls.getCall(202).isAccepted() && first.isOnHold()
                && calls.getCurrentCall() == calls.getCall(202)
                && screen.findViewById(R.id.incomingCallControls).getVisibility() == View.GONE);
    }

    @Test
    public void backClosesTheChatOpenedInACallThatHasEnded() {
        CallActivity screen = dial("2000");
        // launchChatActivity starts an activity intent, and newIntent hands it to the call screen
        // that is already open, so the chat shows inside that screen.
        ChatBean bob = MockMSRPChatManager.getInstance().retrieveContactChat(new XMPPContact("bob@localhost", "bob"), null);
        CallActivity.launchChatActivity(app, bob.getSessionId());
        shown.newIntent(shadowOf(app).getNextStartedActivity());
        await("the chat shows", () -> screen.getCommunicationFragment().getChatFragment() != null);
        app.getTPJniManager().onCallTerminated(calls.getCurrentCall().getId());
        await("the call ended", () -> !controller.isCurrentlyCalling());
        // Runs the work that the call's end posted before back is pressed, so back sees the ended
        // state.
        idle();
        // With the call over, back (down then up) must finish the screen.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
        // The chat manager is a singleton, so the chat opened here is closed to keep it out of the
        // next test.
        MockMSRPChatManager.getInstance().closeChat(bob);
    }

    @Test
    public void muteHoldAndSpeakerFromTheGrid() {
        CallActivity screen = dial("2000");
        Call call = calls.getCurrentCall();
        function(screen, R.string.btn_call_mute_value);
        await("muted", () -> call.isMuted() && grid(screen, R.string.btn_call_mute_value).isSelected());
        function(screen, R.string.btn_call_hold_value);
        await("held", () -> call.isOnHold());
        // While the call is held, the hold button is relabelled resume, so grid finds it by the
        // resume title; after resuming, the hold title returns.
        await("the hold button offers resume", () -> grid(screen, R.string.btn_call_resume_value) != null
                && grid(screen, R.string.btn_call_resume_value).isEnabled());
        function(screen, R.string.btn_call_resume_value);
        await("resumed", () -> !call.isOnHold() && grid(screen, R.string.btn_call_hold_value) != null);
        function(screen, R.string.btn_call_speaker_value);
        // The speaker state is read from the controller and shown as the speaker button's selected
        // state.
        await("speaker on", () -> controller.getSpeakerOn() && grid(screen, R.string.btn_call_speaker_value).isSelected());
    }

    @Test
    public void aBluetoothHeadsetMakesTheSpeakerButtonOfferTheAudioSources() {
        connectHeadset();
        CallActivity screen = dial("2000");
        // The controller learns of the headset only later, hence the await before the audio-source
        // function is used.
        await("headset found", () -> controller.isBluetoothDeviceAvailable());

        function(screen, R.string.btn_call_audio_source);
        ListView sources = (ListView) screen.findViewById(R.id.callOverflowFragmentContainer)
                .findViewById(android.R.id.list);
        // With the headset connected, the list holds three audio sources; entry 0 turns the
        // speaker on and closes the overflow overlay.
        assertEquals(3, sources.getAdapter().getCount());
        sources.performItemClick(null, 0, 0);
        await("speaker on and the list closed", () -> controller.getSpeakerOn()
                && screen.findViewById(R.id.callOverflowFragmentOverlay).getVisibility() == View.GONE);

        // Made anew while the list shows (a configuration change it does not handle itself), the
        // screen comes back with the call, and ends it.
        function(screen, R.string.btn_call_audio_source);
        // recreate destroys the activity and builds a new one through the same controller, so
        // again is a new instance that must still show the call.
        CallActivity again = shown.recreate().get();
        await("the call shows", () -> "2000".equals(text(again, R.id.tv_call_displayname)));
        again.findViewById(R.id.btn_call_hangup).performClick();
        await("hung up", () -> !controller.isCurrentlyCalling());
    }

    @Test
    public void theHeadsetButtonEndsACallPlacedAfterAMissedOneAndKeepsTheKeyFromOthers() throws InterruptedException {
        connectHeadset();
        // A missed call comes first: call 110 rings and its caller gives up before the outgoing
        // call is placed.
        ring(110, "carol");
        app.getTPJniManager().stopRing();
        app.getTPJniManager().onCallTerminated(110);
        await("missed", () -> calls.getCall(110) == null);
        dial("2000");
        final List<Intent> others = new ArrayList<Intent>();
        IntentFilter later = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // Priority -1 places this receiver after receivers at the default priority in the ordered
        // broadcast; it records every key event it gets.
        later.setPriority(-1);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                others.add(intent);
            }
        }, later);
        press(KeyEvent.ACTION_DOWN);
        // Lets real time pass between the key's down event and its up event.
        Thread.sleep(100);
        press(KeyEvent.ACTION_UP);
        await("the call ended", () -> !controller.isCurrentlyCalling());
        // No event reached the later receiver, so a receiver ahead of it aborted the ordered
        // broadcast for both down and up.
        assertEquals(0, others.size());
    }

    /** Sends the headset's call key as the system does, to the receivers in priority order. */
    private void press(int action) {
        // Sends with no receiver permission; idle then runs the receivers queued on the main
        // looper.
        app.sendOrderedBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_HEADSETHOOK)), null);
        idle();
    }

    @Test
    public void overflowMenuOffersWhatTheGridLacks() {
        CallActivity screen = dial("2000");
        screen.findViewById(R.id.callOverflow).performClick();
        idle();
        ListView menu = (ListView) screen.findViewById(R.id.callOverflowFragmentContainer)
                .findViewById(android.R.id.list);
        // No overflow entry's title may match a grid button, so no function is offered twice, and
        // the menu must not be empty.
        assertTrue(menu.getAdapter().getCount() > 0);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            assertEquals(null, grid(screen, ((DialogListItem) menu.getAdapter().getItem(i)).getTitle()));
        }
        // Tapping the overlay must hide it.
        screen.findViewById(R.id.callOverflowFragmentOverlay).performClick();
        idle();
        assertEquals(View.GONE, screen.findViewById(R.id.callOverflowFragmentOverlay).getVisibility());
    }

    @Test
    public void inCallDialpadSendsTheKeys() {
        CallActivity screen = dial("2000");
        function(screen, R.string.btn_call_keypad_value);
        // The keypad opens as a PopupWindow outside the activity's view tree, so it is fetched
        // from the shadow application.
        android.widget.PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View keys = popup.getContentView();
        click(keys, "5");
        click(keys, "#");
        // Keys are found by label anywhere in the popup; the content view's first child shows the
        // digits sent, in order.
        assertEquals("5#", ((TextView) ((ViewGroup) keys).getChildAt(0)).getText().toString());
    }

    @Test
    public void addCallSwapMergeAndParticipantList() {
        CallActivity screen = dial("2000");
        final Call bob = calls.getCurrentCall();
        final List<String> status = new ArrayList<String>();
        ((TextView) screen.findViewById(R.id.tv_call_status)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) {
                status.add(s.toString());
            }
        });
        function(screen, R.string.new_call);
        // Request code 1 is the new-call mode, and pick -1 means no dialog entry is chosen.
        choose(screen, 1, "3000", -1);
        await("the second call answered, the first waits", () -> calls.getCurrentCall() != bob && calls.getCurrentCall().isAccepted()
                && screen.findViewById(R.id.waiting_calls_layout).getVisibility() == View.VISIBLE);
        assertTrue(status.toString(), status.contains("Ringing…"));
        final Call carol = calls.getCurrentCall();

        ((ViewGroup) screen.findViewById(R.id.waiting_calls_layout)).getChildAt(0).performClick();
        await("swapped", () -> calls.getCurrentCall() == bob && !bob.isOnHold());

        function(screen, R.string.btn_call_merge_value);
        await("merged", () -> calls.getCurrentCall() != null && calls.getCurrentCall().isConference()
                && !controller.hasBackgroundCalls());
        // After the merge, the call bar shows the participant count in parentheses, and its list
        // dialog holds one entry per party.
        await("the bar shows the count", () -> "(2)".equals(text(screen, R.id.participant_count)));
        screen.findViewById(R.id.call_bar).performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        assertEquals(2, ((android.app.AlertDialog) list).getListView().getAdapter().getCount());

        function(screen, R.string.btn_call_add_participant);
        // Request code 4 adds a participant; the count rising to three shows that the new number
        // joined the conference.
        choose(screen, 4, "4000", -1);
        await("a third party joins", () -> "(3)".equals(text(screen, R.id.participant_count)));
    }

    @Test
    public void chooserRefusesTheCurrentCalleeAndAnEmptyNumber() {
        CallActivity screen = dial("2000");
        function(screen, R.string.new_call);
        // Takes the new-call request by hand rather than through choose, so the chooser can first
        // be tried with nothing typed.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        IncallContactChooserActivity chooser = Robolectric.buildActivity(IncallContactChooserActivity.class,
                request.intent).setup().get();
        chooser.findViewById(R.id.voice_button).performClick();
        assertEquals(chooser.getString(R.string.numberremind), ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());

        // Handing back the number already in the call is refused by the screen with a toast,
        // leaving one call.
        handBack(screen, request, chooser, "2000", -1);
        assertEquals(screen.getString(R.string.operation_not_allowed_for_the_same_caller),
                ShadowToast.getTextOfLatestToast());
        assertEquals(1, calls.getCalls().size());
    }

    @Test
    public void directTransferHandsTheCallOver() {
        CallActivity screen = dial("2000");
        function(screen, R.string.transfer);
        // Request code 2 is transfer; the chooser then shows a dialog, and entry 1 gives the
        // direct transfer that ends the call here.
        choose(screen, 2, "3000", 1);
        await("transferred", () -> !controller.isCurrentlyCalling());
    }

    @Test
    public void talkFirstTransferIsCompletedFromTheScreen() {
        CallActivity screen = dial("2000");
        function(screen, R.string.transfer);
        // Entry 0 of the same dialog starts talk-first: a new call is placed and answered while
        // the transfer controls show, and complete finishes the transfer.
        choose(screen, 2, "3000", 0);
        await("talking to the new party", () -> controller.hasTransferTalkFirstCalls()
                && calls.getCurrentCall().isAccepted()
                && screen.findViewById(R.id.transferCallControls).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.btn_transfer_complete).performClick();
        await("transferred", () -> !controller.isCurrentlyCalling());
    }

    @Test
    public void transferToTheBackgroundCall() {
        CallActivity screen = dial("2000");
        function(screen, R.string.new_call);
        choose(screen, 1, "3000", -1);
        await("two calls", () -> controller.hasBackgroundCalls() && calls.getCurrentCall().isAccepted());
        function(screen, R.string.transfer);
        // With two calls up, transfer opens a list dialog rather than a chooser, and entry 0 is
        // picked from it.
        pickFromDialog(0);
        await("transferred", () -> !controller.isCurrentlyCalling());
    }

    @Test
    public void conferenceAddsTheChosenNumber() {
        CallActivity screen = dial("2000");
        function(screen, R.string.conference);
        // Request code 3 is conference.
        choose(screen, 3, "3000", -1);
        await("conference", () -> calls.getCurrentCall() != null && calls.getCurrentCall().isConference());
    }

    @Test
    public void videoCallShowsTheOverlayWhoseGridButtonsHaveIcons() {
        licenseVideo();
        CallActivity screen = dial("2000");
        function(screen, R.string.btn_call_add_video);
        await("the overlay", () -> screen.findViewById(R.id.videoGridControls) != null);
        // The pixel at the avatar's centre must be black, showing that the video layer is drawn
        // over the voice call's avatar.
        View avatar = screen.findViewById(R.id.icon_avatar);
        assertEquals("the video covers the voice controls", Color.BLACK,
                drawnAt(avatar, avatar.getWidth() / 2, avatar.getHeight() / 2));
        View grid = screen.findViewById(R.id.videoGridControls);
        for (int id : new int[] {R.id.button1, R.id.button2, R.id.button3, R.id.button4}) {
            ImageView icon = (ImageView) grid.findViewById(id).findViewById(R.id.icon);
            assertEquals(View.VISIBLE, icon.getVisibility());
            assertNotNull(icon.getDrawable());
        }
        // Made anew, the screen shows the overlay again, and its end button still ends the call.
        CallActivity turned = shown.recreate().get();
        await("the overlay again", () -> turned.findViewById(R.id.btn_video_call_popup_end) != null);
        turned.findViewById(R.id.btn_video_call_popup_end).performClick();
        await("hung up", () -> !controller.isCurrentlyCalling());
    }

    @Test
    public void aRemoteVideoInviteAsksOnlyWithTheLicenceAndVoiceOnlyEndsTheVideo() throws InterruptedException {
        CallActivity screen = dial("2000");
        Call call = calls.getCurrentCall();
        // Without the video licence, the invite must be refused with no dialog. Nothing can be
        // awaited, so a fixed real-time wait and an idle come before the check.
        app.getTPJniManager().onVideoInvite(call.getId());
        Thread.sleep(300);
        idle();
        assertEquals("refused unasked", null, ShadowDialog.getLatestDialog());
        assertFalse(call.isVideo());

        licenseVideo();
        app.getTPJniManager().onVideoInvite(call.getId());
        await("the user is asked", () -> ShadowDialog.getLatestDialog() != null);
        // android.R.id.button1 is the dialog's positive button, and pressing it must turn the call
        // into video.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        await("video, with its overlay", () -> call.isVideo() && screen.findViewById(R.id.videoGridControls) != null);

        function(screen, R.string.video_menu_title_voiceonly);
        await("audio again", () -> !call.isVideo() && screen.findViewById(R.id.videoGridControls) == null);
    }

    @Test
    public void recordingShowsTheSecurityBanner() {
        // The mode arrives as XML through the JNI callback, and the manager then reports recording
        // enabled.
        app.getTPJniManager().onCallRecordingModeChanged("<recording><mode>always</mode></recording>");
        await("recording on", () -> CallRecordingManager.getInstance().isCallRecordingEnabled());
        CallActivity screen = dial("2000");
        await("the banner shows", () -> screen.findViewById(R.id.recording_state) != null
                && screen.findViewById(R.id.recording_state).isShown());
        // The record button turns recording on and the pause button toggles between paused and on,
        // each reflected at once in the banner text.
        screen.findViewById(R.id.recording_button).performClick();
        assertEquals(screen.getString(R.string.recording_on), text(screen, R.id.recording_state));
        screen.findViewById(R.id.recording_pause_button).performClick();
        assertEquals(screen.getString(R.string.recording_paused), text(screen, R.id.recording_state));
        screen.findViewById(R.id.recording_pause_button).performClick();
        assertEquals(screen.getString(R.string.recording_on), text(screen, R.id.recording_state));
        // The stack pauses the recording on its own thread; the banner follows.
        Thread stack = new Thread(() -> app.getTPJniManager().onRecordingPaused());
        // onRecordingPaused runs on a thread of its own, and the await needs both that thread
        // finished and the banner showing paused.
        stack.start();
        await("paused by the stack", () -> !stack.isAlive()
                && screen.getString(R.string.recording_paused).equals(text(screen, R.id.recording_state)));
    }

    /** A Bluetooth adapter with a headset connected. */
    private void connectHeadset() {
        // Together these make a connected headset visible: the Bluetooth system feature, an
        // enabled adapter, and a headset profile proxy with one connected device.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        shadowOf(headset).addConnectedDevice(adapter.getRemoteDevice("00:11:22:33:44:55"));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
    }

    /** A camera and the video licence; the test's end clears the licence. */
    private static void licenseVideo() {
        // Registers camera 0 so that a camera exists; the licence singleton keeps its value until
        // @After clears it.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        LicenseManager.getInstance().setLicense("broadtouch business communicator mobile - video");
    }

    /** Dials as the dial pad does and opens the call screen on the intent, once answered. */
    private CallActivity dial(String number) {
        new CallHelper(app).makeVoiceCall(number, CallSettings.OUTGOING_CALL_VOIP);
        final CallActivity screen = open();
        await("answered", () -> screen.findViewById(R.id.tv_call_clock).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** Raises an incoming call as the stack does and opens the call screen on its intent. */
    private CallActivity ring(int id, String user) {
        app.getTPJniManager().onIncomingCall(id, "", user, user, "localhost", false);
        app.getTPJniManager().startRing();
        final CallActivity screen = open();
        await("ringing", () -> screen.findViewById(R.id.incomingCallControls).getVisibility() == View.VISIBLE);
        return screen;
    }

    /** Raises a second incoming call as the stack does and hands its intent to the open call screen. */
    private void waiting(int id, String user) {
        app.getTPJniManager().onIncomingCall(id, "", user, user, "localhost", false);
        app.getTPJniManager().startRing();
        shown.newIntent(callIntent());
        CallActivity screen = shown.get();
        // Also requires the shown caller name to change, so the screen is known to display the new
        // call rather than the first.
        await("ringing", () -> screen.findViewById(R.id.incomingCallControls).getVisibility() == View.VISIBLE
                && user.equals(text(screen, R.id.tv_call_displayname)));
    }

    private CallActivity open() {
        // setup runs create, start, resume and visible, so the screen is laid out, and its
        // controller is kept in shown.
        shown = Robolectric.buildActivity(CallActivity.class, callIntent()).setup();
        return shown.get();
    }

    private Intent callIntent() {
        final Intent[] intent = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each call consumes one; the
        // one-element array lets the lambda store it.
        await("call intent", () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        // Fails if any activity other than CallActivity was started.
        assertEquals(CallActivity.class.getName(), intent[0].getComponent().getClassName());
        return intent[0];
    }

    /**
     * The text's colour stands out (contrast ratio of 4.5 or more) from what the screen draws at
     * the end of its line, where the text is short of it.
     */
    private static void assertReadable(Activity screen, int id) {
        TextView text = (TextView) screen.findViewById(id);
        int behind = drawnAt(text, text.getWidth() - 1, text.getHeight() / 2);
        int colour = text.getCurrentTextColor();
        // Blends the text colour onto that background per channel by its alpha before comparing,
        // so a translucent colour is judged as drawn.
        double alpha = Color.alpha(colour) / 255.0;
        double[] lit = new double[2];
        // Shifts 0, 8 and 16 take blue, green and red, weighted 0.0722, 0.7152 and 0.2126 to give
        // relative luminance; lit[0] is the text's and lit[1] the background's.
        for (int shift = 0; shift <= 16; shift += 8) {
            double back = (behind >> shift & 0xFF) / 255.0;
            double front = alpha * (colour >> shift & 0xFF) / 255.0 + (1 - alpha) * back;
            double weight = shift == 0 ? 0.0722 : shift == 8 ? 0.7152 : 0.2126;
            lit[0] += weight * linear(front);
            lit[1] += weight * linear(back);
        }
        // Contrast ratio is (lighter + 0.05) / (darker + 0.05): white on black gives 1.05 / 0.05 =
        // 21, and identical colours give 1.
        double ratio = (Math.max(lit[0], lit[1]) + 0.05) / (Math.min(lit[0], lit[1]) + 0.05);
        assertTrue(text.getText() + " on " + Integer.toHexString(behind) + ": " + ratio, ratio >= 4.5);
    }

    /** The colour the screen draws at the point x, y of the view. */
    private static int drawnAt(View view, int x, int y) {
        // Idles first so pending layout and state changes are drawn, then renders the whole root
        // into an ARGB bitmap.
        idle();
        View root = view.getRootView();
        Bitmap drawn = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(drawn));
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // getLocationInWindow gives the view's offset in the root's coordinates, and a point
        // outside the bitmap makes getPixel throw.
        return drawn.getPixel(at[0] + x, at[1] + y);
    }

    private static double linear(double channel) {
        // Converts a gamma-encoded channel in 0..1 to linear light: 0.02 gives 0.02 / 12.92 ≈
        // 0.00155, and 0.5 gives (0.555 / 1.055)^2.4 ≈ 0.214.
        return channel <= 0.03928 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }

    /**
     * Runs a call function from its grid button, or else from the overflow menu (opened from the
     * video overlay's grid when it shows), by its title.
     */
    private void function(Activity screen, int title) {
        View button = grid(screen, title);
        // Whether the video overlay is present decides where the overflow opens from when no grid
        // button has the title.
        View overlay = screen.findViewById(R.id.videoGridControls);
        if (button != null) {
            button.performClick();
        } else {
            (overlay != null ? overlay.findViewWithTag(13) : screen.findViewById(R.id.callOverflow)).performClick();
            idle();
            ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.callOverflowFragmentContainer))
                    .findViewById(android.R.id.list);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Matches entries on their displayed title against the resource string, and clicks
                // each matching entry.
                if (((DialogListItem) list.getAdapter().getItem(i)).getTitle().equals(screen.getString(title))) {
                    list.performItemClick(null, i, i);
                }
            }
        }
        // Runs the work the click posted, so the caller sees the result.
        idle();
    }

    private static View grid(Activity screen, int title) {
        return grid(screen, screen.getString(title));
    }

    /** The grid button (a row's icon and title) with this title, or null. */
    private static View grid(Activity screen, String title) {
        // Expects gridControls to hold rows of ViewGroup buttons, each with its title TextView at
        // child 1; other shapes throw ClassCastException.
        ViewGroup rows = (ViewGroup) screen.findViewById(R.id.gridControls);
        for (int i = 0; i < rows.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                ViewGroup button = (ViewGroup) row.getChildAt(j);
                if (title.equals(((TextView) button.getChildAt(1)).getText().toString())) {
                    return button;
                }
            }
        }
        return null;
    }

    /**
     * Takes the chooser the screen started, checks its mode, keys the number on its dial pad tab,
     * picks the entry pick of the dialog it may show, and hands its result to the screen.
     */
    private void choose(CallActivity screen, int requestCode, String number, int pick) {
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // The chooser's mode travels in the extra requestCode, which reads -1 when missing, so a
        // wrong or absent mode fails.
        assertEquals(requestCode, request.intent.getIntExtra("requestCode", -1));
        IncallContactChooserActivity chooser = Robolectric.buildActivity(IncallContactChooserActivity.class,
                request.intent).setup().get();
        handBack(screen, request, chooser, number, pick);
    }

    private void handBack(CallActivity screen, ShadowActivity.IntentForResult request,
            IncallContactChooserActivity chooser, String number, int pick) {
        ((EditText) chooser.findViewById(R.id.digitsText)).setText(number);
        // The voice button submits the typed number, and a non-negative pick answers the dialog it
        // may raise.
        chooser.findViewById(R.id.voice_button).performClick();
        idle();
        if (pick >= 0) {
            pickFromDialog(pick);
        }
        assertTrue(chooser.isFinishing());
        // Delivers the chooser's result code and data to the screen as an activity result, then
        // idles so the screen acts on it.
        shadowOf(screen).receiveResult(request.intent, shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        idle();
    }

    /** Picks an entry of the list the latest dialog shows. */
    private static void pickFromDialog(int position) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Takes the first ListView in the dialog's view tree; find returns null when there is
        // none, and the click then throws NullPointerException.
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        list.performItemClick(null, position, position);
        idle();
    }

    private static void click(View view, String label) {
        // Clicks every clickable TextView in the tree whose text equals the label, Buttons
        // included since they extend TextView; non-clickable matches are skipped.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString()) && view.isClickable()) {
            view.performClick();
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                click(((ViewGroup) view).getChildAt(i), label);
            }
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // Runs the tasks due on the main looper, including those just posted.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
