package com.welmelin.android.common.tab;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.Toast;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.fragments.DialpadFragment;
import com.belrito.android.common.fragments.DialpadOverflowFragment;
import com.belrito.android.common.module.FeatureAccessCodes;
import com.belrito.android.common.module.LicenseManager;
import com.welmelin.android.common.ui.setting.CallSettings;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The main screen's dial pad tab: dials voice and video calls, calls the voice mailbox when
 * messages wait, and offers call pull and park retrieve in its overflow menu
 * (DialpadOverflowFragment). While a call goes on, the keys send DTMF tones to it and the call
 * buttons hide.
 */
public class DialpadTabFragment extends DialpadFragment {

	private static final String OVERFLOW_TAG = "DIALPAD_OVERFLOW_FRAGMENT";

	private Button voicemailButton;

	private boolean inCall;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialpad_tab, container, false);
		initView(v);
		voicemailButton = (Button) v.findViewById(R.id.voicemail_button);
		voicemailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new CallHelper(getActivity()).makeVoicemailCall();
			}
		});
		return v;
	}

	@Override
	protected void initView(View v) {
		super.initView(v);
		FeatureAccessCodes codes = ClientCommonApplication.getInstance().getFeatureAccessCodes();
		if (codes.getCallPullFAC() != null || codes.getCallParkRetrieveFAC() != null) {
			menuOverflowButton.setVisibility(View.VISIBLE);
		}
		menuOverflowButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (getChildFragmentManager().findFragmentByTag(OVERFLOW_TAG) != null) {
					removeMenuOverflowFragment();
				} else {
					getChildFragmentManager().beginTransaction()
							.add(R.id.dialpad_overflow_container, new DialpadOverflowFragment(), OVERFLOW_TAG).commit();
				}
			}
		});
		// A key typed during a call is sent to it as a DTMF tone.
		digitsText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (inCall && before == 0 && count == 1 && "0123456789*#".indexOf(s.charAt(start)) >= 0) {
					ClientCommonApplication.getInstance().getCallControllerBusinessLogic().sendDTMF(s.charAt(start));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		updateState();
		updateVMNotification();
	}

	/**
	 * The video button shows when video calls are licensed and no call goes on.
	 */
	@Override
	protected void setBtnVideoCallStatus() {
		if (getView() != null) {
			btnVideoCall.setVisibility(!inCall && LicenseManager.getInstance().isVideoLicensed()
					? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * Dials the number typed: a voice call by the user's outgoing call option, or a video call.
	 */
	@Override
	public void onClick(View v) {
		digitsText.setFocusable(false);
		String number = digitsText.getText().toString();
		if (TextUtils.isEmpty(number)) {
			Toast.makeText(getActivity(), R.string.numberremind, Toast.LENGTH_SHORT).show();
			return;
		}
		CallHelper helper = new CallHelper(getActivity());
		if (R.id.voice_button == v.getId()) {
			helper.makeVoiceCall(number, CallSettings.getInstance().getOutgoingCallOption());
		} else if (R.id.video_button == v.getId()) {
			helper.makeVideoCall(number);
		}
		onClear();
	}

	/**
	 * Closes the overflow menu if it is open.
	 */
	public void removeMenuOverflowFragment() {
		Fragment overflow = getChildFragmentManager().findFragmentByTag(OVERFLOW_TAG);
		if (overflow != null) {
			getChildFragmentManager().beginTransaction().remove(overflow).commitAllowingStateLoss();
		}
	}

	/**
	 * Shows the number of waiting voice messages on the voicemail button, hidden when none wait.
	 */
	public void updateVMNotification() {
		if (voicemailButton == null) {
			return;
		}
		int count = ClientCommonApplication.getInstance().getVMCount();
		voicemailButton.setText(getString(R.string.voicemail_count, count));
		voicemailButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	/**
	 * Follows whether a call goes on: the call buttons hide during a call and the keys send DTMF;
	 * once the calls are over, the tones typed are cleared.
	 */
	public void updateState() {
		if (getView() == null) {
			return;
		}
		boolean calling = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().isCurrentlyCalling();
		if (inCall && !calling) {
			onClear();
		}
		inCall = calling;
		btnCall.setVisibility(inCall ? View.INVISIBLE : View.VISIBLE);
		setBtnVideoCallStatus();
	}

	/**
	 * Flashes the number field, where the DTMF tones of the call show.
	 */
	public void animateDigitsTextView() {
		if (digitsText != null) {
			Animation flash = new AlphaAnimation(0.2f, 1f);
			flash.setDuration(300);
			flash.setRepeatCount(2);
			digitsText.startAnimation(flash);
		}
	}

	@Override
	public void onTabUnselected() {
		removeMenuOverflowFragment();
	}

	@Override
	public void onClear() {
		if (digitsText != null) {
			digitsText.getText().clear();
		}
	}
}
