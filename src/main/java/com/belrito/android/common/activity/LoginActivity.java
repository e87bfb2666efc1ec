package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.connection.ConnectionManager;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.UserProfileData;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The login form: user name, password and the server (this machine unless the user names
 * another). Signing in builds the user's configuration from the defaults and the form, hands it
 * to the application and the call controller, signs in to XMPP and SIP and opens the main screen.
 * Started with ACTION_LOGOUT it first signs the user out.
 */
public class LoginActivity extends Activity {

	private static final String TAG = Log.getTagClient(LoginActivity.class);

	public static final String ACTION_LOGIN = "com.belrito.android.common.activity.LoginActivity.ACTION_LOGIN";
	public static final String ACTION_LOGOUT = "com.belrito.android.common.activity.LoginActivity.ACTION_LOGOUT";

	private EditText userField;
	private EditText passwordField;
	private EditText serverField;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		userField = (EditText) findViewById(R.id.login_user);
		passwordField = (EditText) findViewById(R.id.login_password);
		serverField = (EditText) findViewById(R.id.login_server);
		serverField.setText(R.string.login_default_server);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signIn();
			}
		});
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if (ACTION_LOGOUT.equals(intent.getAction())) {
			signOut();
		}
	}

	/**
	 * Signs in with the form's values; an empty field gets an error and nothing else happens.
	 */
	private void signIn() {
		String user = userField.getText().toString().trim();
		String password = passwordField.getText().toString();
		String server = serverField.getText().toString().trim();
		if (isMissing(userField, user) | isMissing(passwordField, password) | isMissing(serverField, server)) {
			return;
		}
		Log.d(TAG, "sign in " + user + " at " + server);

		String domain = UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN;
		UCConfiguration configuration = new UCConfiguration();
		configuration.setSipCredentials(user, password, domain);
		// The XMPP user name is the bare JID, as the contact, chat and room screens compare it with JIDs.
		configuration.setXmppCredentials(user.indexOf('@') < 0 ? user + "@" + domain : user, password, domain);
		// The server may name its XMPP port as "host:port".
		int colon = server.lastIndexOf(':');
		int port = getResources().getInteger(R.integer.xmpp_server_port);
		if (colon > 0 && TextUtils.isDigitsOnly(server.substring(colon + 1)) && colon < server.length() - 1) {
			port = Integer.parseInt(server.substring(colon + 1));
			server = server.substring(0, colon);
		}
		configuration.setXmppServer(server, port);

		ClientCommonApplication app = ClientCommonApplication.getInstance();
		app.setUCConfiguration(configuration);
		app.setUserProfileData(new UserProfileData(user));
		app.getCallControllerBusinessLogic().updateConfiguration(configuration,
				app.getFeatureAccessCodes().hasCallParkFACs());

		ConnectionManager connectionManager = app.getConnectionManager();
		if (app.isXmppEnabled()) {
			connectionManager.loginXmpp();
		}
		if (app.isSipEnabled()) {
			connectionManager.connectSip();
		}
		startActivity(IntentUtils.createSingleTopActivityIntent(this, MainActivity.class));
		finish();
	}

	private boolean isMissing(EditText field, String value) {
		if (TextUtils.isEmpty(value)) {
			field.setError(getString(R.string.login_field_required));
			return true;
		}
		field.setError(null);
		return false;
	}

	/**
	 * Ends the XMPP session and the SIP registration and forgets the user's configuration; the
	 * form stays for the next login.
	 */
	private void signOut() {
		ClientCommonApplication app = ClientCommonApplication.getInstance();
		if (!app.isLoggedIn()) {
			return;
		}
		Log.d(TAG, "sign out");
		ConnectionManager connectionManager = app.getConnectionManager();
		// The main screen is gone: its listeners would read the configuration cleared below.
		connectionManager.setConnectionEventListener(null);
		app.getXmppManager().setChatManagementListener(null);
		if (app.isXmppEnabled()) {
			connectionManager.logoutXmpp();
		}
		if (app.isSipEnabled()) {
			connectionManager.disconnectSip();
		}
		app.setUCConfiguration(null);
		app.setUserProfileData(null);
		passwordField.setText("");
	}
}
