/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * one simultaneous-ring location.
 */
package com.belrito.android.xsilibrary.core;

/**
 * A phone number that rings together with the user's own phone.
 */
public class SimRingLocData {

    private final String address;

    public SimRingLocData(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
