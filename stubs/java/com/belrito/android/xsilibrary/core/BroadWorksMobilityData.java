/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * the user's BroadWorks Mobility settings.
 */
package com.belrito.android.xsilibrary.core;

/**
 * BroadWorks Mobility: whether it is on, the mobile number, which phones ring ("Fixed", "Mobile"
 * or "Both") and the alerting and call-control options. A plain bean: changes reach the server
 * only through the put request.
 */
public class BroadWorksMobilityData {

    private boolean active;
    private String mobilePhoneNumber = "";
    private String phonesToRing = "Both";
    private boolean alertClickToDialCalls;
    private boolean alertGroupPagingCalls;
    private boolean callControl;
    private boolean useDiversionInhibitor;
    private boolean answerConfirmation;

    public BroadWorksMobilityData() {
    }

    /**
     * A copy of other, so the server's state and the client's bean change apart.
     */
    public BroadWorksMobilityData(BroadWorksMobilityData other) {
        active = other.active;
        mobilePhoneNumber = other.mobilePhoneNumber;
        phonesToRing = other.phonesToRing;
        alertClickToDialCalls = other.alertClickToDialCalls;
        alertGroupPagingCalls = other.alertGroupPagingCalls;
        callControl = other.callControl;
        useDiversionInhibitor = other.useDiversionInhibitor;
        answerConfirmation = other.answerConfirmation;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getMobilePhoneNumber() {
        return mobilePhoneNumber;
    }

    public void setMobilePhoneNumber(String mobilePhoneNumber) {
        this.mobilePhoneNumber = mobilePhoneNumber;
    }

    /** "Fixed", "Mobile" or "Both"; never null. */
    public String getPhonesToRing() {
        return phonesToRing;
    }

    public void setPhonesToRing(String phonesToRing) {
        this.phonesToRing = phonesToRing;
    }

    public boolean toAlertClickToDialCalls() {
        return alertClickToDialCalls;
    }

    public void setToAlertClickToDialCalls(boolean alert) {
        this.alertClickToDialCalls = alert;
    }

    public boolean toAlertGroupPagingCalls() {
        return alertGroupPagingCalls;
    }

    public void setToAlertGroupPagingCalls(boolean alert) {
        this.alertGroupPagingCalls = alert;
    }

    public boolean hasCallControl() {
        return callControl;
    }

    public void setHasCallControl(boolean callControl) {
        this.callControl = callControl;
    }

    public boolean toUseDiversionInhibitor() {
        return useDiversionInhibitor;
    }

    public void setToUseDiversionInhibitor(boolean use) {
        this.useDiversionInhibitor = use;
    }

    public boolean hasAnswerConfirmation() {
        return answerConfirmation;
    }

    public void setHasAnswerConfirmation(boolean answerConfirmation) {
        this.answerConfirmation = answerConfirmation;
    }
}
