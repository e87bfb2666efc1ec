package com.belrito.android.service;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Keeps Wi-Fi awake while the user is registered with SIP, so the native stack can refresh the
 * registration before it expires and incoming calls reach the device while the screen is off.
 */
public final class WiFiWakeService {

    private static final String TAG = Log.getTagClient(WiFiWakeService.class);

    private static WifiManager.WifiLock wifiLock;

    private WiFiWakeService() {
    }

    /**
     * Told the registration's expiry in seconds by the stack: a positive value holds the Wi-Fi
     * lock, 0 (unregistered) releases it.
     */
    public static synchronized void setRegisterExpire(int expires) {
        Log.d(TAG, "register expires in " + expires + " s");
        if (wifiLock == null) {
            WifiManager wifiManager = (WifiManager) ClientCommonApplication.getInstance()
                    .getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "uc:sip");
        }
        if (expires > 0 && !wifiLock.isHeld()) {
            wifiLock.acquire();
        } else if (expires <= 0 && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }
}
