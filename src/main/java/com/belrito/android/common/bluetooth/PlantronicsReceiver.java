package com.belrito.android.common.bluetooth;

import android.bluetooth.BluetoothHeadset;
import android.content.Intent;

/**
 * Reads the vendor headset events (XEVENT) that a headset sends as vendor-specific AT commands.
 */
public class PlantronicsReceiver {

    private static final String XEVENT = "XEVENT";

    /**
     * The event carried by a vendor-specific headset event intent: the XEVENT command whose first
     * argument names the event and whose further arguments are its values. Null for any other
     * command or an event without a name.
     */
    public PlantronicsXEventMessage generateMessageFromEvent(Intent intent) {
        String command = intent.getStringExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
        Object[] args = (Object[]) intent.getSerializableExtra(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
        if (!XEVENT.equals(command) || args == null || args.length == 0 || args[0] == null) {
            return null;
        }
        String[] values = new String[args.length - 1];
        for (int i = 1; i < args.length; i++) {
            values[i - 1] = String.valueOf(args[i]);
        }
        return new PlantronicsXEventMessage(String.valueOf(args[0]), values);
    }
}
