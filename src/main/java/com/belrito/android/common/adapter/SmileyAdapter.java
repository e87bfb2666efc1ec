/*
 * Feeds the smiley picker grid. Each cell is an ImageView built in code and reused when the grid
 * hands it back; it shows the Smiley's drawable, with the Smiley's key as its content description.
 */
package com.belrito.android.common.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.belrito.android.common.chat.Smiley;

import java.util.List;

/**
 * The smileys of the picker grid, one picture each. Items are Smiley.
 */
public class SmileyAdapter extends BaseAdapter {

    private final Activity activity;
    private final List<Smiley> smileys;

    public SmileyAdapter(Activity activity, List<Smiley> smileys) {
        this.activity = activity;
        this.smileys = smileys;
    }

    @Override
    public int getCount() {
        return smileys.size();
    }

    @Override
    public Object getItem(int position) {
        return smileys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ImageView image = (ImageView) convertView;
        if (image == null) {
            image = new ImageView(activity);
            // 40 dp converted to pixels: at density 2.0 each cell is an 80 by 80 pixel square.
            int size = (int) (40 * activity.getResources().getDisplayMetrics().density);
            image.setLayoutParams(new AbsListView.LayoutParams(size, size));
            // CENTER draws the drawable at its own size, centred, without scaling it to the cell.
            image.setScaleType(ImageView.ScaleType.CENTER);
        }
        // Both the description and the picture are set on every call, because a reused cell still
        // holds the previous smiley.
        image.setContentDescription(smileys.get(position).getKey());
        image.setImageResource(smileys.get(position).getDrawableId());
        return image;
    }
}
