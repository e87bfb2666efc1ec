package com.belrito.android.xmpp;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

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
        this.filter = filter == null ? "" : filter;
        notifyDataSetChanged();
    }

    /**
     * Turns the check box of a row over.
     */
    public void updateBuddySelection(View row) {
        CheckBox check = (CheckBox) row.findViewById(R.id.participant_check);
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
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
        if (participant.getPresenceResId() == -1) {
            presence.setVisibility(View.INVISIBLE);
        } else {
            presence.setVisibility(View.VISIBLE);
            presence.setImageResource(participant.getPresenceResId());
        }
        ((TextView) row.findViewById(R.id.participant_name)).setText(highlight(participant.getName()));
        CheckBox check = (CheckBox) row.findViewById(R.id.participant_check);
        check.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        check.setChecked(participant.isSelected());
    }

    private CharSequence highlight(String name) {
        if (name == null) {
            return "";
        }
        int start = TextUtils.isEmpty(filter) ? -1
                : name.toLowerCase(Locale.getDefault()).indexOf(filter.toLowerCase(Locale.getDefault()));
        if (start < 0) {
            return name;
        }
        SpannableString text = new SpannableString(name);
        text.setSpan(new StyleSpan(Typeface.BOLD), start, start + filter.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return text;
    }
}
