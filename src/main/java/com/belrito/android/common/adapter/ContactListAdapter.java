/*
 * Flattens groups, favorites and the remaining contacts into one list in the constructor, with
 * String headers between the sections. Each row is drawn from that list. Headers become bold text
 * views that can't be tapped. Groups and contacts become participant rows with the checkbox
 * hidden, and a presence icon appears only for a contact that resolves to a roster buddy. Nothing
 * in the adapter changes the list after construction.
 */
package com.belrito.android.common.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.extended.ExtendedContact;
import com.belrito.xmpp.android.extended.Group;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The buddies: first the groups (when given), then the favorites under their own header, then the
 * others under theirs. Items are the header texts (String), the groups (Group) and the contacts
 * (AbstractContact); a section without items has no header.
 */
public class ContactListAdapter extends BaseAdapter {

    /**
     * The two view types; getViewTypeCount returns 2 to match them, so ListView recycles a header
     * view only into a header position.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CONTACT = 1;

    private final Context context;
    /**
     * Holds the headers, groups and contacts in display order; getItemViewType and getView tell
     * them apart by class.
     */
    private final ArrayList<Object> items = new ArrayList<Object>();

    public ContactListAdapter(Context context, List<AbstractContact> contacts, Group favorites) {
        this(context, contacts, favorites, null);
    }

    public ContactListAdapter(Context context, List<AbstractContact> contacts, Group favorites, List<Group> groups) {
        this.context = context;
        // A null or empty group list adds no Groups header.
        if (groups != null && !groups.isEmpty()) {
            items.add(context.getString(R.string.groups));
            items.addAll(groups);
        }
        // Favorites are matched by id, so a contact counts as a favorite even if the Group holds a
        // different object for it.
        Set<String> favoriteIds = new HashSet<String>();
        if (favorites != null) {
            for (AbstractContact favorite : favorites.getContacts()) {
                favoriteIds.add(favorite.getId());
            }
        }
        ArrayList<AbstractContact> first = new ArrayList<AbstractContact>();
        ArrayList<AbstractContact> others = new ArrayList<AbstractContact>();
        // Each contact goes to exactly one section and keeps its input order: contacts A, B, C
        // with B a favorite give Favorites, B, Buddies, A, C.
        for (AbstractContact contact : contacts) {
            (favoriteIds.contains(contact.getId()) ? first : others).add(contact);
        }
        if (!first.isEmpty()) {
            items.add(context.getString(R.string.favorites));
            items.addAll(first);
        }
        if (!others.isEmpty()) {
            items.add(context.getString(R.string.buddies));
            items.addAll(others);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Items have no id of their own, so the position serves as the id.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof String ? TYPE_HEADER : TYPE_CONTACT;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only header rows are disabled, so ListView ignores taps on them.
        return getItemViewType(position) == TYPE_CONTACT;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = items.get(position);
        if (item instanceof String) {
            // The cast holds because a recycled view of the header type is always a TextView built
            // below.
            TextView header = (TextView) convertView;
            if (header == null) {
                header = new TextView(context);
                // Converts 8 dp to pixels: at density 2.0 this gives 16 px on three sides and 8 px
                // at the bottom.
                int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
                header.setPadding(padding, padding, padding, padding / 2);
                header.setTypeface(Typeface.DEFAULT_BOLD);
            }
            header.setText((String) item);
            return header;
        }
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.xmpp_participant_item, parent, false);
        // A group uses the same row layout as a contact, but shows its name and never a presence
        // icon.
        boolean group = item instanceof Group;
        ((TextView) row.findViewById(R.id.participant_name)).setText(
                group ? ((Group) item).getName() : ((AbstractContact) item).getDisplayName());
        ((CheckBox) row.findViewById(R.id.participant_check)).setVisibility(View.GONE);
        ImageView presence = (ImageView) row.findViewById(R.id.participant_presence);
        XMPPContact buddy = group ? null : buddyOf((AbstractContact) item);
        // Both branches set the visibility, because a recycled row may still carry the previous
        // item's icon.
        if (buddy != null) {
            presence.setVisibility(View.VISIBLE);
            presence.setImageResource(ParticipantData.getXMPPStatusResId(buddy));
        } else {
            // INVISIBLE keeps the icon's space, so rows without presence keep the same layout as
            // rows with it.
            presence.setVisibility(View.INVISIBLE);
        }
        return row;
    }

    /** The roster buddy behind a contact (an entry's first JID), or null. */
    private static XMPPContact buddyOf(AbstractContact contact) {
        if (contact instanceof XMPPContact) {
            return (XMPPContact) contact;
        }
        // An address-book entry shows the presence of the roster buddy at its first JID. An entry
        // without JIDs gets no icon, and neither does one whose lookup returns null.
        if (contact instanceof ExtendedContact && !((ExtendedContact) contact).getJidList().isEmpty()) {
            return ClientCommonApplication.getInstance().getXmppContactManager()
                    .findContactByXmppUri(((ExtendedContact) contact).getJidList().get(0));
        }
        return null;
    }
}
