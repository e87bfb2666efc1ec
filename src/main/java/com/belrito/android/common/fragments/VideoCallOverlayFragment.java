/*
 * Shows a video-call control overlay above a parent fragment: a grid of call buttons, a
 * camera-swap button, a close area, the call clock, a quality indicator and a row of background
 * calls. Clicks go out as integer function codes to a CallFunctionEventListener, or as swap and
 * close events to an OnVideoCallOverlayEventListener. If neither listener is set before
 * onViewCreated, the parent fragment fills both. Button states come from the fragment arguments in
 * update(). Clock text, quality and speaker-button state are kept in fields and re-applied when
 * the view is created. A 4-second timer, restarted by several interactions, sends EVENT_CLOSE when
 * it fires.
 */
package com.belrito.android.common.fragments;

import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.view.BackgroundCall;
import com.belrito.android.common.view.VideoCallGrid;
import com.belrito.android.common.view.VideoCallGridButton;

import java.util.HashMap;

import org.belrito.android.R;

public class VideoCallOverlayFragment extends Fragment implements View.OnClickListener {

	/**
	 * Receives the overlay's own events: an EVENT_ constant through onVideoCallOverlayEvent, and
	 * the tapped background-call view, tagged with its call id, through
	 * onVideoCallOverlaySwapEvent.
	 */
	public interface OnVideoCallOverlayEventListener {
		public void onVideoCallOverlayEvent(int eventType);
		public void onVideoCallOverlaySwapEvent(View v);
	}
	
	public static final int EVENT_SWAP_CAMERA = 0;
	public static final int EVENT_CLOSE = 1;
	
	/**
	 * Argument keys read by update(); a key missing from the Bundle reads as false.
	 */
	public static final String EXTRA_MUTE = "isMuted";
	public static final String EXTRA_HOLD = "isOnHold";
	public static final String EXTRA_SPEAKER = "isSpeakerOn";
	public static final String EXTRA_TALK_FIRST = "hasTransferTalkFirst";
	public static final String EXTRA_TEST_CALL = "isTestCall";
	public static final String EXTRA_REMOTE_HOLD = "isRemoteHold";
	
	/**
	 * -1 is outside 0..2, so until a real quality arrives, the re-apply in onViewCreated hides the
	 * indicator.
	 */
	private int lastCallQuality = -1;
	
	private OnVideoCallOverlayEventListener mVideoCallOverlayEventListener;
	private CallFunctionEventListener mCallFunctionEventListener;

	/**
	 * Keyed by call id. updateBackgroundCall keeps at most one entry, and updateBackgroundCalls
	 * rebuilds the waiting-calls row from it.
	 */
	private HashMap<Integer, BackgroundCall> backgroundCallsHashMap = new HashMap<Integer, BackgroundCall>();

	private TextView callClock;
	private RelativeLayout layoutClose;
	private RelativeLayout btn_video_call_popup_swap_camera;
	private ImageView call_quality;
	/**
	 * Kept so text set before the view exists, or while it is destroyed, still appears when
	 * onViewCreated runs.
	 */
	private String lastKnownTime;
	private VideoCallGrid videoGridControls;
	
	private boolean hasMoreThanOneCamera;
	
	private Handler hideHandler = new Handler();
	/**
	 * Runs 4000 ms after the latest startHideTimer unless cancelled. It sends the same EVENT_CLOSE
	 * as the close area.
	 */
	private Runnable hideRunnable = new Runnable() {
		@Override
		public void run() {
			if (mVideoCallOverlayEventListener != null) {
				mVideoCallOverlayEventListener.onVideoCallOverlayEvent(EVENT_CLOSE);
			}
		}
	};
	
	// Audio source button state
	private int speakerIcon = R.drawable.call_btn_speaker;
	/**
	 * Last values from updateAudioSourceUI; update() applies them to grid button 2 each time the
	 * view is created.
	 */
	private boolean isSpeakerToggle = true;
	private boolean isSpeakerEnabled = true;

	public VideoCallOverlayFragment(boolean hasMoreThanOneCamera) {
		super();
		this.hasMoreThanOneCamera = hasMoreThanOneCamera;
	}

	/**
	 * Used by the system to re-create the fragment: the camera count is read again, and the parent
	 * fragment, which shows the overlay, becomes both listeners when onViewCreated runs.
	 */
	public VideoCallOverlayFragment() {
		this(Camera.getNumberOfCameras() > 1);
	}

	@Override
	public void onDetach() {
		// Cancelling the pending close keeps EVENT_CLOSE from reaching a listener after the
		// fragment has left its host.
		stopHideTimer();
		
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.videocall_overlay, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Listeners set through the setters are kept. Only when both are null are they taken from
		// the parent fragment, which must then implement both interfaces, or the casts throw
		// ClassCastException.
		if (mCallFunctionEventListener == null && mVideoCallOverlayEventListener == null) {
			mCallFunctionEventListener = (CallFunctionEventListener) getParentFragment();
			mVideoCallOverlayEventListener = (OnVideoCallOverlayEventListener) getParentFragment();
		}
		layoutClose = (RelativeLayout) view.findViewById(R.id.layoutClose);
		layoutClose.setOnClickListener(this);
		
		videoGridControls = (VideoCallGrid) view.findViewById(R.id.videoGridControls);
		videoGridControls.setOnClickListener(this);
		
	    // Swap Camera
		btn_video_call_popup_swap_camera = (RelativeLayout) view.findViewById(R.id.btn_video_call_popup_swap_camera);
		
		btn_video_call_popup_swap_camera.setVisibility( hasMoreThanOneCamera ? View.VISIBLE : View.GONE);		
		
		callClock = (TextView) view.findViewById(R.id.call_clock);
		callClock.setText(lastKnownTime);
		
		call_quality = (ImageView) view.findViewById(R.id.call_quality);
		onCallQualityChanged(lastCallQuality);
		
		btn_video_call_popup_swap_camera.setOnClickListener(this);
		
		// update() reads getArguments(), so the fragment must have been given an arguments Bundle
		// before its view is created.
		update();
		
		startHideTimer();
		
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		((LinearLayout)getView().findViewById(R.id.waiting_calls_layout)).removeAllViews();
		super.onDestroyView();
	}

	public void onClick(View v) {
		// Checks run in order: grid buttons, then any ImageButton, then any Button, then the swap
		// and close views by identity. A view that matches an earlier check never reaches a later
		// one.
		if (v instanceof VideoCallGridButton) {
			int function = ((VideoCallGridButton) v).getFunction();
			// Functions 0 and 1 restart the auto-close countdown, 2 and 13 cancel it, and any
			// other function leaves it as is. Every function is then forwarded unchanged.
			switch (function) {
			case 0:
			case 1:
				startHideTimer();
				break;
			case 2:
			case 13:
				stopHideTimer();
				break;
			}
			if (mCallFunctionEventListener != null) {
				mCallFunctionEventListener.onCallFunctionEvent(function);
			}
		} else if (v instanceof ImageButton) {
			// Any other ImageButton cancels auto-close and sends function 14. A plain Button sends
			// 9 without touching the timer.
			stopHideTimer();
			if (mCallFunctionEventListener != null) {
				mCallFunctionEventListener.onCallFunctionEvent(14);
			}
		} else if (v instanceof Button) {
			if (mCallFunctionEventListener != null) {
				mCallFunctionEventListener.onCallFunctionEvent(9);
			}
		// Swap camera
		} else if (v == btn_video_call_popup_swap_camera) {
			startHideTimer();
			if(mVideoCallOverlayEventListener != null){
				mVideoCallOverlayEventListener.onVideoCallOverlayEvent(EVENT_SWAP_CAMERA);
			}
		}  else if (v == layoutClose) {
			stopHideTimer();
			if(mVideoCallOverlayEventListener != null){
				mVideoCallOverlayEventListener.onVideoCallOverlayEvent(EVENT_CLOSE);
			}
		}
	}

	/**
	 * Applies argument state in a fixed order: mute and speaker selection, then the cached speaker
	 * icon, toggle and enabled state, then hold, which can override the enabled state of mute,
	 * speaker and camera swap.
	 */
	private void update() {
		Bundle args = getArguments();
		
		boolean mute = args.getBoolean(EXTRA_MUTE);
		toggleMute(mute);
		
		boolean speaker = args.getBoolean(EXTRA_SPEAKER);
		toggleSpeaker(speaker);
		
		boolean hasTransferTalkFirst = args.getBoolean(EXTRA_TALK_FIRST);
		boolean isTestCall = args.getBoolean(EXTRA_TEST_CALL);
	
		// enableSpeaker runs after this, so a held call disables the speaker button whatever
		// isSpeakerEnabled says, and a call not held keeps isSpeakerEnabled.
		videoGridControls.setButtonIcon(2, speakerIcon);
		videoGridControls.setButtonToggle(2, isSpeakerToggle);
		videoGridControls.setButtonEnabled(2, isSpeakerEnabled);
		videoGridControls.setTransferTalkFirst(hasTransferTalkFirst);
		
		boolean hold = args.getBoolean(EXTRA_HOLD);
		toggleHold(hold);
		// Example: with hold true, mute, speaker and camera swap are all disabled. With hold false
		// and isSpeakerEnabled false, mute and swap are enabled and speaker stays disabled.
		enableMute(!hold);
		enableSpeaker(!hold && isSpeakerEnabled);
		enableSwapCamera(!hold);
		// For a test call, hold is always disabled, and the remote-hold and transfer-talk-first
		// enable steps are skipped.
		if(!isTestCall){
			boolean isRemoteHold = args.getBoolean(EXTRA_REMOTE_HOLD);
			//Disable UI Functions which is not allowed to Resume locally (resume remoteHold call)
			enableHold(!isRemoteHold);
			//Complete transfer only while the call is held neither locally nor remotely
			videoGridControls.enableTransferTalkFirst(!(hold || isRemoteHold));
		}
		else{
			enableHold(false);
		}
		updateBackgroundCalls();
	}

	/**
	 * Enables or disables a view and its direct children, but not deeper descendants. It also
	 * re-registers this fragment as the click listener. A null view is ignored.
	 */
	private void setButtonEnabled(View button, boolean enable) {
		if (button != null) {
			button.setEnabled(enable);
			button.setOnClickListener(this);
			if (button instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) button;
				for (int i = 0; i < group.getChildCount(); i++) {
					View child = group.getChildAt(i);
					if (enable != child.isEnabled()) {
						child.setEnabled(enable);
					}
				}
			}
		}
	}
	
	public void toggleHold(boolean checked) {
		videoGridControls.setButtonSelected(1, checked);
	}
	public void enableHold(boolean enable) { 
		videoGridControls.setButtonEnabled(1, enable);
	}

	public void toggleMute(boolean checked) {
		videoGridControls.setButtonSelected(0, checked);
	}
	public void enableMute(boolean enable) {
		videoGridControls.setButtonEnabled(0, enable);
	}

	public void toggleSpeaker(boolean checked) {
		videoGridControls.setButtonSelected(2, checked);
	}
	public void enableSpeaker(boolean enable) {
		videoGridControls.setButtonEnabled(2, enable);
	}
	
	public void enableOverflow(boolean enable) {
		videoGridControls.setButtonEnabled(13, enable);
	}

	public void enableSwapCamera(boolean enable) {
		setButtonEnabled(btn_video_call_popup_swap_camera, enable);
	}

	public void enableCompleteTransfer(boolean enable) {
		videoGridControls.enableTransferTalkFirst(enable);
	}
	
	/**
	 * Without a view this does nothing, and the map keeps the entries for later. The row is made
	 * visible only when at least one entry exists; an empty map leaves its visibility as it was.
	 */
	private void updateBackgroundCalls() {
		if(getView()!=null){
			((LinearLayout)getView().findViewById(R.id.waiting_calls_layout)).removeAllViews();
			for (Integer id : backgroundCallsHashMap.keySet()) {
				BackgroundCall backgroundCall = backgroundCallsHashMap.get(id);
				((LinearLayout)getView().findViewById(R.id.waiting_calls_layout)).addView(backgroundCall);
				((LinearLayout)getView().findViewById(R.id.waiting_calls_layout)).setVisibility(View.VISIBLE);
			}
		}
	}

	public void updateBackgroundCall(Call call) {
		// Replaces rather than adds: clearing first means null removes the shown call, and a new
		// call takes the old one's place. Each call builds a fresh view.
		backgroundCallsHashMap.clear();
		if (call != null) {
			BackgroundCall backgroundCall = createBackgroundView(call.getId());
			backgroundCall.setCurrentNameAndNumber(call.getDisplayName(), call.getDisplayNumber());
			backgroundCallsHashMap.put(call.getId(), backgroundCall);
		}
		updateBackgroundCalls();
	}
	
	private BackgroundCall createBackgroundView(int callId) {
		BackgroundCall backgroundCall = new BackgroundCall(getActivity());
		// The call id kept as the tag lets the swap listener tell which call was tapped.
		backgroundCall.setTag(Integer.valueOf(callId));
		backgroundCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mVideoCallOverlayEventListener != null) {
					mVideoCallOverlayEventListener.onVideoCallOverlaySwapEvent(v);
				}
			}
		});
		return backgroundCall;
	}

	/**
	 * Callback which is executed when call quality changes.
	 * 
	 * @param quality
	 *            Call quality (between 0 and 2 inclusive, any other value hides the indicator)
	 */
	public void onCallQualityChanged(int quality) {
		// Cached for onViewCreated. call_quality is set only in onViewCreated, so this needs the
		// view to exist.
		lastCallQuality = quality;
		// Quality 0, 1 and 2 map to call_quality_1, _2 and _3; for example, 1 shows
		// call_quality_2.
		switch (quality) {
		case 0: {
			call_quality.setImageResource(R.drawable.call_quality_1);
			call_quality.setVisibility(View.VISIBLE);
			break;
		}
		case 1: {
			call_quality.setImageResource(R.drawable.call_quality_2);
			call_quality.setVisibility(View.VISIBLE);
			break;
		}
		case 2: {
			call_quality.setImageResource(R.drawable.call_quality_3);
			call_quality.setVisibility(View.VISIBLE);
			break;
		}
		default:
			call_quality.setVisibility(View.GONE);
		}
	}
	
	////// Hide timer start
	private void startHideTimer() {
		// Cancelling first keeps a single close pending, so repeated starts push the deadline to
		// 4000 ms after the latest one.
		stopHideTimer();
		hideHandler.postDelayed(hideRunnable, 4000);
	}

	private void stopHideTimer() {
		hideHandler.removeCallbacks(hideRunnable);
	}

	public void updateTimer() {
		startHideTimer();
	}
	////// Hide timer end

	public void setCallClockTime(String callClockTxt) {
		// Cached even when there is no view yet; onViewCreated applies it.
		lastKnownTime = callClockTxt;
		if(callClock != null){
			callClock.setText(lastKnownTime);
		}
	}
	
	/**
	 * Caches the speaker state for later update() runs and applies it to grid button 2 at once.
	 * This needs videoGridControls, which is set in onViewCreated.
	 */
	public void updateAudioSourceUI(int icon, boolean isToggle, boolean isEnabled) {
		speakerIcon = icon;
		isSpeakerToggle = isToggle;
		isSpeakerEnabled = isEnabled;
		
		videoGridControls.setButtonIcon(2, speakerIcon);
		videoGridControls.setButtonToggle(2, isSpeakerToggle);
		videoGridControls.setButtonEnabled(2, isSpeakerEnabled);
	}

	/**
	 * Setting either listener before onViewCreated stops the parent-fragment fallback, so the
	 * other listener stays null unless it is also set.
	 */
	public void setVideoCallOverlayEventListener(OnVideoCallOverlayEventListener listener) {
		mVideoCallOverlayEventListener = listener;
	}
	
	public void setCallFunctionEventListener(CallFunctionEventListener listener) {
		mCallFunctionEventListener = listener;
	}
}
