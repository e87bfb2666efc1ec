/*
 * Uses the platform single-line row, then sets the title and enabled state itself, overriding the
 * text ArrayAdapter takes from the item's toString. isEnabled and areAllItemsEnabled make the list
 * ignore clicks on disabled items.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows DialogListItems by their titles; a disabled item is greyed and can't be chosen.
 */
public class DialogListAdapter extends ArrayAdapter<DialogListItem> {

    public DialogListAdapter(Context context, List<DialogListItem> items) {
        super(context, android.R.layout.simple_list_item_1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        DialogListItem item = getItem(position);
        view.setText(item.getTitle());
        // Set on every bind, because a recycled row may come from a disabled item.
        view.setEnabled(item.isEnabled());
        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItem(position).isEnabled();
    }
}
