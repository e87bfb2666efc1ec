package com.belrito.android.common.sip;

import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Sends the INVITE of an outgoing call through the native stack, off the caller's thread, and
 * reports whether the stack could start the call.
 */
public class InviteThread extends Thread {

    private static final String TAG = Log.getTagClient(InviteThread.class);

    private final int callId;
    private final String sipUri;
    private final boolean isVideo;
    private final OnCallInviteFinishedListener listener;

    public InviteThread(int callId, String sipUri, boolean isVideo, OnCallInviteFinishedListener listener) {
        super("InviteThread");
        this.callId = callId;
        this.sipUri = sipUri;
        this.isVideo = isVideo;
        this.listener = listener;
    }

    /**
     * Starts an audio or video call to sipUri and tells the listener the outcome.
     */
    @Override
    public void run() {
        TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
        boolean started = isVideo ? jniManager.startOutgoingVideoCall(callId, sipUri)
                : jniManager.startOutgoingAudioCall(callId, sipUri);
        Log.d(TAG, "invite " + callId + " video " + isVideo + " started " + started);
        if (started) {
            listener.onInviteSuccessful(callId);
        } else {
            listener.onInviteFail(callId);
        }
    }
}
