/*
 * Builds a list of WebRtcFunction entries for WebRTC audio-processing settings, each filled with
 * its current value read through TPJniManager. getWebRtcFunctions calls one private generator per
 * setting: the five device-wide ones always, and the three receiving-side ones only when a call id
 * is given. Mode-based settings get a fixed list of mode labels plus the current mode. The two
 * gain-control config entries use GainControlConfig with a target level, a compression gain and a
 * limiter flag. Only getters are called, so nothing is written to the native side here.
 */
package com.belrito.android.common.webrtc;

import com.belrito.android.common.jni.TPJniManager;

import java.util.ArrayList;

public class WebRtcFunctionGenerator {

    /**
     * Display names paired with the integer ids below; each generator passes the string and the id
     * of the same setting.
     */
    public static final String NOISE_SUPPRESSION_STRING = "Noise Suppression";
    public static final String AUTOMATIC_GAIN_CONTROL_MODE_STRING = "Automatic Gain Control Mode";
    public static final String AUTOMATIC_GAIN_CONTROL_CONFIG_STRING = "Automatic Gain Control Config";
    public static final String ECHO_CONTROL_STRING = "Echo Control";
    public static final String AUTOMATIC_GAIN_CONTROL_ON_THE_RECEIVING_SIDE_STRING = "Automatic Gain Control on the receiving side";
    public static final String AUTOMATIC_GAIN_CONTROL_CONFIG_ON_THE_RECEIVING_SIDE_STRING = "Automatic Gain Control Config on the receiving side";
    public static final String ACOUSTIC_ECHO_CONTROL_FOR_MOBILES_STRING = "Acoustic Echo Control for Mobiles";
    public static final String NOISE_SUPPRESSION_ON_THE_RECEIVING_SIDE_STRING = "Noise Suppression on the receiving side";
    /**
     * Ids 0 to 7 follow the order in which getWebRtcFunctions adds entries, so an entry's id
     * equals its list index: with a call id the list holds ids 0 to 7, and without one it holds
     * ids 0 to 4.
     */
    public static final int NOISE_SUPPRESSION = 0;
    public static final int AUTOMATIC_GAIN_CONTROL_MODE = 1;
    public static final int AUTOMATIC_GAIN_CONTROL_CONFIG = 2;
    public static final int ECHO_CONTROL = 3;
    public static final int ACOUSTIC_ECHO_CONTROL_FOR_MOBILES = 4;
    public static final int NOISE_SUPPRESSION_ON_THE_RECEIVING_SIDE = 5;
    public static final int AUTOMATIC_GAIN_CONTROL_ON_THE_RECEIVING_SIDE = 6;
    public static final int AUTOMATIC_GAIN_CONTROL_CONFIG_ON_THE_RECEIVING_SIDE = 7;


    /**
     * Synchronized on the class, so concurrent callers take their native readings one batch at a
     * time. A callId of -1 means no call: the result then has five entries, and no getter ending
     * in RX is invoked.
     */
    public synchronized static ArrayList<WebRtcFunction> getWebRtcFunctions(
            TPJniManager jniManager, int callId) {
        ArrayList<WebRtcFunction> functionList = new ArrayList<WebRtcFunction>();
        functionList.add(generateNoiseSuppression(jniManager));
        functionList.add(generateAutomaticGainControlMode(jniManager));
        functionList.add(generateAutomaticGainControlConfig(jniManager));
        functionList.add(generateEchoControl(jniManager));
        functionList.add(generateAcousticEchoControlForMobiles(jniManager));
        if (callId != -1) {
            functionList.add(generateNoiseSuppressionOnTheReceivingSide(jniManager, callId));
            functionList
                    .add(generateAutomaticGainControlOnTheReceivingSide(jniManager, callId));
            functionList
                    .add(generateAutomaticGainControlConfigOnTheReceivingSide(jniManager, callId));
        }
        return functionList;
    }

    private static WebRtcFunction generateNoiseSuppression(TPJniManager jniManager) {
        // The labels are stored in this order beside the current mode read from the native side;
        // the same seven labels are repeated for the receiving side.
        ArrayList<String> modes = new ArrayList<String>();
        modes.add("Disabled");
        modes.add("kNsDefault");
        modes.add("kNsConference");
        modes.add("kNsLowSuppression");
        modes.add("kNsModerateSuppression");
        modes.add("kNsHighSuppression");
        modes.add("kNsVeryHighSuppression");
        // The last argument is false for every mode-only setting; only acoustic echo control for
        // mobiles passes true and also sets a boolean value.
        WebRtcFunction function = new WebRtcFunction(NOISE_SUPPRESSION_STRING,
                NOISE_SUPPRESSION, modes, false);
        function.setCurrentMode(jniManager.WebRTCgetNoiseSuppression());
        return function;
    }

    private static WebRtcFunction generateAutomaticGainControlMode(TPJniManager jniManager) {
        ArrayList<String> modes = new ArrayList<String>();
        modes.add("Disabled");
        modes.add("kAgcDefault");
        modes.add("kAgcAdaptiveAnalog");
        modes.add("kAgcAdaptiveDigital");
        modes.add("kAgcFixedDigital");
        WebRtcFunction function = new WebRtcFunction(AUTOMATIC_GAIN_CONTROL_MODE_STRING,
                AUTOMATIC_GAIN_CONTROL_MODE, modes, false);
        function.setCurrentMode(jniManager.WebRTCgetAutomaticGainControlMode());
        return function;
    }

    private static WebRtcFunction generateEchoControl(TPJniManager jniManager) {
        ArrayList<String> modes = new ArrayList<String>();
        modes.add("Disabled");
        modes.add("kEcDefault");
        modes.add("kEcConference");
        modes.add("kEcAec");
        modes.add("kEcAecm");
        WebRtcFunction function = new WebRtcFunction(ECHO_CONTROL_STRING, ECHO_CONTROL, modes,
                false);
        function.setCurrentMode(jniManager.WebRTCgetEchoControl());
        return function;
    }

    private static WebRtcFunction generateAcousticEchoControlForMobiles(TPJniManager jniManager) {
        // Unlike the other mode lists, this one has no Disabled entry, so its five labels start
        // with kAecmQuietEarpieceOrHeadset.
        ArrayList<String> modes = new ArrayList<String>();
        modes.add("kAecmQuietEarpieceOrHeadset");
        modes.add("kAecmEarpiece");
        modes.add("kAecmLoudEarpiece");
        modes.add("kAecmSpeakerphone");
        modes.add("kAecmLoudSpeakerphone");
        WebRtcFunction function = new WebRtcFunction(ACOUSTIC_ECHO_CONTROL_FOR_MOBILES_STRING,
                ACOUSTIC_ECHO_CONTROL_FOR_MOBILES, modes, true);
        function.setCurrentMode(jniManager.WebRTCgetAcousticEchoControlforMobilesMode());
        // The boolean value holds the comfort-noise setting read from the native side.
        function.setBooleanValue(jniManager.WebRTCgetAcousticEchoControlforMobilesComfortNoise());
        return function;
    }

    private static WebRtcFunction generateNoiseSuppressionOnTheReceivingSide(
            TPJniManager jniManager,
            int call_id) {
        ArrayList<String> modes = new ArrayList<String>();
        modes.add("Disabled");
        modes.add("kNsDefault");
        modes.add("kNsConference");
        modes.add("kNsLowSuppression");
        modes.add("kNsModerateSuppression");
        modes.add("kNsHighSuppression");
        modes.add("kNsVeryHighSuppression");
        WebRtcFunction function = new WebRtcFunction(NOISE_SUPPRESSION_ON_THE_RECEIVING_SIDE_STRING,
                NOISE_SUPPRESSION_ON_THE_RECEIVING_SIDE, modes, false);
        // The RX getters take the call id, so receiving-side values are read for one call, while
        // the other getters take no call id.
        function.setCurrentMode(jniManager.WebRTCgetNoiseSuppressionRX(call_id));
        return function;
    }

    private static WebRtcFunction generateAutomaticGainControlOnTheReceivingSide(
            TPJniManager jniManager, int call_id) {
        ArrayList<String> modes = new ArrayList<String>();
        modes.add("Disabled");
        modes.add("kAgcDefault");
        modes.add("kAgcAdaptiveAnalog");
        modes.add("kAgcAdaptiveDigital");
        modes.add("kAgcFixedDigital");
        WebRtcFunction function = new WebRtcFunction(
                AUTOMATIC_GAIN_CONTROL_ON_THE_RECEIVING_SIDE_STRING,
                AUTOMATIC_GAIN_CONTROL_ON_THE_RECEIVING_SIDE, modes, false);
        function.setCurrentMode(jniManager.WebRTCgetAutomaticGainControlModeRX(call_id));
        return function;
    }

    private static WebRtcFunction generateAutomaticGainControlConfig(TPJniManager jniManager) {
        // GainControlConfig is returned as a WebRtcFunction but is built without a mode list; its
        // state is the target level, the digital compression gain and the limiter flag, stored as
        // the boolean value.
        GainControlConfig function = new GainControlConfig(
                AUTOMATIC_GAIN_CONTROL_CONFIG_STRING,
                AUTOMATIC_GAIN_CONTROL_CONFIG);
        function.setLevel(jniManager.WebRTCgetAutomaticGainControlConfigTargetLevel());
        function.setGain(jniManager.WebRTCgetAutomaticGainControlConfigDigitalCompressionGain());
        function.setBooleanValue(jniManager.WebRTCgetAutomaticGainControlConfigLimiterEnable());
        return function;
    }

    private static WebRtcFunction generateAutomaticGainControlConfigOnTheReceivingSide(
            TPJniManager jniManager,
            int call_id) {
        // The same three values as the device-wide config, but read for the given call through the
        // RX getters.
        GainControlConfig function = new GainControlConfig(
                AUTOMATIC_GAIN_CONTROL_CONFIG_ON_THE_RECEIVING_SIDE_STRING,
                AUTOMATIC_GAIN_CONTROL_CONFIG_ON_THE_RECEIVING_SIDE);
        function.setLevel(jniManager.WebRTCgetAutomaticGainControlConfigTargetLevelRX(call_id));
        function.setGain(jniManager
                .WebRTCgetAutomaticGainControlConfigDigitalCompressionGainRX(call_id));
        function.setBooleanValue(jniManager
                .WebRTCgetAutomaticGainControlConfigLimiterEnableRX(call_id));
        return function;
    }
}
