package com.welmelin.android.common.ui.setting;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Lists the user's BroadWorks Anywhere locations from the server; tapping one offers to remove
 * it from the server.
 */
public class BroadWorksAnywhereActivity extends ListActivity {
    private final String TAG = Log.getTagClient(BroadWorksAnywhereActivity.class);

    private static final String[] ROW_KEYS = {"number", "description"};

    private XsiRequestManager xsiRequestManager;
    private List<BroadWorksAnywhereLocData> locations = new ArrayList<BroadWorksAnywhereLocData>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callsettings);
        setTitle(R.string.callsettings_broadworks_anywhere);
        xsiRequestManager = ClientCommonApplication.getInstance().getXsiRequestManager();
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showRemoveDialog(locations.get(position).getTelephoneNumber());
            }
        });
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
                    final BroadWorksAnywhereData data = xsiRequestManager.getBroadWorksAnywhereServicesRequest();
                    CallSettings.getInstance().setHasAnywhere(data.isEnabled());
                    CallSettings.getInstance().setAnywhereLocations(data.getLocations());
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showLocations(data.getLocations());
                        }
                    });
                } catch (XsiException e) {
                    showError(e);
                }
            }
        }.start();
    }

    private void showLocations(List<BroadWorksAnywhereLocData> newLocations) {
        locations = newLocations;
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (BroadWorksAnywhereLocData location : locations) {
            Map<String, String> row = new HashMap<String, String>();
            row.put(ROW_KEYS[0], location.getTelephoneNumber());
            row.put(ROW_KEYS[1], location.getDescription());
            rows.add(row);
        }
        findViewById(R.id.error_message).setVisibility(View.GONE);
        setListAdapter(new SimpleAdapter(this, rows, R.layout.preference, ROW_KEYS,
                new int[] {android.R.id.title, android.R.id.summary}));
    }

    private void showRemoveDialog(final String number) {
        new ThemedAlertDialog.Builder(this).setTitle(R.string.callsettings_broadworks_anywhere)
                .setMessage(getString(R.string.anywhere_remove_location, number))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    xsiRequestManager.deleteBroadWorksAnywhereLocServicesRequest(number);
                                    loadLocations();
                                } catch (XsiException e) {
                                    showError(e);
                                }
                            }
                        }.start();
                    }
                }).setNegativeButton(R.string.cancel, null).build().show();
    }

    private void showError(XsiException e) {
        Log.e(TAG, "Anywhere request failed", e);
        XsiErrorToastUtil.showToast(this, e);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.error_message).setVisibility(View.VISIBLE);
            }
        });
    }
}
