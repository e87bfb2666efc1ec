/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * the state of one forwarding-type service (do not disturb, call forwarding, remote office,
 * calling line id delivery blocking).
 */
package com.belrito.android.xsilibrary.core;

/**
 * One forwarding-type service as the server holds it. The number is the forward-to or remote
 * office number; ring splash means something for do not disturb and forward always only, the
 * ring count for forward on no answer only.
 */
public class CallForwardData {

    private final boolean active;
    private final String forwardNumber;
    private final boolean ringSplash;
    private final int nbRings;

    public CallForwardData(boolean active, String forwardNumber, boolean ringSplash, int nbRings) {
        this.active = active;
        this.forwardNumber = forwardNumber;
        this.ringSplash = ringSplash;
        this.nbRings = nbRings;
    }

    public boolean isActive() {
        return active;
    }

    /** The number calls go to; empty when the service has none. */
    public String getForwardNumber() {
        return forwardNumber;
    }

    public boolean isRingSplashEnabled() {
        return ringSplash;
    }

    /** Rings before a call is forwarded on no answer (2 to 20). */
    public int getNbRings() {
        return nbRings;
    }
}
