/*
 * Loads call logs off the UI thread with an AsyncTask started when the activity is created, then
 * fills the list or shows an error message. The configuration chooses whether logs come from the
 * local call-log database or from a server request. A click reports the entry's number and name,
 * or shows a toast when the entry has no number.
 */
package com.belrito.android.common.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.mtas.MTASDBAdapter;
import com.belrito.android.utils.BackgroundToast;
import com.belrito.android.xsilibrary.core.CallLogData;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.tab.CallHistoryTab;
import com.welmelin.android.common.tab.TabAdapter;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Shows the call log (the server's, or this device's with the local call-log type) so the user can
 * pick a number; the host activity must implement ContactChooserListener.
 */
public class CallLogsFragment extends ListFragment implements TabAdapter {
    /**
     * Set only when a download succeeds; it stays null otherwise.
     */
    private CallHistoryTab.CallLogExListAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setEmptyText(getString(R.string.calllognull));
        getListView().setDivider(getResources().getDrawable(R.color.listitem_divider_color));
        getListView().setDividerHeight(1);
        getListView().setCacheColorHint(getResources().getColor(R.color.listview_background));
        // A new download starts each time this callback runs.
        new CallLogsDownloadTask().execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("FragmentComplexList", "Item clicked: " + id);
        // Items are cast to CallLogInfo, so the adapter must hold only those.
        CallLogInfo log = (CallLogInfo) adapter.getItem(position);
        String sipUri = log.getNumber();
        if (!TextUtils.isEmpty(sipUri)) {
            ((ContactChooserListener) getActivity())
                    .onContactNumberChosen(sipUri, log.getName(), 0);
        } else {
            BackgroundToast.show(getActivity(),
                    getString(R.string.call_log_has_no_number));
        }
    }

    @Override
    public void onTabSelected() {

    }

    @Override
    public void onTabUnselected() {

    }

    @Override
    public void onClear() {

    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onChangeViewOrientation(int newOrientation) {
    }

    private class CallLogsDownloadTask extends
            AsyncTask<Void, Void, CallLogData> {

        @Override
        protected CallLogData doInBackground(Void... params) {
            ClientCommonApplication app = ClientCommonApplication.getInstance();
            // The local path closes the database in finally, so it is closed even if the query
            // throws.
            if (app.getUCConfiguration().isLocalCallLogsType()) {
                MTASDBAdapter mtasDb = new MTASDBAdapter();
                mtasDb.open();
                try {
                    return new CallLogData(mtasDb.getCallLogs());
                } finally {
                    mtasDb.close();
                }
            }
            CallLogData callLogs = null;
            try {
                // On an XsiException the result stays null, which onPostExecute shows as the
                // cannot-obtain message.
                callLogs = app.getXsiRequestManager()
                        .getCallLogServiceRequest();
            } catch (XsiException e) {
            }
            return callLogs;
        }

        @Override
        protected void onPostExecute(final CallLogData result) {
            // The task can finish after the fragment leaves its activity or the activity starts
            // finishing, and the results are then dropped.
            if (getActivity() != null && !getActivity().isFinishing()) {
                if (result != null) {
                    adapter = new CallHistoryTab.CallLogExListAdapter(getActivity(), result
                            .getAllCallLogs());
                    // Call buttons are hidden because this list is only for picking a number.
                    adapter.showCallOption(false);
                    setListAdapter(adapter);
                } else {
                    // An empty adapter and the error text replace the default empty-list message.
                    setListAdapter(new EmptyListAdapter());
                    setEmptyText(getString(R.string.cant_obtain_call_logs));
                }

            }
        }
    }
}
