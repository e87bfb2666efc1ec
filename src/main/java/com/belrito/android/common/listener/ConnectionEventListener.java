package com.belrito.android.common.listener;

/**
 * Told by the ConnectionManager when the app's connections change, and about a login or logout
 * of the XMPP side alone (while SIP stays as it is).
 */
public interface ConnectionEventListener {

	/**
	 * SIP or XMPP went up or down.
	 */
	public void onConnectivityChange();

	/**
	 * An XMPP-only logout began.
	 */
	public void onLogoutXmppOnlyStarted();

	/**
	 * An XMPP-only login began.
	 */
	public void onLoginXmppOnlyStarted();

	/**
	 * The XMPP-only login failed: server unreachable or credentials refused.
	 */
	public void onXmppOnlyConnectFailed();

	/**
	 * The XMPP-only login succeeded.
	 */
	public void onXmppOnlyConnect();
}
