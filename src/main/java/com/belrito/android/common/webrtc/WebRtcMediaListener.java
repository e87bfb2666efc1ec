package com.belrito.android.common.webrtc;

/**
 * The video screen's surfaces, which the native stack renders into, and the aspect ratios it
 * reports for them.
 */
public interface WebRtcMediaListener {

    /** The surface that shows the local camera. */
    Object getLocalVideoSurface();

    /** The surface that shows the remote video. */
    Object getRemoteVideoSurface();

    /** Width over height of the local video. */
    void setLocalSurfaceAspectRatio(float ratio);

    /** Width over height of the remote video. */
    void setRemoteSurfaceAspectRatio(float ratio);
}
