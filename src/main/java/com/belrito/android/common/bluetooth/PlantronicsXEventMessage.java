package com.belrito.android.common.bluetooth;

/**
 * A vendor headset event (XEVENT) reported through a Bluetooth vendor-specific AT command: its
 * event name and arguments.
 */
public class PlantronicsXEventMessage {

    /** The event of a headset button. */
    static final String EVENT_BUTTON = "BUTTON";

    /** Press types of a button event, its third argument. */
    static final String PRESS_SHORT = "1";
    static final String PRESS_LONG = "2";

    private final String event;
    private final String[] args;

    PlantronicsXEventMessage(String event, String[] args) {
        this.event = event;
        this.args = args;
    }

    /**
     * The BluetoothHandler action of the event: a short or long press of the call button, or
     * ACTION_UNKNOWN for every other event.
     */
    public int toActionCode() {
        if (EVENT_BUTTON.equalsIgnoreCase(event) && args.length >= 2) {
            if (PRESS_SHORT.equals(args[1])) {
                return BluetoothHandler.ACTION_BUTTON_CALL_PRESS;
            }
            if (PRESS_LONG.equals(args[1])) {
                return BluetoothHandler.ACTION_BUTTON_CALL_LONG_PRESS;
            }
        }
        return BluetoothHandler.ACTION_UNKNOWN;
    }
}
