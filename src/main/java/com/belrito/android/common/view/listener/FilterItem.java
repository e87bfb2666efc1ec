/*
 * Lets a list item build or reuse its own view and report its view type.
 */
package com.belrito.android.common.view.listener;

import android.view.LayoutInflater;
import android.view.View;

public interface FilterItem {
    public abstract View getView(LayoutInflater inflater, View convertView);

    public abstract int getViewType();
}
