package com.belrito.android.common.connection;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.belrito.android.common.listener.ConnectionEventListener;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPException;

/**
 * Keeps the state of the app's connections: the Xsi call settings fetched at login, SIP
 * registration and the XMPP session.
 */
public class ConnectionManager {

    private static final String TAG = Log.getTagClient(ConnectionManager.class);

    private CallSettingsData callSettingsData;

    /**
     * The user's assigned call services, fetched from the Xsi server on first use (it blocks
     * then); empty while the server can't be reached.
     */
    public synchronized CallSettingsData getCallSettingsData() {
        if (callSettingsData == null) {
            try {
                callSettingsData = ClientCommonApplication.getInstance().getXsiRequestManager()
                        .getCallSettingsSupportedServicesRequest();
            } catch (XsiException e) {
                Log.e(TAG, "call settings not fetched", e);
                return new CallSettingsData();
            }
        }
        return callSettingsData;
    }

    private volatile ConnectionEventListener connectionEventListener;

    /**
     * The listener told about connection changes (the main screen).
     */
    public void setConnectionEventListener(ConnectionEventListener listener) {
        connectionEventListener = listener;
    }

    /**
     * Logs in to XMPP alone, with the configuration's credentials and server, on a worker
     * thread: the listener hears onLoginXmppOnlyStarted, then onXmppOnlyConnect or
     * onXmppOnlyConnectFailed.
     */
    public void loginXmpp() {
        ConnectionEventListener l = connectionEventListener;
        if (l != null) {
            l.onLoginXmppOnlyStarted();
        }
        new Thread("xmpp-login") {
            @Override
            public void run() {
                ClientCommonApplication app = ClientCommonApplication.getInstance();
                boolean connected;
                try {
                    app.getXmppManager().login(app.getUCConfiguration());
                    connected = true;
                } catch (XMPPException e) {
                    Log.e(TAG, "XMPP login failed", e);
                    connected = false;
                }
                ConnectionEventListener l = connectionEventListener;
                if (l != null) {
                    if (connected) {
                        l.onXmppOnlyConnect();
                    } else {
                        l.onXmppOnlyConnectFailed();
                    }
                }
            }
        }.start();
    }

    /**
     * Logs out of XMPP alone on a worker thread: the listener hears onLogoutXmppOnlyStarted, then
     * onConnectivityChange.
     */
    public void logoutXmpp() {
        ConnectionEventListener l = connectionEventListener;
        if (l != null) {
            l.onLogoutXmppOnlyStarted();
        }
        new Thread("xmpp-logout") {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getXmppManager().logout();
                ConnectionEventListener l = connectionEventListener;
                if (l != null) {
                    l.onConnectivityChange();
                }
            }
        }.start();
    }

    /**
     * The XMPP connection broke: the listener hears onConnectivityChange.
     */
    public void onXmppConnectionLost() {
        ConnectionEventListener l = connectionEventListener;
        if (l != null) {
            l.onConnectivityChange();
        }
    }
}
