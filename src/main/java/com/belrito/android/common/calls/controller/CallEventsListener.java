package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.sip.VideoUpgradeListener;

/**
 * Callbacks through which call handling drives the in-call screen. They cover call state changes
 * (calling, ringing, in call, hold, resume, ending), timer and quality updates, video upgrade and
 * downgrade prompts, background call views, mute and speaker controls, and the end of the last
 * call. An implementer receives these as calls change and updates the matching screen parts.
 */
public interface CallEventsListener {

    public void sendRemoveCallOverflowMessage();

    public void onCallStatusCallingOrRinging(boolean isIncoming, Call currentCall);

    public void onCallStatusResume(boolean isRemote);

    public void onCallStatusIncall();

    public void onCallStatusHold(boolean isRemote);

    public void onTimeChanged(String time);

    public void onCallStatusEndRequested();

    public void onCallNoLongerValid();

    public void updateCallsUI(Call call, boolean isBackground);

    public void offerCloseVideo();

    public void createVideoAcceptDialog(Call call, VideoUpgradeListener listener);

    public void dismissCallOperationSpinner();

    public void rebuildBackgroundCalls(Call call);

    public void updateBackgroundView(Call backgroundCall, Call currentCall);

    public void updateAudioSourceUI();

    public void updateCallHoldAndVideoButtons(Call call);

    public void refreshCallFunctions();

    public void onLastCallTerminated(boolean isVideo);

    public void onVideoRemoved(Call call);

    public void onSpeakerPhoneSwitched(boolean on);

    public void downgradedToAudio();

    public void dismissVideoWariningDialogs();

    public void updateCallQuality(int level, boolean isVideo);

    public void sendShowVideoCallOverlayMessage();

    public void updateDebugText(String text);

    public void updateMuteUIControls(final boolean isMuted);

    public void updateVideoLayout(Call currentCall);

    public void removeVideoLayout();

    /**
     * The call is now in progress; hasBackgroundCalls tells whether other calls wait behind it.
     */
    public void callEstablished(Call call, boolean hasBackgroundCalls);

}
