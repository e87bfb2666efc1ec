/*
 * Keeps the set of SIP calls and the id of the one treated as current, turns user actions into
 * requests to the native engine manager, and turns engine callbacks back into call state changes
 * and UI listener events. Calls live in a CallInfoHolder, most queries run under this object's
 * monitor, and currentCallId decides which call hold, mute, DTMF, video and transfer act on.
 * Actions that must first hold the current call install a holdListener, ask the engine to hold,
 * and continue on a fresh thread once the result arrives. Ringtone work is guarded by a separate
 * ReentrantLock, and Bluetooth routing is created lazily when a call starts and torn down by
 * resetBluetooth.
 */
package com.belrito.android.common.sip;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.Ringtone;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.belrito.android.common.bluetooth.BluetoothHandler;
import com.belrito.android.common.bluetooth.BluetoothManager;
import com.belrito.android.common.bluetooth.BluetoothReceiver;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallInfoHolder;
import com.belrito.android.common.configuration.TestNumber;
import com.belrito.android.common.contacts.CallInfoLoader;
import com.belrito.android.common.jni.SipCallJniCallbacks;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.listener.CallInfoUpdateListener;
import com.belrito.android.common.listener.OperationListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.module.SecurityClassificationManager;
import com.belrito.android.common.task.CallTonePlayer;
import com.belrito.android.common.webrtc.WebRtcMediaListener;
import com.belrito.android.mtas.MTASDBAdapter;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.welmelin.android.common.GSMCallStateHandler;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * SipCallManager manages the different actions with calls.
 */
public class SipCallManager implements SipCallJniCallbacks {

    public static final String TAG = Log.getTagClient(SipCallManager.class);
    /**
     * Constant setted to _currentCallId_ when there is no current call.
     */
    public static final int NO_CURRENT_CALL_ID = -1;
    /**
     * Milliseconds slept before each queued DTMF string in dialDTMFSequence, so a list of three
     * strings takes at least nine seconds to dial.
     */
    private static final int CONFERENCE_PIN_WAIT = 3000;
    /**
     * A held call count at or above this makes hasReachedMaxNumberOfCalls true, which
     * onIncomingCall uses to reject further incoming calls.
     */
    private static final int MAX_SUPPORTED_CALLS_COUNT = 2;

    public static final String EXTRA_CALL_ID = "EXTRA_CALL_ID";

    /**
     * Last ringtone obtained by startRingtone; it is read and changed only while ringtoneLock is
     * held.
     */
    private Ringtone ringtone;
    private CallInfoHolder callHolder;
    /**
     * Listener for the pending hold result; each hold-first action replaces it, so only the newest
     * one is kept in this field.
     */
    private OperationListener holdListener;
    private TPJniManager jniManager;
    private ClientCommonApplication app;
    private SipEventsListener sipEventsListener;
    /**
     * Serialises startRingtone and stopRingtone apart from the object monitor, so ringtone work
     * that sleeps does not block the synchronized call queries.
     */
    private ReentrantLock ringtoneLock;
    private WebRtcMediaListener mediaListener;
    /**
     * Created by startRingtone for a waiting call or by startRingBack when absent; stopRingtone
     * stops whatever tone it is playing.
     */
    private CallTonePlayer callTonePlayer;

    /**
     * The three Bluetooth objects are created together by initBluetooth; resetBluetooth clears
     * only bluetoothManager, which is the field other code tests for null.
     */
    private BluetoothManager bluetoothManager;
    private BluetoothHandler bluetoothHandler;
    private BluetoothReceiver bluetoothReceiver;

    /**
     * Registered as the media button receiver in initBluetooth and unregistered in resetBluetooth.
     */
    private ComponentName remoteControlResponder;
    private AudioManager audioManager;

    /**
     * Id of the call that user actions target; it stays NO_CURRENT_CALL_ID while a first incoming
     * call rings unanswered and when no call is held.
     */
    private int currentCallId = NO_CURRENT_CALL_ID;

    /**
     * Takes the engine manager and the audio service from the application singleton, so that
     * singleton must exist before construction; no Bluetooth objects are made here.
     */
    public SipCallManager() {
        this.app = ClientCommonApplication.getInstance();
        this.callHolder = new CallInfoHolder();
        this.jniManager = app.getTPJniManager();
        this.ringtoneLock = new ReentrantLock();
        this.audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * True as soon as any call is held, including one that is still ringing or dialling, not only
     * answered calls.
     */
    public synchronized boolean isCurrentlyCalling() {
        return !callHolder.getCallsList().isEmpty();
    }

    public void setUIListener(SipEventsListener sipEventsListener) {
        this.sipEventsListener = sipEventsListener;
    }

    /**
     * Clears the listener only when the caller passes the one currently set, so a screen that was
     * already replaced cannot detach its successor.
     */
    public void removeUIListener(SipEventsListener sipEventsListener) {
        if (this.sipEventsListener != null && this.sipEventsListener.equals(sipEventsListener)) {
            Log.d(TAG, "[videocall] removeUIListener hash: " + sipEventsListener.hashCode());
            this.sipEventsListener = null;
        }
    }

    /**
     * Marks an accepted call terminated, drops it from the holder and, if it was current, promotes
     * another call. Nothing is sent to the engine here; callers do that themselves.
     */
    public synchronized void endCall(int callId) {
        Call endedCall = getCall(callId);
        if (endedCall != null && endedCall.isAccepted()) {
            endedCall.terminateCall();
        }
        callHolder.removeCall(callId);
        // Example: with calls 3 and 5 held and 5 current, ending 5 makes 3 current; ending 3
        // instead leaves 5 current.
        if (currentCallId == callId) {
            changeCurrentCallId();
        }
    }

    /**
     * Passes NO_CURRENT_CALL_ID as the second call id, so the transfer names only the target URI
     * and no other local call.
     */
    public void transferCurrentCall(String sipUri) {
        jniManager.transferCall(currentCallId, NO_CURRENT_CALL_ID, sipUri);
    }

    /**
     * Puts the call with the current callId on hold
     * 
     * @param callId
     *            id of the call that should be hold
     * @param operationListener
     *            callback to handle the result
     * @param isCurrentCall
     *            whether the call is the current call
     */
    private void explicitHold(final int callId, final OperationListener operationListener, final boolean isCurrentCall) {
        Log.d(TAG, "[videocall] explicitHold");
        // The listener is stored in holdListener and handed to the engine; each callback starts a
        // new thread, so the caller's work never runs on the thread that delivers the hold result.
        holdListener = new OperationListener() {
            @Override
            public void operationSuccessed() {
                new Thread("ExplicitHoldOperationSuccessThread") {
                    public void run() {
                        Log.d(TAG, "[videocall] operationSuccessed is called holdListener");
                        // Only for the current call is the local state marked held; for any other
                        // call the caller just gets the success.
                        if (isCurrentCall) {
                            onExplicitHoldSuccess(operationListener);
                        } else {
                            operationListener.operationSuccessed();
                        }
                    }
                }.start();
            }

            @Override
            public void operationFailed() {
                new Thread("ExplicitHoldOperationFailedThread") {
                    public void run() {
                        Log.d(TAG, "[videocall] onExplicitHoldFail is called");
                        operationListener.operationFailed();
                    }
                }.start();
            }
        };
        jniManager.holdCallWithListener(callId, holdListener);
    }

    private void onExplicitHoldSuccess(OperationListener operationListener) {
        Log.d(TAG, "[videocall] onExplicitHoldSuccess is called");
        // Marks whichever call is current when the result arrives as held, then reports success to
        // the caller.
        getCurrentCall().holdCall();
        operationListener.operationSuccessed();
    }

    /**
     * Rejects the incoming call.
     * 
     * @param callId
     *            id of the call to reject
     */
    public void rejectCall(int callId) {
        // Tells the engine first, then marks the local call terminated, because endCall terminates
        // only accepted calls; an unknown id still passes through endCall harmlessly.
        Log.d(TAG, "2call rejectCall");
        jniManager.rejectCall(callId);
        Call rejectedCall = getCall(callId);
        if (rejectedCall != null) {
            rejectedCall.terminateCall();
        }
        endCall(callId);
    }

    /**
     * Turns on the video in the current active call
     */
    public void addVideo() {
        // The receiving area is sent before the toggle thread starts, so the engine has a render
        // size for the video being added.
        setReceivingArea();
        new ToggleVideoThread(false, getCurrentCall().getId()).start();
    }

    /**
     * Remove video in the current active call
     */
    public void removeVideo() {
        // The local flag switches to audio at once, before the engine request runs on its own
        // thread.
        videoToAudio(currentCallId);
        new ToggleVideoThread(true, getCurrentCall().getId()).start();
    }

    /**
     * Hang-Up the current active call
     */
    public void hangupCall() {
        // Marking the call terminated first makes a repeated hang-up skip it through the
        // isTerminated check; the engine hang-up runs off the caller's thread.
        Call currentCall = getCurrentCall();
        if (currentCall != null && !currentCall.isTerminated()) {
            currentCall.terminateCall();
            new HangupThread(currentCall.getId(), currentCall.isConference()).start();
        }
    }

    /**
     * Same as the overload above but for any held call; unknown or already terminated ids do
     * nothing.
     */
    public void hangupCall(int callId) {
        Call call = getCall(callId);
        if (call != null && !call.isTerminated()) {
            call.terminateCall();
            new HangupThread(call.getId(), call.isConference()).start();
        }
    }

    /**
     * Builds a summary only for an accepted current call and leaves out each empty value, for
     * example "audio codec: A; video codec: V; resolution: R; frames per second: F; "; an audio
     * call with no codec gives an empty string, no accepted call gives null.
     */
    public String getCallSettingsInfo() {
        try {
            if (hasCurrentCall() && getCurrentCall().isAccepted()) {
                StringBuffer sb = new StringBuffer();
                String audioCodec = jniManager.getCallAudioCodec(currentCallId);
                if (!TextUtils.isEmpty(audioCodec)) {
                    sb.append("audio codec: " + audioCodec + "; ");
                }
                if (getCurrentCall().isVideo()) {
                    String videoCodec = jniManager.getCallVideoCodec(currentCallId);
                    if (!TextUtils.isEmpty(videoCodec)) {
                        sb.append("video codec: " + videoCodec + "; ");
                    }

                    String resolution = jniManager.getCallVideoResolution(currentCallId);
                    if (!TextUtils.isEmpty(resolution)) {
                        sb.append("resolution: " + resolution + "; ");
                    }

                    String fps = jniManager.getCallVideoFPS(currentCallId);
                    if (!TextUtils.isEmpty(fps)) {
                        sb.append("frames per second: " + fps + "; ");
                    }
                }
                return sb.toString();
            }
        } catch (Throwable e) {
            Log.e(TAG, "missing jni settings methods");
        }
        return null;
    }

    /**
     * Needs a current call; flips between hold and resume according to the call's local hold flag.
     */
    public void toggleHold() {
        if (getCurrentCall().isOnHold()) {
            resumeCurrentCall();
        } else {
            holdCurrentCall();
        }
    }

    /**
     * Let current active call on Hold
     */
    private void holdCurrentCall() {
        // The engine request runs on its own thread while the local state and the UI listener are
        // updated at once, without waiting for the engine's answer.
        new ToggleHoldThread(false, currentCallId).start();
        getCurrentCall().holdCall();
        if (sipEventsListener != null) {
            sipEventsListener.onExecuteCurrentCallHold();
        }
    }

    /**
     * Resume current active call
     */
    private void resumeCurrentCall() {
        // Mirror of holdCurrentCall; it is also reached from swapCall and
        // onConferenceCreateFailed.
        new ToggleHoldThread(true, currentCallId).start();
        getCurrentCall().resumeCall();
        if (sipEventsListener != null) {
            sipEventsListener.onExecuteCurrentCallResume();
        }
    }

    /**
     * Mutes the current active call
     */
    public void muteCall() {
        // The local flag is set first, then the engine is told, both for currentCallId; a current
        // call must exist.
        getCurrentCall().muteCall();
        jniManager.muteCall(currentCallId, true);
    }

    /**
     * Unmute the current active call
     */
    public void unmuteCall() {
        getCurrentCall().unmuteCall();
        jniManager.muteCall(currentCallId, false);
    }

    /**
     * Callers throughout treat a null result as no current call, which includes the
     * NO_CURRENT_CALL_ID case.
     */
    public synchronized Call getCurrentCall() {
        return callHolder.getCall(currentCallId);
    }

    /**
     * Counts calls rather than comparing ids, so any two held calls count even when neither is
     * current.
     */
    public synchronized boolean hasBackgroundCalls() {
        return callHolder.getCallsList().size() > 1;
    }

    /**
     * Any id other than the current one counts, including ids that are not held at all.
     */
    public synchronized boolean isBackgroundCall(int id) {
        return currentCallId != id;
    }

    /**
     * Builds a new list; when there is no current call every held call is returned.
     */
    public synchronized ArrayList<Call> getBackgroundCalls() {
        ArrayList<Call> backgroundCalls = new ArrayList<Call>();
        ArrayList<Call> allCalls = callHolder.getCallsList();
        Call currentCall = getCurrentCall();
        for (Call call : allCalls) {
            if (currentCall != null && currentCall.getId() == call.getId()) {
                continue;
            }
            backgroundCalls.add(call);
        }
        return backgroundCalls;
    }

    /**
     * Skips null entries and the current call; the first background conference found ends the
     * scan.
     */
    public synchronized boolean hasBackgroundConference() {
        ArrayList<Call> callList = callHolder.getCallsList();
        for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
            Call call = callList.get(i);
            if (call != null && call.getId() != currentCallId && call.isConference()) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasBackgroundVideoCall() {
        ArrayList<Call> callList = callHolder.getCallsList();
        for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
            Call call = callList.get(i);
            if (call != null && call.getId() != currentCallId && call.isVideo()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks the current call first, then the other calls only when more than one call is held.
     */
    public synchronized boolean hasTransferTalkFirstCalls() {
        if (getCurrentCall() != null && getCurrentCall().isTransferTalkFirst()) {
            return true;
        }
        if (hasBackgroundCalls()) {
            ArrayList<Call> callList = callHolder.getCallsList();
            for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
                Call call = callList.get(i);
                if (call != null && call.getId() != currentCallId && call.isTransferTalkFirst()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first conference in list order, whether it is current or in the background, or
     * null when there is none.
     */
    public synchronized Call getConfCall() {
        ArrayList<Call> callList = callHolder.getCallsList();
        for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
            Call call = callList.get(i);
            if (call != null && call.isConference()) {
                return call;
            }
        }
        return null;
    }

    /**
     * Accepts the incoming audio call received
     * 
     * @param callId
     *            id of the call to accept
     */
    public void acceptIncomingAudioCall(int callId) {
        Log.e(TAG, "[videocall] 2call acceptIncoming " + callId);
        // The call is made current before anything else, so getCurrentCall below and later user
        // actions target it.
        currentCallId = callId;
        // Communication mode is set before the engine accepts, so the call's audio starts in that
        // mode.
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        Call call = getCurrentCall();
        if (call != null) {
            // Logs the first remote contact's default number with type 64, but only when local
            // call logs are configured.
            addLocalCallLogIfNeeded(call.getRemoteContactInfosList().get(0).getDefaultNumber(), 64);
        }

        // An incoming video call answered as audio is marked audio locally before the engine
        // accepts it.
        if (call != null && call.isVideo()) {
            videoToAudio(callId);
        }

        jniManager.acceptIncomingAudioCall(callId);
        Log.e(TAG, "[videocall] 2call after acceptIncoming ");
    }

    public void acceptIncomingVideoCall(int callId) {
        Log.d(TAG, "[videocall] acceptIncomingVideoCall");
        currentCallId = callId;
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        Call call = getCurrentCall();
        if (call != null) {
            addLocalCallLogIfNeeded(call.getRemoteContactInfosList().get(0).getDefaultNumber(), 64);
        }

        // Unlike the audio path, the video path sends the receiving area before the engine accepts
        // the call.
        setReceivingArea();

        jniManager.acceptIncomingVideoCall(callId);
    }

    @Override
    public void onIncomingCallAcceptedSuccess(int callId) {
        Call call = getCall(callId);
        if (call != null) {
            call.startCall();

            if (sipEventsListener != null) {
                sipEventsListener.onCallEstablished(call);
            }
        }
    }

    /**
     * Try to stop the Ringtones.
     */
    public void stopRingtone() {
        Log.d(TAG, "[videocall] stopRingtone");
        // Stops both the ringtone and any tone player under ringtoneLock, so it cannot interleave
        // with startRingtone.
        ringtoneLock.lock();
        if (ringtone != null && ringtone.isPlaying()) {
            // A NullPointerException from stop is logged and ignored so execution still reaches
            // the unlock below.
            try {
                ringtone.stop();
            } catch (NullPointerException ex) {
                Log.e(TAG, "NullPointer in ringtone stop - should not cause harm", ex);
            }
        }
        if (callTonePlayer != null) {
            callTonePlayer.stopTone();
        }
        ringtoneLock.unlock();
    }

    /**
     * Start the ringtone if there is not another currently playing. Also the
     * method will check the phone ring settings. It should use bluetooth if
     * available and to not start something if the phone is in silent or
     * vibration mode.
     */
    public void startRingtone() {
        // Plays nothing while a mobile call is in progress, and returns before taking the lock.
        if (GSMCallStateHandler.getInstance().isGSMCallInProgress()) {
            return;
        }
        ringtoneLock.lock();
        try {
            // Pauses 200 ms while holding the lock before choosing what to play; an interrupt only
            // ends the pause early.
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        Log.d(TAG, "[bluetoothDevice] startRingtone");

        // A call in state 4 gets a fresh tone player with the waiting tone; a call in state 2 gets
        // the full ringtone, and only when none is already playing.
        if (hasWaitingCall()) {
            callTonePlayer = new CallTonePlayer(app);
            callTonePlayer.playWaitingTone();
        } else if (hasRingingCall()) {
            if (ringtone == null || !ringtone.isPlaying()) {
                ringtone = CallTonePlayer.getRingToneTypePhone(app);
                // Routing to Bluetooth can block for about a second in routeAudioToBluetooth and
                // runs before the check below, so its pending state is seen there.
                routeAudioToBluetooth();

                int ringerMode = audioManager.getRingerMode();
                // A pending route change counts as Bluetooth audio. The ringtone then plays on the
                // voice call stream in communication mode so it reaches the headset. Otherwise it
                // plays on the ring stream through the speaker only in normal ringer mode. Silent
                // and vibrate modes, and a device that gives no ringtone, play nothing.
                boolean isAudioOnBluetooth = bluetoothManager != null
                        && (bluetoothManager.isWaitingForAudioRouteChange() || bluetoothManager.isAudioThroughBluetooth());
                boolean isRingerToneNormal = (ringerMode == AudioManager.RINGER_MODE_NORMAL);

                if (ringtone != null && isAudioOnBluetooth) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    ringtone.setStreamType(AudioManager.STREAM_VOICE_CALL);
                    ringtone.play();
                } else if (ringtone != null && isRingerToneNormal) {
                    Log.d(TAG, "[bluetoothDevice] startRingtone play STREAM_RING");
                    ringtone.setStreamType(AudioManager.STREAM_RING);
                    // The speaker is switched on through the engine on this path only; the
                    // Bluetooth path leaves speaker state alone.
                    jniManager.setSpeakerOn(true);
                    ringtone.play();
                }
            }
        }
        ringtoneLock.unlock();
    }

    /**
     * Starts the ring back tone.
     */
    public void startRingBack() {
        // Reuses any existing player, so a player created for the waiting tone can also play the
        // ring-back tone.
        if (callTonePlayer == null) {
            callTonePlayer = new CallTonePlayer(app);
        }
        callTonePlayer.playOutgoingTone();
    }

    /**
     * Sends DTMF
     * 
     * @param character
     *            that should be sent
     */
    public synchronized void sendDTMF(char character) {
        // Sends one character to the current call; nothing is sent when there is no current call.
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            jniManager.sendDTMF(currentCall.getId(), character, false);
        }
    }

    public boolean rotateCamera(int videoCaptureIndentifier, boolean isFront) {
        // Returns false without asking the engine when there is no current call.
        return hasCurrentCall() ? jniManager.rotateCamera(getCurrentCall().getId(), videoCaptureIndentifier, isFront) : false;
    }

    /**
     * Holds the current call first; only once the hold succeeds is the waiting call accepted,
     * which makes it current, and the UI gets both the old and new call.
     */
    public void acceptWaitingCall(final boolean isVideo, final int callId) {
        Log.d(TAG, "[videocall] acceptWaitingCall");
        holdListener = new OperationListener() {
            @Override
            public void operationSuccessed() {
                // Runs on explicitHold's worker thread, or directly on the caller's thread when
                // the current call was already on hold, so no extra thread is started here.
                Call oldCall = getCurrentCall();
                Log.d(TAG, "[videocall] operationSuccessed");
                if (isVideo) {
                    acceptIncomingVideoCall(callId);
                } else {
                    acceptIncomingAudioCall(callId);
                }

                Call newCurrentCall = getCurrentCall();
                if (newCurrentCall != null) {
                    sipEventsListener.onAcceptWaitingCallSuccess(oldCall, newCurrentCall);
                }
            }

            @Override
            public void operationFailed() {
                sipEventsListener.onAcceptWaitingCallFailed();
            }
        };
        explicitHoldCurrentCall(holdListener);
    }

    /**
     * Needs a current call. An already held call reports success at once on the caller's thread;
     * otherwise an engine hold is requested for currentCallId.
     */
    private void explicitHoldCurrentCall(OperationListener operationListener) {
        if (getCurrentCall().isOnHold()) {
            operationListener.operationSuccessed();
        } else {
            this.explicitHold(currentCallId, operationListener, true);
        }
    }

    /**
     * Accept background call in the same time hold the current active call.
     * 
     * @param newCall
     *            - which is in background state
     */
    public void swapCall(final Call newCall) {

        // After the current call is held, the given call becomes current and is resumed unless the
        // remote end holds it; then the UI and the security level follow the new call.
        holdListener = new OperationListener() {
            @Override
            public void operationSuccessed() {
                new Thread("swapCallHoldOperationSuccessThread") {
                    public void run() {
                        if (newCall == null) {
                            sipEventsListener.onCallTerminated(false, newCall);
                        } else {
                            Call oldCall = getCurrentCall();
                            currentCallId = newCall.getId();

                            // A call the remote end holds stays held locally; any other gets a
                            // resume request through resumeCurrentCall.
                            if (!getCurrentCall().isRemoteHold()) {
                                resumeCurrentCall();
                            }

                            sipEventsListener.onSwapSuccess(oldCall, newCall);

                            // Only when classification is enabled is the new call's level pushed,
                            // so the in-call level matches the call now current.
                            SecurityClassificationManager secManager = app.getSecurityClassificationManager();
                            if (secManager.isSecurityClassificationEnabled()) {
                                secManager.inCallSecurityClassificationLevelModified(newCall.getSecurityLevel());
                            }
                        }
                    };
                }.start();
            }

            @Override
            public void operationFailed() {
                new Thread("swapCallHoldOperationFailedThread") {
                    public void run() {
                        sipEventsListener.onSwapFailed();
                    };
                }.start();
            }
        };
        explicitHoldCurrentCall(holdListener);
    }

    @Override
    public void onIncomingCall(int callId, String origin, String fromDisplayName, String fromUserName, String fromDomain, boolean isVideo) {
        Log.d(TAG, "[videocall] onIncomingCall " + callId);
        if (hasRingingCall() || hasWaitingCall() || GSMCallStateHandler.getInstance().isGSMCallInProgress() || hasReachedMaxNumberOfCalls()) {
            rejectCall(callId);
            ClientCommonApplication.getInstance().getAppNotificationManager().showMissedCallsNotification(fromDisplayName);
        } else {
            ContactInfo contact = new ContactInfo();
            Call call;
            // With a current call the new call gets state 4, which hasWaitingCall finds; otherwise
            // it gets state 2 for hasRingingCall, and call recording is initialised for this first
            // call.
            if (hasCurrentCall()) {
                call = new Call(callId, contact, 4, isVideo, app.getSecurityClassificationManager()
                        .getLowestSecurityLevel());
            } else {
                call = new Call(callId, contact, 2, isVideo, app.getSecurityClassificationManager().getLowestSecurityLevel());

                CallRecordingManager.getInstance().init();
            }

            // Added before Bluetooth and UI work so the ringtone and state queries the listener
            // triggers already see it.
            callHolder.addCall(call);

            initBluetooth();

            // When the display name just repeats the user name, the contact is looked up by that
            // name; otherwise the given display name is used directly and no lookup runs.
            if (fromUserName != null && fromUserName.equals(fromDisplayName)) {
                startContactInfoLookup(fromUserName, contact, call);
            } else {
                contact.setDisplayName(fromDisplayName);
                // A user name of "conference" shows the localized conference label in place of a
                // number.
                if ("conference".equals(fromUserName)) {
                    contact.setNumber(app.getString(R.string.conference));
                } else {
                    contact.setNumber(fromUserName);
                }
                call.updateDisplayInformation();
            }
            // This listener call has no null check, so a UI listener must be set before incoming
            // calls arrive.
            sipEventsListener.onNewIncomingCall(call);
            Log.finished(TAG, "incomeCallReceived()#finished");
        }
    }

    /**
     * Relabels the first remote contact as a conference with the given name, clears hold locally,
     * and reports the call both updated and established.
     */
    public void onReplaceCallInfo(int callId, String displayName) {
        Call call = callHolder.getCall(callId);
        if (call != null) {
            call.getRemoteContactInfosList().get(0).setDisplayName(displayName);
            call.getRemoteContactInfosList().get(0).setNumber(app.getString(R.string.conference));
            call.resumeCall();
            if (sipEventsListener != null) {
                sipEventsListener.onCallUpdated(call);
                sipEventsListener.onCallEstablished(call);
            }
        }
    }

    /**
     * Applies identity from the answer: name and URI together update at once and report
     * establishment; a name alone refreshes the display; a URI alone clears the name and starts a
     * lookup whose callback reports later. Empty or null strings count as absent, so two empty
     * values change nothing.
     */
    public void onReplaceCallInfo(int callId, String newSipUri, String newName) {
        Call call = callHolder.getCall(callId);
        if (call != null) {

            boolean hasNewUri = !TextUtils.isEmpty(newSipUri);
            boolean hasNewName = !TextUtils.isEmpty(newName);

            if (hasNewName && hasNewUri) {
                call.setPaiName(newName);
                call.setPaiNumber(newSipUri);
                call.updateDisplayInformation();
                if (sipEventsListener != null) {
                    sipEventsListener.onCallUpdated(call);
                    sipEventsListener.onCallEstablished(call);
                }
            } else if (hasNewName) {
                call.setPaiName(newName);
                call.updateDisplayInformation();
                if (sipEventsListener != null) {
                    sipEventsListener.onCallInfoGathered(call);
                }
            } else if (hasNewUri) {
                // The old name is cleared so the lookup result, not the previous name, is shown
                // once it arrives.
                call.setPaiName("");
                call.setPaiNumber(newSipUri);

                ContactInfo contact = call.getRemoteContactInfosList().get(0);
                startContactInfoLookup(newSipUri, contact, call);
            }
        }
    }

    /**
     * Fills the contact asynchronously through the application's loader; the callback refreshes
     * the call's display and notifies the UI only if a listener is still attached at that time.
     */
    private void startContactInfoLookup(final String remoteParty, ContactInfo contact, final Call call) {
        CallInfoLoader callInfoLoader = ClientCommonApplication.getInstance().getCallInfoLoader();
        callInfoLoader.extractInfoForUri(contact, remoteParty, new CallInfoUpdateListener() {
            @Override
            public void onCallInfoUpdated() {
                call.updateDisplayInformation();
                if (sipEventsListener != null) {
                    sipEventsListener.onCallInfoGathered(call);
                }
            }
        });
    }

    public synchronized HashMap<Integer, Call> getCalls() {
        return callHolder.getCallsMap();
    }

    public synchronized Call getCall(int id) {
        return callHolder.getCall(id);
    }

    public synchronized boolean hasRingingCall() {
        return hasCallFromType(2);
    }

    private synchronized boolean hasWaitingCall() {
        return hasCallFromType(4);
    }

    /**
     * Not synchronized itself; both callers are. Example: with one call in state 2,
     * hasCallFromType(2) is true and hasCallFromType(4) is false.
     */
    private boolean hasCallFromType(int type) {
        ArrayList<Call> callList = callHolder.getCallsList();
        for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
            Call call = callList.get(i);
            if (call != null && call.getState() == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: with one ringing and one active call the size is 2, so a third incoming call is
     * rejected by onIncomingCall.
     */
    public synchronized boolean hasReachedMaxNumberOfCalls() {
        return callHolder.getCallsList().size() >= MAX_SUPPORTED_CALLS_COUNT;
    }

    /**
     * True only when currentCallId names a call the holder returns.
     */
    private boolean hasCurrentCall() {
        return getCurrentCall() != null;
    }

    /**
     * Plain outgoing call with NO_CURRENT_CALL_ID as the transfer link, so it is tied to no other
     * call.
     */
    public void onOutgoingCall(boolean isVideo, String remoteContactUri, boolean isFAC, ArrayList<String> waitingDTMF, boolean isTestCall,
            String originalNumber) {
        onOutgoingCall(isVideo, remoteContactUri, NO_CURRENT_CALL_ID, isFAC, waitingDTMF, isTestCall, originalNumber);
    }

    /**
     * Builds the call locally and starts its contact lookup right away, then either holds the
     * current call and starts the new one on a worker thread after the hold succeeds, or starts it
     * directly when there is no current call.
     */
    public void onOutgoingCall(final boolean isVideo, final String remoteContactUri, int transferTalkFirstCallId, boolean isFAC, ArrayList<String> waitingDTMF,
            boolean isTestCall, String originalNumber) {
        // Logged with type 128 before the call exists, so a setup that later fails still leaves an
        // entry when local logs are on.
        addLocalCallLogIfNeeded(remoteContactUri, 128);

        app.getPaniHeaderInfoProvider().updatePaniHeaderInfo();

        final ContactInfo contact = new ContactInfo();
        // The engine call id is created here, before the call is added to the holder in
        // startNewCall.
        int callId = jniManager.createOutgoingCall();

        final Call call = new Call(callId, contact, 1, isVideo, transferTalkFirstCallId, isFAC, app.getSecurityClassificationManager()
                .getLowestSecurityLevel(), waitingDTMF, isTestCall, originalNumber);

        startContactInfoLookup(remoteContactUri, contact, call);

        final Call currentCall = getCurrentCall();
        if (currentCall != null) {
            holdListener = new OperationListener() {
                @Override
                public void operationSuccessed() {
                    new Thread("outgoingCallHoldOperationSuccessThread") {
                        public void run() {
                            startNewCall(isVideo, remoteContactUri, currentCall, call);
                        }
                    }.start();
                }

                @Override
                public void operationFailed() {
                    // On hold failure the new call is never added to the holder; the UI is told
                    // and a failure toast is shown.
                    new Thread("outgoingCallHoldOperationFailedThread") {
                        public void run() {
                            if (sipEventsListener != null) {
                                sipEventsListener.onOutgoingCallFailed(call);
                            }
                            BackgroundToast.show(app, app.getString(R.string.call_establish_failure));
                        }
                    }.start();
                }
            };
            explicitHoldCurrentCall(holdListener);
        } else {
            startNewCall(isVideo, remoteContactUri, null, call);
        }
    }

    /**
     * Writes one row with the current time and the numeric type passed by the caller (64, 128 or
     * 32 here), only when local call logs are configured; the database is opened and closed for
     * each entry.
     */
    private void addLocalCallLogIfNeeded(String remoteContactUri, int type) {
        boolean localCallLogs = ClientCommonApplication.getInstance().getUCConfiguration().isLocalCallLogsType();
        if (localCallLogs) {
            MTASDBAdapter mtasDb = new MTASDBAdapter();
            mtasDb.open();
            mtasDb.createCallLog(remoteContactUri, System.currentTimeMillis(), type);
            mtasDb.close();
        }
    }

    private synchronized void startNewCall(final boolean isVideo, final String remoteContactUri, final Call oldCall, final Call newCall) {
        // The new call is made current and added before the invite goes out, because
        // startInviteThread reads currentCallId.
        this.currentCallId = newCall.getId();
        callHolder.addCall(newCall);

        if (oldCall != null) {
            // With a previous call the invite is sent first and the UI hears of the added call
            // unless it is a FAC call; for a first call, Bluetooth, audio mode, recording and the
            // UI are set up before the invite.
            startInviteThread(isVideo, remoteContactUri);
            if (!newCall.isFAC()) {
                sipEventsListener.onCallAdded(oldCall, newCall);
            }
        } else {
            initBluetooth();

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

            CallRecordingManager.getInstance().init();
            sipEventsListener.onNewOutgoingCall(newCall);
            startInviteThread(isVideo, remoteContactUri);
        }
    }

    /**
     * Reads currentCallId, so startNewCall must set it first; the target is turned into a SIP URI
     * with the default domain by ContactUtils.
     */
    private void startInviteThread(boolean isVideo, String remoteContactUri) {
        if (sipEventsListener != null) {
            sipEventsListener.onCallRinging();
        }
        if (isVideo) {
            setReceivingArea();
        }
        InviteListener inviteListener = new InviteListener();
        String sipUri = ContactUtils.createSipUriWithDefaultDomain(app, remoteContactUri);
        new InviteThread(currentCallId, sipUri, isVideo, inviteListener).start();
    }

    /**
     * Uses the measured video fragment size when the app has one, else the full display size in
     * pixels. Example: an unmeasured 1080 by 1920 screen sends the area 0, 0, 1080, 1920 for
     * currentCallId.
     */
    public void setReceivingArea() {
        if (app.isVideoFragmentMeasured()) {
            jniManager.setReceivingArea(currentCallId, 0, 0, app.getVideoWidth(), app.getVideoHeight());
        } else {
            WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            jniManager.setReceivingArea(currentCallId, 0, 0, metrics.widthPixels, metrics.heightPixels);
        }
    }

    /**
     * Receives the result of an invite thread and ends the call or moves audio to Bluetooth
     * accordingly.
     */
    private class InviteListener implements OnCallInviteFinishedListener {

        @Override
        public void onInviteFail(int callId) {
            // The call is read before endCall removes it so the UI still gets its object; it is
            // null if the call was already gone.
            Call callToBeClosed = getCall(callId);
            endCall(callId);
            if (sipEventsListener != null) {
                sipEventsListener.onOutgoingCallFailed(callToBeClosed);
            }
            BackgroundToast.show(app, app.getString(R.string.call_establish_failure));
        }

        @Override
        public void onInviteSuccessful(int callId) {
            Log.d(TAG, "[bluetoothDevice] onInviteSuccessful");
            // Audio moves to Bluetooth only once the invite succeeds; this can block briefly on
            // the thread delivering the result.
            routeAudioToBluetooth();
        }
    }

    /**
     * Transfers the other party into the current call's party. The id comes from the current
     * call's transfer link; if unset, the first other call whose link points at the current call
     * is used, and the target is the current call's first number with the default domain.
     */
    public void finalizeTransferTalkFirst() {
        Call destinationCall = getCurrentCall();
        int transferredCallId = destinationCall.getTransferTalkFirstId();
        int destinationCallId = currentCallId;

        if (transferredCallId == NO_CURRENT_CALL_ID) {
            ArrayList<Call> callList = callHolder.getCallsList();
            for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
                Call call = callList.get(i);
                if (call != null && call.getId() != currentCallId && call.isTransferTalkFirst() && call.getTransferTalkFirstId() == currentCallId) {
                    transferredCallId = call.getId();
                    break;
                }
            }
        }

        String number = destinationCall.getRemoteContactInfosList().get(0).getDefaultNumber();
        number = ContactUtils.createSipUriWithDefaultDomain(app, number);
        jniManager.transferCall(transferredCallId, destinationCallId, number);
    }

    /**
     * Picks the first call that is not current as the one transferred to the current call's party;
     * with only one call held nothing is sent.
     */
    public void transferToBackgroundCall() {
        Call destinationCall = getCurrentCall();
        int transferredCallId = NO_CURRENT_CALL_ID;
        int destinationCallId = destinationCall.getId();

        ArrayList<Call> callList = callHolder.getCallsList();
        for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
            Call call = callList.get(i);
            if (call != null && call.getId() != currentCallId) {
                transferredCallId = call.getId();
                break;
            }
        }

        if (transferredCallId != NO_CURRENT_CALL_ID) {

            String number = destinationCall.getRemoteContactInfosList().get(0).getDefaultNumber();
            number = ContactUtils.createSipUriWithDefaultDomain(app, number);
            jniManager.transferCall(transferredCallId, destinationCallId, number);
        }
    }

    /**
     * Changes the local flag only; the engine is not contacted, and the id must name a held call.
     */
    private synchronized void videoToAudio(int callId) {
        callHolder.getCall(callId).setVideo(false);
    }

    private synchronized void audioToVideo(int callId) {
        callHolder.getCall(callId).setVideo(true);
    }

    private synchronized boolean isOutgoingCall(int callId) {
        return callHolder.getCall(callId).isOutgoing();
    }

    /**
     * With no current call the answer comes from the first held call; with no call at all it is
     * false.
     */
    public synchronized boolean isVideoCall() {
        boolean result = false;
        if (currentCallId == NO_CURRENT_CALL_ID) {
            ArrayList<Call> callsList = callHolder.getCallsList();
            if (!callsList.isEmpty()) {
                Call incomingCall = callsList.get(0);
                result = incomingCall.isVideo();
            }
        } else {
            result = isVideoCall(currentCallId);
        }
        return result;
    }

    /**
     * Asks the engine to merge a new URI into the current call and adds the participant locally at
     * once; onConferenceCreateFailed removes it again if the engine fails.
     */
    public void createConference(ContactInfo newParticipant) {
        Log.d(TAG, "conf: addConfParticipant");
        jniManager.createConferenceWithURI(currentCallId, new String[] { newParticipant.getDefaultNumber() });
        getCurrentCall().addRemoteContactInfo(newParticipant);
    }

    /**
     * Merges every background call into the current call by id, then adds each one's first contact
     * to the current call with a lookup refreshing its display. Example: current 5 with background
     * 3 sends createConferenceWithID(5, [3]).
     */
    public void createConferenceWithBackgroundCalls() {
        Log.d(TAG, "conf: addConfParticipant");
        if (hasBackgroundCalls()) {
            ArrayList<Call> backgroundCalls = getBackgroundCalls();
            int[] callIds = new int[backgroundCalls.size()];
            for (int i = 0; i < callIds.length; i++) {
                callIds[i] = backgroundCalls.get(i).getId();
            }
            jniManager.createConferenceWithID(currentCallId, callIds);
            for (int callId : callIds) {
                Call call = getCall(callId);
                ContactInfo participant = call.getRemoteContactInfosList().get(0);
                String participantNumber = participant.getDefaultNumber();
                startContactInfoLookup(participantNumber, participant, getCurrentCall());
                getCurrentCall().addRemoteContactInfo(participant);
            }
        }
    }

    /**
     * Targets the first conference call, current or not, and does nothing without one; the contact
     * is looked up but not added to the call locally here.
     */
    public void addConfParticipant(ContactInfo newParticipant) {
        Log.d(TAG, "conf: addConfParticipant");
        Call currentConfCall = getConfCall();
        if (currentConfCall != null) {
            String participantNumber = newParticipant.getDefaultNumber();
            startContactInfoLookup(participantNumber, newParticipant, currentConfCall);
            jniManager.addParticipantToConferenceWithURI(currentConfCall.getId(), new String[] { participantNumber });
        }
    }

    /**
     * Starts lookups for each call's first contact against the conference, then asks the engine to
     * add those calls by id; every id must name a held call.
     */
    public void addConfParticipantWithCalls(int[] callIds) {
        Log.d(TAG, "conf: addConfParticipantWithID");
        Call currentConfCall = getConfCall();
        if (currentConfCall != null) {
            for (int callId : callIds) {
                Call call = getCall(callId);
                ContactInfo participant = call.getRemoteContactInfosList().get(0);
                String participantNumber = participant.getDefaultNumber();
                startContactInfoLookup(participantNumber, participant, currentConfCall);
            }
            jniManager.addParticipantToConferenceWithID(currentConfCall.getId(), callIds);
        }
    }

    private synchronized boolean isVideoCall(int callId) {
        return callHolder.getCall(callId).isVideo();
    }

    private boolean isVideoOutgoingCall(int callId) {
        return isOutgoingCall(callId) && isVideoCall(callId);
    }

    /**
     * With no current call it checks the first held call, so at least one call must be held.
     */
    public synchronized boolean isCallAccepted() {
        boolean callAccepted = false;
        if (currentCallId == NO_CURRENT_CALL_ID) {
            Call incomingCall = callHolder.getCallsList().get(0);
            callAccepted = isCallAccepted(incomingCall.getId());
        } else {
            callAccepted = isCallAccepted(currentCallId);
        }
        return callAccepted;
    }

    public synchronized boolean isCallAccepted(int callId) {
        Call call = callHolder.getCall(callId);
        return call.isAccepted();
    }

    /**
     * Picks the first call in holder order, which may be a ringing one, or NO_CURRENT_CALL_ID when
     * the list is empty.
     */
    private synchronized void changeCurrentCallId() {
        ArrayList<Call> callsList = callHolder.getCallsList();
        if (callsList.isEmpty()) {
            currentCallId = NO_CURRENT_CALL_ID;
        } else {
            currentCallId = callsList.get(0).getId();
        }
    }

    @Override
    public synchronized void onOutgoingCallAnswered(int callId, boolean hasVideo, final String newSipUri, final String newName) {
        Log.v(TAG, "CallEventDispatcher#onOutgoingCallAnswered#");
        final Call call = callHolder.getCall(callId);
        if (call != null) {
            call.startCall();

            // When both name and URI are present, onReplaceCallInfo also reports establishment, so
            // the UI gets onCallEstablished twice in that case.
            onReplaceCallInfo(callId, newSipUri, newName);

            if (sipEventsListener != null) {
                sipEventsListener.onCallEstablished(call);
            }

            if (isVideoOutgoingCall(callId)) {
                if (!hasVideo) {
                    videoToAudio(callId);
                }
                if (sipEventsListener != null) {
                    sipEventsListener.onVideoInviteAnswered(call, hasVideo);
                }
            }

            if (call.hasWaitingDTMFs()) {
                final ArrayList<String> waitingDTMFs = call.getWaitingDTMFs();

                new Thread("DialPinsThread") {
                    public void run() {
                        dialDTMFSequence(call, waitingDTMFs);
                    };
                }.start();
            }
        }
    }

    /**
     * Waits CONFERENCE_PIN_WAIT before each string and stops once the call is no longer current or
     * no current call exists; each character goes through sendDTMF. Example: two strings take at
     * least six seconds.
     */
    private void dialDTMFSequence(Call call, ArrayList<String> waitingDTMFs) {
        for (String pin : waitingDTMFs) {
            try {
                Thread.sleep(CONFERENCE_PIN_WAIT);
            } catch (InterruptedException e) {
            }
            Call currentCall = getCurrentCall();
            if (currentCall == null || call.getId() != currentCallId) {
                break;
            }
            for (int i = 0, len = pin.length(); i < len; i++) {
                sendDTMF(pin.charAt(i));
            }
        }
    }

    @Override
    public void onOutgoingCallRejected(int callId) {
        Log.v(TAG, "onOutgoingCallRejected#");
        Call terminatedCall = getCall(callId);
        if (terminatedCall != null) {
            endCall(callId);
            if (sipEventsListener != null) {
                sipEventsListener.onCallTerminated(true, terminatedCall);
            }
        }
    }

    @Override
    public void onCallCompletedElsewhere(int callId) {
        Log.v(TAG, "onCallCompletedElsewhere#");
        Call terminatedCall = getCall(callId);
        if (terminatedCall != null) {
            endCall(callId);
            terminatedCall.completeElsewhere();
            if (sipEventsListener != null) {
                sipEventsListener.onCallTerminated(true, terminatedCall);
            }
            BackgroundToast.show(app, app.getString(R.string.call_completed_elsewhere));
        }
    }

    @Override
    public void onCallRingSplash(int callId) {
        Log.v(TAG, "onCallRingSplash#");
        Call terminatedCall = getCall(callId);
        if (terminatedCall != null) {
            endCall(callId);
            terminatedCall.completeElsewhere();
            if (sipEventsListener != null) {
                sipEventsListener.onCallTerminated(true, terminatedCall);
            }
        }
    }

    @Override
    public synchronized void onCallTerminated(int callId) {
        Log.v(TAG, "[videocall] onCallTerminated " + callId);
        Call terminatedCall = callHolder.getCall(callId);
        if (terminatedCall != null) {
            if (!terminatedCall.isAccepted() && !terminatedCall.isOutgoing()) {
                addLocalCallLogIfNeeded(terminatedCall.getRemoteContactInfosList().get(0).getDefaultNumber(), 32);
            }
            endCall(callId);

            if (sipEventsListener != null) {
                sipEventsListener.onCallTerminated(false, terminatedCall);
            }
        }
    }

    /**
     * Keeps only the current call active: a background call that is not held is marked held, and
     * the current call is held while a mobile call runs. Only updates to the current call reach
     * the UI.
     */
    public void onCallHoldUpdated(int callId) {
        Log.d(TAG, "onCallHoldUpdated#" + callId);
        Call call = getCall(callId);
        if (call != null) {
            boolean isGsmCallInProgress = GSMCallStateHandler.getInstance().isGSMCallInProgress();

            if (!call.isOnHold() && (isGsmCallInProgress || callId != currentCallId)) {

                Log.d(TAG, "onCallHoldUpdated# puts background call on hold if remote resumed or puts current call on hold if gsm call is active");
                Log.d(TAG, "onCallHoldUpdated# currentCall " + currentCallId + " bgCall " + callId);

                if (callId != currentCallId) {
                    // Background calls are marked on the Call object alone; the current call goes
                    // through holdCurrentCall, which also asks the engine.
                    call.holdCall();
                } else {
                    holdCurrentCall();
                }
                if (isGsmCallInProgress) {
                    BackgroundToast.show(app, app.getString(R.string.autohold_by_mobile_call_in_progress));
                }
            }

            if (sipEventsListener != null && callId == currentCallId) {
                sipEventsListener.onCallUpdated(call);
            }
        }
    }

    /**
     * Holds only an accepted current call that is not already held; a ringing call is left alone.
     */
    public void onMobileCallAnswered() {
        if (hasCurrentCall() && getCurrentCall().isAccepted() && !getCurrentCall().isOnHold()) {
            holdCurrentCall();
        }
    }

    @Override
    public void onUpgradeToVideoAccepted(int callId) {
        Call call = getCall(callId);
        if (call != null) {
            audioToVideo(callId);
            if (sipEventsListener != null) {
                sipEventsListener.onVideoInviteAnswered(call, true);
            }
            if (sipEventsListener != null && callId == currentCallId) {
                sipEventsListener.onCallUpdated(call);
            }
        }
    }

    @Override
    public void onDowngradeToAudio(int callId) {
        Call call = getCall(callId);
        if (call != null) {
            if (call.isVideo()) {
                videoToAudio(callId);
                if (sipEventsListener != null) {
                    sipEventsListener.onDowngradedToAudio();
                }
            } else {
                if (sipEventsListener != null) {
                    sipEventsListener.onVideoInviteAnswered(call, false);
                }
            }
            if (sipEventsListener != null && callId == currentCallId) {
                sipEventsListener.onCallUpdated(call);
            }
        }
    }

    @Override
    public void onVideoInvite(final int callId) {
        Call call = getCall(callId);
        if (call != null) {
            boolean isVideoLicensed = LicenseManager.getInstance().isVideoLicensed();
            if (!isVideoLicensed) {
                Log.v(TAG, "reject upgrade to video");
                jniManager.rejectVideoInvite(callId);
            } else {
                if (sipEventsListener != null) {
                    sipEventsListener.askForVideoUpgrade(call, new VideoUpgradeListener() {
                        @Override
                        public void rejectVideoUpgrade() {
                            videoToAudio(callId);
                            jniManager.rejectVideoInvite(callId);
                        }

                        @Override
                        public void acceptVideoUpgrade() {
                            // Acceptance marks video and sends the receiving area before telling
                            // the engine.
                            audioToVideo(callId);
                            setReceivingArea();
                            jniManager.acceptVideoInvite(callId);
                        }
                    });
                }
            }
        }
    }

    @Override
    public synchronized void onRemoteHold(int callId) {
        Call call = callHolder.getCall(callId);
        if (call != null) {
            call.remoteHoldCall();
            if (sipEventsListener != null) {
                sipEventsListener.onRemoteHold();
            }
            onCallHoldUpdated(callId);
        }
    }

    @Override
    public synchronized void onRemoteResume(int callId) {
        Call call = callHolder.getCall(callId);
        if (call != null) {
            call.resumeCall();
            if (sipEventsListener != null && callId == currentCallId
                    && !GSMCallStateHandler.getInstance().isGSMCallInProgress()) {
                sipEventsListener.onRemoteResume();
            }
            onCallHoldUpdated(callId);
        }
    }

    @Override
    public void onConferenceCreateSuccess() {
        Log.d(TAG, "[videocall] onConferenceCreateSuccess()");
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            currentCall.startConference();
            currentCall.unmuteCall();
            String participantNumber = currentCall.getLastConferenceContact().getDefaultNumber();
            startContactInfoLookup(participantNumber, currentCall.getLastConferenceContact(), currentCall);

            if (sipEventsListener != null) {
                sipEventsListener.onCreateConferenceSuccess();
            }
        }
    }

    @Override
    public void onConferenceCreateFailed() {
        Call currentCall = getCurrentCall();
        if (currentCall != null) {
            currentCall.removeLastConferenceContact();
            resumeCurrentCall();
            if (sipEventsListener != null) {
                sipEventsListener.onCreateConferenceFailed();
            }
        }
    }

    @Override
    public void onConferenceParticipantAddSuccess() {
        if (sipEventsListener != null) {
            sipEventsListener.onAddConferenceParticipantSuccess();
        }
    }

    @Override
    public void onConferenceParticipantAddFailed() {
        Call currentConfCall = getConfCall();
        if (currentConfCall != null) {
            currentConfCall.removeLastConferenceContact();
            currentConfCall.updateDisplayInformation();
            if (sipEventsListener != null) {
                sipEventsListener.onAddConferenceParticipantFailed();
                sipEventsListener.onCallInfoGathered(currentConfCall);
            }
        }
    }

    @Override
    public void onTransferFailed() {
        if (hasCurrentCall() && sipEventsListener != null) {
            sipEventsListener.onTransferFailed();
        }
    }

    public synchronized void onSipConnectionLost() {
        // Iterates over a clone because onCallTerminated removes entries from the holder's list;
        // each call gets the same handling as a remote termination.
        ArrayList<Call> callList = (ArrayList<Call>) callHolder.getCallsList().clone();
        for (int i = 0, arraySize = callList.size(); i < arraySize; i++) {
            Call call = callList.get(i);
            if (call != null) {
                onCallTerminated(call.getId());
            }
        }
    }

    public void onVideoCallChangeDebugText(String txt) {
        if (sipEventsListener != null) {
            sipEventsListener.onVideoCallChangeDebugText(txt);
        }
    }

    /**
     * Stores the level on the call if it is held, and pushes it to the manager whenever the id
     * equals currentCallId.
     */
    public void securityClassificationLevelModified(int callId, String level) {
        Call call = getCall(callId);
        if (call != null) {
            call.setSecurityLevel(level);
        }
        if (currentCallId == callId) {
            app.getSecurityClassificationManager().inCallSecurityClassificationLevelModified(level);
        }
    }

    public void onCallQualityChanged(int level) {
        if (sipEventsListener != null) {
            sipEventsListener.onCallQualityChanged(level);
        }
    }

    public void onOfferCloseVideo() {
        if (sipEventsListener != null) {
            sipEventsListener.onOfferCloseVideo();
        }
    }

    public BluetoothManager getBluetoothManager() {
        return bluetoothManager;
    }

    /**
     * Method that initializes bluetoothManager and bluetoothReceiver
     * classes.<br />
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initBluetooth() {
        // Creates the objects only when none exist, on HONEYCOMB or later, and with Bluetooth
        // hardware; the receiver is registered both for broadcasts and as the media button
        // receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (bluetoothManager == null && app.hasBluetoothHardware()) {
                bluetoothManager = new BluetoothManager(app, audioManager);
                bluetoothHandler = new BluetoothHandler(bluetoothManager);
                bluetoothReceiver = new BluetoothReceiver(bluetoothHandler);

                // Register for broadcasts on BluetoothAdapter state change and
                // headset connection state change and button event.
                IntentFilter btIntentFilter = BluetoothReceiver.createIntentFilter();
                app.registerReceiver(bluetoothReceiver, btIntentFilter);

                remoteControlResponder = new ComponentName(app.getPackageName(), BluetoothReceiver.class.getName());
                audioManager.registerMediaButtonEventReceiver(remoteControlResponder);
            }
        }
    }

    /**
     * <li>Connects BT if not connected.</li> <br />
     * Methods uses <i>bluetoothManager</i>.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void routeAudioToBluetooth() {
        // Requests routing, then polls every 200 ms while a change is pending: count runs 0 to 4
        // with a sleep each, and the check at count 5 breaks, so at most five sleeps, about one
        // second.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (bluetoothManager != null) {
                bluetoothManager.routeAudioToBluetooth();
                int count = 0;
                // The manager is rechecked on each pass because resetBluetooth can clear the field
                // from another thread.
                while (bluetoothManager != null && bluetoothManager.isWaitingForAudioRouteChange()) {
                    Log.d(TAG, "[bluetoothDevice] check BT connection");
                    // Try 5 times and stop checking anyway
                    if (count < 5) {
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        break;
                    }
                    count++;
                }
            }
        }
    }

    /**
     * Method that does resetting of bluetooth (bluetoothManager)<br />
     * Releases bluetoothManager and switches AudioManger mode (back) to
     * MODE_NORMAL.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public synchronized void resetBluetooth() {
        // Releases and clears the manager first so other code sees no Bluetooth, then restores
        // normal audio mode and unregisters; each try block catches its own exceptions so one
        // failure does not skip the other step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if (bluetoothManager != null) {
                bluetoothManager.releaseManager();
                bluetoothManager = null;
                try {
                    Log.d(TAG, "[bluetoothDevice] resetBluetooth audio manager mode: " + audioManager.getMode());
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    Log.d(TAG, "[bluetoothDevice] resetBluetooth audio changed manager mode: " + audioManager.getMode());
                    audioManager.unregisterMediaButtonEventReceiver(remoteControlResponder);
                } catch (Exception e) {
                    Log.e(TAG, "BT", e);
                }
                try {
                    app.unregisterReceiver(bluetoothReceiver);
                } catch (Exception e) {
                    Log.e(TAG, "BT", e);
                }
            }
        }
    }

    /**
     * Waits 500 ms on a new thread, then rechecks the manager since resetBluetooth may clear it
     * during the wait.
     */
    public void onMobileCallEnded() {
        // Wait 500 ms to check and update BT connection profile if needed
        if (bluetoothManager != null) {
            new Thread() {
                public void run() {
                    try {
                        sleep(500);
                    } catch (InterruptedException e) {
                    }
                    if (bluetoothManager != null) {
                        bluetoothManager.mobileCallEnded();
                    }
                }
            }.start();
        }
    }

    /**
     * Check if the specified number is test number sent from the server on
     * login.
     * 
     * @param number
     *            number check
     */
    public boolean isTestCall(String number) {
        // Compares with StringUtils.isPhoneMatch against every configured test number; an empty
        // list gives false.
        ArrayList<TestNumber> testNumberList = ClientCommonApplication.getInstance().getUCConfiguration().getTestNumberList();
        for (TestNumber testNumber : testNumberList) {
            if (StringUtils.isPhoneMatch(testNumber.getNumber(), number)) {
                return true;
            }
        }
        return false;
    }

    public void removeWebRtcMediaListener() {
        mediaListener = null;
    }

    public void setWebRtcMediaListener(WebRtcMediaListener videoListener) {
        this.mediaListener = videoListener;
    }

    /**
     * Surfaces come from the WebRTC media listener; without one set, null is returned.
     */
    public Object getLocalSurface() {
        Log.d(TAG, "[surfaces] getLocalSurface");
        return (mediaListener != null) ? mediaListener.getLocalVideoSurface() : null;
    }

    public Object getRemoteSurface() {
        Log.d(TAG, "[surfaces] getRemoteSurface");
        return (mediaListener != null) ? mediaListener.getRemoteVideoSurface() : null;
    }

    /**
     * Aspect ratio changes are dropped when no media listener is set.
     */
    public void setLocalSurfaceAspectRatio(float ratio) {
        if (mediaListener != null) {
            mediaListener.setLocalSurfaceAspectRatio(ratio);
        }
    }

    public void setRemoteSurfaceAspectRatio(float ratio) {
        if (mediaListener != null) {
            mediaListener.setRemoteSurfaceAspectRatio(ratio);
        }
    }

    /**
     * Passes straight to the engine; no call is created or tracked here.
     */
    public void initializeUVSConference(String number, String roomId) {
        jniManager.initializeUVSConference(number, roomId);
    }
}
