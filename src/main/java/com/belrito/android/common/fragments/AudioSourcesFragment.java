/*
 * Lists speaker, handset and Bluetooth as audio outputs while a call is in progress, and passes
 * the chosen one's code to the listener. The list is built in onViewCreated, which first resolves
 * the listener. With no current call the list is empty.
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
import com.belrito.android.common.calls.Call;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Menu of audio outputs; the choice goes to the listener given in the constructor, or to the parent
 * fragment when the system re-creates this one.
 */
public class AudioSourcesFragment extends ListFragment {

    /**
     * Set by the one-argument constructor; when it is null at view creation, it is taken from the
     * parent fragment.
     */
    private OnAudioSourceSelectedEventListener listener = null;


    /**
     * Values sent to onAudioSourceSelected; they are also the commands of the list entries.
     */
    public final static int SOURCE_SPEAKER = 0;
    public final static int SOURCE_HANDSET = 1;
    public final static int SOURCE_BLUETOOTH = 2;

    public AudioSourcesFragment(OnAudioSourceSelectedEventListener listener) {
        this.listener = listener;
    }

    /**
     * Used by the system to re-create the fragment; the parent fragment, which shows it, is then
     * the listener.
     */
    public AudioSourcesFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (listener == null) {
            // The parent fragment must implement the listener interface or this cast throws. With
            // no parent, the listener stays null and a click throws a NullPointerException.
            listener = (OnAudioSourceSelectedEventListener) getParentFragment();
        }
        int padding = ContextUtils.translateDimensionToPixels(getActivity(), R.dimen.offsetSmall);
        getListView().setPadding(padding, 0, padding, 0);

        List<DialogListItem> dialogListItems = new ArrayList<DialogListItem>();

        // The call is read once when the view is created; the list is not rebuilt if the call
        // starts or ends while it is shown.
        Call currentCall = ClientCommonApplication.getInstance().getCallControllerBusinessLogic().getCurrentCall();
        if (currentCall != null) {
            dialogListItems.add(new DialogListItem(getString(R.string.btn_call_phone_speaker_value),
                    SOURCE_SPEAKER, true));
            dialogListItems.add(new DialogListItem(getString(R.string.btn_call_handset),
                    SOURCE_HANDSET, true));
            dialogListItems.add(new DialogListItem(getString(R.string.btn_call_bluetooth),
                    SOURCE_BLUETOOTH, true));
        }

        final OverflowListAdapter adapter = new OverflowListAdapter(getActivity(), dialogListItems);
        getListView().setDivider(getResources().getDrawable(R.color.overflow_divider_color));
        getListView().setDividerHeight(1);
        getListView().setCacheColorHint(getResources().getColor(android.R.color.transparent));
        getListView().setSelector(android.R.color.transparent);

        setListAdapter(adapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The command of the clicked entry, one of the SOURCE_ values, is passed on
                // unchanged.
                listener.onAudioSourceSelected(adapter.getItem(position).getCommand());
            }
        });

        adapter.notifyDataSetChanged();
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Implemented by whoever shows the menu, either passed in or as the parent fragment.
     */
    public interface OnAudioSourceSelectedEventListener {
        public void onAudioSourceSelected(int audioSource);
    }
}
