/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * one entry of the server's call log.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

/**
 * A missed, received or placed call in the server's call log, with the server's id of the entry
 * (which the delete request names), the other party's name and number.
 */
public class CallLogInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Kinds of entry, as the server names its three call logs. */
    public static final String MISSED = "missed";
    public static final String RECEIVED = "received";
    public static final String PLACED = "placed";

    private final String id;
    private final String kind;
    private final String name;
    private final String number;

    public CallLogInfo(String id, String kind, String name, String number) {
        this.id = id;
        this.kind = kind;
        this.name = name;
        this.number = number;
    }

    /** The server's id of this entry. */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public boolean isMissed() {
        return MISSED.equals(kind);
    }

    public boolean isReceived() {
        return RECEIVED.equals(kind);
    }

    public boolean isPlaced() {
        return PLACED.equals(kind);
    }
}
