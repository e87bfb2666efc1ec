/*
 * Fills a list with the dialpad overflow menu's two entries, call pull and call-park retrieve.
 * Each entry carries a flag that is true only when the application's feature access codes hold a
 * code for it. A tap passes the row's command number to the host activity if that activity
 * implements OnDialpadOverflowEventListener; otherwise the tap is dropped.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The dialpad's overflow menu: call pull and call-park retrieve, each offered when its feature
 * access code is known. The chosen command goes to the host activity.
 */
public class DialpadOverflowFragment extends ListFragment {

    /**
     * Command numbers that the rows carry and hand back to the listener, so the host activity must
     * switch on these same values.
     */
    public static final int COMMAND_CALL_PULL = 0;
    public static final int COMMAND_CALL_PARK_RETRIEVE = 1;

    /**
     * Told which command of the dialpad's overflow menu was chosen.
     */
    public interface OnDialpadOverflowEventListener {
        /**
         * Called from the list's click handler with COMMAND_CALL_PULL or
         * COMMAND_CALL_PARK_RETRIEVE.
         */
        void onDialpadOverflowEvent(int command);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        int padding = ContextUtils.translateDimensionToPixels(getActivity(), R.dimen.offsetSmall);
        getListView().setPadding(padding, 0, padding, 0);

        List<DialogListItem> dialogListItems = new ArrayList<DialogListItem>();
        // Both rows are added whatever the codes are; the third argument is true only when the
        // code is non-null, and DialogListItem and the adapter decide what false means for the
        // row.
        dialogListItems.add(new DialogListItem(getString(R.string.call_pull), COMMAND_CALL_PULL,
                ClientCommonApplication.getInstance().getFeatureAccessCodes().getCallPullFAC() != null));
        dialogListItems.add(new DialogListItem(getString(R.string.call_park_retrieve), COMMAND_CALL_PARK_RETRIEVE,
                ClientCommonApplication.getInstance().getFeatureAccessCodes().getCallParkRetrieveFAC() != null));

        final OverflowListAdapter adapter = new OverflowListAdapter(getActivity(), dialogListItems);
        getListView().setDivider(getResources().getDrawable(R.color.overflow_divider_color));
        getListView().setDividerHeight(1);
        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The activity is read when the click happens, so a host that doesn't implement
                // the interface, or a null activity after detaching, gets no call.
                if (getActivity() instanceof OnDialpadOverflowEventListener) {
                    ((OnDialpadOverflowEventListener) getActivity())
                            .onDialpadOverflowEvent(adapter.getItem(position).getCommand());
                }
            }
        });
        super.onViewCreated(view, savedInstanceState);
    }
}
