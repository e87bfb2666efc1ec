/*
 * Stand-in for the device's phone book (the contacts provider, authority
 * ContactsContract.AUTHORITY), which the Android host here doesn't have: a plain ContentProvider
 * answering the ContactsContract queries that LocalContactsManager and ContactAvatarManager make,
 * from the data file stubs/resources/com/belrito/android/phonebook/phonebook.txt. Tests register it
 * with Robolectric for the contacts authority.
 */
package com.belrito.android.phonebook;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.PhoneNumberUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Answers two queries: the phone numbers (Phone.CONTENT_URI) whose display name is LIKE the one
 * selection argument, sorted by name, and the contacts whose number matches the last segment of
 * a PhoneLookup.CONTENT_FILTER_URI. The columns asked for are filled from the data file; others
 * are null. Nothing is written and no photos are kept.
 */
public class PhoneBookProvider extends ContentProvider {

	private static final String DATA = "/com/belrito/android/phonebook/phonebook.txt";

	/** The rows of the data file: id, name, number, type. */
	private final List<String[]> rows = new ArrayList<String[]>();

	@Override
	public boolean onCreate() {
		try (BufferedReader in = new BufferedReader(new InputStreamReader(
				PhoneBookProvider.class.getResourceAsStream(DATA), StandardCharsets.UTF_8))) {
			String line;
			while ((line = in.readLine()) != null) {
				if (!line.trim().isEmpty() && !line.startsWith("#")) {
					rows.add(line.split("\\|", -1));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(DATA, e);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String[]> found = new ArrayList<String[]>();
		String path = uri.getPath();
		if (path.startsWith(Phone.CONTENT_URI.getPath())) {
			String filter = selectionArgs != null && selectionArgs.length > 0
					? selectionArgs[0].replace("%", "").toLowerCase(Locale.ROOT) : "";
			for (String[] row : rows) {
				if (row[1].toLowerCase(Locale.ROOT).contains(filter)) {
					found.add(row);
				}
			}
			Collections.sort(found, (a, b) -> a[1].compareToIgnoreCase(b[1]));
		} else if (path.startsWith(PhoneLookup.CONTENT_FILTER_URI.getPath())) {
			String number = uri.getLastPathSegment();
			for (String[] row : rows) {
				if (PhoneNumberUtils.compare(row[2], number)) {
					found.add(row);
					break;
				}
			}
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		for (String[] row : found) {
			Object[] values = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				values[i] = column(row, projection[i]);
			}
			cursor.addRow(values);
		}
		return cursor;
	}

	private static Object column(String[] row, String name) {
		if (Phone.CONTACT_ID.equals(name) || ContactsContract.Contacts._ID.equals(name)) {
			return Long.parseLong(row[0]);
		} else if (Phone.DISPLAY_NAME.equals(name) || PhoneLookup.DISPLAY_NAME.equals(name)) {
			return row[1];
		} else if (Phone.NUMBER.equals(name) || PhoneLookup.NUMBER.equals(name)) {
			return row[2];
		} else if (Phone.TYPE.equals(name)) {
			return Integer.parseInt(row[3]);
		}
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("the phone book stand-in is read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the phone book stand-in is read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the phone book stand-in is read-only");
	}
}
