package com.belrito.android.common.bluetooth;

/**
 * Events of a Bluetooth headset: its call button, its connection and its SCO audio link.
 */
public interface BluetoothEventsListener {

    /** The call button was pressed briefly. */
    void onBluetoothCallButtonPressed();

    /** The call button was held down. */
    void onBluetoothCallButtonLongPressed();

    /** A headset connected. */
    void onBluetoothHeadsetConnected();

    /** The headset disconnected. */
    void onBluetoothHeadsetDisconnected();

    /** The SCO audio link changed; scoState is one of AudioManager.SCO_AUDIO_STATE_*. */
    void onAudioStateChanged(int scoState);
}
