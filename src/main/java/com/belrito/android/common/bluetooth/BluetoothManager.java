/*
 * Tracks whether a Bluetooth headset is connected and routes call audio to or from it over SCO
 * through AudioManager. initHeadset requests the headset profile proxy asynchronously. Its
 * callback sets isBluetoothScoConnected and clears isWaitingServiceConnection, which
 * routeAudioToBluetooth polls for about a second. Each route request moves state into a waiting
 * value and starts a ControlThread. onAudioStateChanged, fed with the system's SCO state, settles
 * the state, and if no answer comes within 5 s the thread forces it to disconnected. Events
 * received as a BluetoothEventsListener are passed on to uiListener.
 */
package com.belrito.android.common.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.media.AudioManager;

import com.belrito.android.utils.Log;

import java.util.List;

public class BluetoothManager implements BluetoothEventsListener {

    private static final String TAG = Log.getTagClient(BluetoothManager.class);

    /**
     * The WAITING values last from a route request until onAudioStateChanged or the ControlThread
     * timeout settles the state to CONNECTED or DISCONNECTED.
     */
    private static final int STATE_AUDIO_DISCONNECTED = 0;
    private static final int STATE_AUDIO_CONNECTED = 1;
    private static final int STATE_WAITING_FOR_AUDIO_CONNECT = 2;
    private static final int STATE_WAITING_FOR_AUDIO_DISCONNECT = 4;

    private AudioManager audioManager;
    private Context ctx;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothHeadset bluetoothHeadset;
    private BluetoothEventsListener uiListener;
    /**
     * True while the profile proxy reports a connected headset. This is separate from whether
     * audio is actually routed, which state tracks.
     */
    private boolean isBluetoothScoConnected = false;
    /**
     * Volatile because ControlThread writes it and the query methods read it without the lock.
     */
    private volatile int state = STATE_AUDIO_DISCONNECTED;

    private BluetoothProfile.ServiceListener profileListener;
    private ControlThread controlThread;
    /**
     * Stays true from a proxy request until its callback arrives, or is cleared at once when the
     * adapter is disabled. routeAudioToBluetooth waits on it.
     */
    private boolean isWaitingServiceConnection = true;

    public BluetoothManager(Context ctx, AudioManager audioManager) {
        this.audioManager = audioManager;
        this.ctx = ctx;
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        initHeadset();
    }

    public void addListener(BluetoothEventsListener uiListener) {
        this.uiListener = uiListener;
    }

    public void releaseManager() {
        // uiListener is cleared before resetHeadset, so the UI is not told of this disconnect.
        // audioManager is cleared last because resetHeadset may still stop SCO through it.
        ctx = null;
        uiListener = null;
        resetHeadset();
        audioManager = null;
    }

    @Override
    public void onBluetoothHeadsetConnected() {
        Log.d(TAG, "[bluetoothDevice] onBluetoothHeadsetConnected");
        // These guards make repeated connect and disconnect events no-ops.
        if (isBluetoothScoConnected) {
            Log.d(TAG, "[bluetoothDevice] already connected");
        } else {
            initHeadset();
        }
    }

    @Override
    public void onBluetoothHeadsetDisconnected() {
        Log.d(TAG, "[bluetoothDevice] onBluetoothHeadsetDisconnected");
        if (!isBluetoothScoConnected) {
            Log.d(TAG, "[bluetoothDevice] already disconnected");
        } else {
            resetHeadset();
        }
    }

    @Override
    public void onBluetoothCallButtonPressed() {
        if (uiListener != null) {
            uiListener.onBluetoothCallButtonPressed();
        }
    }

    @Override
    public void onBluetoothCallButtonLongPressed() {
        if (uiListener != null) {
            uiListener.onBluetoothCallButtonLongPressed();
        }
    }

    public boolean isAudioThroughBluetooth() {
        Log.d(TAG, "[bluetoothDevice] isAudioThroughBluetooth " + (state == STATE_AUDIO_CONNECTED));
        return state == STATE_AUDIO_CONNECTED;
    }

    public boolean isBluetoothDeviceAvailable() {
        Log.d(TAG, "[bluetoothDevice] isBluetoothDeviceAvailable " + isBluetoothScoConnected);
        return isBluetoothScoConnected;
    }

    public boolean isWaitingForAudioRouteChange() {
        Log.d(TAG, "[bluetoothDevice] isWaitingForAudioRouteChange " + (state == STATE_WAITING_FOR_AUDIO_CONNECT || state == STATE_WAITING_FOR_AUDIO_DISCONNECT));
        return state == STATE_WAITING_FOR_AUDIO_CONNECT || state == STATE_WAITING_FOR_AUDIO_DISCONNECT;
    }

    public synchronized void routeAudioToDevice() {
        Log.d(TAG, "[bluetoothDevice] routeAudioToDevice");
        // Acts only when audio is connected: it stops SCO, enters the waiting state, and leaves
        // confirmation to onAudioStateChanged or the watchdog.
        if (state == STATE_AUDIO_CONNECTED) {
            Log.d(TAG, "[bluetoothDevice] routeAudioToDevice in if");
            state = STATE_WAITING_FOR_AUDIO_DISCONNECT;
            audioManager.stopBluetoothSco();
            audioManager.setBluetoothScoOn(false);
            startControlThread();
        }
    }

    public synchronized void routeAudioToBluetooth() {

        // Polls up to 5 times at 200 ms, about 1 s, for the profile callback. The manager's lock
        // is held throughout, so onAudioStateChanged and the ControlThread check wait until this
        // method returns.
        int count = 0;
        while (isWaitingServiceConnection) {
            Log.d(TAG, "[bluetoothDevice] check BT connection");
            if (count >= 5) {
                break;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count++;
        }

        Log.d(TAG, "[bluetoothDevice] routeAudioToBluetooth isBluetoothScoConnected: " + isBluetoothScoConnected + " isBluetoothScoAvailableOffCall: "
                + (audioManager.isBluetoothScoAvailableOffCall()) + " state: " + state);
        // Routes only when a headset was found, SCO is available off call, and no route is active
        // or pending.
        if (isBluetoothScoConnected && audioManager.isBluetoothScoAvailableOffCall() && state == STATE_AUDIO_DISCONNECTED) {
            Log.d(TAG, "[bluetoothDevice] routeAudioToBluetooth in if");
            state = STATE_WAITING_FOR_AUDIO_CONNECT;
            audioManager.setBluetoothScoOn(true);
            audioManager.startBluetoothSco();
            startControlThread();
        }
    }

    @TargetApi(11)
    private void initHeadset() {
        if (bluetoothAdapter.isEnabled()) {
            Log.d(TAG, "[bluetoothDevice] initHeadset");
            profileListener = new BluetoothProfile.ServiceListener() {
                @TargetApi(11)
                @Override
                public void onServiceConnected(int profile, BluetoothProfile proxy) {
                    final boolean hasConnectedHeadset;

                    // Any profile other than the headset profile is treated as having no headset.
                    if (profile == BluetoothProfile.HEADSET) {
                        // A proxy of an earlier initHeadset is closed before it is replaced.
                        if (bluetoothHeadset != null && bluetoothHeadset != proxy) {
                            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
                        }
                        bluetoothHeadset = (BluetoothHeadset) proxy;

                        List<BluetoothDevice> devices = proxy.getConnectedDevices();
                        // The first device whose state is STATE_CONNECTED counts as the headset.
                        if (!devices.isEmpty()) {
                            BluetoothDevice foundDevice = null;
                            for (BluetoothDevice device : devices) {
                                if (proxy.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED) {
                                    foundDevice = device;
                                    break;
                                }
                            }
                            hasConnectedHeadset = (foundDevice != null);
                        } else {
                            hasConnectedHeadset = false;
                        }
                    } else {
                        hasConnectedHeadset = false;
                    }

                    if(hasConnectedHeadset) {
                        Log.d(TAG, "[bluetoothDevice] initHeadset: has headset");
                        isBluetoothScoConnected = true;
                        if (uiListener != null) {
                            uiListener.onBluetoothHeadsetConnected();
                        }
                    } else {
                        Log.d(TAG, "[bluetoothDevice] initHeadset: has no headset");
                        // This only resets if a headset was marked connected earlier. A first init
                        // that finds no headset just logs.
                        onBluetoothHeadsetDisconnected();
                    }
                    // Cleared after the connection flag is set, so a waiting routeAudioToBluetooth
                    // sees the result.
                    isWaitingServiceConnection = false;
                }

                @TargetApi(11)
                @Override
                public void onServiceDisconnected(int profile) {
                    onBluetoothHeadsetDisconnected();
                    isWaitingServiceConnection = false;
                }
            };

            // Set before the request so that routeAudioToBluetooth waits for this new callback
            // rather than an earlier one.
            isWaitingServiceConnection = true;
            bluetoothAdapter.getProfileProxy(ctx, profileListener, BluetoothProfile.HEADSET);
        } else {
            onBluetoothHeadsetDisconnected();
            isWaitingServiceConnection = false;
        }
    }

    @TargetApi(11)
    private void resetHeadset() {
        Log.d(TAG, "[bluetoothDevice] resetHeadset");
        isBluetoothScoConnected = false;
        bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        bluetoothHeadset = null;
        // routeAudioToDevice stops SCO only when state is CONNECTED. State is then forced to
        // DISCONNECTED, so the watchdog it starts finds no pending change and does nothing.
        routeAudioToDevice();
        state = STATE_AUDIO_DISCONNECTED;
        if (uiListener != null) {
            uiListener.onBluetoothHeadsetDisconnected();
        }
    }

    public void mobileCallEnded() {
        Log.d(TAG, "[bluetoothDevice] mobileCallEnded");
        if (state == STATE_AUDIO_CONNECTED) {
            Log.d(TAG, "[bluetoothDevice] mobileCallEnded in if");
            // Resetting to DISCONNECTED lets routeAudioToBluetooth's state check pass, so SCO is
            // started again.
            state = STATE_AUDIO_DISCONNECTED;
            routeAudioToBluetooth();
        }
    }

    @Override
    public synchronized void onAudioStateChanged(int systemState) {

        Log.d(TAG, "[bluetoothDevice] onAudioStateChanged systemState " + systemState + " our state " + state);
        final boolean systemStateConnected, systemStateDisconnected;

        systemStateConnected = (systemState == AudioManager.SCO_AUDIO_STATE_CONNECTED);
        // ERROR counts as disconnected. Other values, such as CONNECTING, leave state unchanged
        // but are still forwarded to the UI.
        systemStateDisconnected = (systemState == AudioManager.SCO_AUDIO_STATE_DISCONNECTED || systemState == AudioManager.SCO_AUDIO_STATE_ERROR);

        if (systemStateConnected) {
            stopControlThread();
            state = STATE_AUDIO_CONNECTED;
        } else if (systemStateDisconnected) {
            stopControlThread();
            state = STATE_AUDIO_DISCONNECTED;
        }
        if (uiListener != null) {
            uiListener.onAudioStateChanged(systemState);
        }
        Log.d(TAG, "[bluetoothDevice] onAudioStateChanged isUsingBluetoothAudioRoute: " + (state == STATE_AUDIO_CONNECTED));
    }

    private void startControlThread() {
        // Each route request replaces the watchdog. The old thread is only flagged, and it exits
        // after its sleep.
        stopControlThread();
        controlThread = new ControlThread();
        controlThread.start();
    }

    private void stopControlThread() {
        if (controlThread != null) {
            controlThread.cancel();
        }
    }

    private class ControlThread extends Thread {

        private volatile boolean isCanceled;

        public void cancel() {
            isCanceled = true;
        }

        @Override
        public void run() {
            try {
                // Gives the system 5 s to confirm the route change.
                sleep(5000);
            } catch (InterruptedException e) {}
            // Checked under the manager's lock, so a confirmation in onAudioStateChanged either
            // cancels this first or comes after it.
            synchronized (BluetoothManager.this) {
                if (!isCanceled && isWaitingForAudioRouteChange()) {
                    Log.d(TAG, "[bluetoothDevice] ControlThread isNotCanceled");
                    // On a connect timeout, the pending SCO request is stopped. The state is then
                    // settled through onAudioStateChanged, which also notifies the UI. That call
                    // re-enters the lock already held here.
                    if (state == STATE_WAITING_FOR_AUDIO_CONNECT) {
                        audioManager.stopBluetoothSco();
                        audioManager.setBluetoothScoOn(false);
                    }
                    onAudioStateChanged(AudioManager.SCO_AUDIO_STATE_DISCONNECTED);
                }
            }
        }
    }
}
