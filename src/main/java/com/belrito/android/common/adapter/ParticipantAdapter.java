/*
 * Shows conference participants in two-line rows. ArrayAdapter keeps the list and recycles views,
 * and getView then overwrites both lines, so a participant without a name shows its number on the
 * top line.
 */
package com.belrito.android.common.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.calls.controller.ParticipantData;

import java.util.List;

/**
 * The participants of a conference call, one row each: the name over the number. A participant
 * without a name shows the number alone.
 */
public class ParticipantAdapter extends ArrayAdapter<ParticipantData> {

    public ParticipantAdapter(Activity activity, List<ParticipantData> participants) {
        // Giving text1 as the field id lets ArrayAdapter's own getView fill that line, which
        // getView below always replaces.
        super(activity, android.R.layout.simple_list_item_2, android.R.id.text1, participants);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ParticipantData participant = getItem(position);
        TextView name = (TextView) view.findViewById(android.R.id.text1);
        TextView number = (TextView) view.findViewById(android.R.id.text2);
        // Clearing text2 for a nameless participant matters because a recycled row may still hold
        // an earlier participant's number.
        if (TextUtils.isEmpty(participant.getDisplayName())) {
            name.setText(participant.getNumber());
            number.setText("");
        } else {
            name.setText(participant.getDisplayName());
            number.setText(participant.getNumber());
        }
        return view;
    }
}
