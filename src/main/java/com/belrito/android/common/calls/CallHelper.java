package com.belrito.android.common.calls;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;

import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.util.RoomBridgeData;
import com.welmelin.android.common.ui.setting.CallSettingsActivity;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The screens' way to place a call: it turns a dialled number into an outgoing call of
 * SipCallManager, or hands it to the device's phone when the user chose mobile calls, asking
 * first when the user chose to be asked.
 */
public class CallHelper {

    private static final String TAG = Log.getTagClient(CallHelper.class);

    /**
     * The outgoing call option (CallSettings) that places voice calls on the mobile network.
     */
    private static final int CALL_OPTION_MOBILE = 2;

    /**
     * The outgoing call option that asks the user which way to call each time.
     */
    private static final int CALL_OPTION_ASK = 4;

    private final Context context;

    public CallHelper(Context context) {
        this.context = context;
    }

    /**
     * Places a voice call to number. With the mobile option the device's phone dials it; with the
     * ask option the user is asked which way to call, where an activity can ask; every other
     * option places it over SIP.
     */
    public void makeVoiceCall(String number, int callOption) {
        makeVoiceCall(number, callOption, null);
    }

    /**
     * Calls a room's conference bridge at number (any number without data) as the two-argument
     * form does; over SIP the room's PIN is keyed in once the bridge answers.
     */
    public void makeVoiceCall(String number, int callOption, RoomBridgeData data) {
        if (TextUtils.isEmpty(number)) {
            return;
        }
        if (callOption == CALL_OPTION_ASK && context instanceof Activity) {
            askCallOption(number, data);
        } else if (callOption == CALL_OPTION_MOBILE) {
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else {
            dial(false, number, pinDigits(data));
        }
    }

    /**
     * Asks which way to call number, offering the call types as the call settings' call-type
     * dialog does, and calls that way once one is chosen.
     */
    private void askCallOption(final String number, final RoomBridgeData data) {
        View content = LayoutInflater.from(context).inflate(R.layout.config_dialog_mobility, null);
        CallSettingsActivity.handleCallOptions(content);
        content.findViewById(R.id.mobility_ask).setVisibility(View.GONE);
        final RadioGroup options = (RadioGroup) content.findViewById(R.id.mobility_settings);
        new ThemedAlertDialog.Builder(context)
                .setTitle(context.getString(R.string.callsettings_ask_call_type, number))
                .setContentView(content).setCancelable(true)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int option = CallSettingsActivity.getCallOption(options.getCheckedRadioButtonId());
                        if (option != CALL_OPTION_ASK) {
                            dialog.dismiss();
                            makeVoiceCall(number, option, data);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).build().show();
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
