package com.belrito.android.common.webrtc;

/**
 * The automatic gain control configuration: target level and digital compression gain, with the
 * limiter as its on/off value. It has no mode list.
 */
public class GainControlConfig extends WebRtcFunction {

    private int level;
    private int gain;

    public GainControlConfig(String name, int id) {
        super(name, id, null, true);
    }

    /**
     * The target level in dBFS.
     */
    public void setLevel(int level) {
        this.level = level;
    }

    /**
     * The digital compression gain in dB.
     */
    public void setGain(int gain) {
        this.gain = gain;
    }
}
