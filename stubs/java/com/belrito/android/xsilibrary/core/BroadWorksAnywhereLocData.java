/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * one BroadWorks Anywhere location.
 */
package com.belrito.android.xsilibrary.core;

/**
 * A phone that BroadWorks Anywhere rings with the user's calls: its number and description.
 */
public class BroadWorksAnywhereLocData {

    private final String telephoneNumber;
    private final String description;

    public BroadWorksAnywhereLocData(String telephoneNumber, String description) {
        this.telephoneNumber = telephoneNumber;
        this.description = description;
    }

    public String getTelephoneNumber() {
        return telephoneNumber;
    }

    public String getDescription() {
        return description;
    }
}
