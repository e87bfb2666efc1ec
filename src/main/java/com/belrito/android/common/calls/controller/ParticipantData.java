package com.belrito.android.common.calls.controller;

/**
 * One participant of a conference call as the participant list shows it: the name and the number.
 */
public class ParticipantData {

    private final String displayName;
    private final String number;

    public ParticipantData(String displayName, String number) {
        this.displayName = displayName;
        this.number = number;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getNumber() {
        return number;
    }
}
