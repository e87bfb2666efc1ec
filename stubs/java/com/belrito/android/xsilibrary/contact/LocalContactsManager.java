/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * reads the device's phone book through ContactsContract.
 */
package com.belrito.android.xsilibrary.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The device's phone book, read through the contacts provider: the phone numbers of the contacts
 * whose name contains a filter (Phone.CONTENT_URI) and the name that goes with a number
 * (PhoneLookup.CONTENT_FILTER_URI).
 */
public class LocalContactsManager {

    private static LocalContactsManager instance;

    private final Context context;

    private LocalContactsManager(Context context) {
        this.context = context;
    }

    public static synchronized LocalContactsManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new LocalContactsManager(app);
        }
        return instance;
    }

    /**
     * The phone-book contacts whose display name contains filter (all of them for an empty
     * filter), sorted by name, one entry per contact with its mobile and its first other number.
     */
    public ArrayList<ContactInfo> populateLocalContacts(String filter) {
        String selection = null;
        String[] args = null;
        if (filter != null && filter.length() > 0) {
            selection = Phone.DISPLAY_NAME + " LIKE ?";
            args = new String[] {"%" + filter + "%"};
        }
        Map<Long, String[]> contacts = new LinkedHashMap<Long, String[]>();
        Cursor cursor = resolver().query(Phone.CONTENT_URI,
                new String[] {Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE}, selection, args,
                Phone.DISPLAY_NAME + " ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    String[] fields = contacts.get(cursor.getLong(0));
                    if (fields == null) {
                        fields = new String[] {cursor.getString(1), null, null};
                        contacts.put(cursor.getLong(0), fields);
                    }
                    int slot = cursor.getInt(3) == Phone.TYPE_MOBILE ? 2 : 1;
                    if (fields[slot] == null) {
                        fields[slot] = cursor.getString(2);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        ArrayList<ContactInfo> result = new ArrayList<ContactInfo>();
        for (String[] fields : contacts.values()) {
            result.add(new ContactInfo(fields[0], fields[1], null, fields[2], null, null, false, true));
        }
        return result;
    }

    /**
     * The display name of the phone-book contact with this number, or null when there is none.
     */
    public String getContactNameByPhone(String phone) {
        if (phone == null || phone.length() == 0) {
            return null;
        }
        Cursor cursor = resolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phone)),
                new String[] {PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private ContentResolver resolver() {
        return context.getContentResolver();
    }
}
