/*
 * Backs a two-line list of contact search results. Each row is a recycled or newly inflated
 * simple_list_item_2: its top line shows the display name run through highlight, so the search
 * text appears bold, and its bottom line shows the default number or a "no number" string.
 * highlight is static, so RoomListAdapter uses it too.
 */
package com.belrito.android.common.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.Locale;

import org.belrito.android.R;

/**
 * The phone-book and directory contacts found by a search: each row shows the name, with the
 * searched text in bold, and the contact's default number. Items are ContactInfo.
 */
public class DirectoryListAdapter extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<ContactInfo> contacts;
    private final String searchStr;

    /**
     * @param contacts the contacts, or null for none
     */
    public DirectoryListAdapter(Activity activity, ArrayList<ContactInfo> contacts, String searchStr) {
        this.activity = activity;
        // A null list becomes an empty one, so getCount returns 0 instead of throwing.
        this.contacts = contacts == null ? new ArrayList<ContactInfo>() : contacts;
        this.searchStr = searchStr;
    }

    @Override
    public int getCount() {
        return contacts.size();
    }

    @Override
    public Object getItem(int position) {
        return contacts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row already has both TextViews, so it is inflated only when the list has none
        // to give back.
        View row = convertView != null ? convertView
                : activity.getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
        ContactInfo contact = contacts.get(position);
        ((TextView) row.findViewById(android.R.id.text1)).setText(highlight(contact.getDisplayName(), searchStr));
        // A null or empty number shows the no_number string instead of a blank line.
        String number = contact.getDefaultNumber();
        ((TextView) row.findViewById(android.R.id.text2))
                .setText(TextUtils.isEmpty(number) ? activity.getString(R.string.no_number) : number);
        return row;
    }

    /**
     * The text with the first occurrence of the filter (ignoring case) in bold.
     */
    public static CharSequence highlight(String text, String filter) {
        // A contact without a name gets an empty row title rather than a null.
        if (text == null) {
            return "";
        }
        // The match is found on lowercased copies of both strings, using the default locale. For
        // example, text "Anna Smith" with filter "sm" gives "anna smith".indexOf("sm") = 5.
        int start = TextUtils.isEmpty(filter) ? -1
                : text.toLowerCase(Locale.getDefault()).indexOf(filter.toLowerCase(Locale.getDefault()));
        // An empty filter or no match yields the plain text with no span.
        if (start < 0) {
            return text;
        }
        SpannableString spannable = new SpannableString(text);
        // The span runs from start for filter.length() characters, so in the example above
        // characters 5 to 7 ("Sm") are bold.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), start, start + filter.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }
}
