package com.belrito.android.common.sip;

import com.belrito.android.common.calls.Call;

/**
 * Call events that SipCallManager passes on to the call controller, after it has updated its own
 * call list.
 */
public interface SipEventsListener {

    /** A call arrived and rings, or waits behind the current call. */
    void onNewIncomingCall(Call call);

    /** The first outgoing call was placed. */
    void onNewOutgoingCall(Call call);

    /** An outgoing call could not be started. */
    void onOutgoingCallFailed(Call call);

    /** The call was answered and is now in progress. */
    void onCallEstablished(Call call);

    /** The remote party answered a video offer, with or without video. */
    void onVideoInviteAnswered(Call call, boolean isAccepted);

    /** The call ended; isRejected is true when the remote side refused or ended it elsewhere. */
    void onCallTerminated(boolean isRejected, Call call);

    /** The current call's state or details changed. */
    void onCallUpdated(Call call);

    /** The user's hold of the current call was sent. */
    void onExecuteCurrentCallHold();

    /** The user's resume of the current call was sent. */
    void onExecuteCurrentCallResume();

    /** The outgoing call's INVITE is about to be sent. */
    void onCallRinging();

    /** The remote party asks to add video; the answer goes to the listener. */
    void askForVideoUpgrade(Call call, VideoUpgradeListener videoUpgradeListener);

    /** The remote party removed the video of the call. */
    void onDowngradedToAudio();

    /** The remote party put the call on hold. */
    void onRemoteHold();

    /** The remote party resumed the call. */
    void onRemoteResume();

    /** The lookup of the call's remote party finished. */
    void onCallInfoGathered(Call call);

    /** The waiting call was answered and the former call held. */
    void onAcceptWaitingCallSuccess(Call backgroundCall, Call foregroundCall);

    /** The current call could not be held, so the waiting call was not answered. */
    void onAcceptWaitingCallFailed();

    /** A second call was placed while the first one was held. */
    void onCallAdded(Call backgroundCall, Call foregroundCall);

    /** The current call could not be held, so the calls were not swapped. */
    void onSwapFailed();

    /** The background call became current and the former current call was held. */
    void onSwapSuccess(Call backgroundCall, Call foregroundCall);

    /** The native stack could not transfer the call. */
    void onTransferFailed();

    /** Debug text about the video call, from the native stack. */
    void onVideoCallChangeDebugText(String debugText);

    /** The conference was created. */
    void onCreateConferenceSuccess();

    /** The conference could not be created. */
    void onCreateConferenceFailed();

    /** A participant joined the conference. */
    void onAddConferenceParticipantSuccess();

    /** A participant could not be added to the conference. */
    void onAddConferenceParticipantFailed();

    /** The quality level of the current call changed. */
    void onCallQualityChanged(int level);

    /** The native stack suggests closing the video, e.g. on a poor network. */
    void onOfferCloseVideo();
}
