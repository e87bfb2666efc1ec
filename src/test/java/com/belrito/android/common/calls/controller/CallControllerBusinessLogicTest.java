package com.belrito.android.common.calls.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.belrito.android.common.activity.SignInTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.xmpp.XMPPContact;
import com.welmelin.android.common.ui.setting.CallSettings;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Calls through the call controller as the application creates it, over the native stack
 * stand-in: the stand-in answers outgoing calls and the tests raise incoming calls through
 * TPJniManager's callbacks, as the stack does.
 */
@RunWith(RobolectricTestRunner.class)
public class CallControllerBusinessLogicTest {

    private ClientCommonApplication app;
    private CallControllerBusinessLogic controller;
    private SipCallManager calls;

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
    public void callersWhoGiveUpAtOnceLeaveNoCallRinging() {
        for (int id = 301; id <= 320; id++) {
            app.getTPJniManager().onIncomingCall(id, "", "bob", "bob", "localhost", false);
            app.getTPJniManager().onCallTerminated(id);
        }
        app.getTPJniManager().onIncomingCall(330, "", "carol", "carol", "localhost", false);
        await("the next call rings", () -> calls.getCall(330) != null);
        assertEquals(1, calls.getCalls().size());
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

    /** Dials the number as the dial pad does and opens the call screen on it, once answered. */
    private void dialAndAnswer(String number) {
        new CallHelper(app).makeVoiceCall(number, CallSettings.OUTGOING_CALL_VOIP);
        final Call call = openCallScreen();
        await("answered", () -> call.isAccepted()
                && controller.getCallState() == CallControllerBusinessLogic.CALLSTATUS_INCALL);
    }

    /** Raises an incoming call as the stack does and opens the call screen on it. */
    private void ring(int id, String user) {
        app.getTPJniManager().onIncomingCall(id, "", user, user, "localhost", false);
        app.getTPJniManager().startRing();
        assertEquals(id, openCallScreen().getId());
    }

    /** Takes the call intent the controller sent and starts the call as CallFragment does. */
    private Call openCallScreen() {
        final Intent[] intent = new Intent[1];
        await("call intent", () -> (intent[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("action_voice_call", intent[0].getAction());
        int id = intent[0].getIntExtra(SipCallManager.EXTRA_CALL_ID, -1);
        controller.startCall(id);
        return calls.getCall(id);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
