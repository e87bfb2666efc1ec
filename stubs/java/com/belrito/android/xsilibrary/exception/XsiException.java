/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * the checked error of every Xsi request the replacement answers.
 */
package com.belrito.android.xsilibrary.exception;

/**
 * A failed Xsi request: the server refused it (service not assigned, bad value) or could not be
 * reached. The message says why.
 */
public class XsiException extends Exception {

    private static final long serialVersionUID = 1L;

    public XsiException(String message) {
        super(message);
    }
}
