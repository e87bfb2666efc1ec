/*
 * Shows the simultaneous ring service fetched over Xsi as a list: a first row with the on/off
 * state, one row per ringing number and a last add row. Every change edits the simRingData object
 * held by the activity and then sends it whole through update. On a background thread, update puts
 * it, fetches the service again and rebuilds the list on the UI thread from the server's answer.
 * simRingData is null until the first fetch returns, and the click listener ignores taps until
 * then.
 */
package com.welmelin.android.common.ui.setting;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.SimpleAdapter;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;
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
 * Shows simultaneous ring personal from the server: the first row is the on/off flag, then the
 * numbers that ring and a row to add one. Tapping the first row switches the service, tapping a
 * number offers to remove it; each change is sent back.
 */
public class SimRingActivity extends ListActivity {
    private final String TAG = Log.getTagClient(SimRingActivity.class);

    /**
     * Map keys of each row, paired in order with the title and summary views of the row layout.
     */
    private static final String[] ROW_KEYS = {"title", "summary"};

    private XsiRequestManager xsiRequestManager;
    /**
     * The service last fetched. The toggle and the dialogs edit it in place before sending it, and
     * each successful fetch replaces it.
     */
    private SimRingData simRingData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callsettings);
        setTitle(R.string.callsettings_sim_ringing);
        xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (simRingData == null) {
                    return;
                }
                // Row 0 is the flag, rows 1 to n the n numbers and row n+1 the add row: with two
                // numbers, position 1 is item 0, position 2 item 1 and position 3 opens the add
                // dialog.
                if (position == 0) {
                    // Flips the flag on the held data and sends all of it, numbers included.
                    simRingData.setEnabled(!simRingData.isEnabled());
                    update(simRingData);
                } else if (position > simRingData.getSimRingItems().size()) {
                    showAddDialog();
                } else {
                    showRemoveDialog(simRingData.getSimRingItems().get(position - 1));
                }
            }
        });
        // A null argument skips the put, so this first call only fetches.
        update(null);
    }

    /**
     * Off the UI thread: puts data when given, then fetches the service and shows it. An error
     * shows its toast and the error line.
     */
    private void update(final SimRingData data) {
        new Thread() {
            @Override
            public void run() {
                try {
                    if (data != null) {
                        // The put comes first, so the fetch that follows returns the server's
                        // state after the change.
                        xsiRequestManager.putSimRingServicesRequest(data);
                    }
                    // A blocking network call, hence the background thread.
                    final SimRingData fetched = xsiRequestManager.getSimRingServicesRequest();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            show(fetched);
                        }
                    });
                } catch (XsiException e) {
                    // The toast is posted to the main looper, so it can be raised from this
                    // thread; the error line goes through runOnUiThread.
                    Log.e(TAG, "simultaneous ring request failed", e);
                    XsiErrorToastUtil.showToast(SimRingActivity.this, e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            findViewById(R.id.error_message).setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }.start();
    }

    private void show(SimRingData data) {
        // Set before the rows are built, so positions in the click listener match the shown rows.
        simRingData = data;
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        rows.add(row(getString(R.string.callsettings_sim_ringing),
                getString(data.isEnabled() ? R.string.enabled : R.string.disabled)));
        for (SimRingLocData item : data.getSimRingItems()) {
            rows.add(row(item.getAddress(), ""));
        }
        // The add row comes last, after every number.
        rows.add(row(getString(R.string.simring_add_number), ""));
        // A successful fetch hides the error line that an earlier failure may have shown.
        findViewById(R.id.error_message).setVisibility(View.GONE);
        setListAdapter(new SimpleAdapter(this, rows, R.layout.preference, ROW_KEYS,
                new int[] {android.R.id.title, android.R.id.summary}));
    }

    /**
     * Asks for a number to add; OK sends it with the others, or keeps the dialog open with the
     * missing-number toast when none was typed.
     */
    private void showAddDialog() {
        // A bare field set to phone input serves as the dialog's whole content.
        final EditText number = new EditText(this);
        number.setInputType(InputType.TYPE_CLASS_PHONE);
        new ThemedAlertDialog.Builder(this).setTitle(R.string.simring_add_number).setContentView(number)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String phone = number.getText().toString().trim();
                        if (phone.length() == 0) {
                            XsiErrorToastUtil.showToast(SimRingActivity.this, new MissingNumberException());
                        } else {
                            dialog.dismiss();
                            // The new number is appended to the held list, and the whole list is
                            // sent.
                            simRingData.getSimRingItems().add(new SimRingLocData(phone));
                            update(simRingData);
                        }
                    }
                }).setNegativeButton(R.string.cancel, null).build().show();
    }

    /**
     * Asks whether to remove item; OK sends the numbers without it.
     */
    private void showRemoveDialog(final SimRingLocData item) {
        new ThemedAlertDialog.Builder(this).setTitle(R.string.callsettings_sim_ringing)
                .setMessage(getString(R.string.simring_remove_number, item.getAddress()))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Removes the same object taken from the list for this row, so that entry
                        // is the one that goes.
                        simRingData.getSimRingItems().remove(item);
                        update(simRingData);
                    }
                }).setNegativeButton(R.string.cancel, null).build().show();
    }

    /**
     * One row with title and summary under the keys the adapter maps to views.
     */
    private static Map<String, String> row(String title, String summary) {
        Map<String, String> row = new HashMap<String, String>();
        row.put(ROW_KEYS[0], title);
        row.put(ROW_KEYS[1], summary);
        return row;
    }
}
