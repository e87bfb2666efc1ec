package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.belrito.android.R;

/**
 * Shows the full text of an IM status, with the given name as the action bar title.
 */
public class ExpandedIMStatusFragment extends Fragment {

    private TextView expandedIMStatus;
    private String name;
    private String status;

    /**
     * Name and status arrive only through this constructor and are not saved in a Bundle.
     */
    public ExpandedIMStatusFragment(String name, String status) {
        this.name = name;
        this.status = status;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.expanded_im_status, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        expandedIMStatus = (TextView) view.findViewById(R.id.expanded_im_status);
        expandedIMStatus.setText(status);
        // Needs the host activity to have a platform action bar; a null one here throws.
        getActivity().getActionBar().setTitle(name);
    }

}
