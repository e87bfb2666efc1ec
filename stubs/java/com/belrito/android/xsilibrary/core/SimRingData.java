/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * the user's simultaneous ring personal service.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Simultaneous ring personal: whether it is on and the numbers it rings. The item list is the
 * object's own, changeable list; the changes reach the server with the put request.
 */
public class SimRingData {

    private boolean enabled;
    private final List<SimRingLocData> simRingItems;

    public SimRingData(boolean enabled, List<SimRingLocData> simRingItems) {
        this.enabled = enabled;
        this.simRingItems = new ArrayList<SimRingLocData>(simRingItems);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** The live list of numbers, to read or change in place. */
    public List<SimRingLocData> getSimRingItems() {
        return simRingItems;
    }
}
