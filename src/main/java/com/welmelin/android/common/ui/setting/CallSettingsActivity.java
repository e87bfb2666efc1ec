/*
 * Shows a list of call service settings, lets the user change them, and sends most changes to the
 * server through XsiRequestManager. On create, the list is built once from configuration. A worker
 * thread then asks which services the server supports. When that answer is posted back to the main
 * thread, the list is rebuilt and one more read is started for each supported forwarding-style
 * service and for call waiting. Every server read or write runs on its own thread and posts to
 * uiHandler, which updates the shared callSettingsData and calls showList again. Row taps dispatch
 * on the row's FEATURE_* index, either to another activity or to one of several dialogs that share
 * configDialog. Call-type and own-number choices are written to the CallSettings singleton instead
 * of being sent by a put request here.
 */
package com.welmelin.android.common.ui.setting;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksServiceInfo;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.CallSettingsData;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CallSettingsActivity extends ListActivity {
    /**
     * Logging tag used by the onResume trace lines.
     */
    private final String TAG = Log.getTagClient(CallSettingsActivity.class);
    /**
     * Choices for the no-answer ring count spinner. Position p holds the value p + 2, so 2 rings
     * is position 0 and 20 rings is position 18. showConfigDialog converts both ways with that
     * offset of 2.
     */
    private static final Integer[] number_of_rings = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
            20};
    /**
     * Indexed by FEATURE_* value, both here and in ConfigListAdapter.getView. Adding or
     * reordering an entry means updating the constants and featureSetCommands to match.
     */
    private static final int[] featureNames = {R.string.callsettings_dnd,
            R.string.callsettings_call_forward_always,
            R.string.callsettings_call_forward_no_answer, R.string.callsettings_call_forward_busy,
            R.string.callsettings_call_forward_unreachable,
            R.string.callsettings_remote_office, R.string.callsettings_hide_number,
            R.string.callsettings_broadworks_anywhere, R.string.mobility_enabled,
            R.string.callsettings_broadworks_mobility, R.string.callsettings_sim_ringing,
            R.string.callsettings_call_waiting, R.string.callsettings_own_phone_number,
            R.string.my_room, R.string.callsettings_voice_managment,
            R.string.callsettings_support_third_party_voice_mail};
    /**
     * The last dialog built by any of the show dialog methods. Each of them checks that it is not
     * still showing before building another, so a second tap while one is open does nothing
     * instead of stacking dialogs.
     */
    private ThemedAlertDialog configDialog;

    /**
     * Created in onCreate on the main thread, so runnables posted to it run there. Worker threads
     * use it for every view change and for every callSettingsData update except the first
     * assignment.
     */
    private Handler uiHandler;
    private XsiRequestManager xsiRequestManager;
    /**
     * Keyed by XSI command code such as 203, not by FEATURE_* index. It is replaced wholesale when
     * the supported-services answer arrives. After that, reads and writes change it one command at
     * a time through setFeatureEnabled and setFeatureData.
     */
    private CallSettingsData callSettingsData;
    /**
     * Shared by showProgressDialog and hideProgressDialog; a new one is created only when none is
     * showing.
     */
    private ProgressDialog progressDialog;

    private ListView listView;

    /**
     * Singleton that holds the locally stored call type, own number, service info and remote
     * office flag used by this screen.
     */
    private CallSettings callSettings = CallSettings.getInstance();

    final static int DIALOG_CONFIG_ID = 0;

    /**
     * FEATURE_* values are positions in featureNames and featureSetCommands and are stored in each
     * list row. To get the server command for a request, look one up in featureSetCommands;
     * FEATURE_CALLFWDBUSY 3 maps to 203.
     */
    final int FEATURE_DND = 0;

    final int FEATURE_CALLFWDALWAYS = 1;
    final int FEATURE_CALLFWDNOANSWER = 2;
    final int FEATURE_CALLFWDBUSY = 3;
    final int FEATURE_CALLFWDNOTREACHABLE = 4;
    final int FEATURE_REMOTEOFFICE = 5;
    final int FEATURE_CALLINGIDBLOCKING = 6;
    final int FEATURE_BROADWORKSANYWHERE = 7;
    final int FEATURE_BROADWORKSMOBILITY_SETTINGS = 8;
    final int FEATURE_CALL_TYPE = 9;
    final int FEATURE_SIMRINGPERSONAL = 10;
    final int FEATURE_CALLWAITING = 11;
    final int FEATURE_OWNPHONENUMBER = 12;
    final int FEATURE_MY_ROOM_BRIDGE = 13;
    final int FEATURE_VOICE_MANAGE = 14;
    final int FEATURE_THIRD_PARTY_VOICE_MESSAGE_SUPPORT = 15;


    /**
     * These fill the own-number and My Room slots of featureSetCommands. Taps on those rows go to
     * a local dialog or another activity, so no XSI request in this screen is sent with either
     * code.
     */
    public static final int CALLCONFIG_MSG_OWNPHONENUMBER = 301;
    public static final int CALLCONFIG_MSG_MY_ROOM_BRIDGE_CREDENTIALS = 302;

    // XSI request type for each FEATURE_* index
    private final int[] featureSetCommands = {200,
            201, 202,
            203, 204,
            205,
            206,
            207,
            208,
            208,
            211,
            212,
            CALLCONFIG_MSG_OWNPHONENUMBER, CALLCONFIG_MSG_MY_ROOM_BRIDGE_CREDENTIALS,
            214,
            215};


    /**
     * Created by the first showList call and then kept. Later calls only swap its list, so the
     * ListView keeps the same adapter instance.
     */
    private ConfigListAdapter configListAdapter = null;

    /**
     * Builds a fresh row list in a fixed order each time it runs. A server service row is added
     * only when configuration shows it and callSettingsData reports the service as supported. The
     * call type, own number and My Room rows depend only on configuration and the device. For
     * example, if configuration shows DND and busy forwarding but the server supports only 203,
     * the list holds a single FEATURE_CALLFWDBUSY row whose summary is the enabled or disabled
     * string.
     */
    private void showList() {
        ArrayList<CallSettingsListDataEntry> callSettingsList = new ArrayList<CallSettingsListDataEntry>();
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                .getUCConfiguration();
        if (ucConfiguration.isDoNotDisturbShown()) {
            addFeatureIfSupported(FEATURE_DND, new CallSettingsListDataEntry(),
                    callSettingsList);
        }
        if (ucConfiguration.isCallForwardingAlwaysShown()) {
            addFeatureIfSupported(FEATURE_CALLFWDALWAYS, new CallSettingsListDataEntry(),
                    callSettingsList);
        }
        if (ucConfiguration.isCallForwardingNoAnswerShown()) {
            addFeatureIfSupported(FEATURE_CALLFWDNOANSWER, new CallSettingsListDataEntry(),
                    callSettingsList);
        }
        if (ucConfiguration.isCallForwardingBusyShown()) {
            addFeatureIfSupported(FEATURE_CALLFWDBUSY, new CallSettingsListDataEntry(),
                    callSettingsList);
        }
        if (ucConfiguration.isCallForwardingNotReachableShown()) {
            addFeatureIfSupported(FEATURE_CALLFWDNOTREACHABLE,
                    new CallSettingsListDataEntry(), callSettingsList);
        }
        if (ucConfiguration.isRemoteOfficeShown()) {
            handleRemoteOffice(callSettingsList);
        }
        if (ucConfiguration.isCallingLineIdDeliveryBlockingShown()) {
            addFeatureIfSupported(FEATURE_CALLINGIDBLOCKING,
                    new CallSettingsListDataEntry(), callSettingsList);
        }
        if (ucConfiguration.isBroadworksAnywhereShown()) {
            handleBroadworksAnywhere(callSettingsList);
        }

        if (ucConfiguration.isBroadworksMobilityShown()) {
            handleBroadworksMobility(callSettingsList);
        }

        if (ucConfiguration.isDefaultCallTypeShown()) {
            handleDefaultCallType(callSettingsList);
        }

        if (ucConfiguration.isSimultaneousRingPersonalShown()) {
            handleSimRing(callSettingsList);
        }

        //Call waiting
        if (ucConfiguration.isCallWaitingShown()) {
            handleCallWaiting(callSettingsList);
        }

        // The own number row needs a phone-capable device and either mobility or anywhere shown in
        // configuration; server support is not checked.
        if (ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance())
                && (ucConfiguration.isBroadworksMobilityShown() || ucConfiguration
                        .isBroadworksAnywhereShown())) {
            handleOwnNumber(callSettingsList);
        }

        if (ucConfiguration.isMyRoomEnabled()) {
            handleCallBridge(callSettingsList);
        }

        // After the first call, the new list replaces configArrayList and notifyDataSetChanged
        // redraws it. Click handling reads rows by position from that same field, so a tapped
        // position maps to the row that is drawn there.
        if (configListAdapter == null) {
            configListAdapter = new ConfigListAdapter(this, callSettingsList);
            setListAdapter(configListAdapter);
        } else {
            configListAdapter.configArrayList = callSettingsList;
            configListAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The row gets null data, so getView hides its summary and only the title appears. The row is
     * added whenever configuration enables My Room.
     */
    private void handleCallBridge(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
        entry.setEntry(FEATURE_MY_ROOM_BRIDGE, null);
        callSettingsList.add(entry);
    }

    /**
     * The summary is the stored own number; an empty or null number leaves the summary hidden.
     */
    private void handleOwnNumber(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
        String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber(this);
        entry.setEntry(FEATURE_OWNPHONENUMBER, ownPhoneNumber);
        callSettingsList.add(entry);
    }

    /**
     * Uses command 212. The summary follows the enabled flag that retrieveCallWaitingRequest or
     * the call waiting dialog last stored under that code.
     */
    private void handleCallWaiting(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_CALLWAITING])) {
            CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
            if (callSettingsData.isFeatureEnabled(featureSetCommands[FEATURE_CALLWAITING])) {
                entry.setEntry(FEATURE_CALLWAITING, getString(R.string.enabled));
            } else {
                entry.setEntry(FEATURE_CALLWAITING, getString(R.string.disabled));
            }
            callSettingsList.add(entry);
        }
    }

    /**
     * The summary is a fixed prompt string and the enabled state is not read, because taps on this
     * row open SimRingActivity.
     */
    private void handleSimRing(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_SIMRINGPERSONAL])) {
            entry.setEntry(FEATURE_SIMRINGPERSONAL,
                    getString(R.string.callsettings_sim_ringing_config));
            callSettingsList.add(entry);
        }

    }

    /**
     * Support is checked with featureSetCommands[FEATURE_BROADWORKSMOBILITY_SETTINGS], which holds
     * 208, the same value as the anywhere entry. The summary is a fixed string, and a tap opens
     * MobilitySettingsActivity.
     */
    private void handleBroadworksMobility(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_BROADWORKSMOBILITY_SETTINGS])) {
            CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
            entry.setEntry(FEATURE_BROADWORKSMOBILITY_SETTINGS, getString(R.string.pre_mobility_settings));
            callSettingsList.add(entry);
        }

    }

    /**
     * The summary is a fixed prompt string; a tap on the row opens BroadWorksAnywhereActivity.
     */
    private void handleBroadworksAnywhere(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_BROADWORKSANYWHERE])) {
            CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
            entry.setEntry(FEATURE_BROADWORKSANYWHERE, getString(R.string.callsettings_configure_broadworks_anywhere));
            callSettingsList.add(entry);
        }
    }

    /**
     * When remote office (205) is enabled, the summary shows the forward number from the
     * CallForwardData stored under 205. retrieveConfigRequest and handleCallServicesUpdate both
     * store that type under the code. When it is not enabled, the summary shows the disabled
     * string.
     */
    private void handleRemoteOffice(ArrayList<CallSettingsListDataEntry> callSettingsList) {
        if (callSettingsData.isFeatureSupported(featureSetCommands[FEATURE_REMOTEOFFICE])) {
            CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
            if (callSettingsData.isFeatureEnabled(featureSetCommands[FEATURE_REMOTEOFFICE])) {
                entry.setEntry(FEATURE_REMOTEOFFICE,
                        ((CallForwardData) callSettingsData.getFeatureData(featureSetCommands[FEATURE_REMOTEOFFICE]))
                                .getForwardNumber());
            } else {
                entry.setEntry(FEATURE_REMOTEOFFICE, getString(R.string.disabled));
            }
            callSettingsList.add(entry);
        }
    }

    /**
     * Maps the locally stored outgoing call option to a summary string, using the same codes as
     * getCallOption. Code 4 and any unknown value both show the ask string, and the row is always
     * added once this method is called.
     */
    private void handleDefaultCallType(ArrayList<CallSettingsListDataEntry> callSettingsList) {

        CallSettingsListDataEntry entry = new CallSettingsListDataEntry();
        switch (callSettings.getOutgoingCallOption()) {
        case 0: {
            entry.setEntry(FEATURE_CALL_TYPE, getString(R.string.callsettings_broadworks_mobility_call_through));
            callSettingsList.add(entry);
            break;
        }
        case 1: {
            entry.setEntry(FEATURE_CALL_TYPE, getString(R.string.callsettings_broadworks_mobility_call_back));
            callSettingsList.add(entry);
            break;
        }
        case 2: {
            entry.setEntry(FEATURE_CALL_TYPE, getString(R.string.callsettings_broadworks_mobility_mobile));
            callSettingsList.add(entry);
            break;
        }
        case CallSettings.OUTGOING_CALL_VOIP: {
            entry.setEntry(FEATURE_CALL_TYPE, getString(R.string.callsettings_broadworks_mobility_voip));
            callSettingsList.add(entry);
            break;
        }
        case 4: {
            entry.setEntry(FEATURE_CALL_TYPE, getString(R.string.callsettings_broadworks_mobility_ask));
            callSettingsList.add(entry);
            break;
        }
        default: {
            entry.setEntry(FEATURE_CALL_TYPE, getString(R.string.callsettings_broadworks_mobility_ask));
            callSettingsList.add(entry);
            break;
        }
        }
    }

    /**
     * feature is a FEATURE_* index, not an XSI command. Nothing is added when the server does not
     * support the feature.
     */
    private void addFeatureIfSupported(int feature, CallSettingsListDataEntry entry,
            ArrayList<CallSettingsListDataEntry> callSettingsList) {
        // The FEATURE_* index is turned into its command first. For example,
        // FEATURE_CALLFWDNOANSWER 2 becomes 202, and the row gets the enabled string only if
        // callSettingsData has 202 enabled.
        if (callSettingsData.isFeatureSupported(featureSetCommands[feature])) {
            if (callSettingsData.isFeatureEnabled(featureSetCommands[feature])) {
                entry.setEntry(feature, getString(R.string.enabled));
            } else {
                entry.setEntry(feature, getString(R.string.disabled));
            }

            callSettingsList.add(entry);

        }
    }

    /**
     * First server request of the screen. It runs on a worker thread. On success the answer
     * replaces callSettingsData; on XsiException a toast is shown and the previous object stays in
     * place. Either way a posted runnable sets the error message, rebuilds the list, starts the
     * per-service reads and turns off the title bar progress indicator.
     */
    private void retrieveSupportedFeatureRequest() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                CallSettingsData result = null;
                try {
                    result = xsiRequestManager.getCallSettingsSupportedServicesRequest();
                    // The assignment happens on the worker thread before the post. The main thread
                    // reads callSettingsData only in the posted runnable, which runs after it.
                    callSettingsData = result;
                } catch (XsiException e) {
                    XsiErrorToastUtil.showToast(CallSettingsActivity.this, e);
                }

                // A final copy so the posted runnable can tell success from failure: null shows
                // the error message, anything else hides it.
                final CallSettingsData finalResult = result;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (finalResult == null) {
                            findViewById(R.id.error_message).setVisibility(View.VISIBLE);
                        } else {
                            findViewById(R.id.error_message).setVisibility(View.GONE);
                        }

                        showList();
                        // Must run after the supported set is in callSettingsData, because
                        // retrieveAllConfig checks support for each command before reading it.
                        // After a failure it checks against the data that was already there.
                        retrieveAllConfig();
                        setProgressBarIndeterminateVisibility(false);
                    }
                });
            }
        }).start();
    }

    /**
     * Reads one forwarding-style service by command code. On success it stores both the active
     * flag and the returned data under that code, hides the error message and rebuilds the list.
     * type must be positive, or nothing is sent. On XsiException a toast and the error message are
     * shown and callSettingsData is left unchanged.
     */
    private void retrieveConfigRequest(final int type) {
        if (type > 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final CallForwardData result = xsiRequestManager.getCallForwardServicesRequest(type);
                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Storing the data as well as the flag is what lets
                                // showConfigDialog and handleRemoteOffice find a CallForwardData
                                // for this command afterwards.
                                callSettingsData.setFeatureEnabled(type, result.isActive());
                                callSettingsData.setFeatureData(type, result);
                                findViewById(R.id.error_message).setVisibility(View.GONE);
                                showList();
                            }
                        });

                    } catch (XsiException e) {
                        XsiErrorToastUtil.showToast(CallSettingsActivity.this, e);

                        uiHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                findViewById(R.id.error_message).setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Starts one independent thread per supported command from 200 to 206, which are the first
     * seven featureSetCommands entries, plus a call waiting read for 212. The threads run in
     * parallel and each rebuilds the list when its answer arrives, so rows update in whatever
     * order the server replies.
     */
    private void retrieveAllConfig() {
        if (callSettingsData.isFeatureSupported(201)) {
            retrieveConfigRequest(201);

        }

        if (callSettingsData.isFeatureSupported(200)) {
            retrieveConfigRequest(200);
        }
        if (callSettingsData.isFeatureSupported(202)) {
            retrieveConfigRequest(202);
        }
        if (callSettingsData.isFeatureSupported(203)) {
            retrieveConfigRequest(203);
        }

        if (callSettingsData.isFeatureSupported(204)) {
            retrieveConfigRequest(204);
        }
        if (callSettingsData.isFeatureSupported(205)) {
            retrieveConfigRequest(205);
        }
        if (callSettingsData.isFeatureSupported(206)) {
            retrieveConfigRequest(206);
        }
        if (callSettingsData.isFeatureSupported(212)) {
            retrieveCallWaitingRequest();
        }
    }

    /**
     * Call waiting has its own boolean read. Only the enabled flag under 212 is stored; no feature
     * data is kept for it.
     */
    private void retrieveCallWaitingRequest() {
        new Thread() {
            @Override
            public void run() {
                try {
                    final boolean isCallWaitingEnabled = xsiRequestManager
                            .getCallWaitingServicesRequest();
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callSettingsData.setFeatureEnabled(212,
                                    isCallWaitingEnabled);
                            findViewById(R.id.error_message).setVisibility(View.GONE);
                            showList();
                        }
                    });

                } catch (XsiException e) {
                    XsiErrorToastUtil.showToast(CallSettingsActivity.this, e);

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.error_message).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

        }.start();
    }

    /**
     * Sets up the screen in a required order. The window feature goes first, then the content view
     * and progress indicator. An empty CallSettingsData is created before anything reads it. The
     * click listener is attached, and finally the list is shown and the supported-services request
     * starts.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires requestWindowFeature before setContentView; calling it afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.callsettings);
        setProgressBarIndeterminateVisibility(true);
        setTitle(R.string.pre_call_settings);

        uiHandler = new Handler();
        // Both the first showList and the click handler read callSettingsData, so an empty
        // instance must exist before the server answers.
        callSettingsData = new CallSettingsData();

        xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
        listView = getListView();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the adapter's current list, so this is the FEATURE_* index of
                // the tapped row.
                int feature = configListAdapter.configArrayList.get(position).feature;
                if (FEATURE_BROADWORKSANYWHERE == feature) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[feature])) {
                        Intent i = new Intent(CallSettingsActivity.this,
                                BroadWorksAnywhereActivity.class);
                        startActivity(i);
                    }
                } else if (FEATURE_BROADWORKSMOBILITY_SETTINGS == feature) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[feature])) {
                        Intent i = new Intent(CallSettingsActivity.this,
                                MobilitySettingsActivity.class);
                        startActivity(i);
                    }
                } else if (FEATURE_SIMRINGPERSONAL == feature) {
                    if (callSettingsData.isFeatureSupported(featureSetCommands[feature])) {
                        Intent i = new Intent(CallSettingsActivity.this, SimRingActivity.class);
                        startActivity(i);
                    }
                } else if (FEATURE_MY_ROOM_BRIDGE == feature) {
                    // My Room opens its credentials screen directly, without a server support
                    // check, matching how handleCallBridge adds its row.
                    Intent intent = new Intent(CallSettingsActivity.this,
                            MyRoomCallBridgeCredentialsActivity.class);
                    startActivity(intent);
                } else if (FEATURE_CALL_TYPE == feature
                        && ClientCommonApplication.getInstance().getUCConfiguration()
                                .isDefaultCallTypeShown()) {
                    // Call type is read from CallSettings locally, but this step first fetches
                    // service info from the server before showing its dialog.
                    handleOutgoingCallsConfigOption();
                } else if (FEATURE_CALLWAITING == feature) {
                    showCallWaitingDialog();
                } else if (FEATURE_OWNPHONENUMBER == feature) {
                    showOwnNumberDialog();
                } else {
                    // The rows left here are DND, the four forwarding rows, remote office and
                    // calling id blocking. showConfigDialog opens only once feature data has been
                    // read for the command.
                    if (callSettingsData.isFeatureSupported(featureSetCommands[feature])) {
                        showConfigDialog(feature);
                    }
                }
            }
        });

        // The first list uses the empty data, so configuration-only rows can appear at once;
        // retrieveSupportedFeatureRequest rebuilds the list when the server answers.
        showList();
        retrieveSupportedFeatureRequest();
    }

    @Override
    protected void onResume() {
        Log.detector(TAG, "onResume()#started");
        super.onResume();
        // Tells the application that an activity state changed; onStop sends the same notice when
        // the screen stops.
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        Log.detector(TAG, "onResume()#finished");
    }

    /**
     * Reuses configuration_dialog with the enable checkbox hidden and the field prefilled with the
     * stored number. OK stores the text as entered into CallSettings, with no server request, and
     * rebuilds the list so the summary updates.
     */
    private void showOwnNumberDialog() {
        if (configDialog == null || !configDialog.isShowing()) {
            final LinearLayout content = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.configuration_dialog, null);
            final EditText configDialogEdit = (EditText) content
                    .findViewById(R.id.configdialogedit);
            CheckBox configChkboxEnable = (CheckBox) content.findViewById(R.id.configchkboxenable);
            configChkboxEnable.setVisibility(View.GONE);
            configDialogEdit.setText(callSettings.getOwnPhoneNumber(this));

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            builder.setContentView(content)
                    .setTitle(R.string.callsettings_own_phone_number)
                    .setCancelable(true)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            callSettings.setOwnPhoneNumber(configDialogEdit.getText().toString());
                            showList();
                            dialog.dismiss();
                        }
                    }).setNegativeButton(R.string.cancel, negativeDialogButtonListener);

            configDialog = builder.build();
            configDialog.show();
        }
    }

    /**
     * Reuses configuration_dialog with the text field hidden. The checkbox starts from the enabled
     * flag stored under 212.
     */
    private void showCallWaitingDialog() {
        if (configDialog == null || !configDialog.isShowing()) {
            final LinearLayout content = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.configuration_dialog, null);
            final EditText configDialogEdit = (EditText) content
                    .findViewById(R.id.configdialogedit);
            final CheckBox chkboxEnable = (CheckBox) content.findViewById(R.id.configchkboxenable);
            configDialogEdit.setVisibility(View.GONE);
            chkboxEnable.setChecked(callSettingsData
                    .isFeatureEnabled(212));

            ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
            // OK dismisses the dialog at once and sends the put on a worker thread while the
            // progress dialog shows. On success the flag is set to the checked state without
            // reading it back from the server. On XsiException the flag is unchanged and the error
            // message appears.
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // showProgressDialog posts through runOnUiThread, so the progress dialog still
                    // appears although dismiss runs right after on this thread.
                    showProgressDialog();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                xsiRequestManager.putCallWaitingServicesRequest(chkboxEnable
                                        .isChecked());
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        callSettingsData.setFeatureEnabled(
                                                212,
                                                chkboxEnable.isChecked());
                                        findViewById(R.id.error_message).setVisibility(View.GONE);
                                        showList();
                                    }
                                });
                            } catch (XsiException e) {
                                XsiErrorToastUtil.showToast(CallSettingsActivity.this, e);
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        findViewById(R.id.error_message)
                                                .setVisibility(View.VISIBLE);
                                    }
                                });

                            }
                        }
                    }).start();
                    dialog.dismiss();
                }
            };

            builder.setContentView(content)
                    .setTitle(R.string.callsettings_call_waiting).setCancelable(true)
                    .setPositiveButton(R.string.ok, listener)
                    .setNegativeButton(R.string.cancel, negativeDialogButtonListener);

            configDialog = builder.build();
            configDialog.show();
        }
    }

    /**
     * Dialog for DND, the forwarding services, remote office and calling id blocking. It is built
     * from the CallForwardData stored under the feature's command, so nothing opens until a read
     * or update has stored that data.
     */
    private void showConfigDialog(final int feature) {
        if (configDialog == null || !configDialog.isShowing()) {
            final CallForwardData data = (CallForwardData) callSettingsData
                    .getFeatureData(featureSetCommands[feature]);
            if (data != null) {
                final LinearLayout content = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.configuration_dialog, null);
                final EditText configDialogEdit = (EditText) content
                        .findViewById(R.id.configdialogedit);
                final CheckBox chkboxEnable = (CheckBox) content
                        .findViewById(R.id.configchkboxenable);
                final CheckBox chkboxRingSplash = (CheckBox) content
                        .findViewById(R.id.configchkboxringsplash);
                final Spinner numerOfRingsSpinner = (Spinner) content.findViewById(R.id.number_of_rings_spinner);

                // Both checkboxes start from the stored data for every feature. The switch below
                // only decides which controls are visible and whether the number field is filled.
                chkboxEnable.setChecked(data.isActive());
                chkboxRingSplash.setChecked(data.isRingSplashEnabled());
                switch (feature) {
                case FEATURE_DND: {
                    configDialogEdit.setVisibility(View.GONE);
                    chkboxRingSplash.setVisibility(View.VISIBLE);

                    break;
                }

                case FEATURE_CALLFWDALWAYS: {
                    chkboxRingSplash.setVisibility(View.VISIBLE);
                    configDialogEdit.setText(data.getForwardNumber());

                    break;
                }

                case FEATURE_CALLINGIDBLOCKING: {
                    configDialogEdit.setVisibility(View.GONE);
                    break;
                }

                case FEATURE_REMOTEOFFICE: {
                    configDialogEdit.setText(data.getForwardNumber());
                    break;
                }

                case FEATURE_CALLFWDBUSY: {
                    configDialogEdit.setText(data.getForwardNumber());
                    break;
                }
                case FEATURE_CALLFWDNOTREACHABLE: {
                    configDialogEdit.setText(data.getForwardNumber());
                    break;
                }
                case FEATURE_CALLFWDNOANSWER: {
                    content.findViewById(R.id.number_of_rings_layout).setVisibility(View.VISIBLE);
                    final ArrayAdapter<Integer> dataAdapter = new ArrayAdapter<Integer>(this,
                            android.R.layout.simple_spinner_item,
                            Arrays.asList(number_of_rings));
                    numerOfRingsSpinner.setAdapter(dataAdapter);
                    // Converts the stored ring count to a spinner position: 5 rings gives position
                    // 3, which holds 5 in number_of_rings.
                    numerOfRingsSpinner.setSelection(data.getNbRings()-2);
                    configDialogEdit.setText(data.getForwardNumber());
                    break;
                }
                default:
                    break;
                }

                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A new CallForwardData is built from every control, whatever the feature.
                        // The ring count is the spinner position plus 2, so position 3 sends 5.
                        final CallForwardData dataSet = new CallForwardData(chkboxEnable
                                .isChecked(), configDialogEdit.getText().toString(), chkboxRingSplash
                                .isChecked(), numerOfRingsSpinner.getSelectedItemPosition()+2);
                        // DND and calling id blocking have no forward number; every other feature
                        // that reaches this dialog needs one when it is switched on.
                        boolean featureHasNumber = feature != FEATURE_DND
                                && feature != FEATURE_CALLINGIDBLOCKING;
                        // Active with an empty number shows a MissingNumberException toast and
                        // does not call dismiss here. Otherwise the update is sent and the dialog
                        // is dismissed.
                        if (dataSet.isActive()
                                && TextUtils.isEmpty(dataSet.getForwardNumber())
                                && featureHasNumber) {
                            XsiErrorToastUtil.showToast(CallSettingsActivity.this,
                                    new MissingNumberException());
                        } else {
                            handleCallServicesUpdate(feature, dataSet);
                            dialog.dismiss();
                        }
                    }

                };
                
                // The title uses featureNames with the same FEATURE_* index as the row that was
                // tapped.
                builder.setContentView(content)
                        .setTitle(featureNames[feature]).setCancelable(true)
                        .setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, negativeDialogButtonListener);

                configDialog = builder.build();
                configDialog.show();
            }
        }
    }

    /**
     * Shows progress, then fetches BroadWorksServiceInfo on a worker thread from the connection
     * manager's call settings data. The result is stored in CallSettings before the dialog is
     * built on the main thread, so the dialog's option checks run after it is stored.
     */
    private void handleOutgoingCallsConfigOption() {
        if (configDialog == null || !configDialog.isShowing()) {
            showProgressDialog();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    BroadWorksServiceInfo serviceInfo = xsiRequestManager
                            .getBroadWorksEnabledServicesRequest(ClientCommonApplication
                                    .getInstance().getConnectionManager().getCallSettingsData());

                    callSettings.setServiceInfo(serviceInfo);

                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            showOutgoingCallsConfigDialog();
                            hideProgressDialog();
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Builds the call type dialog. handleCallOptions hides or disables options, and
     * initOutgoingCallSettings checks the current choice. OK stores the code of the checked button
     * in CallSettings, with no server request, and rebuilds the list.
     */
    private void showOutgoingCallsConfigDialog() {
        LinearLayout content = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.config_dialog_mobility, null);
        final RadioGroup mobility = (RadioGroup) content.findViewById(R.id.mobility_settings);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                callSettings.setOutgoingCallOption(getCallOption(mobility.getCheckedRadioButtonId()));
                dialog.dismiss();
                showList();
            }
        };
        builder.setContentView(content)
                .setTitle(R.string.callsettings_broadworks_mobility).setCancelable(true)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, negativeDialogButtonListener);

        configDialog = builder.build();
        handleCallOptions(content);

        initOutgoingCallSettings(mobility);

        configDialog.show();
    }

    /**
     * The outgoing call option of a call-type radio button id. Option codes: 0 call-through,
     * 1 call-back, 2 mobile, 3 VoIP, 4 ask. They must match handleDefaultCallType and
     * initOutgoingCallSettings. An unknown button falls back to 4.
     */
    public static int getCallOption(int checkedRadioButtonId) {
        if (checkedRadioButtonId == R.id.mobility_mobile) {
            return 2;
        } else if (checkedRadioButtonId == R.id.mobility_callback) {
            return 1;
        } else if (checkedRadioButtonId == R.id.mobility_voip) {
            return CallSettings.OUTGOING_CALL_VOIP;
        } else if (checkedRadioButtonId == R.id.mobility_callthrough) {
            return 0;
        } else {
            return 4;
        }
    }

    /**
     * Sets up the call-type options of content, a config_dialog_mobility layout, as the call-type
     * dialog shows them: each option is hidden when configuration does not show it, or disabled
     * when it is shown but the device or service cannot use it.
     */
    public static void handleCallOptions(View content) {
        UCConfiguration ucConfiguration = ClientCommonApplication.getInstance()
                .getUCConfiguration();
        handleMobile(ucConfiguration, content);
        handleCallThrough(ucConfiguration, content);
        handleCallBack(ucConfiguration, content);
        handleVOIP(ucConfiguration, content);
        handleAsk(ucConfiguration, content);
    }

    /**
     * Checks the radio button that matches the stored option code. Code 4 and any unknown value
     * both check the ask button.
     */
    private void initOutgoingCallSettings(final RadioGroup mobility) {
        switch (callSettings.getOutgoingCallOption()) {
        case 0: {
            mobility.check(R.id.mobility_callthrough);
            break;
        }
        case 1: {
            mobility.check(R.id.mobility_callback);
            break;
        }
        case 2: {
            mobility.check(R.id.mobility_mobile);
            break;
        }
        case CallSettings.OUTGOING_CALL_VOIP: {
            mobility.check(R.id.mobility_voip);
            break;
        }
        case 4: {
            mobility.check(R.id.mobility_ask);
            break;
        }
        default: {
            mobility.check(R.id.mobility_ask);
            break;
        }
        }

    }

    /**
     * The ask option is only ever hidden; it is never disabled.
     */
    private static void handleAsk(UCConfiguration ucConfiguration, View content) {
        RadioButton askOption = (RadioButton) content.findViewById(R.id.mobility_ask);
        if (!ucConfiguration.isAlwaysAskShown()) {
            askOption.setVisibility(View.GONE);
        }
    }

    /**
     * VoIP is visible when configuration shows it, and enabled only while the application reports
     * SIP as enabled.
     */
    private static void handleVOIP(UCConfiguration ucConfiguration, View content) {
        RadioButton voipOption = (RadioButton) content.findViewById(R.id.mobility_voip);
        if (ucConfiguration.isVoipShown()) {
            voipOption.setEnabled(ClientCommonApplication.getInstance().isSipEnabled());
        } else {
            voipOption.setVisibility(View.GONE);
        }
    }

    /**
     * Call-back is visible when configuration shows it, and enabled only when CallSettings reports
     * that call-back can be used.
     */
    private static void handleCallBack(UCConfiguration ucConfiguration, View content) {
        RadioButton callbackOption = (RadioButton) content.findViewById(R.id.mobility_callback);
        if (ucConfiguration.isCallBackShown()) {
            callbackOption.setEnabled(CallSettings.getInstance().canCallBack());
        } else {
            callbackOption.setVisibility(View.GONE);
        }
    }

    /**
     * Without phone capability, call-through is hidden completely, while mobile stays visible but
     * disabled.
     */
    private static void handleCallThrough(UCConfiguration ucConfiguration, View content) {
        RadioButton callthroughOption = (RadioButton) content
                .findViewById(R.id.mobility_callthrough);
        if (ContextUtils.hasPhoneCapabilities(ClientCommonApplication.getInstance())
                && ucConfiguration.isCallThroughShown()) {
            callthroughOption.setEnabled(CallSettings.getInstance().canCallThrough());
        } else {
            callthroughOption.setVisibility(View.GONE);
        }
    }

    /**
     * Mobile is visible only when circuit-switched calls and the mobile option are both
     * configured. It is disabled when the device has no phone capabilities.
     */
    private static void handleMobile(UCConfiguration ucConfiguration, View content) {
        RadioButton mobileOption = (RadioButton) content.findViewById(R.id.mobility_mobile);
        if (ucConfiguration.isCallsCircuitSwitchedEnabled() && ucConfiguration.isMobileShown()) {
            mobileOption.setEnabled(ContextUtils
                    .hasPhoneCapabilities(ClientCommonApplication.getInstance()));
        } else {
            mobileOption.setVisibility(View.GONE);
        }
    }

    /**
     * Can be called from a worker thread or the main thread because the work is posted with
     * runOnUiThread. If a progress dialog is already showing it is kept, so overlapping calls show
     * one dialog.
     */
    private void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String message = getString(R.string.please_wait);

                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = ProgressDialog.show(CallSettingsActivity.this, "", message,
                            true);
                }

            }
        });
    }

    /**
     * Posted the same way so worker callbacks can call it; it dismisses only a dialog that is
     * still showing.
     */
    private void hideProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        // Sends the state change notice before super.onStop, matching the notice in onResume.
        ClientCommonApplication.getInstance().notifyActivityStateChanged();
        super.onStop();
    }

    /**
     * Shared cancel action for every dialog; it only dismisses, so no stored state changes.
     */
    private DialogInterface.OnClickListener negativeDialogButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
        }
    };

    /**
     * Write, then read back: the put sends dataSet under the feature's command and the get reads
     * the same command again. The stored state is therefore what the server reports, not what was
     * entered. callSettingsData is updated only if both calls succeed; an XsiException from either
     * shows a toast and the error message and leaves the data unchanged.
     */
    private void handleCallServicesUpdate(final int feature, final CallForwardData dataSet) {
        showProgressDialog();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    xsiRequestManager.putCallForwardServicesRequest(
                            featureSetCommands[feature], dataSet);
                    final CallForwardData dataGet = xsiRequestManager
                            .getCallForwardServicesRequest(featureSetCommands[feature]);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            callSettingsData.setFeatureEnabled(featureSetCommands[feature],
                                    dataGet.isActive());
                            callSettingsData.setFeatureData(featureSetCommands[feature], dataGet);
                            findViewById(R.id.error_message).setVisibility(View.GONE);
                            // A remote office change (205) also updates the flag kept in
                            // CallSettings, using the active state read back from the server.
                            if (205 == featureSetCommands[feature]) {
                                callSettings.setHasRemoteOffice(dataGet.isActive());
                            }

                            showList();
                        }
                    });
                } catch (XsiException e) {
                    XsiErrorToastUtil.showToast(CallSettingsActivity.this, e);
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            hideProgressDialog();
                            findViewById(R.id.error_message).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Draws each CallSettingsListDataEntry as a preference row: the title comes from featureNames
     * by FEATURE_* index and the summary comes from the entry's data. The activity replaces
     * configArrayList directly and then calls notifyDataSetChanged.
     */
    public static class ConfigListAdapter extends BaseAdapter {
        private Context mContext;
        private LayoutInflater mInflater;
        private ArrayList<CallSettingsListDataEntry> configArrayList;

        /**
         * Holds the title and summary views in the row's tag, so a recycled row skips
         * findViewById.
         */
        static class ViewHolder {
            TextView title;
            TextView summary;
        }

        public ConfigListAdapter(Context context, ArrayList<CallSettingsListDataEntry> results) {
            mContext = context;
            configArrayList = results;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return configArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            return configArrayList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the row's FEATURE_* index. showList adds each feature at most once, so ids
            // within one list are distinct.
            return configArrayList.get(position).feature;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row view is inflated only when the ListView has none to recycle; recycled rows
            // reuse the holder from their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.preference, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(android.R.id.title);
                holder.summary = (TextView) convertView.findViewById(android.R.id.summary);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final int feature = configArrayList.get(position).feature;
            holder.title.setText(mContext.getString(featureNames[feature]));
            final String data = configArrayList.get(position).data;
            // Summary text that is null or empty is hidden rather than shown blank, so rows such
            // as My Room show only their title.
            if (TextUtils.isEmpty(data)) {
                holder.summary.setVisibility(View.GONE);
            } else {
                holder.summary.setVisibility(View.VISIBLE);
                holder.summary.setText(data);
            }
            return convertView;
        }
    }

    /**
     * One list row: feature is a FEATURE_* index, and data is the summary text, which may be null.
     */
    private class CallSettingsListDataEntry {
        /**
         * Stays null for rows whose summary should be hidden.
         */
        public String data = null;
        public int feature = 0;

        void setEntry(int feature, String data) {
            this.feature = feature;
            this.data = data;
        }
    }

}
