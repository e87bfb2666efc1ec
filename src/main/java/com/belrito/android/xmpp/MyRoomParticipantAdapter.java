/*
 * Extends the parent adapter's positions past the occupants: positions below participants.size()
 * are occupants, drawn by the parent, and the rest index the guests list from 0. The occupant list
 * is the same list object passed to the parent, and guests change only through updateGuests, which
 * redraws the list.
 */
package com.belrito.android.xmpp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrito.xmpp.android.core.GuestIQ;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.belrito.android.R;

/**
 * The occupants of the user's own room, followed by the guests waiting to enter it (GuestIQ
 * items).
 */
public class MyRoomParticipantAdapter extends ParticipantAdapter {

    private final Activity activity;
    private final List<ParticipantData> participants;
    private final ArrayList<GuestIQ> guests = new ArrayList<GuestIQ>();

    public MyRoomParticipantAdapter(Activity activity, List<ParticipantData> participants,
            boolean multiSelect) {
        super(activity, participants, multiSelect);
        this.activity = activity;
        this.participants = participants;
    }

    /**
     * Shows these waiting guests after the occupants.
     */
    public void updateGuests(Collection<GuestIQ> pending) {
        // Clearing before adding replaces the whole guest list, so an empty collection leaves only
        // the occupants.
        guests.clear();
        guests.addAll(pending);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return participants.size() + guests.size();
    }

    /**
     * A ParticipantData for an occupant, a GuestIQ for a waiting guest.
     */
    @Override
    public Object getItem(int position) {
        // Example: with 3 occupants and 2 guests, position 4 gives guests.get(1) and getCount is
        // 5.
        int size = participants.size();
        return position < size ? participants.get(position) : guests.get(position - size);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        if (item instanceof ParticipantData) {
            // The parent's getView calls getItem, which dispatches here, so occupant positions
            // still give it a ParticipantData.
            return super.getView(position, convertView, parent);
        }
        // A recycled row may have shown an occupant. The presence icon, name and check box are all
        // set below, so nothing of that occupant stays visible.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(R.layout.xmpp_participant_item, parent, false);
        GuestIQ guest = (GuestIQ) item;
        row.findViewById(R.id.participant_presence).setVisibility(View.INVISIBLE);
        ((TextView) row.findViewById(R.id.participant_name)).setText(
                activity.getString(R.string.xmpp_pending_guest, guest.getGuestName()));
        row.findViewById(R.id.participant_check).setVisibility(View.GONE);
        return row;
    }
}
