package com.belrito.android.common.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.jni.SipConnectionJniCallbacks;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.listener.ConnectionEventListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.XMPPException;

/**
 * Keeps the state of the app's connections: the Xsi call settings fetched at login, SIP
 * registration and the XMPP session.
 */
public class ConnectionManager implements SipConnectionJniCallbacks {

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
        ConnectionEventListener listener = connectionEventListener;
        if (listener != null) {
            listener.onLoginXmppOnlyStarted();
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
                ConnectionEventListener listener = connectionEventListener;
                if (listener != null) {
                    if (connected) {
                        listener.onXmppOnlyConnect();
                    } else {
                        listener.onXmppOnlyConnectFailed();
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
        ConnectionEventListener listener = connectionEventListener;
        if (listener != null) {
            listener.onLogoutXmppOnlyStarted();
        }
        new Thread("xmpp-logout") {
            @Override
            public void run() {
                ClientCommonApplication.getInstance().getXmppManager().logout();
                ConnectionEventListener listener = connectionEventListener;
                if (listener != null) {
                    listener.onConnectivityChange();
                }
            }
        }.start();
    }

    /**
     * The XMPP connection broke: the listener hears onConnectivityChange.
     */
    public void onXmppConnectionLost() {
        ConnectionEventListener listener = connectionEventListener;
        if (listener != null) {
            listener.onConnectivityChange();
        }
    }

    private volatile boolean sipConnected;

    private boolean sipStackStarted;

    /**
     * Registers the configured SIP account through the native stack, starting the stack's thread
     * the first time. The outcome arrives later through onConnected or onConnectionFailed; false
     * means the stack refused at once.
     */
    public synchronized boolean connectSip() {
        UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
        TPJniManager jniManager = ClientCommonApplication.getInstance().getTPJniManager();
        String account = "";
        if (configuration != null && configuration.hasSipCredentials()) {
            account = "user=" + configuration.getSipUserName() + "\npassword=" + configuration.getSipPassword()
                    + "\ndomain=" + configuration.getDomain() + "\n";
        }
        jniManager.init(account);
        if (!sipStackStarted) {
            jniManager.runJavaTPThread();
            sipStackStarted = true;
        }
        return jniManager.connectSip();
    }

    /**
     * Ends the SIP registration; onDisconnected follows.
     */
    public void disconnectSip() {
        ClientCommonApplication.getInstance().getTPJniManager().disconnectSip();
    }

    /**
     * True while the SIP registration stands.
     */
    public boolean isSipConnected() {
        return sipConnected;
    }

    /**
     * The ConnectivityManager type (TYPE_WIFI, TYPE_MOBILE, ...) of the connected network, or -1
     * without one.
     */
    @SuppressWarnings("deprecation")
    public int getNetworkTypeId() {
        ConnectivityManager connectivityManager = (ConnectivityManager) ClientCommonApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivityManager.getActiveNetworkInfo();
        return network != null && network.isConnected() ? network.getType() : -1;
    }

    @Override
    public void onConnectionFailed() {
        setSipConnected(false);
    }

    @Override
    public void onConnected() {
        setSipConnected(true);
    }

    /**
     * The calls went with the registration, so they end too.
     */
    @Override
    public void onConnectionLost() {
        setSipConnected(false);
        ClientCommonApplication.getInstance().getSipCallManager().onSipConnectionLost();
    }

    @Override
    public void onDisconnected() {
        setSipConnected(false);
    }

    private void setSipConnected(boolean connected) {
        sipConnected = connected;
        Log.d(TAG, "SIP " + (connected ? "registered" : "not registered"));
        ConnectionEventListener listener = connectionEventListener;
        if (listener != null) {
            listener.onConnectivityChange();
        }
    }
}
