package com.belrito.android.common.adapter;

import android.content.Context;

import java.util.List;

/**
 * The rows of an overflow menu: DialogListItems, disabled ones greyed and not clickable.
 */
public class OverflowListAdapter extends DialogListAdapter {

    public OverflowListAdapter(Context context, List<DialogListItem> items) {
        super(context, items);
    }
}
