package com.belrito.android.common.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.belrito.android.common.view.CallItem;

import java.util.ArrayList;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The strip of ongoing calls above the main screen's tabs: one row a call with the remote name
 * over the number. Tapping a selectable row opens the call screen on that call.
 */
public class CurrentCallsAdapter extends ArrayAdapter<CallItem> {

    public CurrentCallsAdapter(Context context, ArrayList<CallItem> calls) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<CallItem>(calls));
    }

    /**
     * Replaces the rows with the given calls.
     */
    public void updateCalls(ArrayList<CallItem> calls) {
        setNotifyOnChange(false);
        clear();
        addAll(calls);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        final CallItem call = getItem(position);
        TextView name = (TextView) view.findViewById(android.R.id.text1);
        TextView number = (TextView) view.findViewById(android.R.id.text2);
        name.setText(TextUtils.isEmpty(call.getName()) ? call.getNumber() : call.getName());
        number.setText(TextUtils.isEmpty(call.getName()) ? "" : call.getNumber());
        view.setEnabled(call.isSelectable());
        view.setOnClickListener(call.isSelectable() ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientCommonApplication.getInstance().getDeviceTypeIntentManager().sendCallIntent(call.getCallId());
            }
        } : null);
        return view;
    }
}
