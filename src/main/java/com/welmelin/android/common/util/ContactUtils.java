package com.welmelin.android.common.util;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import com.belrito.android.common.configuration.UCBuildTimeProperties;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Helpers for the addresses of contacts: SIP URIs, the user part of an address and the name the
 * enterprise directory gives a number.
 */
public final class ContactUtils {

    private static final String TAG = Log.getTagClient(ContactUtils.class);

    private ContactUtils() {
    }

    /**
     * The SIP URI to call: a "sip:" URI is kept, "user@host" gains the scheme, and a number or
     * user name gets the user's SIP domain (or the build's default contact domain), e.g. "201"
     * gives "sip:201@example.org". Separators of a phone number are dropped.
     */
    public static String createSipUriWithDefaultDomain(Context context, String address) {
        if (address == null) {
            return null;
        }
        String uri = address.trim();
        if (uri.regionMatches(true, 0, "sip:", 0, 4) || uri.regionMatches(true, 0, "sips:", 0, 5)) {
            return uri;
        }
        if (uri.regionMatches(true, 0, "tel:", 0, 4)) {
            uri = uri.substring(4);
        }
        if (uri.indexOf('@') >= 0) {
            return "sip:" + uri;
        }
        if (PhoneNumberUtils.isGlobalPhoneNumber(PhoneNumberUtils.stripSeparators(uri))) {
            uri = PhoneNumberUtils.stripSeparators(uri);
        }
        UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
        String domain = configuration != null && !TextUtils.isEmpty(configuration.getDomain())
                ? configuration.getDomain() : UCBuildTimeProperties.DEFAULT_CONTACT_DOMAIN;
        return "sip:" + uri + "@" + domain;
    }

    /**
     * The user part of an address: "&lt;sip:201@example.org;user=phone&gt;" gives "201", a plain
     * number stays as it is. Null gives "".
     */
    public static String getContactIndenty(String uri) {
        if (uri == null) {
            return "";
        }
        String user = uri.trim();
        if (user.startsWith("<") && user.endsWith(">")) {
            user = user.substring(1, user.length() - 1);
        }
        int colon = user.indexOf(':');
        if (colon >= 0 && (user.indexOf('@') < 0 || colon < user.indexOf('@'))) {
            user = user.substring(colon + 1);
        }
        int end = user.length();
        for (char stop : new char[] { '@', '/', ';' }) {
            int at = user.indexOf(stop);
            if (at >= 0 && at < end) {
                end = at;
            }
        }
        return user.substring(0, end);
    }

    /**
     * The display name of the enterprise directory entry with exactly this number, or null when
     * there is none or the directory can't be reached. It blocks on the Xsi server: call it off
     * the main thread.
     */
    public static String getNameByNumberFromXsiDirectory(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }
        try {
            for (ContactInfo contact : ClientCommonApplication.getInstance().getXsiRequestManager()
                    .searchEnterpriseDirectoryRequest(number, true)) {
                if (!TextUtils.isEmpty(contact.getDisplayName())) {
                    return contact.getDisplayName();
                }
            }
        } catch (XsiException e) {
            Log.e(TAG, "directory look-up failed", e);
        }
        return null;
    }
}
