/*
 * Checks that SIP sign-in refuses to start without credentials or without a network, and that the
 * connection listener is still told each time. setUp installs a listener that pushes
 * isSipConnected into a queue on every onConnectivityChange. nextChange pops one value in arrival
 * order, so each call consumes one notification.
 */
package com.belrito.android.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.ConnectionEventListener;

import org.belrito.common.application.ClientCommonApplication;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * SIP sign-in as the login does it: ConnectionManager registers through TPJniManager and the
 * native stack stand-in answers through the JNI callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class SipSignInTest {

    private ClientCommonApplication app;
    private ConnectionManager connectionManager;
    /**
     * Unbounded FIFO that the listener fills and nextChange drains, one notification per call.
     */
    private final BlockingQueue<Boolean> changes = new LinkedBlockingQueue<Boolean>();

    @Before
    public void setUp() {
        app = (ClientCommonApplication) RuntimeEnvironment.getApplication();
        connectionManager = app.getConnectionManager();
        // Records the SIP state each time the listener is told of a change.
        connectionManager.setConnectionEventListener(new ConnectionEventListener() {
            @Override
            public void onConnectivityChange() {
                changes.add(app.isSipConnected());
            }

            @Override
            public void onLogoutXmppOnlyStarted() {
            }

            @Override
            public void onLoginXmppOnlyStarted() {
            }

            @Override
            public void onXmppOnlyConnectFailed() {
            }

            @Override
            public void onXmppOnlyConnect() {
            }
        });
    }

    /**
     * Only stores the credentials in the app's configuration; nothing connects until connectSip is
     * called.
     */
    private void signInAs(String user, String password) {
        UCConfiguration configuration = new UCConfiguration();
        configuration.setSipCredentials(user, password, "localhost");
        app.setUCConfiguration(configuration);
    }

    /** The SIP state at the listener's next notification. */
    private boolean nextChange() throws InterruptedException {
        // poll returns null after five seconds with nothing queued. The assertion turns that into
        // a failure instead of a NullPointerException when the result is unboxed on return.
        Boolean connected = changes.poll(5, TimeUnit.SECONDS);
        assertNotNull("the listener was not told", connected);
        return connected;
    }

    @Test
    public void signInFailsWithoutSipAccountOrNetwork() throws Exception {
        // An empty configuration has no SIP account, so connectSip returns false and the listener
        // still reports false.
        app.setUCConfiguration(new UCConfiguration());
        assertFalse(connectionManager.connectSip());
        assertFalse(nextChange());
        assertFalse(app.isSipConnected());

        signInAs("alice", "secret");
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getNetworkTypeId yields -1. connectSip must then fail even with
        // credentials set, leaving TPJniManager unconnected too.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(-1, connectionManager.getNetworkTypeId());
        assertFalse(connectionManager.connectSip());
        assertFalse(nextChange());
        assertFalse(app.getTPJniManager().isSipConnected());
    }
}
