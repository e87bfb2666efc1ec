package com.belrito.android.common.sip;

import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Holds or resumes a call through the native stack, off the caller's thread.
 */
public class ToggleHoldThread extends Thread {

    private static final String TAG = Log.getTagClient(ToggleHoldThread.class);

    private final boolean isOnHold;
    private final int callId;

    /**
     * @param isOnHold true when the call is held now and is to be resumed, false to hold it
     */
    public ToggleHoldThread(boolean isOnHold, int callId) {
        super("ToggleHoldThread");
        this.isOnHold = isOnHold;
        this.callId = callId;
    }

    /**
     * Sends the resume or hold request.
     */
    @Override
    public void run() {
        TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
        boolean done = isOnHold ? jniManager.resumeCall(callId) : jniManager.holdCall(callId);
        Log.d(TAG, (isOnHold ? "resume " : "hold ") + callId + " sent: " + done);
    }
}
