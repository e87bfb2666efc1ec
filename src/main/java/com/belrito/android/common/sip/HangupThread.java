package com.belrito.android.common.sip;

import com.belrito.android.common.jni.TPJniManager;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Ends a call through the native stack, off the caller's thread. A conference is stopped as a
 * whole; any other call is hung up. The stack confirms with onCallTerminated.
 */
public class HangupThread extends Thread {

    private final int callId;
    private final boolean isConference;

    public HangupThread(int callId, boolean isConference) {
        super("HangupThread");
        this.callId = callId;
        this.isConference = isConference;
    }

    /**
     * Sends the stop or hang-up request.
     */
    @Override
    public void run() {
        TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
        if (isConference) {
            jniManager.stopCall(callId);
        } else {
            jniManager.hangupCall(callId);
        }
    }
}
