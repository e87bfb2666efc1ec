/*
 * Stand-in for the maker's XMPP library (not available here): what the app reads from a
 * contact's vCard (vcard-temp, loaded with Smack).
 */
package com.belrito.xmpp.android.core.contacts;

import org.jivesoftware.smackx.packet.VCard;

import java.util.ArrayList;

/**
 * The values of a vCard that the app uses: phone numbers, photo and the user's own room (its JID
 * and the number that calls it) kept in X- fields.
 */
public class ContactVCard {

    public static final String FIELD_ROOM_ID = "X-ROOM-ID";
    public static final String FIELD_CALL_ID = "X-CALL-ID";
    public static final String FIELD_DIAL_IN = "X-DIAL-IN";
    public static final String FIELD_ROOM_PIN = "X-ROOM-PIN";
    public static final String FIELD_ROOM_TYPE = "X-ROOM-TYPE";

    private final VCard vCard;

    public ContactVCard(VCard vCard) {
        this.vCard = vCard;
    }

    /**
     * The number that calls the user's own room, or null.
     */
    public String getCallId() {
        return vCard.getField(FIELD_CALL_ID);
    }

    /**
     * The JID of the user's own room, or null.
     */
    public String getRoomId() {
        return vCard.getField(FIELD_ROOM_ID);
    }

    /**
     * The dial-in number of the user's room bridge, or null.
     */
    public String getDialInNumber() {
        return vCard.getField(FIELD_DIAL_IN);
    }

    /**
     * The security PIN of the user's room, or null.
     */
    public String getRoomPin() {
        return vCard.getField(FIELD_ROOM_PIN);
    }

    /**
     * The conference type of the user's room ("UVS" or "meetme"), or null.
     */
    public String getRoomType() {
        return vCard.getField(FIELD_ROOM_TYPE);
    }

    /**
     * The photo, or null.
     */
    public byte[] getAvatar() {
        return vCard.getAvatar();
    }

    /**
     * The phone numbers, work before home, voice before cell; each with its label.
     */
    public ArrayList<String[]> getNumbers() {
        ArrayList<String[]> numbers = new ArrayList<String[]>();
        addNumber(numbers, "work", vCard.getPhoneWork("VOICE"));
        addNumber(numbers, "mobile", vCard.getPhoneWork("CELL"));
        addNumber(numbers, "home", vCard.getPhoneHome("VOICE"));
        addNumber(numbers, "mobile", vCard.getPhoneHome("CELL"));
        return numbers;
    }

    private static void addNumber(ArrayList<String[]> numbers, String label, String number) {
        if (number != null && number.trim().length() > 0) {
            numbers.add(new String[] {label, number.trim()});
        }
    }
}
