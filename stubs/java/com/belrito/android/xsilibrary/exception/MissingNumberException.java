/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * the error of a service switched on without the phone number it needs.
 */
package com.belrito.android.xsilibrary.exception;

/**
 * A forwarding-type service was to be switched on with no number to forward to.
 */
public class MissingNumberException extends XsiException {

    private static final long serialVersionUID = 1L;

    public MissingNumberException() {
        super("phone number missing");
    }
}
