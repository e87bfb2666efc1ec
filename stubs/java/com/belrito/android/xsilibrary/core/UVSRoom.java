/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * one UVS conference room.
 */
package com.belrito.android.xsilibrary.core;

/**
 * A UVS conference room, known by its id on the bridge.
 */
public class UVSRoom {

    private final String roomId;

    public UVSRoom(String roomId) {
        this.roomId = roomId;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * The number that dials straight into this room: the bridge's number, a pause (",") and the
     * room id, which the bridge asks for.
     */
    public String getUvsConferenceNumber(UVSData data) {
        return data.getBridgeNumber() + "," + roomId;
    }
}
