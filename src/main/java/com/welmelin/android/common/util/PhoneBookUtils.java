package com.welmelin.android.common.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.belrito.android.utils.Log;

/**
 * Hands contacts to the device's own phone book.
 */
public final class PhoneBookUtils {

    private static final String TAG = Log.getTagClient(PhoneBookUtils.class);

    private PhoneBookUtils() {
    }

    /**
     * Opens the phone book's "new contact" screen filled with the values given; empty or null
     * ones are left out. Nothing happens when the device has no phone book.
     */
    public static void addToNativePhonebook(Activity activity, String number, String name, String email) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        if (!TextUtils.isEmpty(number)) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        }
        if (!TextUtils.isEmpty(name)) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
        }
        if (!TextUtils.isEmpty(email)) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        }
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "no phone book to add the contact to", e);
        }
    }
}
