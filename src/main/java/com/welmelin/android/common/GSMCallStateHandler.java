package com.welmelin.android.common;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.utils.Log;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Follows the device's own (mobile network) calls. While one rings or is in progress, VoIP calls
 * are not rung and a VoIP call in progress is put on hold when the mobile call is answered.
 * Created on the main thread when the application starts.
 */
public class GSMCallStateHandler {

    private static final String TAG = Log.getTagClient(GSMCallStateHandler.class);

    private static GSMCallStateHandler instance;

    private volatile int callState = TelephonyManager.CALL_STATE_IDLE;

    private GSMCallStateHandler() {
        TelephonyManager telephonyManager = (TelephonyManager) ClientCommonApplication.getInstance()
                .getSystemService(Context.TELEPHONY_SERVICE);
        try {
            telephonyManager.listen(new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String phoneNumber) {
                    onMobileCallState(state);
                }
            }, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (SecurityException e) {
            Log.e(TAG, "no permission to follow mobile calls", e);
        }
    }

    public static synchronized GSMCallStateHandler getInstance() {
        if (instance == null) {
            instance = new GSMCallStateHandler();
        }
        return instance;
    }

    /**
     * True while a mobile call rings or is in progress.
     */
    public boolean isGSMCallInProgress() {
        return callState != TelephonyManager.CALL_STATE_IDLE;
    }

    private void onMobileCallState(int state) {
        int previous = callState;
        callState = state;
        Log.d(TAG, "mobile call state " + previous + " -> " + state);
        SipCallManager sipCallManager = ClientCommonApplication.getInstance().getSipCallManager();
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && previous != TelephonyManager.CALL_STATE_OFFHOOK) {
            sipCallManager.onMobileCallAnswered();
        } else if (state == TelephonyManager.CALL_STATE_IDLE && previous != TelephonyManager.CALL_STATE_IDLE) {
            sipCallManager.onMobileCallEnded();
        }
    }
}
