/*
 * Stand-in for the maker's XMPP library (not available here): the conference-bridge data of a
 * room, read from the room owner's vCard.
 */
package com.belrito.xmpp.android.core.util;

/**
 * How to dial into a room's conference bridge. Every value is a string, empty when unknown.
 */
public class RoomBridgeData {

    private final String confType;
    private final String roomId;
    private final String conferenceNumber;
    private final String number;
    private final String pin;

    /**
     * @param confType "UVS" or "meetme"
     * @param roomId the room's id on the bridge (its JID here)
     * @param conferenceNumber the number (SIP URI or phone number) that calls the room
     * @param number the dial-in number shown to others
     * @param pin the room's security PIN
     */
    public RoomBridgeData(String confType, String roomId, String conferenceNumber, String number,
            String pin) {
        this.confType = orEmpty(confType);
        this.roomId = orEmpty(roomId);
        this.conferenceNumber = orEmpty(conferenceNumber);
        this.number = orEmpty(number);
        this.pin = orEmpty(pin);
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * "UVS" for a UVS conference, otherwise the MeetMe bridge type.
     */
    public String getConfType() {
        return confType;
    }

    public String getRoomId() {
        return roomId;
    }

    /**
     * The number that calls the room.
     */
    public String getConferenceNumber() {
        return conferenceNumber;
    }

    /**
     * The SIP number of a UVS conference: the room's call number.
     */
    public String getUVSSIPNumber() {
        return conferenceNumber;
    }

    /**
     * The call number the owner's vCard gives for the room.
     */
    public String getVCardNumber() {
        return conferenceNumber;
    }

    /**
     * The dial-in number.
     */
    public String getNumber() {
        return number;
    }

    public String getPin() {
        return pin;
    }
}
