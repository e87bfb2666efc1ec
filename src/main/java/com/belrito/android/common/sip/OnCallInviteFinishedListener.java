package com.belrito.android.common.sip;

/**
 * Result of sending the INVITE of an outgoing call.
 */
public interface OnCallInviteFinishedListener {

    /** The native stack could not start the call. */
    void onInviteFail(int callId);

    /** The native stack started the call; it now rings at the remote party. */
    void onInviteSuccessful(int callId);
}
