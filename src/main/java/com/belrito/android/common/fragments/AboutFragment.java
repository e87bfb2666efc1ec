package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.android.utils.ApplicationVersion;

import org.belrito.android.R;

public class AboutFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.about_fragment, container, false);
        String applicationVersion = ApplicationVersion.getApplicationVersion(getActivity());
        String customerCode = getString(R.string.customer_code);
        if (!TextUtils.isEmpty(customerCode)) {
            // For example, version 3.2.1 with customer code abc shows as 3.2.1-abc; an empty code
            // leaves the version alone.
            applicationVersion += "-" + customerCode;
        }

        String versionName;
        try {
        	 versionName = getString(R.string.pre_about_mgs_version,
                    applicationVersion);
        } catch (Exception e) {
        	 // If formatting with the version throws, the template is shown as it stands, without
        	 // the version.
        	 versionName = getString(R.string.pre_about_mgs_version);
        }

        TextView clientVersion = (TextView)view.findViewById(R.id.client_version);
        clientVersion.setText(versionName);
        TextView eulaTextView = (TextView) view.findViewById(R.id.client_eula_text_view);
        String eulaText = getString(R.string.app_copyright) + getString(R.string.third_party_libraries);
        eulaTextView.setText(eulaText);
        // Lets link spans in the text react to taps.
        eulaTextView.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }
}
