/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * one BroadWorks Anywhere location.
 */
package com.belrito.android.xsilibrary.core;

/**
 * A phone that BroadWorks Anywhere rings with the user's calls: its number and description,
 * whether it is active, and whether it asks for answer confirmation, gives the server call
 * control and uses the diversion inhibitor.
 */
public class BroadWorksAnywhereLocData {

    private final String telephoneNumber;
    private final String description;
    private final boolean active;
    private final boolean answerConfirmation;
    private final boolean callControl;
    private final boolean diversionInhibitor;

    public BroadWorksAnywhereLocData(String telephoneNumber, String description, boolean active,
            boolean answerConfirmation, boolean callControl, boolean diversionInhibitor) {
        this.telephoneNumber = telephoneNumber;
        this.description = description;
        this.active = active;
        this.answerConfirmation = answerConfirmation;
        this.callControl = callControl;
        this.diversionInhibitor = diversionInhibitor;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public String getDescription() {
        return description;
    }

    public boolean isActive() {
        return active;
    }

    public boolean hasAnswerConfirmation() {
        return answerConfirmation;
    }

    public boolean hasCallControl() {
        return callControl;
    }

    public boolean toUseDiversionInhibitor() {
        return diversionInhibitor;
    }
}
