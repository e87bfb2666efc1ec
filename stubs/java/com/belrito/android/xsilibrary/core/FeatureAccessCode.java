/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * one feature access code of the user's service provider.
 */
package com.belrito.android.xsilibrary.core;

/**
 * A code dialled to use a server feature (call return, call park, ...), such as "*69".
 */
public class FeatureAccessCode {

    private final String code;

    public FeatureAccessCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
