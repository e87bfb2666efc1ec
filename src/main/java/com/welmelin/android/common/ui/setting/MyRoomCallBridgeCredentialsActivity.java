/*
 * Lets the user edit the my-room MeetMe bridge number and conference id kept in CallSettings
 * preferences, filling the fields from what was stored before.
 */
package com.welmelin.android.common.ui.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;

import org.belrito.android.R;

/**
 * Edits the my-room MeetMe bridge credentials kept on the device: the bridge's number and the
 * conference id. Save stores them and closes the screen.
 */
public class MyRoomCallBridgeCredentialsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.my_room_bridge_credentials);
        setTitle(R.string.my_room);
        final EditText bridgeNumber = (EditText) findViewById(R.id.bridge_number);
        final EditText conferenceId = (EditText) findViewById(R.id.conference_id);
        // Null before anything was saved, and then both fields start empty.
        MeetMeConferenceRoomData data = CallSettings.getInstance().getMyRoomBridgeData();
        if (data != null) {
            bridgeNumber.setText(data.getBridgeNumber());
            conferenceId.setText(data.getConferenceId());
        }
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both values are trimmed and stored even when empty. An empty number is still not
                // null, so getMyRoomBridgeData returns data from then on.
                CallSettings.getInstance().setMyRoomBridgeData(bridgeNumber.getText().toString().trim(),
                        conferenceId.getText().toString().trim());
                finish();
            }
        });
    }
}
