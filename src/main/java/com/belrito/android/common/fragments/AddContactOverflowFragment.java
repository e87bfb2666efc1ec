/*
 * Shows a small overflow menu of ways to add a contact and reports the picked entry's command to a
 * listener set with setEventListener. The four entries appear only when XMPP is enabled; otherwise
 * the list is empty. Each entry carries one of the request codes as its command, so the listener
 * receives that code.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.belrito.android.common.listener.OnAddContactOverflowEventListener;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class AddContactOverflowFragment extends ListFragment {

    /**
     * These request codes double as the menu commands handed to the listener, so each value must
     * stay distinct.
     */
    public static final int REQUEST_CODE_ADD_BUDDY = 0;
    public static final int REQUEST_CODE_ADD_CONFERENCE = 1;
    public static final int REQUEST_CODE_ADD_LOCAL_CONTACT = 2;
    public static final int REQUEST_CODE_ADD_GROUP = 3;

    /**
     * Stays null until setEventListener is called, and clicks made before then are dropped.
     */
    private OnAddContactOverflowEventListener mEventListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Delegates to ListFragment's default list view; the contents are set up in onViewCreated.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Horizontal padding only, converted from the small offset dimension to pixels.
        int padding = ContextUtils.translateDimensionToPixels(getActivity(), R.dimen.offsetSmall);
        getListView().setPadding(padding, 0, padding, 0);

        List<DialogListItem> dialogListItems = new ArrayList<DialogListItem>();

        if (ClientCommonApplication.getInstance().isXmppEnabled()) {
            dialogListItems.add(new DialogListItem(getString(R.string.add_contact),
                    REQUEST_CODE_ADD_BUDDY, true));
            dialogListItems.add(new DialogListItem(getString(R.string.contact_add_conf),
                    REQUEST_CODE_ADD_CONFERENCE, true));
            dialogListItems.add(new DialogListItem(getString(R.string.contact_add_local),
                    REQUEST_CODE_ADD_LOCAL_CONTACT, true));
            dialogListItems.add(new DialogListItem(getString(R.string.contact_add_group),
                    REQUEST_CODE_ADD_GROUP, true));
        }

        final OverflowListAdapter adapter = new OverflowListAdapter(getActivity(), dialogListItems);
        // A one-pixel coloured divider, with a transparent cache hint and selector, so pressed
        // rows get no default highlight.
        getListView().setDivider(getResources().getDrawable(R.color.overflow_divider_color));
        getListView().setDividerHeight(1);
        getListView().setCacheColorHint(getResources().getColor(android.R.color.transparent));
        getListView().setSelector(android.R.color.transparent);

        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The command comes from the adapter item at the clicked position, not from the
                // position itself, so reordering the entries does not change what is sent.
                final int command = adapter.getItem(position).getCommand();
                if (mEventListener != null) {
                    mEventListener.onAddContactOverflowEvent(command);
                }
            }
        });

        adapter.notifyDataSetChanged();
        super.onViewCreated(view, savedInstanceState);
    }


    public void setEventListener(OnAddContactOverflowEventListener eventListener) {
        this.mEventListener = eventListener;
    }
}
