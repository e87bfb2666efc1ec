/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * the user's profile on the server.
 */
package com.belrito.android.xsilibrary.core;

/**
 * The signed-in user's profile: the display name.
 */
public class UserProfileData {

    private final String name;

    public UserProfileData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
