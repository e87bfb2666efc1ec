/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * the user's own MeetMe conference bridge.
 */
package com.belrito.android.xsilibrary.conferencing;

/**
 * The user's MeetMe bridge: the number that dials into it and the conference id that opens the
 * user's conference there.
 */
public class MeetMeConferenceRoomData {

    private final String bridgeNumber;
    private final String conferenceId;

    public MeetMeConferenceRoomData(String bridgeNumber, String conferenceId) {
        this.bridgeNumber = bridgeNumber;
        this.conferenceId = conferenceId;
    }

    public String getBridgeNumber() {
        return bridgeNumber;
    }

    public String getConferenceId() {
        return conferenceId;
    }
}
