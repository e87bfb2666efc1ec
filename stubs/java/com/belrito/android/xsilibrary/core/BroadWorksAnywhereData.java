/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * the user's BroadWorks Anywhere service.
 */
package com.belrito.android.xsilibrary.core;

import java.util.List;

/**
 * BroadWorks Anywhere: whether it is on and its locations.
 */
public class BroadWorksAnywhereData {

    private final boolean enabled;
    private final List<BroadWorksAnywhereLocData> locations;

    public BroadWorksAnywhereData(boolean enabled, List<BroadWorksAnywhereLocData> locations) {
        this.enabled = enabled;
        this.locations = locations;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public List<BroadWorksAnywhereLocData> getLocations() {
        return locations;
    }
}
