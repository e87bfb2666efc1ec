/*
 * Declares the call events an implementer receives: answer, incoming call, acceptance,
 * termination, rejection, remote hold and resume, video changes and conference outcomes. Most of
 * them are keyed by an int call id.
 */
package com.belrito.android.common.jni;

public interface SipCallJniCallbacks {

    void onOutgoingCallAnswered(int callId, boolean isVideo, String newSipUri, String newName);

    void onIncomingCall(int callId, String prefix, String displayName, String userName, String domain, boolean isVideo);

    void onIncomingCallAcceptedSuccess(int callId);

    void onCallTerminated(int callId);

    void onOutgoingCallRejected(int callId);

    void onCallCompletedElsewhere(int callId);

    void onCallRingSplash(int callId);

    void onRemoteHold(int callId);

    void onRemoteResume(int callId);

    void onVideoInvite(int callId);

    /**
     * Carries no call id, and neither do the four conference outcomes, so the event alone does not
     * say which call it concerns.
     */
    void onTransferFailed();

    void onDowngradeToAudio(int callId);

    void onUpgradeToVideoAccepted(int callId);

    void onConferenceParticipantAddSuccess();

    void onConferenceParticipantAddFailed();

    void onConferenceCreateSuccess();

    void onConferenceCreateFailed();
}
