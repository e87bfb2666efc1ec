/*
 * Entry activity that shows no screen of its own: it checks that native libraries loaded and, when
 * the build forbids it, that the device is not rooted. It then forwards the launch intent and
 * finishes. Logged-out users go to login; a voice-call action is handed to the device intent
 * manager; everything else opens the main activity with the received extras. Resume and stop are
 * also reported to the application.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.Toast;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.RootingUtils;
import com.belrito.android.utils.Log;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Launcher activity. Forwards to the login or the main screen.
 */
public class LauncherActivity extends Activity
{
	private static final String TAG = Log.getTagClient(LauncherActivity.class);

	private ClientCommonApplication app = ClientCommonApplication.getInstance();


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreate()#started this=" + toString());
		super.onCreate(savedInstanceState);

		// Either incompatibility ends with a long toast and finish, without forwarding anywhere.
		if (!ClientCommonApplication.areLibsLoaded()) {
			Toast.makeText(this,  getString(R.string.application_not_compatible), Toast.LENGTH_LONG).show();
			finish();
		} else if (UCBuildTimeProperties.SHOULD_PREVENT_RUNNING_ON_ROOTED_DEVICE && RootingUtils.isPhoneRooted()) {
			Toast.makeText(this,  getString(R.string.application_not_compatible_with_rooted_devices), Toast.LENGTH_LONG).show();
			finish();
		} else {
		
			requestWindowFeature(Window.FEATURE_NO_TITLE);

			startNeededActivity(getIntent());
			finish();
		}
	}

	@Override
	protected void onStop() {
		// Reports the state change before the superclass stops the activity; onResume reports
		// after the superclass resumes.
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
	}

	@Override
	protected void onNewIntent(Intent newIntent)
	{
		// An intent delivered to a running instance is routed the same way, then the activity
		// finishes again.
		startNeededActivity(newIntent);
		finish();
	}

	private void startNeededActivity(Intent intent)
	{
		// Login takes precedence, so a voice-call action is handled only for a logged-in user.
		if(!app.isLoggedIn()) {
			startLoginActivity();
		} else if(CommunicationActivity.ACTION_VOICE_CALL.equals(intent.getAction())) {
			ClientCommonApplication.getInstance().getDeviceTypeIntentManager().sendCallIntent();
		} else {
			startMainActivity(intent);
		}
	}

	/** Called to start the LoginActivity */
	private void startLoginActivity() {
		Intent intent = IntentUtils.createSingleTopActivityIntent(app, LoginActivity.class);
		intent.setAction(LoginActivity.ACTION_LOGIN);
		startActivity(intent);
	}

	/** Called to start the MainActivity */
	private void startMainActivity(Intent receivedIntent) {
		// Copies extras and action so the main activity sees the same request that launched this
		// one.
		Intent intent = IntentUtils.createSingleTopActivityIntent(this, MainActivity.class);
		if (receivedIntent != null) {
			intent.putExtras(receivedIntent);
			intent.setAction(receivedIntent.getAction());
		}
		startActivity(intent);
	}
}
