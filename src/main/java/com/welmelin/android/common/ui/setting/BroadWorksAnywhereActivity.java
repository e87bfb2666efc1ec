/*
 * Shows the BroadWorks Anywhere locations fetched over Xsi as a list with a trailing add row, and
 * turns taps into dialogs that edit, add or remove a location. Every server call runs on a new
 * background thread: loadLocations fetches, stores the result in CallSettings and hands it to
 * showLocations on the UI thread, while update sends a put or delete and then calls loadLocations
 * again, so the list is rebuilt from the server's answer. The locations field is only assigned in
 * showLocations, just before the adapter is set, so list positions index into it. Failures go
 * through showError, which toasts and reveals the error line.
 */
package com.welmelin.android.common.ui.setting;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Lists the user's BroadWorks Anywhere locations from the server and a row to add one. Tapping a
 * location opens it to change or remove; each change is sent to the server.
 */
public class BroadWorksAnywhereActivity extends ListActivity {
    private final String TAG = Log.getTagClient(BroadWorksAnywhereActivity.class);

    /**
     * Map keys of each row, paired in order with the title and summary views of the row layout:
     * the number goes to the title, the description with its state to the summary.
     */
    private static final String[] ROW_KEYS = {"number", "description"};

    private XsiRequestManager xsiRequestManager;
    /**
     * Empty until the first fetch is shown, then the server's list in the same order as the rows
     * on screen.
     */
    private List<BroadWorksAnywhereLocData> locations = new ArrayList<BroadWorksAnywhereLocData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callsettings);
        setTitle(R.string.callsettings_broadworks_anywhere);
        // One shared request manager from the application, used by the fetch thread and the update
        // thread alike.
        xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows 0 to size-1 are locations and the next one is the add row: with two
                // locations, position 2 passes null and opens an empty dialog for a new location.
                showLocationDialog(position < locations.size() ? locations.get(position) : null);
            }
        });
        // The list stays empty until the background fetch returns.
        loadLocations();
    }

    /**
     * Fetches the locations off the UI thread and shows them; an error shows its toast and the
     * error line.
     */
    private void loadLocations() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // A blocking network call, which is why this runs on its own thread and not
                    // the UI thread.
                    final BroadWorksAnywhereData data = xsiRequestManager.getBroadWorksAnywhereServicesRequest();
                    // Stores the service state and locations in CallSettings, so canCallThrough
                    // and canCallBack there see whether any location exists.
                    CallSettings.getInstance().setHasAnywhere(data.isEnabled());
                    CallSettings.getInstance().setAnywhereLocations(data.getLocations());
                    // Views may only be touched on the UI thread, so the adapter is built there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLocations(data.getLocations());
                        }
                    });
                } catch (XsiException e) {
                    // Callable from this thread because the toast is posted to the main looper and
                    // the error line is set through runOnUiThread.
                    showError(e);
                }
            }
        }.start();
    }

    private void showLocations(List<BroadWorksAnywhereLocData> newLocations) {
        // Replaced before the rows are built, so positions in the click listener map to the same
        // entries.
        locations = newLocations;
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (BroadWorksAnywhereLocData location : locations) {
            Map<String, String> row = new HashMap<String, String>();
            row.put(ROW_KEYS[0], location.getTelephoneNumber());
            String state = getString(location.isActive() ? R.string.enabled : R.string.disabled);
            // For a description Office the summary is Office followed by the enabled or disabled
            // text in brackets; with an empty or null description it is that text alone.
            row.put(ROW_KEYS[1], TextUtils.isEmpty(location.getDescription()) ? state
                    : location.getDescription() + " (" + state + ")");
            rows.add(row);
        }
        // The add row has only a title and sits after every location, so its position equals
        // locations.size().
        Map<String, String> addRow = new HashMap<String, String>();
        addRow.put(ROW_KEYS[0], getString(R.string.anywhere_add_location));
        rows.add(addRow);
        // A successful load hides the error line that an earlier failure may have shown.
        findViewById(R.id.error_message).setVisibility(View.GONE);
        setListAdapter(new SimpleAdapter(this, rows, R.layout.preference, ROW_KEYS,
                new int[] {android.R.id.title, android.R.id.summary}));
    }

    /**
     * Opens location (a new one when null) in a dialog: number, description, active and the
     * switches that configuration shows, a new location's switches set as configuration gives
     * them, and for a stored one a button to remove it. OK sends it, or keeps the dialog open with
     * the missing-number toast when the number is empty.
     */
    private void showLocationDialog(final BroadWorksAnywhereLocData location) {
        // Configuration decides which switches appear and which defaults a new location starts
        // with.
        UCConfiguration config = ClientCommonApplication.getInstance().getUCConfiguration();
        boolean isNew = location == null;
        View content = getLayoutInflater().inflate(R.layout.anywhere_location_dialog, null);
        final EditText number = (EditText) content.findViewById(R.id.anywhere_number);
        final EditText description = (EditText) content.findViewById(R.id.anywhere_description);
        // A hidden description field still has its text read and sent on OK.
        description.setVisibility(config.isBroadworksAnywhereDescriptionShown() ? View.VISIBLE : View.GONE);
        // Active is ticked for a new location and always shown; isNew is tested first, so location
        // is never dereferenced when null.
        final CheckBox active = checkBox(content, R.id.anywhere_active, isNew || location.isActive(), true);
        final CheckBox confirmation = checkBox(content, R.id.anywhere_answer_confirmation,
                isNew ? config.isBroadworksAnywhereConfirmationEnabled() : location.hasAnswerConfirmation(),
                config.isBroadworksAnywhereAnswerConfirmationShown());
        final CheckBox callControl = checkBox(content, R.id.anywhere_call_control,
                isNew ? config.isBroadworksAnywhereCallControlEnabled() : location.hasCallControl(),
                config.isBroadworksAnywhereCallControlShown());
        final CheckBox diversionInhibitor = checkBox(content, R.id.anywhere_diversion_inhibitor,
                isNew ? config.isBroadworksAnywhereDiversionInhibitorEnabled() : location.toUseDiversionInhibitor(),
                config.isBroadworksAnywhereDiversionInhibitorShown());
        // Null for a new location. It is passed to update as the number to replace, so null there
        // means add.
        final String oldNumber = isNew ? null : location.getTelephoneNumber();
        number.setText(oldNumber);
        description.setText(isNew ? null : location.getDescription());
        final ThemedAlertDialog dialog = new ThemedAlertDialog.Builder(this).setContentView(content)
                .setTitle(isNew ? R.string.anywhere_add_location : R.string.callsettings_broadworks_anywhere)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Trimmed, so a number of only spaces counts as empty.
                        String phone = number.getText().toString().trim();
                        if (phone.length() == 0) {
                            XsiErrorToastUtil.showToast(BroadWorksAnywhereActivity.this, new MissingNumberException());
                            return;
                        }
                        dialog.dismiss();
                        // Every switch is read even when hidden, so a stored location keeps its
                        // server value for hidden switches and a new one gets the configuration
                        // default.
                        update(oldNumber, new BroadWorksAnywhereLocData(phone, description.getText().toString(),
                                active.isChecked(), confirmation.isChecked(), callControl.isChecked(),
                                diversionInhibitor.isChecked()));
                    }
                }).setNegativeButton(R.string.cancel, null).build();
        // The remove button only shows for a stored location, because a new one has no number to
        // delete.
        View remove = content.findViewById(R.id.anywhere_remove);
        remove.setVisibility(isNew ? View.GONE : View.VISIBLE);
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit dialog closes and a confirmation replaces it; nothing is sent until
                // that is confirmed.
                dialog.dismiss();
                showRemoveDialog(oldNumber);
            }
        });
        dialog.show();
    }

    /** The check box of content with id, ticked as checked and shown when shown. */
    private static CheckBox checkBox(View content, int id, boolean checked, boolean shown) {
        // The inflated layout must hold a CheckBox under id, or the cast fails.
        CheckBox box = (CheckBox) content.findViewById(id);
        box.setChecked(checked);
        box.setVisibility(shown ? View.VISIBLE : View.GONE);
        return box;
    }

    private void showRemoveDialog(final String number) {
        new ThemedAlertDialog.Builder(this).setTitle(R.string.callsettings_broadworks_anywhere)
                .setMessage(getString(R.string.anywhere_remove_location, number))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A null location makes update send a delete for number.
                        update(number, null);
                    }
                }).setNegativeButton(R.string.cancel, null).build().show();
    }

    /**
     * Off the UI thread: puts location in place of the one numbered phone (adds it when phone is
     * null), or removes the one numbered phone when location is null; then reloads.
     */
    private void update(final String phone, final BroadWorksAnywhereLocData location) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // A null location means delete. Otherwise put, where a null phone adds the
                    // location and a number replaces the location stored under it.
                    if (location == null) {
                        xsiRequestManager.deleteBroadWorksAnywhereLocServicesRequest(phone);
                    } else {
                        xsiRequestManager.putBroadWorksAnywhereLocServicesRequest(phone, location);
                    }
                    // Starts another fetch thread from this one, so the shown list reflects what
                    // the server kept and not the local edit.
                    loadLocations();
                } catch (XsiException e) {
                    showError(e);
                }
            }
        }.start();
    }

    private void showError(XsiException e) {
        Log.e(TAG, "Anywhere request failed", e);
        XsiErrorToastUtil.showToast(this, e);
        // showError is called from worker threads, so the view change is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.error_message).setVisibility(View.VISIBLE);
            }
        });
    }
}
