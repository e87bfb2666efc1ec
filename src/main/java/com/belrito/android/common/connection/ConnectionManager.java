package com.belrito.android.common.connection;

/**
 * Keeps the state of the app's connections: the Xsi call settings fetched at login, SIP
 * registration and the XMPP session.
 */
public class ConnectionManager {
}
