package com.belrito.android.common.webrtc;

import android.app.ListActivity;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.jni.TPJniManager;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Shows the native stack's WebRTC audio-processing settings (noise suppression, gain control,
 * echo control, and during a call those of the receiving side) with their current modes, read
 * afresh each time the screen comes up. A debugging aid of the debuggable builds.
 */
public class WebRtcSettingsActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.pre_webrtc);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ClientCommonApplication app = ClientCommonApplication.getInstance();
        TPJniManager jniManager = app.getTPJniManager();
        Call call = app.getSipCallManager().getCurrentCall();
        ArrayList<String> rows = new ArrayList<String>();
        for (WebRtcFunction function : WebRtcFunctionGenerator.getWebRtcFunctions(jniManager,
                call != null ? call.getId() : -1)) {
            String row = function.getName() + ": " + function.getCurrentModeName();
            if (function.hasBooleanValue()) {
                row += ", " + getString(function.getBooleanValue() ? R.string.enabled : R.string.disabled);
            }
            rows.add(row);
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
    }
}
