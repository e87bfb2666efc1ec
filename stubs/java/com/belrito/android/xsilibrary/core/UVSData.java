/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * the user's UVS conference rooms.
 */
package com.belrito.android.xsilibrary.core;

import java.util.List;

/**
 * The UVS conference bridge's dial-in number and the rooms the user owns on it.
 */
public class UVSData {

    private final String bridgeNumber;
    private final List<UVSRoom> userRooms;

    public UVSData(String bridgeNumber, List<UVSRoom> userRooms) {
        this.bridgeNumber = bridgeNumber;
        this.userRooms = userRooms;
    }

    /** The number that dials into the bridge. */
    public String getBridgeNumber() {
        return bridgeNumber;
    }

    public List<UVSRoom> getUserRooms() {
        return userRooms;
    }
}
