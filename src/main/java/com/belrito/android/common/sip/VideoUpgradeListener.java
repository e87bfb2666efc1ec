package com.belrito.android.common.sip;

/**
 * The user's answer to the remote party's request to add video to a call.
 */
public interface VideoUpgradeListener {

    /** The user declined the video; the call stays audio only. */
    void rejectVideoUpgrade();

    /** The user accepted the video. */
    void acceptVideoUpgrade();
}
