/*
 * Fills a list widget with drawer rows, one row for each integer code in the supplied list.
 * getView inflates a new row or reuses a recycled one, and caches the row's text and image views
 * in a holder kept in the row tag. populateNameField then maps the row's code to an icon and a
 * label string.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.belrito.android.R;

public class LeftDrawerAdapter extends BaseAdapter {

    /**
     * The row codes, in display order. The list is held by reference, so later changes to the
     * caller's list show up here.
     */
    private List<Integer> mList;
    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public LeftDrawerAdapter(Context context, List<Integer> content) {
        mList = content;
        mContext = context;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public long getItemId(int position) {
        // The position itself is used as the id, so an id stays tied to its item only while the
        // list order does not change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Inflation and view lookup happen only for new rows. A recycled row gets its views back
        // from the holder stored in its tag.
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.drawer_list_item_layout, parent, false);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.drawer_item_text_view);
            holder.imageView = (ImageView) convertView.findViewById(R.id.drawer_item_image_view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // getItem returns an Integer, which is unboxed into the int code that picks the icon and
        // label.
        populateNameField(holder, getItem(position));

        return convertView;
    }

    /**
     * Codes 2 to 7 set both views. Any other code matches no case, so a recycled row keeps
     * whatever icon and text it showed before.
     */
    private void populateNameField(ViewHolder holder, final int drawerIntentValue) {
        switch (drawerIntentValue) {
        case 5:
            holder.imageView.setImageResource(R.drawable.sidebar_preferences);
            holder.textView.setText(mContext.getString(R.string.preferences));
            break;
        case 7:
            holder.imageView.setImageResource(R.drawable.sidebar_help);
            holder.textView.setText(mContext.getString(R.string.help));
            break;
        case 4:
            holder.imageView.setImageResource(R.drawable.sidebar_call_settings);
            holder.textView.setText(mContext.getString(R.string.pre_call_settings));
            break;
        case 6:
            holder.imageView.setImageResource(R.drawable.sidebar_about);
            holder.textView.setText(mContext.getString(R.string.pre_about));
            break;
        case 3:
            holder.imageView.setImageResource(R.drawable.sidebar_test_call);
            holder.textView.setText(mContext.getString(R.string.test_call));
            break;
        // Code 2 has no icon: a recycled row's image is cleared.
        case 2:
            holder.imageView.setImageDrawable(null);
            holder.textView.setText(mContext.getString(R.string.web_links));
            break;
        default:
            break;
        }
    }

    @Override
    public Integer getItem(int position) {
        return mList.get(position);
    }

    /**
     * Caches the two child views so a recycled row needs no further findViewById calls.
     */
    private static class ViewHolder {
        TextView textView;
        ImageView imageView;
    }

}
