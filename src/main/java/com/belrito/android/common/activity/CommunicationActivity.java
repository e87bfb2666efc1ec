package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.ActiveCallsUpdateListener;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.RightPanelController;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.welmelin.android.common.ui.setting.CallSettings;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Base of the screens that show chats and calls (MainActivity, CallActivity): keeps the
 * communication fragment in the view that getCommunicationViewId() names, opens the call page
 * on a call intent and follows the set of active calls.
 */
public abstract class CommunicationActivity extends ActivityBase implements ActiveCallsUpdateListener {

	/** Action of the intents that open the call screen (DeviceTypeIntentManager). */
	public static final String ACTION_VOICE_CALL = "action_voice_call";

	protected ClientCommonApplication app = ClientCommonApplication.getInstance();

	protected RightPanelController rightPanelController = new RightPanelController(getSupportFragmentManager(), getCommunicationViewId());

	/**
	 * The id of the view that holds the communication fragment.
	 */
	abstract int getCommunicationViewId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Signed out (e.g. re-created from recents after the process died): no fragment is
		// restored, and the launcher shows the login form.
		super.onCreate(app.isLoggedIn() ? savedInstanceState : null);
		if (app.isLoggedIn()) {
			app.getCallControllerBusinessLogic().setActiveCallsUpdateListener(this);
			handleCallIntent(getIntent());
		} else {
			startActivity(IntentUtils.createSingleTopActivityIntent(this, LauncherActivity.class));
			finish();
		}
	}

	/**
	 * A fresh screen handles the action and extras it was started with (forwarded by the
	 * launcher) as onNewIntent does for a running one.
	 */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		String action = getIntent().getAction();
		if (savedInstanceState == null && action != null && !Intent.ACTION_MAIN.equals(action)
				&& !ACTION_VOICE_CALL.equals(action)) {
			onNewIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The fragments read the call id from the activity's intent.
		setIntent(intent);
		if (app.isLoggedIn()) {
			handleCallIntent(intent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		rightPanelController.resume();
		if (app.isLoggedIn()) {
			app.getCallControllerBusinessLogic().setActiveCallsUpdateListener(this);
		}
	}

	@Override
	protected void onPause() {
		rightPanelController.pause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (app.isLoggedIn()) {
			app.getCallControllerBusinessLogic().removeActiveCallsUpdateListener(this);
		}
		super.onDestroy();
	}

	/**
	 * A volume key that silences a ringing call is consumed.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
				&& app.getCallControllerBusinessLogic().handleVolumeUpDownButtons()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Shows the call page for a call intent (action_voice_call with EXTRA_CALL_ID).
	 */
	private void handleCallIntent(Intent intent) {
		if (intent == null || !ACTION_VOICE_CALL.equals(intent.getAction())) {
			return;
		}
		CommunicationFragment fragment = getCommunicationFragment();
		if (fragment != null) {
			rightPanelController.showFragment(RightPanelController.COMMUNICATION_FRAGMENT_TAG);
			fragment.handleCurrentCall();
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean(CommunicationFragment.HANDLE_CURRENT_CALL, true);
			rightPanelController.showFragment(RightPanelController.COMMUNICATION_FRAGMENT_TAG, bundle);
		}
	}

	/**
	 * The communication fragment, or null when none is shown.
	 */
	public CommunicationFragment getCommunicationFragment() {
		return (CommunicationFragment) getSupportFragmentManager()
				.findFragmentByTag(RightPanelController.COMMUNICATION_FRAGMENT_TAG);
	}

	/**
	 * Called by a fragment that is done: takes it off the view.
	 */
	public void onFragmentPopBackStack() {
		if (!rightPanelController.popFragment()) {
			finish();
		}
	}

	/**
	 * Parks the current call: dials the call-park code, whose dialpad then takes the extension.
	 */
	public void handleCallPark() {
		dialFeatureAccessCode(app.getFeatureAccessCodes().getCallParkFAC());
	}

	/**
	 * Retrieves a parked call by dialling the park-retrieve code.
	 */
	public void handleCallParkRetrieve() {
		dialFeatureAccessCode(app.getFeatureAccessCodes().getCallParkRetrieveFAC());
	}

	/**
	 * Pulls the user's call from another device by dialling the call-pull code.
	 */
	public void handleCallPull() {
		dialFeatureAccessCode(app.getFeatureAccessCodes().getCallPullFAC());
	}

	private void dialFeatureAccessCode(FeatureAccessCode code) {
		if (code != null) {
			new CallHelper(this).makeVoiceCall(code.getCode(), CallSettings.getInstance().getOutgoingCallOption());
		}
	}

	@Override
	public void updateCurrentCalls() {
	}

	@Override
	public void onIncomingCallTerminated() {
	}

	@Override
	public void onWaitingCallTerminated() {
		updateCurrentCalls();
	}

	@Override
	public void onCallInfoUpdated(Call call) {
	}
}
