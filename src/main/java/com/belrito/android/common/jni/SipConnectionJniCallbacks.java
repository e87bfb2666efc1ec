package com.belrito.android.common.jni;

/**
 * Connection events raised by the native SIP layer about the SIP registration.
 */
public interface SipConnectionJniCallbacks {

    /** The registration was refused or the registrar could not be reached. */
    void onConnectionFailed();

    /** The user is registered and calls can be made and received. */
    void onConnected();

    /** A registration that stood was lost, e.g. the network went away. */
    void onConnectionLost();

    /** The registration was ended on request. */
    void onDisconnected();
}
