package com.belrito.android.common.contacts.avatars;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.widget.ImageView;

import com.belrito.android.utils.Log;

import java.io.InputStream;

/**
 * The avatars of phone-book contacts: the photo the device's phone book keeps for a number.
 */
public class ContactAvatarManager {

	private static final String TAG = Log.getTagClient(ContactAvatarManager.class);

	private final Context context;

	public ContactAvatarManager(Context context) {
		this.context = context.getApplicationContext();
	}

	/**
	 * Shows the phone-book photo of the contact with this number in the view; the default
	 * picture when the number has no contact, the contact no photo, or the phone book can't be
	 * read.
	 */
	public void displayImage(String number, ImageView view) {
		Bitmap photo = TextUtils.isEmpty(number) ? null : loadPhoto(number);
		if (photo != null) {
			view.setImageBitmap(photo);
		} else {
			view.setImageDrawable(AvatarUtils.getDefaultAvatarImage());
		}
	}

	private Bitmap loadPhoto(String number) {
		ContentResolver resolver = context.getContentResolver();
		try {
			Cursor cursor = resolver.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
					new String[] {PhoneLookup._ID}, null, null, null);
			if (cursor == null) {
				return null;
			}
			long id;
			try {
				if (!cursor.moveToFirst()) {
					return null;
				}
				id = cursor.getLong(0);
			} finally {
				cursor.close();
			}
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(resolver,
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
			if (in == null) {
				return null;
			}
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "no phone-book photo for " + number, e);
			return null;
		}
	}
}
