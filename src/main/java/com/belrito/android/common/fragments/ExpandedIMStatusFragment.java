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

    public ExpandedIMStatusFragment() {
    }

    /**
     * Name and status are kept in the arguments, so a fragment the system makes again has them.
     */
    public ExpandedIMStatusFragment(String name, String status) {
        Bundle args = new Bundle();
        args.putString("name", name);
        args.putString("status", status);
        setArguments(args);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        name = getArguments().getString("name");
        status = getArguments().getString("status");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.expanded_im_status, container, false);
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
