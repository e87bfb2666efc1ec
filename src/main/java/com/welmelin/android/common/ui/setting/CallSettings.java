package com.welmelin.android.common.ui.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.conferencing.MeetMeConferenceRoomData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;

import java.util.ArrayList;
import java.util.List;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The user's call settings that the app itself keeps: the outgoing call option, the own phone
 * number and the my-room bridge credentials (in the preferences), and what the server last said
 * about remote office, BroadWorks Mobility and Anywhere (in memory).
 */
public class CallSettings {
    private static final String TAG = Log.getTagClient(CallSettings.class);

    /** Outgoing call options: 0 call-through, 1 call-back, 2 mobile, 3 VoIP, 4 ask each time. */
    public static final int OUTGOING_CALL_VOIP = 3;

    private static final String KEY_OUTGOING_CALL_OPTION = "outgoing_call_option";
    private static final String KEY_OWN_PHONE_NUMBER = "own_phone_number";
    private static final String KEY_MY_ROOM_BRIDGE_NUMBER = "my_room_bridge_number";
    private static final String KEY_MY_ROOM_CONFERENCE_ID = "my_room_conference_id";

    private static final CallSettings INSTANCE = new CallSettings();

    private boolean hasRemoteOffice;
    private boolean hasMobility;
    private boolean hasAnywhere;
    /** Null until the Anywhere locations have been fetched. */
    private List<BroadWorksAnywhereLocData> anywhereLocations;

    private CallSettings() {
    }

    public static CallSettings getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(ClientCommonApplication.getInstance());
    }

    /**
     * How voice calls are placed (see OUTGOING_CALL_VOIP); VoIP until the user picks another.
     */
    public int getOutgoingCallOption() {
        return preferences().getInt(KEY_OUTGOING_CALL_OPTION, OUTGOING_CALL_VOIP);
    }

    public void setOutgoingCallOption(int option) {
        preferences().edit().putInt(KEY_OUTGOING_CALL_OPTION, option).apply();
    }

    /**
     * The number the user gave as their own, else the device's line number, else "".
     */
    public String getOwnPhoneNumber(Context context) {
        String number = preferences().getString(KEY_OWN_PHONE_NUMBER, null);
        if (number == null) {
            try {
                TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                number = telephony != null ? telephony.getLine1Number() : null;
            } catch (SecurityException e) {
                Log.d(TAG, "device number not readable: " + e.getMessage());
            }
        }
        return number != null ? number : "";
    }

    public void setOwnPhoneNumber(String number) {
        preferences().edit().putString(KEY_OWN_PHONE_NUMBER, number).apply();
    }

    /**
     * The my-room MeetMe bridge the user entered, or null before any was entered.
     */
    public MeetMeConferenceRoomData getMyRoomBridgeData() {
        String number = preferences().getString(KEY_MY_ROOM_BRIDGE_NUMBER, null);
        if (number == null) {
            return null;
        }
        return new MeetMeConferenceRoomData(number, preferences().getString(KEY_MY_ROOM_CONFERENCE_ID, ""));
    }

    public void setMyRoomBridgeData(String bridgeNumber, String conferenceId) {
        preferences().edit().putString(KEY_MY_ROOM_BRIDGE_NUMBER, bridgeNumber)
                .putString(KEY_MY_ROOM_CONFERENCE_ID, conferenceId).apply();
    }

    /**
     * Takes the server's enabled services; remote office, Mobility and Anywhere follow them.
     */
    public void setServiceInfo(BroadWorksServiceInfo serviceInfo) {
        hasRemoteOffice = serviceInfo.isServiceEnabled(205);
        hasMobility = serviceInfo.isServiceEnabled(208);
        hasAnywhere = serviceInfo.isServiceEnabled(207);
    }

    public void setHasRemoteOffice(boolean hasRemoteOffice) {
        this.hasRemoteOffice = hasRemoteOffice;
    }

    public void setHasMobility(boolean hasMobility) {
        this.hasMobility = hasMobility;
    }

    public void setHasAnywhere(boolean hasAnywhere) {
        this.hasAnywhere = hasAnywhere;
    }

    public void setAnywhereLocations(List<BroadWorksAnywhereLocData> locations) {
        this.anywhereLocations = new ArrayList<BroadWorksAnywhereLocData>(locations);
    }

    /**
     * Call-through (dialling the server from the mobile) needs the server to know the mobile:
     * BroadWorks Mobility on, or Anywhere on and not known to be without locations.
     */
    public boolean canCallThrough() {
        return hasMobility || (hasAnywhere && (anywhereLocations == null || !anywhereLocations.isEmpty()));
    }

    /**
     * Call-back (the server rings the user first) needs a phone the server rings: one that
     * call-through would use, or remote office.
     */
    public boolean canCallBack() {
        return canCallThrough() || hasRemoteOffice;
    }

    /**
     * True when the server runs BroadWorks release 21 or later.
     */
    public boolean isBroadWorksVersionAbove20() {
        String version = ClientCommonApplication.getInstance().getXsiRequestManager().getServerVersion();
        try {
            return version != null && Integer.parseInt(version.split("\\.")[0].replaceAll("\\D", "")) > 20;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
