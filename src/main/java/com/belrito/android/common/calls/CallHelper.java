package com.belrito.android.common.calls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.RoomBridgeData;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The screens' way to place a call: it turns a dialled number into an outgoing call of
 * SipCallManager, or hands it to the device's phone when the user chose mobile calls.
 */
public class CallHelper {

    private static final String TAG = Log.getTagClient(CallHelper.class);

    /**
     * The outgoing call option (CallSettings) that places voice calls on the mobile network.
     */
    private static final int CALL_OPTION_MOBILE = 2;

    private final Context context;

    public CallHelper(Context context) {
        this.context = context;
    }

    /**
     * Places a voice call to number. With the mobile option the device's phone dials it; every
     * other option places it over SIP.
     */
    public void makeVoiceCall(String number, int callOption) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        if (callOption == CALL_OPTION_MOBILE) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return;
        }
        dial(false, number, null);
    }

    /**
     * Calls a room's conference bridge at number; over SIP the room's PIN is keyed in once the
     * bridge answers.
     */
    public void makeVoiceCall(String number, int callOption, RoomBridgeData data) {
        if (callOption == CALL_OPTION_MOBILE || TextUtils.isEmpty(number)) {
            makeVoiceCall(number, callOption);
        } else {
            dial(false, number, pinDigits(data));
        }
    }

    /**
     * Places a video call to number over SIP.
     */
    public void makeVideoCall(String number) {
        makeVideoCall(number, null);
    }

    /**
     * Places a video call to a room's conference bridge, keying in the room's PIN once answered.
     */
    public void makeVideoCall(String number, RoomBridgeData data) {
        if (!TextUtils.isEmpty(number)) {
            dial(true, number, pinDigits(data));
        }
    }

    /**
     * The PIN of the room, followed by '#', as the digits to send after the answer; null without
     * one.
     */
    private static ArrayList<String> pinDigits(RoomBridgeData data) {
        if (data == null || TextUtils.isEmpty(data.getPin())) {
            return null;
        }
        ArrayList<String> digits = new ArrayList<String>();
        digits.add(data.getPin() + "#");
        return digits;
    }

    /**
     * Calls the user's own number, which the server answers with the voice mailbox.
     */
    public void makeVoicemailCall() {
        dial(false, ClientCommonApplication.getInstance().getUCConfiguration().getSipUserName(), null);
    }

    /**
     * True for a feature access code such as *69 or #31#, which the server acts on instead of
     * connecting a call to a person.
     */
    public static boolean isFACNumber(String number) {
        return number != null && (number.startsWith("*") || number.startsWith("#"));
    }

    private void dial(boolean isVideo, String number, ArrayList<String> waitingDTMF) {
        SipCallManager sipCallManager = ClientCommonApplication.getInstance().getSipCallManager();
        Log.d(TAG, "dial " + number + " video " + isVideo);
        sipCallManager.onOutgoingCall(isVideo, number, isFACNumber(number), waitingDTMF, sipCallManager.isTestCall(number), number);
    }
}
