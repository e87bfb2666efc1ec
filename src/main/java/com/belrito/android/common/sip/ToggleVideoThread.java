package com.belrito.android.common.sip;

import com.belrito.android.common.jni.TPJniManager;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Adds video to a call or removes it through the native stack, off the caller's thread.
 */
public class ToggleVideoThread extends Thread {

    private final boolean isVideo;
    private final int callId;

    /**
     * @param isVideo true when the call has video now and it is to be removed, false to add it
     */
    public ToggleVideoThread(boolean isVideo, int callId) {
        super("ToggleVideoThread");
        this.isVideo = isVideo;
        this.callId = callId;
    }

    /**
     * Sends the remove-video or add-video request.
     */
    @Override
    public void run() {
        TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
        if (isVideo) {
            jniManager.removeVideo(callId);
        } else {
            jniManager.addVideo(callId);
        }
    }
}
