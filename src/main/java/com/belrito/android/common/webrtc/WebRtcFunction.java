package com.belrito.android.common.webrtc;

import java.util.ArrayList;

/**
 * One audio-processing setting of the native stack's WebRTC engine: its name and id, the modes it
 * can take with the current one, and an optional on/off value that goes with the mode.
 */
public class WebRtcFunction {

    private final String name;
    private final int id;
    private final ArrayList<String> modes;
    private final boolean hasBooleanValue;
    private int currentMode;
    private boolean booleanValue;

    public WebRtcFunction(String name, int id, ArrayList<String> modes, boolean hasBooleanValue) {
        this.name = name;
        this.id = id;
        this.modes = modes;
        this.hasBooleanValue = hasBooleanValue;
    }

    /**
     * The index of the current mode in the mode list.
     */
    public void setCurrentMode(int currentMode) {
        this.currentMode = currentMode;
    }

    public void setBooleanValue(boolean booleanValue) {
        this.booleanValue = booleanValue;
    }

    public String getName() {
        return name;
    }

    /**
     * The name of the current mode, or "" for a setting without modes or an index outside them.
     */
    public String getCurrentModeName() {
        return modes != null && currentMode >= 0 && currentMode < modes.size() ? modes.get(currentMode) : "";
    }

    /**
     * True when an on/off value goes with the mode.
     */
    public boolean hasBooleanValue() {
        return hasBooleanValue;
    }

    public boolean getBooleanValue() {
        return booleanValue;
    }
}
