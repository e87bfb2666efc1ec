/*
 * Routes call audio between the loudspeaker, the handset or wired headset, and Bluetooth. The
 * speaker is switched through the JNI manager, and Bluetooth is reached through the SIP call
 * manager's Bluetooth manager. Every speaker change goes through switchSpeakerphone, which also
 * tells the SpeakerphoneListener. registerHeadsetPlugReceiver and requestAudioFocus start what
 * release later undoes, and release also resets Bluetooth and turns the speaker off. During video
 * calls the headset receiver moves audio off the speaker when a headset is plugged in and back
 * onto it when the headset is unplugged.
 */
package com.belrito.android.common.calls.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.belrito.android.common.bluetooth.BluetoothEventsListener;
import com.belrito.android.common.bluetooth.BluetoothManager;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.utils.Log;

class AudioController {

    protected static final String TAG = Log.getTagClient(AudioController.class);

    private Context mContext;

    private SipCallManager sipCallManager;

    private TPJniManager jniManager;

    private SpeakerphoneListener speakerphoneListener;

    private AudioManager mAudioManager;

    /**
     * Only logs focus changes. The same instance must be passed to abandonAudioFocus so the system
     * can match that call to the earlier request.
     */
    private AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            Log.d(TAG, "[audioFocus] onAudioFocusChange: " + focusChange);
        }
    };

    /**
     * Stays null until registerHeadsetPlugReceiver runs, and unregisterHeadsetPlugReceiver skips
     * the null case.
     */
    private BroadcastsHandler receiver;

    public AudioController(Context context, SipCallManager sipCallManager,
            TPJniManager jniManager, AudioManager audioManager,
            SpeakerphoneListener speakerphoneListener) {
        mContext = context;
        this.sipCallManager = sipCallManager;
        this.jniManager = jniManager;
        mAudioManager = audioManager;
        this.speakerphoneListener = speakerphoneListener;
    }

    /**
     * The listener is added only if a Bluetooth manager exists right now; otherwise it is dropped
     * without notice.
     */
    public void setBluetoothListener(BluetoothEventsListener bluetoothListener) {
        BluetoothManager bluetoothManager = sipCallManager.getBluetoothManager();
        if (bluetoothManager != null) {
            bluetoothManager.addListener(bluetoothListener);
        }
    }

    /**
     * Asks for lasting focus on the music stream. The result is only logged, so a refused request
     * does not stop the call.
     */
    public void requestAudioFocus() {
        int result = mAudioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN);
        Log.d(TAG, "[audioFocus] result from request: " + result);
    }

    private void abandonAudioFocus() {
        if (mAudioManager != null) {
            int result = mAudioManager.abandonAudioFocus(audioFocusListener);
            Log.d(TAG, "[audioFocus] result from request: " + result);
        }
    }

    public void registerHeadsetPlugReceiver() {
        receiver = new BroadcastsHandler();
        mContext.registerReceiver(receiver,
                new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    private void unregisterHeadsetPlugReceiver() {
        if (receiver != null) {
            // Any exception is ignored, such as one thrown for a receiver that is no longer
            // registered, so the remaining release steps still run.
            try {
                mContext.unregisterReceiver(receiver);
            } catch (Exception e) {
            }
        }
    }

    private void resetBluetooth() {
        sipCallManager.resetBluetooth();
    }

    /**
     * Single entry point for speaker changes. The listener is notified even if the JNI call
     * failed, because setSpeakerOn swallows exceptions.
     */
    public void switchSpeakerphone(boolean isOn) {
        Log.d(TAG, "[bluetoothDevice] switchSpeakerphone " + isOn);
        setSpeakerOn(isOn);
        if (speakerphoneListener != null) {
            speakerphoneListener.onSpeakerPhoneSwitched(isOn);
        }
    }

    public boolean isBluetoothDeviceAvailable() {
        return sipCallManager.getBluetoothManager() != null
                && sipCallManager.getBluetoothManager().isBluetoothDeviceAvailable();
    }

    public boolean isWaitingForAudioRouteChange() {
        return sipCallManager.getBluetoothManager() != null
                && sipCallManager.getBluetoothManager().isWaitingForAudioRouteChange();
    }

    /**
     * Unlike the two checks above, this has no null guard, so it needs a Bluetooth manager to
     * exist. tuneAudioForVideoCall reaches it only after isBluetoothDeviceAvailable has returned
     * true.
     */
    public boolean isAudioThroughBluetooth() {
        return sipCallManager.getBluetoothManager().isAudioThroughBluetooth();
    }

    private void setSpeakerOn(boolean on) {
        try {
            jniManager.setSpeakerOn(on);
        } catch (Exception e) {
            Log.e(TAG, "Exception in setSpeakerOn: " + e.getMessage());
        }
    }

    /**
     * Reports false whenever the JNI call throws, the same as speaker off.
     */
    public boolean getSpeakerOn() {
        boolean res = false;
        try {
            res = jniManager.getSpeakerOn();
        } catch (Exception e) {
            Log.e(TAG, "Exception in getSpeakerOn: " + e.getMessage());
        }
        return res;
    }

    private void resetAudioManager() {
        if (mAudioManager != null) {
            // Switching off goes through switchSpeakerphone, so the listener also hears that the
            // speaker is now off.
            switchSpeakerphone(false);
        }
    }

    public void audioThroughSpeaker() {
        Log.d(TAG, "[bluetoothDevice] audioThroughSpeaker ");
        // Runs on a new thread because routing can wait up to about one second for a pending
        // Bluetooth route change.
        new RouteAudioToDeviceThread(true).start();
    }

    public void audioThroughHandset() {
        Log.d(TAG, "[bluetoothDevice] audioThroughHandset ");
        new RouteAudioToDeviceThread(false).start();
    }

    public void audioThroughBluetooth() {
        Log.d(TAG, "[bluetoothDevice] audioThroughBluetooth ");
        // The speaker goes off first, then the Bluetooth manager is asked to route; unlike the
        // speaker and handset paths, this runs on the caller's thread.
        switchSpeakerphone(false);
        if (sipCallManager.getBluetoothManager() != null) {
            sipCallManager.getBluetoothManager().routeAudioToBluetooth();
        }
    }

    public void tuneAudioForVideoCall() {
        // The current route is kept when a Bluetooth device is available and audio is on Bluetooth
        // or moving there. For example, with a device available, no pending change and audio not
        // on Bluetooth, the condition is true: a wired headset selects the handset path with the
        // speaker off, otherwise the speaker is turned on.
        if (!isBluetoothDeviceAvailable()
                || (!isWaitingForAudioRouteChange() && !isAudioThroughBluetooth())) {
            if (mAudioManager.isWiredHeadsetOn()) {
                audioThroughHandset();
            } else {
                audioThroughSpeaker();
            }
        }
    }

    /**
     * Steps run in order: Bluetooth reset, audio focus dropped, speaker turned off with the
     * listener told false, then the headset receiver removed.
     */
    public void release() {
        resetBluetooth();
        abandonAudioFocus();
        resetAudioManager();
        unregisterHeadsetPlugReceiver();
    }

    /**
     * Listener interface for AudioController to notify about speaker phone events
     * 
     * @see #switchSpeakerphone(boolean)
     */
    public interface SpeakerphoneListener {

        public void onSpeakerPhoneSwitched(boolean isOn);

    }

    /**
     * Moves audio off Bluetooth to the device, then applies the requested speaker state.
     */
    private class RouteAudioToDeviceThread extends Thread {

        private boolean switchSpeakerOn = false;

        public RouteAudioToDeviceThread(boolean switchSpeakerOn) {
            this.switchSpeakerOn = switchSpeakerOn;
        }

        @Override
        public void run() {
            if (sipCallManager.getBluetoothManager() != null) {
                sipCallManager.getBluetoothManager().routeAudioToDevice();
            }
            // Polls at most five times, 200 ms apart, which is roughly one second. The speaker
            // state is then applied whether or not the route change finished, and an interrupt
            // only prints its trace.
            for (int count = 0; isWaitingForAudioRouteChange() && count < 5; count++) {
                try {
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // Runs on this background thread, so the listener callback also arrives off the main
            // thread.
            switchSpeakerphone(switchSpeakerOn);
        }

    }

    public class BroadcastsHandler extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "[bluetoothDevice] wiredheadset broadcast");
            String action = intent.getAction();
            if (!Intent.ACTION_HEADSET_PLUG.equals(action)) {
                return;
            }

            // getInt returns 0 when the extra is absent. The values 1 and 2 count as plugged; 0
            // and every other value count as unplugged.
            int plugState = intent.getExtras().getInt("state");

            if (plugState == 1 || plugState == 2) {
                // Only video calls change the speaker here; audio calls keep their route on plug
                // events.
                if (sipCallManager.isVideoCall()) {
                    switchSpeakerphone(false);
                }
                Log.v(TAG, "[BroadcastsHandler] ACTION_HEADSET_PLUG no speaker, headset is plug");
            } else {
                Log.v(TAG, "[BroadcastsHandler] ACTION_HEADSET_PLUG speaker, headset is unplug");
                if (sipCallManager.isVideoCall()) {
                    // After an unplug during a video call, the speaker turns on unless a Bluetooth
                    // device is available and already carrying the audio.
                    if (!isBluetoothDeviceAvailable()
                            || !sipCallManager.getBluetoothManager().isAudioThroughBluetooth()) {
                        switchSpeakerphone(true);
                    }
                }
            }
        }
    };

}
