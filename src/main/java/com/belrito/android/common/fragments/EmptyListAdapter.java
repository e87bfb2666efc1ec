package com.belrito.android.common.fragments;

import android.widget.BaseAdapter;
import android.view.View;
import android.view.ViewGroup;

/**
 * A list adapter with no rows, for a list that has nothing to show.
 */
public class EmptyListAdapter extends BaseAdapter {

	@Override
	public int getCount() {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return null;
	}
}
