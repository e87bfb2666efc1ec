/*
 * Connects native SIP and media code with the app in both directions. Most callback methods log on
 * the thread that calls them and then queue a task on callBacksPool. When that task runs, it looks
 * up the target manager through ClientCommonApplication.getInstance() and passes the arguments on,
 * cleaning them up only in one case. A few callbacks run inline instead, because they return a
 * value or touch recording, toasts or audio settings directly. The native declarations carry
 * requests the other way: calls, hold, transfer, conferences, recording, video and WebRTC audio
 * tuning. runJavaTPThread runs runJNITPThread on a thread of its own.
 */
package com.belrito.android.common.jni;

import android.content.Context;
import android.media.AudioManager;

import com.belrito.android.common.connection.PaniHeaderInfo;
import com.belrito.android.common.listener.OperationListener;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.utils.DnsSrvUtils;
import com.belrito.android.service.FailbackTimerService;
import com.belrito.android.service.WiFiWakeService;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.utils.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class TPJniManager implements SipConnectionJniCallbacks {
    private static final String TAG = Log.getTagClient(TPJniManager.class);

    /**
     * Runs one thread over an unbounded queue, so callbacks reach SipCallManager one at a time in
     * the order the stack raised them (onIncomingCall before onCallTerminated of the same call),
     * and execute never refuses one on the native caller's thread.
     */
    private ThreadPoolExecutor callBacksPool = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());

    public TPJniManager() {
        Log.d("JniManager", "Constructor");
    }

    /**
     * Calls CallRecordingManager on the calling thread without going through callBacksPool. This
     * method, onRecordingStopped and onRecordingPaused can therefore reach it before call events
     * still waiting in the queue. The queued onCallRecordingModeChanged can arrive after them.
     */
    public void onRecordingStarted() {
        Log.d(TAG, "[callRecording] onRecordingStarted");

        CallRecordingManager.getInstance().onRecordingStarted();
    }

    public void onRecordingStopped() {
        Log.d(TAG, "[callRecording] onRecordingStopped");

        CallRecordingManager.getInstance().onRecordingStopped();
    }

    public void onRecordingPaused() {
        Log.d(TAG, "[callRecording] onRecordingPaused");

        CallRecordingManager.getInstance().onRecordingPaused();
    }

    /**
     * Answered on the calling thread because the caller needs the int back, and a queued task
     * could return nothing. The id comes straight from the connection manager, with no mapping
     * here.
     */
    public int getNetworkType() {
        Log.d(TAG, "getNetworkType");

        return ClientCommonApplication.getInstance()
                .getConnectionManager()
                .getNetworkTypeId();
    }

    public void onInCallSecurityClassificationChanged(final String rawLevel, final int callId) {
        // Logged on the calling thread before queuing, so log order matches arrival order even
        // while the worker is still busy with earlier tasks. The same holds for every queued
        // callback here that logs.
        Log.d(TAG, "onInCallSecurityClassificationChanged " + rawLevel + " callId " + callId);
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                // Strips every double quote, not only an outer pair, so a level of L2 wrapped in
                // quotes reaches securityClassificationLevelModified as L2. The stripping runs
                // inside the task, so a null rawLevel fails on the pool thread rather than on the
                // caller's.
                final String level = rawLevel.replace("\"", "");
                ClientCommonApplication.getInstance().getSipCallManager().securityClassificationLevelModified(callId, level);
            }
        });
    }

    public void onSecurityClassificationChanged(final String xmlString) {
        Log.d(TAG, "setSecurityClassificationLevel " + xmlString);
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                // The XML string goes to the security classification manager exactly as received,
                // with no parsing or null check here.
                ClientCommonApplication.getInstance().getSecurityClassificationManager().setSecurityClassificationData(xmlString);
            }
        });
    }

    public void onSecurityClassificationLevelModifyFailed() {
        Log.d(TAG, "onSecurityClassificationLevelModifyFailed ");
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSecurityClassificationManager().onSecurityClassificationLevelModifyFailed();
            }
        });
    }

    public void onCallRecordingModeChanged(final String xmlString) {
        Log.d(TAG, "[callRecording] onCallRecordingModeChanged " + xmlString);
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                // Queued, unlike the three recording state callbacks above, so a mode change is
                // applied in order with call and connection events.
                CallRecordingManager.getInstance().onCallRecordingModeChanged(xmlString);
            }
        });
    }

    public void onIncomingCall(final int callId, final String prefix, final String displayName, final String username,
                               final String domain, final boolean hasVideo) {
        // Only the id and username reach the log; prefix, display name, domain and the video flag
        // are forwarded without being logged.
        Log.d(TAG, String.format("onIncomingCall %d %s", callId, username));
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                // All six arguments pass through unchanged and in the same order, so a parameter
                // renamed or reordered on either side must be matched here.
                ClientCommonApplication.getInstance().getSipCallManager().onIncomingCall(callId, prefix, displayName, username, domain, hasVideo);
            }
        });
    }

    public void onIncomingCallAcceptedSuccess(final int callId) {
        Log.d(TAG, "onIncomingCallAnsweredSuccess " + callId);
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onIncomingCallAcceptedSuccess(callId);
            }
        });
    }

    public void onCallTerminated(final int callId) {
        Log.d(TAG, String.format("onCallTerminated %d", callId));

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                // Like every queued forwarder here, it fetches SipCallManager inside run, so it
                // reaches the manager current when the task runs, not when the event arrived.
                ClientCommonApplication.getInstance().getSipCallManager().onCallTerminated(callId);
            }
        });
    }

    public void onOutgoingCallAnswered(final int callId, final boolean hasVideo, final String newSipUri, final String newName) {
        Log.d(TAG, String.format("onOutgoingCallAnswered %d", callId));
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                // newSipUri and newName are passed along as given, nulls included; nothing here
                // compares them with the call's earlier identity.
                ClientCommonApplication.getInstance().getSipCallManager().onOutgoingCallAnswered(callId, hasVideo, newSipUri, newName);
            }
        });
    }

    public void onOutgoingCallRejected(final int callId) {
        Log.d(TAG, String.format("onOutgoingCallRejected %d", callId));

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onOutgoingCallRejected(callId);
            }
        });
    }

    public void onCallCompletedElsewhere(final int callId) {
        Log.d(TAG, String.format("onCallCompletedElsewhere %d", callId));

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onCallCompletedElsewhere(callId);
            }
        });
    }

    public void onCallRingSplash(final int callId) {
        Log.d(TAG, String.format("onCallRingSplash %d", callId));

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onCallRingSplash(callId);
            }
        });
    }

    public void onRemoteHold(final int callId) {
        Log.d(TAG, String.format("onRemoteHold %d", callId));

        // Hold and resume share the queue, so a quick hold followed by a resume is applied in that
        // order.
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onRemoteHold(callId);
            }
        });
    }

    public void onRemoteResume(final int callId) {
        Log.d(TAG, String.format("onRemoteResume %d", callId));

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onRemoteResume(callId);
            }
        });
    }

    public void onCallUpdated(final int callId) {
        Log.d(TAG, String.format("onCallUpdated %d", callId));

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                // A generic call update is routed to SipCallManager.onCallHoldUpdated, so its
                // handling lives on the hold-update path there.
                ClientCommonApplication.getInstance().getSipCallManager().onCallHoldUpdated(callId);
            }
        });
    }

    public void onVideoInvite(final int callId) {
        Log.d(TAG, String.format("onVideoInvite %d", callId));

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onVideoInvite(callId);
            }
        });
    }

    public void onAvatarUpdated(final String contact, final String image) {
        // Only logs; nothing is queued or stored. The image is reported by its length, so a
        // 2048-character image logs image(size): 2048 and a null one logs NULL.
        Log.d(TAG, String.format("onAvatarUpdated, contact: %s image(size): %s", contact, image != null ? image.length() : "NULL"));
    }

    public void onDowngradeToAudio(final int callId) {
        Log.d(TAG, String.format("onDowngradeToAudio %d", callId));

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onDowngradeToAudio(callId);
            }
        });
    }

    public void onUpgradeToVideoAccepted(final int callId) {
        Log.d(TAG, String.format("onUpgradeToVideoAccepted %d", callId));

        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onUpgradeToVideoAccepted(callId);
            }
        });
    }

    public void onConferenceParticipantAddSuccess() {
        // The four conference outcome callbacks carry no call id. Apart from
        // onConferenceCreateSuccess, they write no log line before queuing.
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onConferenceParticipantAddSuccess();
            }
        });
    }

    public void onConferenceParticipantAddFailed() {
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onConferenceParticipantAddFailed();
            }
        });
    }

    public void onConferenceCreateSuccess() {
        Log.d(TAG, "[videocall] onConferenceCreateSuccess()");
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onConferenceCreateSuccess();
            }
        });
    }

    public void onConferenceCreateFailed() {
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onConferenceCreateFailed();
            }
        });
    }

    public void onMwiNotify(final int count) {
        Log.d(TAG, "[trace] onMwiNotify(): " + count);
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                // The count goes to the application object itself through subscriptionNotify, not
                // to SipCallManager.
                ClientCommonApplication.getInstance().subscriptionNotify(count);
            }
        });
    }

    ///////////////////////////////////////////
    // SipConnectionJniCallbacks
    //////////////////////////////////////////

    @Override
    public void onConnectionFailed() {
        Log.d(TAG, "onConnectionFailed");
        // Connection events share callBacksPool with call events. A connection loss and a call
        // termination raised in that order are therefore handled in that order too.
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getConnectionManager().onConnectionFailed();
            }
        });
    }

    @Override
    public void onConnected() {
        Log.d(TAG, "onConnected");
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getConnectionManager().onConnected();
            }
        });
    }

    @Override
    public void onConnectionLost() {
        Log.d(TAG, "onConnectionLost");
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getConnectionManager().onConnectionLost();
            }
        });
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "onDisconnected");
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getConnectionManager().onDisconnected();
            }
        });
    }

    public Object getSipSrvRecords(String srvName, String service, String domain) {
        // Resolves on the calling thread and hands back whatever DnsSrvUtils.resolveSRV returns as
        // a plain Object. The caller waits for the lookup, since nothing here queues or caches it.
        return DnsSrvUtils.resolveSRV(srvName, service, domain);
    }

    public void setPaniHeaderInfo(PaniHeaderInfo paniheaderInfo) {
        // A null paniheaderInfo throws on this log line before anything reaches native code.
        Log.d(TAG, "[pani] lat: " + paniheaderInfo.getLatitude() + " long: " + paniheaderInfo.getLongitude() + " cid: " + paniheaderInfo.getCellId());
        // Java resolves this call to the private native overload because the arguments are int,
        // double, double in the order cell id, latitude, longitude.
        setPaniHeaderInfo(paniheaderInfo.getCellId(), paniheaderInfo.getLatitude(), paniheaderInfo.getLongitude());
    }

    public void onUserBusy() {
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        // Runs on the calling thread without queuing, so the toast is requested at once, ahead of
        // any pending call events. Its text comes from the user_busy string resource.
        BackgroundToast.show(app, app.getString(R.string.user_busy));
    }

    public void startRing() {
        Log.d(TAG, "startRing was called.");
        // startRing, stopRing and startRingBack use the same queue, so a stop raised after a start
        // is applied after it.
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().startRingtone();
            }
        });
    }

    public void stopRing() {
        Log.d(TAG, "stopRing was called");
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().stopRingtone();
            }
        });
    }

    public void startRingBack() {
        Log.d(TAG, "startRingBack was called");
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().startRingBack();
            }
        });
    }

    public void onTransferFailed() {
        Log.d(TAG, "onTransferFailed was called");
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onTransferFailed();
            }
        });
    }

    /**
     * One of two overloads: this one passes only a display name, and the next also carries a SIP
     * URI. Each maps to the SipCallManager overload with matching parameters.
     */
    public void onReplaceCallInfo(final int callId, final String displayName) {
        Log.d(TAG, "onReplaceCallInfo was called");
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onReplaceCallInfo(callId, displayName);
            }
        });
    }

    public void onReplaceCallInfo(final int callId, final String sipUri, final String displayName) {
        Log.d(TAG, "onReplaceCallInfo was called");
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onReplaceCallInfo(callId, sipUri, displayName);
            }
        });
    }

    public void onForceLogout() {
        Log.d(TAG, "onForceLogout was called");
        // Logout is queued behind any call and connection events already waiting, so those are
        // delivered before ClientCommonApplication.onForceLogout runs.
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                ClientCommonApplication.getInstance().onForceLogout();
            }
        });
    }

    private native void setPaniHeaderInfo(int cellId, double latitude, double longitude);

    public void onRegisterExpiresUpdated(int expires) {
        Log.d(TAG, "onRegisterExpiresUpdated was called expire:" + expires);
        // expires is not declared final but is never reassigned, so the anonymous task can capture
        // it. Assigning to it anywhere in this method would stop the code from compiling.
        callBacksPool.execute(new Runnable() {

            @Override
            public void run() {
                WiFiWakeService.setRegisterExpire(expires);
            }
        });
    }

    //call recording

    public native void StopCallRecording(int callId);

    public native void StartCallRecording(int callId);

    public native void PauseCallRecording(int callId);

    public native void ResumeCallRecording(int callId);

    // end of call recording

    public native void init(String cfg);

    public native boolean connectSip();

    public native void disconnectSip();

    public void runJavaTPThread() {
        // Each call starts a new, unnamed thread and keeps no reference to it. Calling this twice
        // runs runJNITPThread twice on separate threads, and nothing here can join or stop them.
        Thread runTPThread = new Thread() {

            @Override
            public void run() {
                // Only Exceptions that reach Java are caught and logged with their message; an
                // Error still ends the thread.
                try {
                    runJNITPThread();
                } catch (Exception e) {
                    Log.e("runJavaTPThread", e.getMessage());
                }
            }
        };
        runTPThread.start();
    }

    public native void runJNITPThread();

    public native boolean isSipConnected();

    public native void unload();

    public native int createOutgoingCall();

    public native boolean startOutgoingAudioCall(int iCallId, String sDst);

    public native boolean startOutgoingVideoCall(int iCallId, String sDst);

    public native boolean swapCamera(int iCallId);

    public native void nextCallIsEcho();

    public native void sendSecurityClassificationLevel(String level);

    public native void holdCallWithListener(int iCallId, OperationListener operationListener);

    public native boolean holdCall(int iCallId);

    public native boolean resumeCall(int iCallId);

    public native void stopCall(int iCallId);

    public native void hangupCall(int iCallId);

    public native void rejectCall(int iCallId);

    public native boolean acceptIncomingVideoCall(int iCallId);

    public native boolean acceptIncomingAudioCall(int iCallId);

    public native void transferCall(int iCallId, int iNewCallId, String sDst);

    public native void sendDTMF(int iCallId, int digit,
                                boolean play_local_tone_for_duration);

    public native void muteCall(int iCallId, boolean mute);

    /**
     * Participants can be given three ways: one destination string, an array of URIs or an array
     * of call ids. The same three forms exist for adding to a conference below.
     */
    public native void createConference(int iCallId, String sDst);

    public native void createConferenceWithURI(int iCallId, String uris[]);

    public native void createConferenceWithID(int iCallId, int ids[]);

    public native void addParticipantToConference(int iCallId, String sDst);

    public native void addParticipantToConferenceWithURI(int iCallId, String uris[]);

    public native void addParticipantToConferenceWithID(int iCallId, int ids[]);

    //* Video
    public native void addVideo(int iCallId);

    public native void removeVideo(int iCallId);

    public native void acceptVideoInvite(int iCallId);

    public native void rejectVideoInvite(int iCallId);

    public native void setVolume(int volume);

    public native int getVolume();

    public native void setSpeakerOn(boolean enabled);

    public native void internetUnavailable();

    public native boolean getSpeakerOn();

    public native void sendRefreshRegister();

    public native void setLoggingInfo(boolean enabled, boolean debug);

    public native int getCurrentCameraId();

    public native void doFailback();

    public native void clearPaniHeaderInfo();

    public void onCreateFailbackTimer(final int timeout) {
        // Writes no log line. The timeout goes unchanged to the static
        // FailbackTimerService.onCreateFailbackTimer on the pool thread.
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                FailbackTimerService.onCreateFailbackTimer(timeout);
            }
        });
    }

    //* Config data

    public native void runTP(Object tpStartInfo);
    //end of config data /

    //
    // Video callcenter
    //

    public void onVideoCallChangeDebugText(String debug) {
        // The task captures debug, so it must stay effectively final. The raw string, not the log
        // line, goes to SipCallManager.
        Log.d(TAG, String.format("onVideoCallChangeDebugText %s", debug));
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onVideoCallChangeDebugText(debug);
            }
        });
    }

    public void onSetSignalLevel(final int level) {
        Log.d(TAG, String.format("onSetSignalLevel %d", level));

        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                // The signal level is forwarded as onCallQualityChanged with no call id and no
                // scaling.
                ClientCommonApplication.getInstance().getSipCallManager().onCallQualityChanged(level);
            }
        });
    }

    public void onOfferCloseVideo() {
        Log.d(TAG, "onOfferCloseVideo");
        // Queued like the other video callcenter callbacks, so it stays in order with
        // onVideoCallChangeDebugText and onSetSignalLevel.
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().onOfferCloseVideo();
            }
        });

    }

    public native void initializeUVSConference(String uvsDebugTag, String uvsServUrl);

    public native boolean setReceivingArea(int x, int y, int width, int height, int viewWidth);

    public native boolean rotateCamera(int degree, int callId, boolean resize);

    //
    // End of video callcenter
    //

    public native String getCallAudioCodec(int callId);

    public native String getCallVideoCodec(int callId);

    public native String getCallVideoFPS(int callId);

    public native String getCallVideoResolution(int callId);

    public void onLog(String str, String type) {
        // Maps the one-letter type to a log level. w is written at info level, e at error level
        // followed by a flush, i at info and v at verbose. Anything else, null included, goes to
        // debug, since the constant-first equals calls cannot throw.
        if ("w".equals(type)) {
            Log.i("native", str);
        } else if ("e".equals(type)) {
            Log.e("native", str);
            // Each error line is followed by onFlushBuffer, which logs its own debug marker line
            // before calling Log.flushBuffer.
            onFlushBuffer();
        } else if ("i".equals(type)) {
            Log.i("native", str);
        } else if ("v".equals(type)) {
            Log.v("native", str);
        } else {
            Log.d("native", str);
        }
    }

    public void onFlushBuffer() {
        Log.d("native", "Flush buffer");
        Log.flushBuffer();
    }

    public native void initWebRTC(Context context);

    /**
     * Each WebRTC audio setting has a native setter and getter. The RX variants take an extra int
     * level argument in both directions.
     */
    public native void WebRTCsetNoiseSuppression(int level);

    public native int WebRTCgetNoiseSuppression();

    public native int WebRTCgetNoiseSuppressionRX(int level);

    public native void WebRTCsetNoiseSuppressionRX(int level, int mode);

    public native void WebRTCsetEchoControl(int type);

    public native int WebRTCgetEchoControl();

    public native boolean WebRTCisEnabled();

    public native void WebRTCsetAcousticEchoControlforMobiles(int routeMode,
                                                              boolean useComfortNoise);

    public native int WebRTCgetAcousticEchoControlforMobilesMode();

    public native boolean WebRTCgetAcousticEchoControlforMobilesComfortNoise();

    /**
     * Sets target level, compression gain and the limiter flag together; they are read back one at
     * a time through the three getters below.
     */
    public native void WebRTCsetAutomaticGainControlConfig(int targetLevelDbfs,
                                                           int compressionGaindB, boolean enableLimiter);

    public native int WebRTCgetAutomaticGainControlConfigDigitalCompressionGain();

    public native boolean WebRTCgetAutomaticGainControlConfigLimiterEnable();

    public native int WebRTCgetAutomaticGainControlConfigTargetLevel();

    // Automatic Gain Control
    public native void WebRTCsetAutomaticGainControlMode(int level);

    public native int WebRTCgetAutomaticGainControlMode();

    public native int WebRTCgetAutomaticGainControlModeRX(int level);

    public native void WebRTCsetAutomaticGainControlModeRX(int level, int mode);

    public native void WebRTCsetAutomaticGainControlConfigRX(int level, int targetLevelDbfs,
                                                             int compressionGaindB, boolean enableLimiter);

    public native int WebRTCgetAutomaticGainControlConfigDigitalCompressionGainRX(int level);

    public native boolean WebRTCgetAutomaticGainControlConfigLimiterEnableRX(int level);

    public native int WebRTCgetAutomaticGainControlConfigTargetLevelRX(int level);

    // Render
    public native boolean WebRTCsurfacesRecreated(int callId);

    //* Speakerphone
    void JNISetSpeakerOn(boolean bspeaker) {
        // Fetches AudioManager from the application on every call rather than holding one, and
        // runs on the calling thread.
        AudioManager audioManager = (AudioManager) ClientCommonApplication
                .getInstance().getSystemService(Context.AUDIO_SERVICE);

        audioManager.setSpeakerphoneOn(bspeaker);
    }

    int JNIGetSpeakerOn() {
        AudioManager audioManager = (AudioManager) ClientCommonApplication
                .getInstance().getSystemService(Context.AUDIO_SERVICE);

        // Reports the speakerphone state as the int 1 or 0 rather than a boolean.
        if (audioManager.isSpeakerphoneOn()) {
            return 1;
        } else {
            return 0;
        }
    }

    void JNISetVolume(int nVolume) {
        AudioManager audioManager = (AudioManager) ClientCommonApplication
                .getInstance().getSystemService(Context.AUDIO_SERVICE);

        audioManager.getMode();

        // native volume range is 0..65535
        float dVolume = ((float) nVolume / 65535);
        // Worked example: with a stream maximum of 15, nVolume 32768 gives about 0.50001, times 15
        // is about 7.5, which rounds to 8. 65535 maps to 15 and 0 to 0.
        int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float dNewVolumePerc = (dVolume * maxVol);
        int nNewVolume = Math.round(dNewVolumePerc);

        // Sets the music stream, not the voice call stream, and FLAG_SHOW_UI makes the system
        // volume panel appear on every call.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, nNewVolume,
                AudioManager.FLAG_SHOW_UI);
    }

    int JNIGetVolume() {
        AudioManager audioManager = (AudioManager) ClientCommonApplication
                .getInstance().getSystemService(Context.AUDIO_SERVICE);

        float maxVol = audioManager
                .getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float currentVol = audioManager
                .getStreamVolume(AudioManager.STREAM_MUSIC);

        // scale to the native 0..5 range
        float dRes = (currentVol / maxVol) * 6;
        // Truncates toward zero. With a maximum of 15, a current volume of 12 gives 0.8 × 6 = 4.8,
        // which becomes 4, and a current volume of 2 gives 0.8, which becomes 0.
        int nRes = (int) dRes;

        // Only a volume at the stream maximum reaches 6, so this folds it into 5 and keeps every
        // result within 0..5.
        if (nRes == 6) {
            nRes = 5;
        }

        return nRes;
    }

    /**
     * Aspect ratios go through the pool, so they are applied in the order they came.
     */
    public void setLocalRatio(final float value) {
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getSipCallManager().setLocalSurfaceAspectRatio(value);
            }
        });
    }

    public void setRemoteRatio(final float value) {
        callBacksPool.execute(new Runnable() {
            @Override
            public void run() {
                // Shares callBacksPool with the local ratio and the call events, so a remote ratio
                // raised after a call is answered is applied after that answer is handled.
                ClientCommonApplication.getInstance().getSipCallManager().setRemoteSurfaceAspectRatio(value);
            }
        });
    }

    //* Surfaces

    public Object getLocalSurface() {
        // Returns, on the calling thread, whatever SipCallManager currently holds, typed as
        // Object; nothing here waits for a surface to exist.
        return ClientCommonApplication.getInstance().getSipCallManager().getLocalSurface();
    }

    public Object getRemoteSurface() {
        return ClientCommonApplication.getInstance().getSipCallManager().getRemoteSurface();
    }
}
