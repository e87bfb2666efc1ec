package com.belrito.android.common.module;

import com.belrito.android.utils.Log;

import java.util.ArrayList;

/**
 * Keeps the call recording mode the server sets for the user and whether the call in progress is
 * being recorded, as the native stack reports them.
 */
public class CallRecordingManager {

    private static final String TAG = Log.getTagClient(CallRecordingManager.class);

    /** The server's mode that turns recording off. */
    private static final String MODE_NEVER = "never";

    private static CallRecordingManager instance;

    private volatile String recordingMode = "";

    private volatile String recordingState = "stopped";

    private volatile Runnable stateListener;

    public static synchronized CallRecordingManager getInstance() {
        if (instance == null) {
            instance = new CallRecordingManager();
        }
        return instance;
    }

    /**
     * Starts a new call with no recording running.
     */
    public void init() {
        recordingState = "stopped";
    }

    /**
     * True when the server's mode lets calls be recorded.
     */
    public boolean isCallRecordingEnabled() {
        String mode = recordingMode;
        return !mode.isEmpty() && !MODE_NEVER.equalsIgnoreCase(mode);
    }

    public void onRecordingStarted() {
        setState("recording");
    }

    public void onRecordingStopped() {
        setState("stopped");
    }

    public void onRecordingPaused() {
        setState("paused");
    }

    /**
     * Takes the mode from the stack's XML: the text of its &lt;mode&gt; element.
     */
    public void onCallRecordingModeChanged(String xml) {
        ArrayList<String> modes = XmlTexts.read(xml, "mode");
        recordingMode = modes.isEmpty() ? "" : modes.get(0);
        Log.d(TAG, "[callRecording] mode " + recordingMode);
    }

    private void setState(String state) {
        recordingState = state;
        Log.d(TAG, "[callRecording] " + state);
        Runnable listener = stateListener;
        if (listener != null) {
            listener.run();
        }
    }

    /**
     * Runs the listener, on the reporting thread, each time the recording state changes; null stops it.
     */
    public void setStateListener(Runnable listener) {
        stateListener = listener;
    }

    /**
     * The recording state of the call in progress: "recording", "paused" or "stopped".
     */
    public String getRecordingState() {
        return recordingState;
    }
}
