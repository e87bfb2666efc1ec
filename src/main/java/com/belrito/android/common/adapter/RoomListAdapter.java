/*
 * Lists rooms from a MUC search in two-line rows: the name on top, with the current search text
 * bolded by DirectoryListAdapter.highlight, and the JID beneath. updateRooms swaps in a new list
 * and filter together and calls notifyDataSetChanged so the list redraws.
 */
package com.belrito.android.common.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.jivesoftware.smackx.muc.HostedRoom;

/**
 * The rooms found on the MUC service: name (the searched text in bold) and JID. Items are
 * HostedRoom.
 */
public class RoomListAdapter extends BaseAdapter {

    private final Activity activity;
    /**
     * updateRooms replaces this list, and getCount reads its size.
     */
    private ArrayList<HostedRoom> rooms;
    /**
     * Starts empty, so nothing is bolded until updateRooms supplies a filter.
     */
    private String filter = "";

    public RoomListAdapter(Activity activity, ArrayList<HostedRoom> rooms) {
        this.activity = activity;
        this.rooms = rooms;
    }

    /**
     * Shows another list of rooms, found with the given search text.
     */
    public void updateRooms(ArrayList<HostedRoom> rooms, String filter) {
        this.rooms = rooms;
        // A null filter becomes empty, and trimming means " dev " bolds "dev" in "Dev Team".
        this.filter = filter == null ? "" : filter.trim();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rooms.size();
    }

    @Override
    public Object getItem(int position) {
        return rooms.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        HostedRoom room = rooms.get(position);
        // A room with no name shows its JID on both lines.
        String name = TextUtils.isEmpty(room.getName()) ? room.getJid() : room.getName();
        ((TextView) row.findViewById(android.R.id.text1)).setText(DirectoryListAdapter.highlight(name, filter));
        ((TextView) row.findViewById(android.R.id.text2)).setText(room.getJid());
        return row;
    }
}
