/*
 * Drives a call screen's logic on top of a SIP call manager. UI and Bluetooth actions come in as
 * public methods, and SIP events come back through the SipEventsListener callbacks this object
 * registers for in its constructor. Results go out to up to three optional listeners: call screen,
 * active-calls list and communication panel. callState, the ringing incomingCall, a one-second
 * call clock, wake locks, audio routing and a per-call chat cache are shared state that both
 * actions and events update. Conference, transfer, swap and start requests run on new threads, and
 * every ended call passes through closeCalling, which either redraws the remaining call or
 * releases everything.
 */
package com.belrito.android.common.calls.controller;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.SparseArray;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.SipEventsListener;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.common.task.CallTimerListener;
import com.belrito.android.common.task.CallTimerTask;
import com.belrito.android.common.task.CallTonePlayer;
import com.belrito.android.common.task.WakeLockManager;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.common.view.CallItem;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xmpp.XMPPContactManager;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.UVSData;
import com.belrito.android.xsilibrary.core.UVSRoom;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The class for huge part of business logic of call controller.
 */
public class CallControllerBusinessLogic implements AudioController.SpeakerphoneListener, SipEventsListener {

    /**
     * Values held in callState. It starts at the not-initialized value and changes only through
     * switchCallState. The on-hold value marks a hold made on this side, and the accept-onhold
     * value marks a hold made by the remote side.
     */
    private static final int CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED = 5;
    public static final int CALLSTATUS_INCALL = 2;
    public static final int CALLSTATUS_ONHOLD = 3;
    public static final int CALLSTATUS_ACCEPT_ONHOLD_COMMAND = 4;
    private static final int CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL = 1;
    private static final int CALLSTATUS_ISNT_INITIALIZED = -1;

    /**
     * Maps headset button presses to call actions, choosing by whether a call is ringing. A press
     * answers the ringing call as audio or ends the current one, and a long press declines it or
     * toggles hold. Exceptions are logged so a failing action does not escape into the Bluetooth
     * callback. A new instance is installed for each new incoming or outgoing call.
     */
    private class BluetoothUiListener implements BluetoothEventsListener {

        @Override
        public void onBluetoothCallButtonPressed() {
            try {
                if (incomingCall != null) {
                    acceptIncomingAudioCall();
                } else {
                    endCall();
                }
            } catch (Exception e) {
                Log.e(TAG, SUB_TAG + "BT", e);
            }
        }

        @Override
        public void onBluetoothCallButtonLongPressed() {
            try {
                if (incomingCall != null) {
                    declineIncomingCall();
                } else {
                    toggleHold();
                }
            } catch (Exception e) {
                Log.e(TAG, SUB_TAG + "BT", e);
            }
        }

        /**
         * Connection, disconnection and audio-state changes all just ask the call screen to redraw
         * its audio source controls; nothing happens while no call screen is attached.
         */
        @Override
        public void onBluetoothHeadsetConnected() {
            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }
        }

        @Override
        public void onBluetoothHeadsetDisconnected() {
            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }
        }

        @Override
        public void onAudioStateChanged(int audioState) {
            if (callEventsListener != null) {
                callEventsListener.updateAudioSourceUI();
            }
        }

    }
    /**
     * Runs on the Looper of the thread that constructs this object, because the no-argument
     * Handler constructor binds to that thread; that thread must therefore have a Looper. Its one
     * message is the incoming-call timeout posted by onNewIncomingCall.
     */
    final class VideoActivityHandler extends Handler {
        public static final int MSG_INCOMINGCALL_TIMEOUT = 9;

        @Override
        public void handleMessage(Message message) {
            Log.i(TAG, SUB_TAG + "Message arrived: " + message);
            int messageId = message.what;
            switch (messageId) {
            // Fires when an incoming call has rung for the posted delay without being answered,
            // and declines it just as the decline button would.
            case MSG_INCOMINGCALL_TIMEOUT:
                declineIncomingCall();
                break;
            default:
                break;
            }

        }
    }

    private static final String SUB_TAG = "[call-business-logic] ";

    private static final String TAG = Log.getTagClient(CallControllerBusinessLogic.class);

    private final VideoActivityHandler mHandler = new VideoActivityHandler();
    
    /**
     * Set by acceptVideoCallWhenUIisReady so the call screen can answer with video once it is
     * ready; cleared only when acceptIncomingVideoCall actually accepts a call.
     */
    private boolean shouldAcceptVideocall;
    private Context mContext;
    private SipCallManager sipCallManager;
    private TPJniManager jniManager;
    private WakeLockManager wakeLockManager;
    private CallEventsListener callEventsListener;
    private ActiveCallsUpdateListener activeCallsUpdateListener;
    private CallTonePlayer callTonePlayer;
    private AudioController audioController;
    private AudioManager audioManager;
    private Vibration vibration;
    private CommunicationEventsListener communicationEventsListener;
    private Timer callTimer;
    private CallTimerTask callTimerTask;
    /**
     * Receives the formatted elapsed time from the timer task each second and passes it to the
     * call screen; ticks are dropped while no screen is attached.
     */
    private CallTimerListener callClockListener = new CallTimerListener() {

        @Override
        public void onTimeChanged(String time) {
            if (callEventsListener != null) {
                callEventsListener.onTimeChanged(time);
            }
        }
    };

    /**
     * True from addVideo until onVideoInviteAnswered, which keeps canAddVideo false so a second
     * upgrade request is not offered meanwhile.
     */
    private boolean isAddingVideo = false;

    private int callState = CALLSTATUS_ISNT_INITIALIZED;

    private int callQualityLevel;

    /**
     * Cache of the chat found for each call id by getChatBeanForCall. A key may map to null, which
     * still counts as a cached answer, so a call whose chat was removed stays without a chat until
     * refreshChatBeanForCall deletes the key. Cleared when the last call ends.
     */
    private SparseArray<ChatBean> chats;
    
    /**
     * Calls for which the close-video offer has already been shown, keyed by call id.
     * onOfferCloseVideo shows the offer only for calls not yet here, and closeCalling,
     * onDowngradedToAudio and a rejected video answer remove the entry.
     */
    private SparseArray<Call> videoSessions;

    private boolean isTransferEnabled;
    private boolean isConferenceEnabled;
    private boolean isCircuitSwitchEnabled;
    private boolean isCallParkEnabled;
    /**
     * Set while a video call being merged into an audio conference waits for its video to be
     * removed; onVideoInviteAnswered then adds the call to the conference. closeCalling clears the
     * flag.
     */
    private boolean isWaitingForMerge;
    /**
     * The call that is ringing and awaiting an answer, or null. Set by onNewIncomingCall and
     * cleared on accept, decline or termination; the Bluetooth buttons and the timeout act on it.
     */
    private Call incomingCall;
    private boolean isTestCallsAddRemoveVideoEnabled;
    
    /**
     * The SIP, JNI and wake-lock managers come from the application singleton, while the tone
     * player, timer, audio controller and vibration are created here. Registering this object as
     * the SIP manager's UI listener is the last step, after every field the callbacks use has been
     * set.
     */
    public CallControllerBusinessLogic(Context context) {
        sipCallManager = ClientCommonApplication.getInstance().getSipCallManager();
        jniManager = ClientCommonApplication.getInstance().getTPJniManager();
        wakeLockManager = ClientCommonApplication.getInstance().getWakeLockManager();
        mContext = context;
        callEventsListener = null;
        callTonePlayer = new CallTonePlayer(mContext);
        audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        callTimer = new Timer();
        chats = new SparseArray<ChatBean>();
        videoSessions = new SparseArray<Call>();
        
        vibration = new Vibration(context);
        audioController = new AudioController(context, sipCallManager, jniManager, audioManager, this);
        sipCallManager.setUIListener(this);
    }
    
    /**
     * Replaces any earlier screen listener. Every callback below checks for null, so events that
     * arrive while no screen is attached are dropped for that listener.
     */
    public void setCallEventsListener(CallEventsListener callEventsListener) {
        Log.d(TAG, SUB_TAG + "setCallEventsListener: " + callEventsListener);
        this.callEventsListener = callEventsListener;
    }

    /**
     * Clears the listener only if it is the one registered, so a screen that is going away cannot
     * remove a newer screen's listener; the two remove methods below follow the same rule.
     */
    public void removeCallEventsListener(CallEventsListener callEventsListener) {
        Log.d(TAG, SUB_TAG + "removeCallEventsListener: " + callEventsListener);
        if (this.callEventsListener == callEventsListener) {
            this.callEventsListener = null;
        }
    }

    public void setActiveCallsUpdateListener(ActiveCallsUpdateListener activeCallsUpdateListener) {
        Log.d(TAG, SUB_TAG + "setActiveCallsUpdateListener: " + activeCallsUpdateListener);
        this.activeCallsUpdateListener = activeCallsUpdateListener;
    }

    public void removeActiveCallsUpdateListener(ActiveCallsUpdateListener activeCallsUpdateListener) {
        Log.d(TAG, SUB_TAG + "removeActiveCallsUpdateListener: " + activeCallsUpdateListener);
        if (this.activeCallsUpdateListener == activeCallsUpdateListener) {
            this.activeCallsUpdateListener = null;
        }
    }
    
    public void setCommunicationEventsListener(CommunicationEventsListener communicationEventsListener) {
        Log.d(TAG, SUB_TAG + "setCommunicationEventsListener: " + communicationEventsListener);
        this.communicationEventsListener = communicationEventsListener;
    }

    public void removeCommunicationEventsListener(CommunicationEventsListener communicationEventsListener) {
        Log.d(TAG, SUB_TAG + "removeCommunicationEventsListener: " + communicationEventsListener);
        if (this.communicationEventsListener == communicationEventsListener) {
            this.communicationEventsListener = null;
        }
    }
    
    /**
     * Copies feature flags out of the configuration. Call park is enabled only when the
     * configuration allows it and hasCallParkFacs is true. The getters below return these copies,
     * so they keep their values until the next call of this method.
     */
    public void updateConfiguration(UCConfiguration configuration, final boolean hasCallParkFacs) {
        Log.d(TAG, SUB_TAG + "updateConfiguration()");
        this.isConferenceEnabled = configuration.isConferenceEnabled();
        this.isTransferEnabled = configuration.isTransferEnabled();
        this.isCircuitSwitchEnabled = configuration.isTransferToCircuitSwitchEnabled();
        this.isCallParkEnabled = configuration.isCallParkEnabled() && hasCallParkFacs;
        this.isTestCallsAddRemoveVideoEnabled = configuration.isTestCallsAddRemoveVideoEnabled();
    }

    /**
     * Starts the one-second call clock, or resyncs it if it is already running. A cancelled
     * java.util.Timer cannot schedule again, which is why a null timer left by cancelCallTimer is
     * replaced with a new one here.
     */
    private void initCallTimer(Call call) {
        if (callTimer == null) {
            callTimer = new Timer();
        }

        if (callTimerTask == null) {
            callTimerTask = new CallTimerTask(callClockListener);
            // First tick at once, then one every 1000 ms.
            callTimer.schedule(callTimerTask, 0, 1000);
        } else {
            // Timer already running: sync the counter with the call's start time.
            Date now = new Date();
            Date startTime = call.getStartTime();

            if (startTime != null) {
                // Elapsed milliseconds are narrowed to int and then divided by 1000: a call
                // started 125,000 ms ago sets the counter to 125. When the call has no start time,
                // the counter keeps its own count.
                int seconds = (int) (now.getTime() - startTime.getTime()) / 1000;
                callTimerTask.resetCurrentCount(seconds);
            }

        }

    }

    /**
     * Stops the clock and drops both references, so the next initCallTimer starts a fresh timer
     * and task. A null field is skipped, and exceptions from cancel are ignored.
     */
    private void cancelCallTimer() {
        if (callTimer != null) {
            try {
                callTimer.cancel();
                callTimer = null;
            } catch (Exception e) {
                // ok
            }
        }

        if (callTimerTask != null) {
            try {
                callTimerTask.cancel();
                callTimerTask = null;
            } catch (Exception e) {
                // ok
            }

        }
    }

    /**
     * Chooses the wake lock for the current state. An audio call in progress gets the proximity
     * lock, which lets the screen turn off near the ear; video calls and every other state get the
     * full lock.
     */
    public void requestWakeLock() {
        Log.d(TAG, SUB_TAG + "requestWakeLock()");

        if (callState == CALLSTATUS_INCALL && !sipCallManager.isVideoCall()) {
            wakeLockManager.requestProximityWakeLock();
        } else {
            wakeLockManager.requestFullWakeLock();
        }

    }

    private void releaseWakeLock() {
        Log.d(TAG, SUB_TAG + "releaseWakeLock()");
        if (wakeLockManager != null) {
            wakeLockManager.releaseWakeLocks();
        }

    }

    /**
     * Only audio calls get the proximity lock; during a video call the current lock is left as it
     * is.
     */
    private void requestProximityWakeLock() {
        Log.d(TAG, SUB_TAG + "requestProximityWakeLock()");
        if (!sipCallManager.isVideoCall()) {
            wakeLockManager.requestProximityWakeLock();
        }

    }

    /**
     * The methods from here to sendDTMF pass straight through to the SIP manager.
     */
    public boolean isCurrentlyCalling() {
        return sipCallManager.isCurrentlyCalling();
    }

    public boolean hasTransferTalkFirstCalls() {
        return sipCallManager.hasTransferTalkFirstCalls();
    }

    public boolean hasBackgroundCalls() {
        return sipCallManager.hasBackgroundCalls();
    }

    /**
     * Returns the first background call as the SIP manager lists it, or null when there is none.
     */
    public Call getBackgroundCall() {
        Call call = null;
        if (sipCallManager.hasBackgroundCalls()) {
            call = sipCallManager.getBackgroundCalls().get(0);
        }
        return call;
    }

    public Call getCurrentCall() {
        return sipCallManager.getCurrentCall();
    }

    public Call getCall(int callId) {
        return sipCallManager.getCall(callId);
    }

    public void sendDTMF(char digit) {
        sipCallManager.sendDTMF(digit);
    }

    /**
     * Vibration and the pending timeout are cancelled first, so the call is not declined
     * automatically after being answered. A ringing call in state 4 goes through acceptWaitingCall
     * as audio, and any other ringing call is accepted directly. When no call is ringing, nothing
     * is accepted.
     */
    public void acceptIncomingAudioCall() {
        Log.d(TAG, SUB_TAG + "acceptIncomingAudioCall() ");
        vibration.cancelVibrate();
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        if (incomingCall != null && incomingCall.getState() == 4) {
            // A call waiting behind the current one: that call goes on hold.
            acceptWaitingCall(false, incomingCall.getId());
        } else if (incomingCall != null) {
            sipCallManager.acceptIncomingAudioCall(incomingCall.getId());
            incomingCall = null;
        }
    }
    
    public void acceptVideoCallWhenUIisReady() {
        shouldAcceptVideocall = true;
        
    }
    
    public boolean shouldAcceptVideoCall() {
        return shouldAcceptVideocall;
    }

    /**
     * Accepts the ringing call with video and clears the deferred-accept flag. When no call is
     * ringing, it only cancels vibration and the timeout.
     */
    public void acceptIncomingVideoCall() {
        Log.d(TAG, SUB_TAG + "acceptIncomingVideoCall() ");
        vibration.cancelVibrate();
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        if (incomingCall != null) {
            sipCallManager.acceptIncomingVideoCall(incomingCall.getId());
            incomingCall = null;
            shouldAcceptVideocall = false;
        }
    }

    /**
     * Accepts the call named by the id rather than incomingCall. Afterwards it clears incomingCall
     * and every pending timeout, whichever call the id names.
     */
    public void acceptWaitingCall(boolean isVideo, int callId) {
        Log.d(TAG, SUB_TAG + "acceptWaitingCall() " + callId);
        vibration.cancelVibrate();
        sipCallManager.acceptWaitingCall(isVideo, callId);
        mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
        incomingCall = null; 
    }

    /**
     * Rejects the ringing call and tears it down locally with close reason 1, which does not play
     * the busy tone. closeCalling reads incomingCall's id before the field is cleared, and only
     * then is the active-calls list told the incoming call is gone and redrawn. Does nothing when
     * no call is ringing.
     */
    public void declineIncomingCall() {
        Log.d(TAG, SUB_TAG + "declineIncomingCall()");
        if (incomingCall != null) {
            sipCallManager.rejectCall(incomingCall.getId());
            vibration.cancelVibrate();
            mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
            closeCalling(incomingCall.getId(), 1);
            incomingCall = null;  
            if (activeCallsUpdateListener != null) {
                activeCallsUpdateListener.onIncomingCallTerminated();
                activeCallsUpdateListener.updateCurrentCalls();
            }
        }
    }

    /**
     * Adds the given calls to the existing conference on a new thread and then makes the
     * conference the foreground call. Returns without effect when no conference exists; the swap
     * looks the conference up again inside the thread.
     */
    private void startAddParticipantWithCallsOnBackground(final int[] callIds) {
        Log.d(TAG, SUB_TAG + "startAddParticipantWithCallsOnBackground()");
        final Call confCall = sipCallManager.getConfCall();

        if (confCall == null) {
            return;
        }
        
        Thread thread = new Thread() {
            @Override
            public void run() {
               
                sipCallManager.addConfParticipantWithCalls(callIds);
                sipCallManager.swapCall(getConfCall());
                
            }
        };
        thread.start();
        
    }

    /**
     * On a new thread, sets up a UVS instant room when licensed, then asks the SIP manager to
     * create a conference with the number, turned into a SIP URI on the default domain. The UVS
     * step runs first, so any room it initializes in the SIP manager is already in place when
     * createConference runs.
     */
    public void startConferenceOnBackground(final String number) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                handleUVSConference();
                
                final String participantSipUri = ContactUtils.createSipUriWithDefaultDomain(mContext, number);

                Log.d(TAG, SUB_TAG + "Trying to conference: " + participantSipUri);

                ContactInfo contact = new ContactInfo();
                contact.setNumber(participantSipUri);

                sipCallManager.createConference(contact);

            }
        };
        thread.start();
    }

    /**
     * Adds a number to the existing conference on a new thread: the contact is recorded on the
     * conference call and then invited. Returns at once, doing nothing, when there is no
     * conference call.
     */
    public void startAddParticipantOnBackground(final String number) {
        final Call confCall = sipCallManager.getConfCall();

        if (confCall == null) {
            return;
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
               
                final String participantSipUri = ContactUtils.createSipUriWithDefaultDomain(mContext, number);

                Log.d(TAG, SUB_TAG + "Trying to conference: " + participantSipUri);

                ContactInfo contact = new ContactInfo();
                contact.setNumber(participantSipUri);

                confCall.addRemoteContactInfo(contact);
                sipCallManager.addConfParticipant(contact);

            }
        };
        thread.start();
        
    }

    /**
     * Starts a talk-first transfer by placing a new call to the target. The new call is linked to
     * the current call's id, carries the target URI again as the last argument and keeps the
     * current call's audio or video type. Without a current call the screen is told the call is
     * gone. For a video call, the video layout is removed on the caller's thread before the new
     * thread starts.
     */
    public void startTransferTalkFirstOnBackground(final String number) {
        Log.d(TAG, SUB_TAG + "startTransferTalkFirstOnBackground()");
        final Call currentCall = sipCallManager.getCurrentCall();

        if (currentCall == null) {
            if (callEventsListener != null) {
                callEventsListener.onCallNoLongerValid();
            }

            return;
        }

        if (currentCall.isVideo() && callEventsListener != null) {
            callEventsListener.removeVideoLayout();
        }

        Thread thread = new Thread() {
            @Override
            public void run() {
                final String transferTargetSipUri = ContactUtils.createSipUriWithDefaultDomain(mContext, number);
                sipCallManager.onOutgoingCall(currentCall.isVideo(), transferTargetSipUri, currentCall.getId(), false, null,
                        false, transferTargetSipUri);

            }
        };
        thread.start();
     
    }

    /**
     * Swaps with the first background call, and does nothing when there is none.
     */
    public void swapCalls() {
        if (hasBackgroundCalls()) {
            swapCalls(getBackgroundCall());
        }
    }

    /**
     * The call must be non-null, because its id is logged before any check. The check for a
     * current call happens on the caller's thread, and the swap itself runs on a named thread of
     * its own.
     */
    public void swapCalls(final Call call) {
        Log.d(TAG, SUB_TAG + "swapCalls() " + call.getId());
        Call currentCall = sipCallManager.getCurrentCall();

        if (currentCall == null) {

            if (callEventsListener != null) {
                callEventsListener.onCallNoLongerValid();
            }

            return;
        }

        Thread thread = new Thread("swapCallThread") {
            @Override
            public void run() {
               
                sipCallManager.swapCall(call);

            }
        };
        thread.start();
       
    }

    /**
     * Without a current call the getId call throws, and the catch only logs it, so nothing else
     * happens.
     */
    public void swapCamera() {
        Log.d(TAG, SUB_TAG + "swapCamera() ");
        Call currentCall = sipCallManager.getCurrentCall();
        try {
            jniManager.swapCamera(currentCall.getId());
        } catch (Exception e) {
            Log.e(TAG, SUB_TAG + "Exception in swapCamera: " + e.getMessage());
        }

    }

    /**
     * Asks the SIP manager to drop video from the current call and tells the screen right away,
     * without waiting for the remote answer. mergeCalls uses this to turn a video call into audio
     * before adding it to an audio conference.
     */
    public void executeRemoveVideo() {
        Log.d(TAG, SUB_TAG + "executeRemoveVideo()");
        Call currentCall = sipCallManager.getCurrentCall();

        if (currentCall == null) {

            if (callEventsListener != null) {
                callEventsListener.onCallNoLongerValid();
            }

            return;
        }

        sipCallManager.removeVideo();
        if (callEventsListener != null) {
            callEventsListener.onVideoRemoved(currentCall);
        }

    }

    /**
     * Brings the call screen in line with a call when the screen opens. Because this runs on a new
     * thread, every listener call here runs off the caller's thread. The current call wins over
     * callId, and with neither the screen is told the call is gone. An accepted call replays the
     * stored callState, an outgoing call enters the calling state, and an unanswered incoming call
     * shows as ringing, with its video layout added at once for video calls.
     */
    public void startCall(final int callId) {
        Log.d(TAG, SUB_TAG + "startCall()");

        Thread thread = new Thread() {
            @Override
            public void run() {

                // Marks own presence as in a call before anything else, even when the call then
                // turns out to be gone.
                ClientCommonApplication.getInstance().getOwnPresenceManager().notifyInCall();
                Call call = sipCallManager.getCurrentCall();

                if (call == null) {
                    call = sipCallManager.getCall(callId);
                }

                if (call == null) {
                    if (callEventsListener != null) {
                        callEventsListener.onCallNoLongerValid();
                    }
                    return;
                }

                boolean isAudioCall = !call.isVideo();

                if (call.isAccepted()) {
                    // accepted call

                    requestProximityWakeLock();
                    updateCurrentCallInfo(call);

                    if (callEventsListener != null) {
                        callEventsListener.callEstablished(call, hasBackgroundCalls());
                        // Only the three in-call states are replayed, so a screen opened in any
                        // other state gets no status callback here. The local-hold value passes
                        // false and the remote-hold value passes true.
                        if (callState == CALLSTATUS_INCALL) {
                            callEventsListener.onCallStatusIncall();
                        } else if (callState == CALLSTATUS_ONHOLD) {
                            notifyHoldStatus(false);
                        } else if (callState == CALLSTATUS_ACCEPT_ONHOLD_COMMAND) {
                            notifyHoldStatus(true);
                        }
                    }

                    if (!isAudioCall) {
                        playVideo();
                    }

                } else if (call.isOutgoing()) {
                    // outgoing call
                    startOutgoingCall(call);

                } else {
                    // incoming call: the screen shows it ringing, with answer and decline
                    if (callEventsListener != null) {
                        callEventsListener.onCallStatusCallingOrRinging(false, call);
                    }
                    if (!isAudioCall) {
                        if (callEventsListener != null) {
                            callEventsListener.callEstablished(call, hasBackgroundCalls());
                        }
                    }
                }

            }
        };

        thread.start();

    }

    /**
     * Audio is tuned for video calls before the calling state is set; callState then moves to the
     * calling value and the screen shows the outgoing call.
     */
    private void startOutgoingCall(Call outgoingCall) {
        Log.d(TAG, SUB_TAG + "startOutgoingCall() " + outgoingCall.getId());

        if (outgoingCall.isVideo()) {
            audioController.tuneAudioForVideoCall();
        }
       
        switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);

        if (callEventsListener != null) {
            callEventsListener.onCallStatusCallingOrRinging(true, outgoingCall);
        }

    }

    /**
     * Returns the call status: CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL, CALLSTATUS_INCALL
     * etc.
     * 
     * @return the call status
     */
    public int getCallState() {
        return callState;
    }

    /**
     * The single place where callState changes, so every change is logged.
     */
    private void switchCallState(int newCallStatus) {
        Log.d(TAG, SUB_TAG + "switchCallState() callstatus=" + newCallStatus);
        this.callState = newCallStatus;
    }

    /**
     * A true remoteHold means the other side put the call on hold; false means it was held from
     * this side.
     */
    private void notifyHoldStatus(boolean remoteHold) {
        if (callEventsListener != null) {
            callEventsListener.onCallStatusHold(remoteHold);
        }
    }
    
    public boolean isTransferEnabled() {
        return this.isTransferEnabled;
    }
    
    public boolean isConferenceEnabled() {
        return this.isConferenceEnabled;
    }
    
    public boolean isCircuitSwitchEnabled() {
        return this.isCircuitSwitchEnabled;
    }
    
    public boolean isCallParkEnabled() {
        return this.isCallParkEnabled;
    }
    
    /**
     * Read from shared preferences on every call, unlike the configuration flags above, so a
     * change takes effect at once.
     */
    public boolean isCallQualityInfoEnabled() {
        return UCSharedPreference.isCallQualityInfoEnabled();
    }

    public boolean isBluetoothDeviceAvailable() {
        return audioController.isBluetoothDeviceAvailable();
    }

    public boolean isWaitingForAudioRouteChange() {
        return audioController.isWaitingForAudioRouteChange();
    }

    public boolean isAudioThroughBluetooth() {
        return audioController.isAudioThroughBluetooth();
    }

    /**
     * Returns the information does the call should be performed through the speaker or not.
     * 
     * @return the information does the call should be performed through the speaker or not.
     */
    public boolean getSpeakerOn() {
        return audioController.getSpeakerOn();
    }

    /**
     * Switches the audio through the speaker phone if it's not already enabled.
     */
    public void audioThroughSpeaker() {
        Log.d(TAG, SUB_TAG + "audioThroughSpeaker()");
        audioController.audioThroughSpeaker();
    }

    /**
     * Switches the audio through the handset if it's not already enabled.
     */
    public void audioThroughHandset() {
        Log.d(TAG, SUB_TAG + "audioThroughHandset()");
        audioController.audioThroughHandset();
    }

    /**
     * Switches the audio through the bluetooth if it's not already enabled.
     */
    public void audioThroughBluetooth() {
        Log.d(TAG, SUB_TAG + "audioThroughBluetooth()");
        audioController.audioThroughBluetooth();
    }

    /**
     * Switches the audio through the speaker phone or headset based on the parameter.
     * 
     * @param isSpeakerOn
     *            the flag does the call should be performed through the speaker or not
     */
    public void switchSpeakerphone(boolean isSpeakerOn) {
        Log.d(TAG, SUB_TAG + "switchSpeakerphone()");
        audioController.switchSpeakerphone(isSpeakerOn);
    }

    /**
     * Called back by the audio controller when the route changes, including changes started from
     * this class. Both the speaker toggle and the audio source controls are redrawn.
     */
    @Override
    public void onSpeakerPhoneSwitched(boolean speakerOn) {
        if (callEventsListener != null) {
            callEventsListener.onSpeakerPhoneSwitched(speakerOn);
            callEventsListener.updateAudioSourceUI();
        }
    }
    
    /**
     * Silences a ringing call's tone and vibration. Returns true only when there was a ringing
     * call to silence; otherwise it changes nothing and returns false.
     */
    public boolean handleVolumeUpDownButtons() {
        boolean result = false;
        if (sipCallManager.hasRingingCall()) {
            sipCallManager.stopRingtone();
            vibration.cancelVibrate();
            result = true;
        }
        return result;
    }

    public void showDialpadTab() {
        if (activeCallsUpdateListener != null) {
            activeCallsUpdateListener.showDialpadTab();
        }
    }

    /**
     * Builds the rows of the active-calls list, one for each call the SIP manager knows, ordered
     * by call id, so ids 7, 3 and 5 come out as 3, 5, 7. The list is empty whenever there is no
     * current call. hasActiveFAC never changes here, so every row gets true as its second
     * argument.
     */
    public ArrayList<CallItem> getCurrentCalls() {
        ArrayList<CallItem> callList = new ArrayList<CallItem>();
        Call currentCall = sipCallManager.getCurrentCall();
        if (currentCall != null) {

            HashMap<Integer, Call> calls = sipCallManager.getCalls();
            boolean hasActiveFAC = false;
            for (Integer key : calls.keySet()) {

                final Call call = calls.get(key);

                CallItem callItem = new CallItem(call.getId(), !hasActiveFAC);

                callItem.setCurrentNameAndNumber(call.getDisplayName(), call.getDisplayNumber());

                callList.add(callItem);
            }
            Collections.sort(callList, new SortByCallID());
        }
        return callList;
    }

    /**
     * Orders rows by call id, numerically and ascending.
     */
    private class SortByCallID implements Comparator<CallItem> {

        @Override
        public int compare(CallItem o1, CallItem o2) {
            return Integer.valueOf(o1.getCallId()).compareTo(Integer.valueOf(o2.getCallId()));
        }

    }

    /**
     * Tears everything down when no call is left. The timer stops and callState becomes the ended
     * value before any listener is told, so a screen reacting to onLastCallTerminated already sees
     * the final state. Close reason 2 plays the busy tone and sets isBusyOnStop for the screen;
     * any other reason ends silently. Presence, the calling notification and resources are
     * released last.
     */
    private void handleLastCallTerminated(int callCloseReason) {
        Log.d(TAG, SUB_TAG + "handleLastCallTerminated() type=" + callCloseReason);

        if (callEventsListener != null) {
            callEventsListener.dismissVideoWariningDialogs();
        }

        cancelCallTimer();

        switchCallState(CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);
        boolean isBusyOnStop = (2 == callCloseReason);

        if (isBusyOnStop) {
            callTonePlayer.playBusyTone();
        }

        if (callEventsListener != null) {
            callEventsListener.onLastCallTerminated(isBusyOnStop);
        }
        
        if (activeCallsUpdateListener != null) {
            activeCallsUpdateListener.updateCurrentCalls();
        }
        
        if (communicationEventsListener != null) {
            communicationEventsListener.onCallEnded();
        }
        
        ClientCommonApplication.getInstance().getOwnPresenceManager().notifyInCallNormal();
        ClientCommonApplication.getInstance().getAppNotificationManager().cancelCallingNotification();
        releaseResources();
       
    }

    /**
     * Clears the chat cache, releases the audio controller, stops vibration and releases wake
     * locks. It is reached only after the last call has ended.
     */
    private void releaseResources() {
        chats.clear();
        audioController.release();
        vibration.cancelVibrate();
        releaseWakeLock();
    }

    /**
     * Updates the UI after one call has ended while others remain. With no current call, the video
     * layout is removed and the screen is told the call is gone. A current call in state 4 rings
     * again through onNewIncomingCall, which restarts its answer timeout. Otherwise the remaining
     * call is redrawn as the foreground call.
     */
    private void handleCallTerminated(final int callId) {
        if (callEventsListener != null) {
            callEventsListener.dismissVideoWariningDialogs();
        }

        Call currentCall = getCurrentCall();

        if (currentCall == null) {
            if (callEventsListener != null) {
                callEventsListener.removeVideoLayout();
                callEventsListener.onCallNoLongerValid();
            }
        } else if (currentCall.getState() == 4) {
            if (activeCallsUpdateListener != null) {
                activeCallsUpdateListener.onWaitingCallTerminated();
            }
            if (callEventsListener != null) {
                callEventsListener.removeVideoLayout();
            }
            onNewIncomingCall(currentCall);
        } else {

            // A talk-first transfer whose partner call just ended becomes an ordinary call again;
            // the id check leaves it unchanged when some other call ended.
            if (currentCall.isTransferTalkFirst() && currentCall.getTransferTalkFirstId() == callId) {
                currentCall.transformToNormalCall();
            }

            if (callEventsListener != null) {
                callEventsListener.rebuildBackgroundCalls(getBackgroundCall());
                callEventsListener.updateMuteUIControls(currentCall.isMuted());
                callEventsListener.refreshCallFunctions();
                callEventsListener.updateVideoLayout(currentCall);
            }

            if (currentCall.isVideo()) {
                playVideo();
            }

            updateCurrentCallInfo(currentCall);

            
            // A local hold is shown again for the call now on screen. A call left in the calling
            // state but already accepted moves back to in-call, and any other state is kept as it
            // was.
            if (currentCall.isOnHold()) {
                switchCallState(CALLSTATUS_ONHOLD);
                notifyHoldStatus(false);
            } else if (callState == CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL && currentCall.isAccepted()) {
                // A waiting call that rang over the call has gone: the call shows again.
                switchCallState(CALLSTATUS_INCALL);
                if (callEventsListener != null) {
                    callEventsListener.onCallStatusIncall();
                }
            }
            if (callEventsListener != null) {
                callEventsListener.updateCallHoldAndVideoButtons(currentCall);
            }
            if (communicationEventsListener != null) {
                communicationEventsListener.onCallEnded();
            }
        }

    }

    /**
     * Common end point for every closed call. callCloseReason is passed through to
     * handleLastCallTerminated, where reason 2 plays the busy tone. The video-offer record and the
     * merge flag are dropped first; then the SIP manager's isCurrentlyCalling decides whether
     * other calls remain and picks the partial or the full teardown.
     */
    private void closeCalling(int callId, int callCloseReason) {
        Log.d(TAG, SUB_TAG + "closeCalling() callId= " + callId + " type=" + callCloseReason);

        videoSessions.remove(callId);
        isWaitingForMerge = false;

        if (sipCallManager.isCurrentlyCalling()) {

            handleCallTerminated(callId);

        } else {

            handleLastCallTerminated(callCloseReason);

        }

    }

    /**
     * Starts or resyncs the call clock for the call and refreshes the mute, call info and function
     * controls; a null call does nothing.
     */
    private void updateCurrentCallInfo(Call call) {
        if (call != null) {

            Log.d(TAG, SUB_TAG + "updateCurrentCallInfo() callId= " + call.getId() + " isConference="
                    + call.isConference());
            initCallTimer(call);

            if (callEventsListener != null) {
                callEventsListener.updateMuteUIControls(call.isMuted());
                callEventsListener.updateCallsUI(call, false);
                callEventsListener.refreshCallFunctions();
            }

        }

    }

    /**
     * Video can be offered only when all of these hold: a current audio call is in progress, no
     * upgrade is pending, and, for a test call, the configuration allows adding video to test
     * calls. The current call is fetched again for each check.
     */
    public boolean canAddVideo() {
        return (sipCallManager.getCurrentCall() != null 
                && !isAddingVideo 
                && !sipCallManager.isVideoCall() 
                && callState == CALLSTATUS_INCALL 
                && (!sipCallManager.getCurrentCall().isTestCall() || (sipCallManager.getCurrentCall().isTestCall() && this.isTestCallsAddRemoveVideoEnabled)));
    }

    /**
     * callState becomes the ended value before hangup is requested, and handleLastCallTerminated
     * sets the same value again when the last call closes.
     */
    public void endCall() {
        Log.d(TAG, SUB_TAG + "endCall()");
        switchCallState(CALLSTATUS_REJECT_OR_STOPPED_OR_END_REQUESTED);
        sipCallManager.hangupCall();

        if (callEventsListener != null) {
            callEventsListener.onCallStatusEndRequested();
        }

    }
    
    /**
     * Only the current call goes through endCall and its state change. Any other call, such as one
     * held in the background, is hung up by id, and callState is left untouched.
     */
    public void endCall(int callId) {
        Log.d(TAG, SUB_TAG + "endCall() " + callId);
        Call call = sipCallManager.getCurrentCall();
        if (call != null && call.getId() == callId) {
            endCall();
        } else {
            sipCallManager.hangupCall(callId);
        }
    }

    public void toggleHold() {
        Log.d(TAG, SUB_TAG + "toggleHold()");
        sipCallManager.toggleHold();
    }

    /**
     * Marks an upgrade as pending before asking for video, so canAddVideo turns false at once;
     * onVideoInviteAnswered clears the mark.
     */
    public void addVideo() {
        Log.d(TAG, SUB_TAG + "addVideo()");
        isAddingVideo = true;
        sipCallManager.addVideo();

    }
    
    public Call getConfCall() {
        return sipCallManager.getConfCall();
    }

    /**
     * Blind transfer of the current call to the number, which is turned into a default-domain SIP
     * URI on the new thread.
     */
    public void startDirectTransfer(final String number) {
       
        Thread thread = new Thread() {
            @Override
            public void run() {
              
                final String transferTargetSipUri = ContactUtils.createSipUriWithDefaultDomain(mContext, number);
                Log.d(TAG, SUB_TAG + "startDirectTransfer() to " + transferTargetSipUri);
                sipCallManager.transferCurrentCall(transferTargetSipUri);
            }
        };
        thread.start();
       

    }

    /**
     * Runs the transfer to the background call on its own thread, with no check made here before
     * the request.
     */
    public void startTransferToBackgroundCall() {
        Log.d(TAG, SUB_TAG + "startTransferToBackgroundCall()");
        Thread thread = new Thread() {
            @Override
            public void run() {

                sipCallManager.transferToBackgroundCall();
            }
        };
        thread.start();
    }
    
    /**
     * Completes a talk-first transfer started by startTransferTalkFirstOnBackground, on its own
     * thread.
     */
    public void finalizeTransferTalkFirst() {
        Log.d(TAG, SUB_TAG + "finalizeTransferTalkFirst()");
        Thread thread = new Thread() {
            @Override
            public void run() {

                sipCallManager.finalizeTransferTalkFirst();
            }
        };
        thread.start();
    }

    /**
     * Merges the current call into a conference on a new thread, with the UVS room step running
     * first in both branches. If a conference already exists in the background, the current call's
     * first remote contact is recorded on it and the call is added; video is removed first when
     * the conference is audio-only. Otherwise a conference is built from the background calls, but
     * only when conferencing is enabled; when it is disabled, nothing happens.
     */
    public void mergeCalls() {
        Log.d(TAG, SUB_TAG + "mergeCalls()");
        final Call currentCall = sipCallManager.getCurrentCall();

        if (currentCall == null) {
            if (callEventsListener != null) {
                callEventsListener.onCallNoLongerValid();
            }
            return;
        }
    
        Thread thread = new Thread() {
            @Override
            public void run() {

                handleUVSConference();

                if (sipCallManager.hasBackgroundConference()) {

                    // The current call must have at least one remote contact.
                    ContactInfo contactInfo = currentCall.getRemoteContactInfosList().get(0);
                    Call confCall = sipCallManager.getConfCall();
                    confCall.addRemoteContactInfo(contactInfo);

                    /*
                     * A video call is first downgraded to audio; it is added to the audio
                     * conference once the downgrade has been answered.
                     */

                    if (currentCall.isVideo() && !confCall.isVideo()) {

                        // The merge goes on in onVideoInviteAnswered once the video removal is
                        // answered; here executeRemoveVideo runs on the worker thread.
                        isWaitingForMerge = true;
                        executeRemoveVideo();

                    } else {
                        isWaitingForMerge = false;
                        startAddParticipantWithCallsOnBackground(new int[] { currentCall.getId() });
                    }

                } else {
                    if (isConferenceEnabled) {
                        sipCallManager.createConferenceWithBackgroundCalls();
                    }
                  
                }
            }
        };
        
        thread.start();
    }

    /**
     * Toggles mute on the current call, then redraws from isMuted as read after the toggle, so the
     * controls show the call's own state rather than the requested one.
     */
    public void executeMute() {
        Log.d(TAG, SUB_TAG + "executeMute()");
        Call currentCall = sipCallManager.getCurrentCall();

        if (currentCall == null) {

            if (callEventsListener != null) {
                callEventsListener.onCallNoLongerValid();
            }

            return;
        }

        if (currentCall.isMuted()) {

            sipCallManager.unmuteCall();

        } else {

            sipCallManager.muteCall();

        }

        if (callEventsListener != null) {
            callEventsListener.updateMuteUIControls(currentCall.isMuted());
        }
        if (activeCallsUpdateListener != null) {
            activeCallsUpdateListener.updateCurrentCalls();
        }

    }

    /**
     * Shows video for the current call. The overflow menu is dismissed first. Only while a call is
     * still in progress are the full wake lock requested, the audio tuned for video and the video
     * overlay shown.
     */
    public void playVideo() {
        Log.d(TAG, SUB_TAG + "playVideo()");
        final Call currentCall = sipCallManager.getCurrentCall();

        if (currentCall == null) {

            if (callEventsListener != null) {
                callEventsListener.onCallNoLongerValid();
            }

            return;
        }

        if (callEventsListener != null) {
            callEventsListener.sendRemoveCallOverflowMessage();
        }

        if (sipCallManager.isCurrentlyCalling()) {
            wakeLockManager.requestFullWakeLock();
            
            audioController.tuneAudioForVideoCall();

            if (callEventsListener != null) {
                callEventsListener.sendShowVideoCallOverlayMessage();
            }
        }

    }


    /**
     * True only when the chat is non-null and equals the chat cached or found for the current
     * call. With no current call, a FAC call or a conference, the lookup gives null, so the result
     * is false.
     */
    public boolean hasActiveCallForChat(ChatBean chat) {
        if (chat == null) {
            return false;
        }

        final ChatBean chatBean = getChatBeanForCall(getCurrentCall());

        if (!chat.equals(chatBean)) {
            return false;
        }

        return true;
    }

    /**
     * Finds the chat linked to a call's remote party and caches it by call id; FAC and conference
     * calls never get a chat. The number used is the original dialed number, or else the first
     * remote contact's number, normalized by partial SIP stripping and removal of '#'. Matches are
     * tried in this order: own conference room, a contact's vCard call id, a contact's conference
     * room number, and finally any of a contact's numbers against the display number.
     */
    public ChatBean getChatBeanForCall(Call call) {
        ChatBean chatBean = null;

        if (call == null || call.isFAC() || call.isConference()) {
            return chatBean;
        }

        int callId = call.getId();

        // A cached entry ends the search, even when it is null.
        if (chats.indexOfKey(callId) >= 0) {
            return chats.get(callId);
        }

        String phone = call.getOriginalDialedNumber();

        if (TextUtils.isEmpty(phone)) {
            // When there is no original dialed number, the call must have at least one remote
            // contact.
            phone = call.getRemoteContactInfosList().get(0).getNumber();
        }

        // Both sides of each room comparison get the same normalization, so a number ending in '#'
        // matches the same number without it.
        if (!TextUtils.isEmpty(phone)) {
            phone = SipSimpleUtils.partialStripSipUri(phone);
            phone = phone.replace("#", "");
        }

        if (TextUtils.isEmpty(phone)) {
            return chatBean;
        }

        XMPPContactManager manager = ClientCommonApplication.getInstance()
                .getXmppContactManager();
        String destinationId = null;

       

        // The user's own room number is normalized the same way, and a call to that number opens
        // the own room's chat.
        RoomBridgeData room = MockMSRPChatManager.getInstance().getMyRoomInfoData();
        String myConferenceNumber = room.getConferenceNumber();
        if (!TextUtils.isEmpty(myConferenceNumber)) {
            myConferenceNumber = SipSimpleUtils.partialStripSipUri(myConferenceNumber);
            myConferenceNumber = myConferenceNumber.replace("#", "");
        }

        boolean isOwn = phone.equals(myConferenceNumber);
     
        if (isOwn) {
            destinationId = MockMSRPChatManager.getInstance().getOwnRoomId();
        } else {

            // Walks the address book until a destination is found. Only ExtendedContact entries
            // take part, and the JID-based checks run only for contacts with at least one JID,
            // using the first one.
            for (AbstractContact contact : manager.getAddressbook().getContactList()) {
            if (contact instanceof ExtendedContact) {
                ExtendedContact exc = (ExtendedContact) contact;

                if (!exc.getJidList().isEmpty()) {
                    String jid = exc.getJidList().get(0);
                    XMPPContact xmppContact = manager.findContactByXmppUri(jid);
                    // A vCard call id equal to the number gives the contact's room id as the
                    // destination.
                    if (xmppContact != null && xmppContact.getvCard() != null 
                            && phone.equals(xmppContact.getvCard().getCallId())) {
                        destinationId = xmppContact.getvCard().getRoomId();
                        break;
                    } else if (xmppContact != null) {
                        // the number may belong to the contact's conference room
                        chatBean = MockMSRPChatManager.getInstance()
                                .findChatByXmppUri(xmppContact.getMyRoomId());
                        // A contact's conference room is matched by its number: the UVS SIP number
                        // for UVS rooms, otherwise the contact's room call id. A match returns the
                        // group chat at once without storing it in chats, so the search runs again
                        // the next time for this call.
                        if (chatBean != null && chatBean instanceof GroupChatBean) {

                            RoomBridgeData data = ((GroupChatBean) chatBean).getXmppRoom()
                                    .getData();
                            String contactConferenceNumber = "";
                            if ("UVS".equals(data.getConfType())) {
                                contactConferenceNumber = data.getUVSSIPNumber();
                            } else {
                                contactConferenceNumber = xmppContact.getMyRoomCallId();
                            }

                            contactConferenceNumber = SipSimpleUtils.partialStripSipUri(contactConferenceNumber);
                            contactConferenceNumber = contactConferenceNumber.replace("#", "");
                            if (phone.equals(contactConferenceNumber)) {
                                return chatBean;
                            }
                        }

                    }
                }

                // Fallback: the call's display number, not the normalized phone, is compared
                // against every number of the contact. The first matching contact decides. It
                // gives its first JID, or, when it has none, the whole lookup returns null without
                // caching.
                boolean isContactFound = false;
                for (Communication comm : exc.getAllNumbers()) {
                    if (StringUtils.isPhoneMatch(call.getDisplayNumber(), comm.getNumber())) {
                        isContactFound = true;
                        break;
                    }
                }

                if (isContactFound) {
                    if (exc != null && exc instanceof ExtendedContact
                            && !exc.getJidList().isEmpty()) {
                        destinationId = exc.getJidList().get(0);
                    } else {
                        return null;
                    }
                }

                // Stops at the first contact that produced a destination.
                if (!TextUtils.isEmpty(destinationId)) {
                    break;
                }

            }
        }
        }

        // When nothing matched, null is returned without caching, so later calls search again.
        if (TextUtils.isEmpty(destinationId)) {
            return null;
        }

        // An existing chat for the destination is used; otherwise one is retrieved for the
        // matching XMPP contact. The result, possibly null, is cached for the call.
        chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(destinationId);

        if (chatBean == null) {
            XMPPContact xmppContact = manager.findContactByXmppUri(destinationId);
            if (xmppContact != null) {

                chatBean = MockMSRPChatManager.getInstance().retrieveContactChat(xmppContact,
                        null);
            }
        }
        chats.put(callId, chatBean);

        return chatBean;
    }
    
    /**
     * Returns the first JID of the first address-book contact with a number matching
     * numberToCheck, or null. Unlike getChatBeanForCall, numbers are compared as given, with no
     * SIP stripping or '#' removal. A number equal to the own conference number always gives null.
     * A matching contact with no JID ends the search with null instead of trying later contacts.
     */
    public String getJidForNumber(String numberToCheck) {
        String result = null;
        final XMPPContactManager manager = ClientCommonApplication.getInstance()
                .getXmppContactManager();
        RoomBridgeData room = MockMSRPChatManager.getInstance().getMyRoomInfoData();
        String myConferenceNumber = room.getConferenceNumber();
       

        boolean isOwn = numberToCheck.equals(myConferenceNumber);
        if (!isOwn) {

            for (AbstractContact contact : manager.getAddressbook().getContactList()) {
           
            if (contact instanceof ExtendedContact) {
                ExtendedContact exc = (ExtendedContact) contact;

                // the first contact with a matching number decides the result
                for (Communication comm : exc.getAllNumbers()) {
                    if (StringUtils.isPhoneMatch(numberToCheck, comm.getNumber())) {
                        if (exc != null && exc instanceof ExtendedContact
                                && !exc.getJidList().isEmpty()) {
                            result = exc.getJidList().get(0);
                        }
                        return result;
                    }
                }

            }
            }
        }
        return result;
    }

    /**
     * Hands the call id to the device-type intent manager; used for both new incoming and new
     * outgoing calls.
     */
    private void sendCallIntent(int callId) {
        ClientCommonApplication.getInstance().getDeviceTypeIntentManager().sendCallIntent(callId);
    }
    
    /**
     * Starts ringing for a new incoming call. Vibration, a fresh Bluetooth listener, audio focus
     * and the headset receiver are set up, and the call becomes incomingCall. A timeout is posted
     * that declines the call after 60,000 ms unless accept or decline removes it first.
     * handleCallTerminated also calls this to ring a remaining state-4 call again.
     */
    @Override
    public void onNewIncomingCall(Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onNewIncomingCall() " + call.getId());
        vibration.initVibration(call);
        audioController.setBluetoothListener(new BluetoothUiListener());
        audioController.requestAudioFocus();
        audioController.registerHeadsetPlugReceiver();
        incomingCall = call;
        switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
        // removeMessages elsewhere clears every pending timeout with this id at once, including
        // timeouts posted for earlier calls.
        mHandler.sendEmptyMessageDelayed(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT, 60000L);
        
        sendCallIntent(call.getId());
        // A call waiting behind the current one rings on the call screen that shows that call.
        if (call.getState() == 4 && callEventsListener != null) {
            callEventsListener.onCallStatusCallingOrRinging(false, call);
        }
    }

    /**
     * Outgoing calls get the Bluetooth listener and the headset receiver, but here they get no
     * audio focus request and no ringing state.
     */
    @Override
    public void onNewOutgoingCall(Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onNewOutgoingCall() " + call.getId());
        audioController.setBluetoothListener(new BluetoothUiListener());
        audioController.registerHeadsetPlugReceiver();
        sendCallIntent(call.getId());
    }

    /**
     * Closed with reason 0, so no busy tone plays even when it was the only call.
     */
    @Override
    public void onOutgoingCallFailed(Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onOutgoingCallFailed() " + call.getId());
        closeCalling(call.getId(), 0);
        
        
    }

    /**
     * Marks the call as in progress and redraws everything for it. The proximity lock is requested
     * first; for a video call, playVideo then takes the full lock. An answered incoming audio call
     * is switched off the speakerphone, while outgoing audio calls keep their route. The chat
     * cache entry for the call is rebuilt before the call info is refreshed.
     */
    @Override  
    public void onCallEstablished(Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onCallEstablished() " + call.getId());
        
        switchCallState(CALLSTATUS_INCALL);
        requestProximityWakeLock();

        if (callEventsListener != null) {
            callEventsListener.onCallStatusIncall();
        }
        
        refreshChatBeanForCall(call);
        updateCurrentCallInfo(call);
        
        if (call.isVideo()) {
            playVideo();
        } else if (!call.isOutgoing()) {
            switchSpeakerphone(false);
        }
       

        if (callEventsListener != null) {
            callEventsListener.callEstablished(call, hasBackgroundCalls());
        }
        
        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
        
        if (activeCallsUpdateListener != null) {
            activeCallsUpdateListener.updateCurrentCalls();
        }


    }
    
    /**
     * Deletes the cached entry, including a null one, and looks the chat up again, so the cache
     * holds a fresh answer.
     */
    private void refreshChatBeanForCall(Call call) {
        chats.delete(call.getId());
        getChatBeanForCall(call);
    }
    
    /**
     * Unlinks a chat from its call by setting the entry to null instead of deleting it, so
     * getChatBeanForCall keeps returning null for that call until the entry is refreshed. Only the
     * first call found with that chat is changed, and communication listeners are notified either
     * way.
     */
    public void removeChatBeanForCall(ChatBean chatBean) {
        int index = chats.indexOfValue(chatBean);
        if (index >= 0) {
            int key = chats.keyAt(index);
            chats.put(key, null);
        }
        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
    }

    /**
     * Ends a pending video upgrade. When accepted, video starts and the controls refresh. When
     * rejected, the proximity lock returns and the call's close-video record is dropped. If a
     * merge was waiting on this answer, the call is then added to the conference, unless either
     * call is missing or the conference is itself the current call.
     */
    @Override
    public void onVideoInviteAnswered(Call call, boolean isAccepted) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onVideoInviteAnswered() " + call.getId() + " " + isAccepted);
        isAddingVideo = false;
        if (callEventsListener != null) {
            callEventsListener.updateVideoLayout(call);
        }
        if (isAccepted) {
          
            playVideo();
          

            if (callEventsListener != null) {
                callEventsListener.refreshCallFunctions();
                callEventsListener.updateAudioSourceUI();
            }
        } else {
            wakeLockManager.requestProximityWakeLock();
            videoSessions.remove(call.getId());

        }

        if (!isAccepted && isWaitingForMerge) {
            isWaitingForMerge = false;
            final Call currentCall = sipCallManager.getCurrentCall();
            final Call confCall = sipCallManager.getConfCall();

            if (confCall == null || currentCall == null || confCall.getId() == currentCall.getId()) {
                return;
            }
            startAddParticipantWithCallsOnBackground(new int[] { currentCall.getId() });
        }
    }

    @Override
    public void onCallTerminated(boolean isRejected, Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onCallTerminated() " + call.getId() + " isRejected: " + isRejected);
        // A call in state 2 only raises the incoming-call notice and then continues. A call in
        // state 4 takes the waiting-call path and returns early without closeCalling, so the timer
        // and resources are left untouched; if it rang on the call screen, the screen (and the call
        // state) go back to the current call.
        if (call.getState() == 2) {
            if (activeCallsUpdateListener != null) {
                activeCallsUpdateListener.onIncomingCallTerminated();
            }
        } else if (call.getState() == 4) {
            if (activeCallsUpdateListener != null) {
                activeCallsUpdateListener.onWaitingCallTerminated();
            }
            vibration.cancelVibrate();
            if (call == incomingCall) {
                incomingCall = null;
                mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
                handleCallTerminated(call.getId());
            }
            return;
        }
        if (callEventsListener != null) {
            callEventsListener.dismissCallOperationSpinner();
        }
        
        // For calls past the state checks, completion on another device or an unanswered incoming
        // call closes with reason 3 and clears the ringing state, and a missed call also posts the
        // missed-call notification. A rejected call closes with reason 2, the busy-tone reason;
        // any other ending shows a toast and closes with reason 0.
        boolean isCompletedElsewhere = call.isCompletedElsewhere();
        boolean isMissed = !call.isOutgoing() && !call.isAccepted();
       
        if (isCompletedElsewhere) {
            if (activeCallsUpdateListener != null) {
                activeCallsUpdateListener.onWaitingCallTerminated();
                activeCallsUpdateListener.onIncomingCallTerminated();
            }
            vibration.cancelVibrate();
        } 
        if (isCompletedElsewhere || isMissed) {
            if (isMissed) {
                ClientCommonApplication.getInstance().getAppNotificationManager().showMissedCallsNotification(call.getDisplayName());
            }
            mHandler.removeMessages(VideoActivityHandler.MSG_INCOMINGCALL_TIMEOUT);
            if (call == incomingCall) {
                incomingCall = null;
            }
            closeCalling(call.getId(), 3);
        } else {
            if (isRejected) {
                closeCalling(call.getId(), 2);
            } else {
                BackgroundToast.show(mContext, mContext.getString(R.string.call_terminated));
                closeCalling(call.getId(), 0);
            }
        }
        
        if (activeCallsUpdateListener != null) {
            activeCallsUpdateListener.updateCurrentCalls();
        }
        
        // After the ended call is cleared, a remaining call held from this side is resumed: when
        // the foreground call of two ends, the held one comes back. A call held by the remote side
        // is left alone.
        Call currentCall = getCurrentCall();
        if (currentCall != null && currentCall.isOnHold() && !currentCall.isRemoteHold()) {
            toggleHold();
        }

    }

    @Override
    public void onCallUpdated(Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onCallUpdated() " + call.getId());
        if (callEventsListener != null) {
            callEventsListener.updateCallHoldAndVideoButtons(call);
        }
    }
    
    /**
     * The SIP manager confirmed a local hold: callState becomes on-hold and the screen shows the
     * call as held from this side.
     */
    @Override
    public void onExecuteCurrentCallHold() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallHold()");
        switchCallState(CALLSTATUS_ONHOLD);
        notifyHoldStatus(false);
        if (activeCallsUpdateListener != null) {
            activeCallsUpdateListener.updateCurrentCalls();
        }
    }
    
    /**
     * A local resume was confirmed; false tells the screen the resume came from this side.
     */
    @Override
    public void onExecuteCurrentCallResume() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onExecuteCurrentCallResume()");
        switchCallState(CALLSTATUS_INCALL);
        if (callEventsListener != null) {
            callEventsListener.onCallStatusResume(false);
        }
        if (activeCallsUpdateListener != null) {
            activeCallsUpdateListener.updateCurrentCalls();
        }

    }

    

    /**
     * Shows the current call as ringing. callState changes even when there is no current call to
     * show.
     */
    @Override
    public void onCallRinging() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onCallRinging()");
        switchCallState(CALLSTATUS_CALLING_OR_RINGING_OR_INCOMINGCALL);
        
        final Call currentCall = getCurrentCall();
        
        if (callEventsListener != null && currentCall != null) {
            callEventsListener.onCallStatusCallingOrRinging(false, currentCall);
        }

    }

    
    /**
     * The remote side asked to add video, and the screen's dialog receives the listener for
     * sending the user's answer back. With no screen attached, nothing here answers the request.
     */
    @Override
    public void askForVideoUpgrade(Call call, VideoUpgradeListener videoUpgradeListener) {
        Log.d(TAG, SUB_TAG + "[SipEvent] askForVideoUpgrade() " + call.getId());
        if(callEventsListener != null) {
            callEventsListener.createVideoAcceptDialog(call, videoUpgradeListener);
        }

    }
    
    /**
     * Drops the current call's close-video record and goes back to the proximity lock; the current
     * call must exist.
     */
    @Override
    public void onDowngradedToAudio() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onDowngradedToAudio()");
        videoSessions.remove(getCurrentCall().getId());
        
        requestProximityWakeLock();
        
        if (callEventsListener != null) {
            callEventsListener.downgradedToAudio();
        }

        
    }

    /**
     * A remote hold gets its own state value, and the screen is told the hold came from the other
     * side.
     */
    @Override
    public void onRemoteHold() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onRemoteHold()");
        switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
        notifyHoldStatus(true);
        if (activeCallsUpdateListener != null) {
            activeCallsUpdateListener.updateCurrentCalls();
        }

    }

    /**
     * A remote resume returns to in-call; true marks it as started by the other side.
     */
    @Override
    public void onRemoteResume() {    
        Log.d(TAG, SUB_TAG + "[SipEvent] onRemoteResume()");
        switchCallState(CALLSTATUS_INCALL);
        if (callEventsListener != null) {
            callEventsListener.onCallStatusResume(true);
        }
        if (activeCallsUpdateListener != null) {
            activeCallsUpdateListener.updateCurrentCalls();
        }
    }

    /**
     * Call details have arrived. The screen is told whether the call is in the background, and the
     * active-calls list updates that call and redraws.
     */
    @Override
    public void onCallInfoGathered(Call call) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onCallInfoGathered() " + call.getId());

        if (callEventsListener != null) {
            callEventsListener.updateCallsUI(call, sipCallManager.isBackgroundCall(call.getId()));
        }
        
        if (activeCallsUpdateListener != null) {
            activeCallsUpdateListener.onCallInfoUpdated(call);
            activeCallsUpdateListener.updateCurrentCalls();
        }
    }

   /**
    * A waiting call was accepted and the old call moved to the background; the screen rearranges
    * both and the communication panel refreshes.
    */
   @Override
   public void onAcceptWaitingCallSuccess(Call backgroundCall, Call foregroundCall) {
       Log.d(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallSuccess() backgroundCall: " 
                + backgroundCall.getId() 
                + " foregroundCall: "
                + foregroundCall.getId());

       if (callEventsListener != null) {
           callEventsListener.updateBackgroundView(backgroundCall, foregroundCall);
       }

       if (communicationEventsListener != null) {
           communicationEventsListener.onCallsUpdated();
       }
   }

   @Override
   public void onAcceptWaitingCallFailed() {
       Log.d(TAG, SUB_TAG + "[SipEvent] onAcceptWaitingCallFailed()");       
       
   }

    @Override
    public void onCallAdded(Call backgroundCall, Call foregroundCall) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onCallAdded() backgroundCall: "
              + backgroundCall.getId()
              + " foregroundCall: " 
              + foregroundCall.getId());      

        if (callEventsListener != null) {
            callEventsListener.updateBackgroundView(backgroundCall, foregroundCall);
            callEventsListener.updateCallsUI(foregroundCall, false);
        }

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
    }

    @Override
    public void onSwapFailed() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onSwapFailed()");
        
    }

    /**
     * After a swap, the new foreground call takes over the clock and the controls, and callState
     * follows it: remote hold if the other side holds it, otherwise in-call with a local resume
     * shown.
     */
    @Override
    public void onSwapSuccess(Call backgroundCall, Call foregroundCall) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onSwapSuccess() backgroundCall: "
              + backgroundCall.getId()
              + " foregroundCall: "
              + foregroundCall.getId());
        updateCurrentCallInfo(foregroundCall);
        if (foregroundCall.isRemoteHold()) {
            switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
            notifyHoldStatus(true);
        } else {
            switchCallState(CALLSTATUS_INCALL);
            if (callEventsListener != null) {
                callEventsListener.onCallStatusResume(false);
            }
        }

        if (callEventsListener != null) {
            callEventsListener.rebuildBackgroundCalls(backgroundCall);
            callEventsListener.updateVideoLayout(foregroundCall);
        }

        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }
        if (activeCallsUpdateListener != null) {
            activeCallsUpdateListener.updateCurrentCalls();
        }

    }

    /**
     * Dismisses the progress spinner and shows a failure toast; callState is unchanged.
     */
    @Override
    public void onTransferFailed() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onTransferFailed()");
        if (callEventsListener != null) {
            callEventsListener.dismissCallOperationSpinner();
        }
        BackgroundToast.show(mContext, mContext.getString(R.string.transfer_failed));
        
    }

    /**
     * Debug text reaches the screen only when call quality info is enabled in preferences.
     */
    @Override
    public void onVideoCallChangeDebugText(String debugText) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onVideoCallChangeDebugText() " + debugText);
        
        if (isCallQualityInfoEnabled() && callEventsListener != null) {
            callEventsListener.updateDebugText(debugText);
        }
    }

    /**
     * The conference is now the current call. Its chat entry is rebuilt, the clock resyncs, and
     * callState follows its remote-hold flag as in onSwapSuccess. Without a current call, the
     * screen is told the call is gone.
     */
    @Override
    public void onCreateConferenceSuccess() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onConferenceCreateSuccess()");
        final Call currentCall = getCurrentCall();

        if (currentCall == null) {

            if (callEventsListener != null) {
                callEventsListener.onCallNoLongerValid();
            }

            return;
        }

        refreshChatBeanForCall(currentCall);
        updateCurrentCallInfo(currentCall);

        if (currentCall.isRemoteHold()) {
            switchCallState(CALLSTATUS_ACCEPT_ONHOLD_COMMAND);
            notifyHoldStatus(true);
        } else {
            switchCallState(CALLSTATUS_INCALL);
            if (callEventsListener != null) {
                callEventsListener.onCallStatusResume(false);
            }
        }

        if (callEventsListener != null) {
            callEventsListener.dismissCallOperationSpinner();
        }
        
        if (communicationEventsListener != null) {
            communicationEventsListener.onCallsUpdated();
        }

        if (activeCallsUpdateListener != null) {
            activeCallsUpdateListener.updateCurrentCalls();
        }
        
    }
    

    @Override
    public void onCreateConferenceFailed() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onCreateConferenceFailed()");
        BackgroundToast.show(mContext, mContext.getString(R.string.cannot_connect_to_conference_bridge));
        if (callEventsListener != null) {
            callEventsListener.dismissCallOperationSpinner();
        }
        
    }
    
    @Override
    public void onAddConferenceParticipantSuccess() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantSuccess()");
        if (callEventsListener != null) {
            callEventsListener.dismissCallOperationSpinner();
        }        
        if (activeCallsUpdateListener != null) {
            activeCallsUpdateListener.updateCurrentCalls();
        }
    }
    
    @Override
    public void onAddConferenceParticipantFailed() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onAddConferenceParticipantFailed()");
        BackgroundToast.show(mContext, mContext.getString(R.string.cannot_add_participant_to_the_conference));
        if (callEventsListener != null) {
            callEventsListener.dismissCallOperationSpinner();
        }      
    }

    /**
     * The level is stored and shown together with whether the current call is video. Without a
     * current call it is ignored, and the screen is told the call is gone.
     */
    @Override
    public void onCallQualityChanged(int level) {
        Log.d(TAG, SUB_TAG + "[SipEvent] onCallQualityChanged() level:" + level);
        final Call currentCall = sipCallManager.getCurrentCall();

        if (currentCall == null) {
            if (callEventsListener != null) {
                callEventsListener.onCallNoLongerValid();
            }
            return;
        }

        this.callQualityLevel = level;
        if (callEventsListener != null) {
            callEventsListener.updateCallQuality(level, currentCall.isVideo());
        }

    }

    /**
     * Offers to close video once per call. The offer appears only if the current call is not
     * already in videoSessions, where SparseArray.indexOfValue compares by reference, and the call
     * is recorded when the offer is shown. The current call must exist.
     */
    @Override
    public void onOfferCloseVideo() {
        Log.d(TAG, SUB_TAG + "[SipEvent] onOfferCloseVideo()");
        if (videoSessions.indexOfValue(getCurrentCall()) < 0) {
            videoSessions.put(getCurrentCall().getId(), getCurrentCall());
            if (callEventsListener != null) {
                callEventsListener.offerCloseVideo();
            }
        }
    }
    
    /**
     * When UVS audio is licensed, asks the XSI server for an instant room, fetches the user's room
     * list, and initializes a UVS conference in the SIP manager with the number of each room whose
     * id matches the new room. An XsiException is logged, and the caller's conference step goes on
     * without UVS. Unlicensed users skip this entirely. It is called only from the worker threads
     * of startConferenceOnBackground and mergeCalls.
     */
    private void handleUVSConference() {
        if (LicenseManager.getInstance().isUvsAudioLicensed()) {
            try {
                XsiRequestManager xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
                String uvsId = xsiRequestManager.postUVSInstantRoomRequest();
                UVSData uvsData = xsiRequestManager.getUVSDataRequest();
                for (UVSRoom uvsRoom : uvsData.getUserRooms()) {
                    if (uvsRoom.getRoomId().equals(uvsId)) {
                        String uvsConferenceNumber = uvsRoom.getUvsConferenceNumber(uvsData);
                        sipCallManager.initializeUVSConference(uvsConferenceNumber, uvsId);
                    }
                }
               
            } catch (XsiException e) {
                Log.e(TAG, SUB_TAG, e);
            }
        }
    }
}
