package com.belrito.android.common.view;

/**
 * One entry of the current-calls list: the call's id, whether the user may switch to it, and the
 * name and number shown for it.
 */
public class CallItem {

    private final int callId;
    private final boolean isSelectable;
    private String name;
    private String number;

    public CallItem(int callId, boolean isSelectable) {
        this.callId = callId;
        this.isSelectable = isSelectable;
    }

    public int getCallId() {
        return callId;
    }

    /**
     * Sets the name and number the list shows for the call.
     */
    public void setCurrentNameAndNumber(String name, String number) {
        this.name = name;
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    /**
     * True when tapping the entry may open the call.
     */
    public boolean isSelectable() {
        return isSelectable;
    }
}
