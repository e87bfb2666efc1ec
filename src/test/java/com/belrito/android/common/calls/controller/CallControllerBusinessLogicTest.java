package com.belrito.android.common.calls.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belrito.android.common.activity.SignInTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.xmpp.XMPPContact;
import com.welmelin.android.common.ui.setting.CallSettings;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls through the call controller as the application creates it, over the native stack
 * stand-in: the stand-in answers outgoing calls and the tests raise incoming calls and video
 * invites through TPJniManager's callbacks, as the stack does. A recording call screen stands for
 * CallFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControllerBusinessLogicTest {

    private static final String VIDEO_LICENSE = "broadtouch business communicator mobile - video";

    private ClientCommonApplication app;
    private CallControllerBusinessLogic controller;
    private SipCallManager calls;
    private final CallScreen screen = new CallScreen();

    @Before
    public void signIn() {
        app = (ClientCommonApplication) RuntimeEnvironment.getApplication();
        signInSip(app);
        controller = app.getCallControllerBusinessLogic();
        calls = app.getSipCallManager();
    }

    /**
     * Signs alice in to SIP on the stack stand-in as the login does, the configuration handed to
     * the call controller.
     */
    public static void signInSip(ClientCommonApplication app) {
        UCConfiguration configuration = new UCConfiguration();
        configuration.setSipCredentials("alice", "secret", "localhost");
        app.setUCConfiguration(configuration);
        app.getCallControllerBusinessLogic().updateConfiguration(configuration,
                app.getFeatureAccessCodes().hasCallParkFACs());
        assertTrue(app.getConnectionManager().connectSip());
        await("SIP registered", () -> app.isSipConnected());
    }

    @After
    public void clearLicence() {
        LicenseManager.getInstance().setLicense(null);
    }

    @Test
    public void outgoingCallIsAnsweredTimedAndHungUp() {
        Call call = dial("bob");
        await("answered", () -> controller.getCallState() == CallControllerBusinessLogic.CALLSTATUS_INCALL);
        assertTrue(call.isAccepted());
        assertTrue(screen.events.contains("callEstablished"));
        await("the clock ticks", () -> screen.times.size() >= 2);

        controller.endCall();
        await("hung up", () -> screen.events.contains("onLastCallTerminated"));
        assertFalse(controller.isCurrentlyCalling());
        int ticks = screen.times.size();
        sleep(1200);
        assertEquals("the clock stopped", ticks, screen.times.size());
    }

    @Test
    public void incomingCallIsAnsweredOrDeclined() {
        ring(101, "bob");
        controller.acceptIncomingAudioCall();
        await("answered", () -> controller.getCallState() == CallControllerBusinessLogic.CALLSTATUS_INCALL);
        assertTrue(calls.getCall(101).isAccepted());
        controller.endCall();
        await("hung up", () -> !controller.isCurrentlyCalling());

        ring(102, "carol");
        screen.events.clear();
        controller.declineIncomingCall();
        assertNull(calls.getCall(102));
        assertFalse(controller.isCurrentlyCalling());
        assertTrue(screen.events.contains("onLastCallTerminated"));
    }

    @Test
    public void callIsHeldAndResumed() {
        Call call = dialAndAnswer("bob");
        controller.toggleHold();
        assertEquals(CallControllerBusinessLogic.CALLSTATUS_ONHOLD, controller.getCallState());
        assertTrue(call.isOnHold());
        await("the stack confirms the hold", () -> screen.events.contains("updateCallHoldAndVideoButtons"));

        controller.toggleHold();
        assertEquals(CallControllerBusinessLogic.CALLSTATUS_INCALL, controller.getCallState());
        assertFalse(call.isOnHold());
        assertTrue(screen.events.contains("onCallStatusResume"));
    }

    @Test
    public void swapMovesBetweenTwoCalls() {
        Call first = dialAndAnswer("bob");
        Call second = dialAndAnswer("carol");
        assertTrue(first.isOnHold());
        assertEquals(first, controller.getBackgroundCall());

        controller.swapCalls();
        await("swapped", () -> calls.getCurrentCall() == first && !first.isOnHold());
        assertTrue(second.isOnHold());
        assertEquals(second, controller.getBackgroundCall());
        assertEquals(CallControllerBusinessLogic.CALLSTATUS_INCALL, controller.getCallState());
    }

    @Test
    public void blindTransferHandsTheCallOver() {
        dialAndAnswer("bob");
        controller.startDirectTransfer("carol");
        await("transferred", () -> screen.events.contains("onLastCallTerminated"));
        assertFalse(controller.isCurrentlyCalling());
    }

    @Test
    public void mergeJoinsTheCallsIntoAConference() {
        Call first = dialAndAnswer("bob");
        Call second = dialAndAnswer("carol");
        controller.mergeCalls();
        await("merged", () -> second.isConference() && calls.getCall(first.getId()) == null);
        assertEquals(second, controller.getConfCall());
        assertFalse(controller.hasBackgroundCalls());
        assertEquals(2, second.getRemoteContactInfosList().size());
    }

    @Test
    public void videoIsAddedAndRemovedAndARemoteUpgradeNeedsTheLicence() {
        Call call = dialAndAnswer("bob");
        assertTrue(controller.canAddVideo());
        controller.addVideo();
        await("video added", () -> call.isVideo() && screen.events.contains("sendShowVideoCallOverlayMessage"));
        assertFalse(controller.canAddVideo());

        controller.executeRemoveVideo();
        await("back to audio", () -> !call.isVideo() && screen.events.contains("onVideoRemoved"));

        // Without a video licence the stack's invite is refused unasked.
        app.getTPJniManager().onVideoInvite(call.getId());
        sleep(300);
        assertNull(screen.upgrade);
        assertFalse(call.isVideo());

        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        LicenseManager.getInstance().setLicense(VIDEO_LICENSE);
        app.getTPJniManager().onVideoInvite(call.getId());
        await("the user is asked", () -> screen.upgrade != null);
        screen.upgrade.acceptVideoUpgrade();
        await("upgraded", () -> call.isVideo() && calls.isVideoCall());
    }

    @Test
    public void answeringStopsTheIncomingCallTimeout() {
        answerThenLetAWaitingCallRing(101, () -> controller.acceptIncomingAudioCall());
        controller.endCall(101);
        await("first call over", () -> !controller.isCurrentlyCalling());
        answerThenLetAWaitingCallRing(103, () -> controller.acceptIncomingVideoCall());
    }

    /**
     * Answers the call id, lets 30 s pass, rings a second call and checks that only that call's
     * own 60 s timeout declines it.
     */
    private void answerThenLetAWaitingCallRing(int id, Runnable answer) {
        ring(id, "bob");
        answer.run();
        await("answered", () -> controller.getCallState() == CallControllerBusinessLogic.CALLSTATUS_INCALL);
        idle(Duration.ofSeconds(30));

        ring(id + 1, "carol");
        idle(Duration.ofSeconds(31));
        assertNotNull("the waiting call rings on", calls.getCall(id + 1));
        idle(Duration.ofSeconds(30));
        assertNull("its own timeout declined it", calls.getCall(id + 1));
        assertTrue(calls.getCall(id).isAccepted());
    }

    @Test
    public void leavingAChatThatNoCallHoldsUpdatesTheCallPages() {
        dialAndAnswer("bob");
        final int[] updates = new int[1];
        controller.setCommunicationEventsListener(new CommunicationEventsListener() {
            @Override
            public void onCallsUpdated() {
                updates[0]++;
            }

            @Override
            public void onCallEnded() {
            }
        });
        controller.removeChatBeanForCall(new SingleChatBean(new XMPPContact("dave@localhost", "Dave")));
        assertEquals(1, updates[0]);
    }

    /**
     * Dials the number as the dial pad does. The first call opens the call screen through the call
     * intent; a second one is added to the screen already open.
     */
    private Call dial(String number) {
        final Call before = calls.getCurrentCall();
        new CallHelper(app).makeVoiceCall(number, CallSettings.OUTGOING_CALL_VOIP);
        if (before == null) {
            return openCallScreen();
        }
        await("second call placed", () -> calls.getCurrentCall() != null && calls.getCurrentCall() != before);
        return calls.getCurrentCall();
    }

    private Call dialAndAnswer(String number) {
        final Call call = dial(number);
        await("answered", () -> call.isAccepted() && calls.getCurrentCall() == call
                && controller.getCallState() == CallControllerBusinessLogic.CALLSTATUS_INCALL);
        return call;
    }

    /** Raises an incoming call as the stack does and opens the call screen on it. */
    private void ring(int id, String user) {
        app.getTPJniManager().onIncomingCall(id, "", user, user, "localhost", false);
        app.getTPJniManager().startRing();
        assertEquals(id, openCallScreen().getId());
    }

    /** Takes the call intent the controller sent and attaches the screen as CallFragment does. */
    private Call openCallScreen() {
        final Intent[] intent = new Intent[1];
        await("call intent", () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("action_voice_call", intent[0].getAction());
        int id = intent[0].getIntExtra(SipCallManager.EXTRA_CALL_ID, -1);
        controller.setCallEventsListener(screen);
        controller.startCall(id);
        return calls.getCall(id);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }


    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Records what the controller tells the call screen. */
    private static class CallScreen implements CallEventsListener {
        final List<String> events = new CopyOnWriteArrayList<String>();
        final List<String> times = new CopyOnWriteArrayList<String>();
        volatile VideoUpgradeListener upgrade;

        @Override public void sendRemoveCallOverflowMessage() { }
        @Override public void onCallStatusCallingOrRinging(boolean isIncoming, Call currentCall) { events.add("onCallStatusCallingOrRinging"); }
        @Override public void onCallStatusResume(boolean endCall) { events.add("onCallStatusResume"); }
        @Override public void onCallStatusIncall() { events.add("onCallStatusIncall"); }
        @Override public void onCallStatusHold(boolean hold) { events.add("onCallStatusHold"); }
        @Override public void onTimeChanged(String time) { if (!times.contains(time)) { times.add(time); } }
        @Override public void onCallStatusEndRequested() { events.add("onCallStatusEndRequested"); }
        @Override public void onCallNoLongerValid() { events.add("onCallNoLongerValid"); }
        @Override public void updateCallsUI(Call call, boolean incoming) { }
        @Override public void offerCloseVideo() { }
        @Override public void createVideoAcceptDialog(Call call, VideoUpgradeListener listener) { upgrade = listener; }
        @Override public void dismissCallOperationSpinner() { }
        @Override public void rebuildBackgroundCalls(Call call) { }
        @Override public void updateBackgroundView(Call call1, Call call2) { }
        @Override public void updateAudioSourceUI() { }
        @Override public void updateCallHoldAndVideoButtons(Call call) { events.add("updateCallHoldAndVideoButtons"); }
        @Override public void refreshCallFunctions() { }
        @Override public void onLastCallTerminated(boolean isVideo) { events.add("onLastCallTerminated"); }
        @Override public void onVideoRemoved(Call call) { events.add("onVideoRemoved"); }
        @Override public void onSpeakerPhoneSwitched(boolean on) { }
        @Override public void downgradedToAudio() { events.add("downgradedToAudio"); }
        @Override public void dismissVideoWariningDialogs() { }
        @Override public void updateCallQuality(int quality, boolean incoming) { }
        @Override public void sendShowVideoCallOverlayMessage() { events.add("sendShowVideoCallOverlayMessage"); }
        @Override public void updateDebugText(String text) { }
        @Override public void updateMuteUIControls(boolean otherCallMute) { }
        @Override public void updateVideoLayout(Call incomingCall) { }
        @Override public void removeVideoLayout() { }
        @Override public void callEstablished(Call call, boolean hasBackgroundCalls) { events.add("callEstablished"); }
    }
}
