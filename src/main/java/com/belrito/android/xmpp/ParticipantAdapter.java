/*
 * Binds each list position to a reused or newly inflated xmpp_participant_item row through bind,
 * which subclasses can call for their own rows. update swaps in a new list together with its
 * search text and redraws. DirectoryListAdapter.highlight uses that text to mark the name. When a
 * row is drawn, its check box shows the participant's selected flag.
 */
package com.belrito.android.xmpp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import com.belrito.android.common.adapter.DirectoryListAdapter;

import org.belrito.android.R;

/**
 * Lists participants or buddies with their presence icon and name, the search text shown bold;
 * in multi-select mode each row has a check box for its selection.
 */
public class ParticipantAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<ParticipantData> participants;
    private final boolean multiSelect;
    private String filter = "";

    public ParticipantAdapter(Context context, List<ParticipantData> participants,
            boolean multiSelect) {
        this.inflater = LayoutInflater.from(context);
        this.participants = participants;
        this.multiSelect = multiSelect;
    }

    /**
     * Shows another list, with the search text that made it.
     */
    public void update(List<ParticipantData> participants, String filter) {
        this.participants = participants;
        // A null filter becomes "", so highlight always gets a string.
        this.filter = filter == null ? "" : filter;
        notifyDataSetChanged();
    }

    /**
     * Turns the check box of a row over.
     */
    public void updateBuddySelection(View row) {
        CheckBox check = (CheckBox) row.findViewById(R.id.participant_check);
        // Only the view changes; the participant's selected flag stays as it was, and the next
        // bind resets the box from that flag.
        check.setChecked(!check.isChecked());
    }

    @Override
    public int getCount() {
        return participants.size();
    }

    @Override
    public Object getItem(int position) {
        return participants.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so an id holds only until the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The list recycles rows. bind sets every view in the row, so nothing from the row's
        // previous item stays.
        View row = convertView != null ? convertView
                : inflater.inflate(R.layout.xmpp_participant_item, parent, false);
        bind(row, (ParticipantData) getItem(position));
        return row;
    }

    /**
     * Fills a row with a participant.
     */
    protected void bind(View row, ParticipantData participant) {
        ImageView presence = (ImageView) row.findViewById(R.id.participant_presence);
        // -1 means no presence icon. INVISIBLE rather than GONE keeps the icon's space in the
        // layout.
        if (participant.getPresenceResId() == -1) {
            presence.setVisibility(View.INVISIBLE);
        } else {
            presence.setVisibility(View.VISIBLE);
            presence.setImageResource(participant.getPresenceResId());
        }
        ((TextView) row.findViewById(R.id.participant_name)).setText(DirectoryListAdapter.highlight(participant.getName(), filter));
        CheckBox check = (CheckBox) row.findViewById(R.id.participant_check);
        check.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        // Set even when the box is hidden, so a recycled row never carries another participant's
        // check state.
        check.setChecked(participant.isSelected());
    }

}
