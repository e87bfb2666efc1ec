/*
 * Starts the call screen with an intent built for the device type given at construction. Tablets
 * open MainActivity and other devices open CallActivity, both through a single-top intent with the
 * voice-call action. The overload that takes a call id also puts that id in the intent extras.
 */
package com.belrito.android.common.module;

import android.content.Context;
import android.content.Intent;

import com.belrito.android.common.activity.CallActivity;
import com.belrito.android.common.activity.CommunicationActivity;
import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.utils.IntentUtils;

/**
 * Provides proper intent for different device types: {Phone, Tablet} 
 */
public class DeviceTypeIntentManager {
    private Context context;
    private boolean isTablet;
    
    public DeviceTypeIntentManager(Context context, boolean isTablet) {
        super();
        this.context = context;
        this.isTablet = isTablet;
    }

    public void sendCallIntent(int callId) {
        Intent intent = createCallIntent();
        // The extra key is SipCallManager's, so the receiving activity reads the id under that
        // name.
        intent.putExtra(SipCallManager.EXTRA_CALL_ID, callId);
        context.startActivity(intent);
    }
    
    public void sendCallIntent() {
        context.startActivity(createCallIntent());
    }

    /**
     * @return intent whose action is "action_voice_call"
     */
    private Intent createCallIntent() {
        Intent intent;
        if(this.isTablet) {
            intent = IntentUtils.createSingleTopActivityIntent(context, MainActivity.class);
        } else {
            intent = IntentUtils.createSingleTopActivityIntent(context, CallActivity.class);
        }
        intent.setAction(CommunicationActivity.ACTION_VOICE_CALL);
        return intent;
    }

}
