package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belrito.android.common.calls.controller.CallEventsListener;
import com.belrito.android.common.webrtc.WebRtcMediaListener;
import com.belrito.android.utils.Log;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The video area of a video call, over the call screen's voice controls and under the video
 * overlay: the remote video, the local camera's preview and the hold and mute labels, all shown
 * only while the video runs. It gives the native stack its views as the video surfaces and tells
 * the application the size of the video area. A tap on the video brings back the video overlay
 * controls.
 */
public class VideoCallFragment extends Fragment implements WebRtcMediaListener {

    private static final String TAG = Log.getTagClient(VideoCallFragment.class);

    private CallEventsListener videoCallEventListener;
    private View remoteVideo;
    private View localVideo;
    private View holdLabel;
    private View muteLabel;
    private boolean videoShown;
    private boolean onHold;
    private boolean muted;

    /**
     * The call screen, told when the user taps the video.
     */
    public void setVideoCallEventListener(CallEventsListener listener) {
        videoCallEventListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.video_call_fragment, container, false);
        remoteVideo = view.findViewById(R.id.remote_video);
        localVideo = view.findViewById(R.id.local_video);
        holdLabel = view.findViewById(R.id.video_hold_label);
        muteLabel = view.findViewById(R.id.video_mute_label);
        remoteVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoCallEventListener != null) {
                    videoCallEventListener.sendShowVideoCallOverlayMessage();
                }
            }
        });
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                ClientCommonApplication.getInstance().setVideoSize(right - left, bottom - top);
            }
        });
        updateViews();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        ClientCommonApplication.getInstance().getSipCallManager().setWebRtcMediaListener(this);
    }

    @Override
    public void onStop() {
        ClientCommonApplication.getInstance().getSipCallManager().removeWebRtcMediaListener();
        super.onStop();
    }

    /**
     * Shows the remote video and the local preview: the call's video runs.
     */
    public void showVideo() {
        Log.d(TAG, "showVideo()");
        videoShown = true;
        updateViews();
    }

    /**
     * Shows the hold label while the call is held (toggled); enableHold tells whether the hold
     * control may be used, which changes nothing here.
     */
    public void setOnHold(boolean enableHold, boolean toggled) {
        onHold = toggled;
        updateViews();
    }

    /**
     * Shows the mute label while the microphone is muted.
     */
    public void setMuted(boolean muted) {
        this.muted = muted;
        updateViews();
    }

    private void updateViews() {
        if (remoteVideo == null) {
            return;
        }
        remoteVideo.setVisibility(videoShown ? View.VISIBLE : View.INVISIBLE);
        localVideo.setVisibility(videoShown && !onHold ? View.VISIBLE : View.INVISIBLE);
        holdLabel.setVisibility(videoShown && onHold ? View.VISIBLE : View.GONE);
        muteLabel.setVisibility(videoShown && muted ? View.VISIBLE : View.GONE);
    }

    @Override
    public Object getLocalVideoSurface() {
        return localVideo;
    }

    @Override
    public Object getRemoteVideoSurface() {
        return remoteVideo;
    }

    /**
     * Keeps the local preview's width and gives it the height the ratio asks for.
     */
    @Override
    public void setLocalSurfaceAspectRatio(final float ratio) {
        final View view = localVideo;
        if (view == null || ratio <= 0) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = Math.round(params.width / ratio);
                view.setLayoutParams(params);
            }
        });
    }

    /**
     * The remote video fills the video area whatever its ratio.
     */
    @Override
    public void setRemoteSurfaceAspectRatio(float ratio) {
        Log.d(TAG, "remote video ratio " + ratio);
    }
}
