package com.belrito.android.common.connection;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.common.application.ClientCommonApplication;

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
}
