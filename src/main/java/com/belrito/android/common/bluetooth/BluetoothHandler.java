/*
 * Turns integer headset action codes into calls on a BluetoothEventsListener. Connect and
 * disconnect codes are forwarded directly, and the volume codes are only logged. The call button
 * is handled two ways. CALL_DOWN records a timestamp, and CALL_UP measures the hold time to choose
 * press or long press. CALL_PRESS starts a thread that reports a press after 1200 ms, unless a
 * CALL_LONG_PRESS cancels it first.
 */
package com.belrito.android.common.bluetooth;

import com.belrito.android.utils.Log;

public class BluetoothHandler {

    public static final int ACTION_UNKNOWN = 0;
    public static final int ACTION_HEADSET_CONNECTED = 1;
    public static final int ACTION_HEADSET_DISCONNECTED = 2;
    public static final int ACTION_BUTTON_VOLUME_UP = 3;
    public static final int ACTION_BUTTON_VOLUME_DOWN = 4;
    public static final int ACTION_BUTTON_CALL_UP = 5;
    public static final int ACTION_BUTTON_CALL_DOWN = 6;
    public static final int ACTION_BUTTON_CALL_PRESS = 7;
    public static final int ACTION_BUTTON_CALL_LONG_PRESS = 8;

    /**
     * Delay in ms before a CALL_PRESS is reported as a single press. This leaves time for a
     * following CALL_LONG_PRESS to cancel it.
     */
    private static final long PLANTRONIC_SLEEP_TIME = 1200;
    /**
     * Hold time in ms that separates a short press from a long one in the DOWN/UP path.
     */
    private static final long LONG_PRESS_TIME = 2000;

    /**
     * The log tag is built from BluetoothReceiver's class.
     */
    private static final String TAG = Log.getTagClient(BluetoothReceiver.class);

    /**
     * Set by CALL_DOWN and read by CALL_UP. It is 0 until the first CALL_DOWN arrives.
     */
    private long lastCallButtonDownTimestamp;
    private SingleClickThread singleClickThread;
    private BluetoothEventsListener listener;

    public BluetoothHandler(BluetoothEventsListener listener) {
        this.listener = listener;
    }

    public void handleMessage(int handlerActionCode) {
        switch (handlerActionCode) {
        case ACTION_HEADSET_CONNECTED:
            Log.d(TAG, "[bluetoothDevice] ACTION_HEADSET_CONNECTED");
            listener.onBluetoothHeadsetConnected();
            break;
        case ACTION_HEADSET_DISCONNECTED:
            Log.d(TAG, "[bluetoothDevice] ACTION_HEADSET_DISCONNECTED");
            listener.onBluetoothHeadsetDisconnected();
            break;
        case ACTION_BUTTON_VOLUME_UP:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_VOLUME_UP");

            break;
        case ACTION_BUTTON_VOLUME_DOWN:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_VOLUME_DOWN");
            break;
        case ACTION_BUTTON_CALL_DOWN:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_DOWN");
            lastCallButtonDownTimestamp = System.currentTimeMillis();
            break;
        case ACTION_BUTTON_CALL_UP:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_UP");
            // Worked example: a 500 ms hold is short, so it is a press. A 2500 ms hold is under
            // 4000, so it is a long press. A hold of 4000 ms or more reports nothing. An interval
            // of exactly 0 fails the first test and is reported as a long press. With no earlier
            // DOWN, the interval is the whole epoch time, so nothing is reported.
            final long buttonDownTimeInterval = System.currentTimeMillis() - lastCallButtonDownTimestamp;
            if (buttonDownTimeInterval > 0 && buttonDownTimeInterval < LONG_PRESS_TIME) {
                // short click
                listener.onBluetoothCallButtonPressed();
            } else if (buttonDownTimeInterval < LONG_PRESS_TIME * 2) {
                // long click
                listener.onBluetoothCallButtonLongPressed();
            }
            break;
        case ACTION_BUTTON_CALL_PRESS:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_PRESS");
            // Each PRESS cancels any pending thread. Two PRESS codes within 1200 ms therefore
            // produce one report, from the second.
            startNewSingleClickThread();
            break;
        case ACTION_BUTTON_CALL_LONG_PRESS:
            Log.d(TAG, "[bluetoothDevice] ACTION_BUTTON_CALL_LONG_PRESS");
            // Cancels the pending single press so the long press is the only event reported.
            cancelSingleClickThread();
            listener.onBluetoothCallButtonLongPressed();
            break;
        case ACTION_UNKNOWN:
        default:
            Log.d(TAG, "[bluetoothDevice] Headset event not handled:" + handlerActionCode);
            break;
        }
    }

    private void startNewSingleClickThread() {
        cancelSingleClickThread();
        singleClickThread = new SingleClickThread();
        singleClickThread.start();
    }

    private void cancelSingleClickThread() {
        if (singleClickThread != null) {
            singleClickThread.cancel();
        }
    }

    public void onAudioStateChanged(int state) {
        listener.onAudioStateChanged(state);
    }

    private class SingleClickThread extends Thread {

        /**
         * Volatile so that cancel(), called from the handler's thread, is seen by the sleeping
         * thread.
         */
        private volatile boolean isCanceled;

        public void cancel() {
            isCanceled = true;
        }

        @Override
        public void run() {
            // An interrupt only ends the sleep early; the cancel flag still decides. The listener
            // is called on this background thread.
            try {
                sleep(PLANTRONIC_SLEEP_TIME);
            } catch (InterruptedException e) {}
            if (!isCanceled) {
                listener.onBluetoothCallButtonPressed();
            }
        }
    }
}
