package com.welmelin.android.common.util;

import android.telephony.PhoneNumberUtils;

/**
 * String helpers of the app (not Smack's class of the same name).
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True when s is null or has no characters.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True when both name the same phone number: a "sip:"/"tel:" scheme, an "@domain" part and
     * separators are ignored, and the numbers are compared the way the phone compares them
     * (matching trailing digits, so "+1 555 0100 201" matches "5550100201"). Null or empty never
     * matches.
     */
    public static boolean isPhoneMatch(String first, String second) {
        String a = ContactUtils.getContactIndenty(first);
        String b = ContactUtils.getContactIndenty(second);
        return !isEmpty(a) && !isEmpty(b) && PhoneNumberUtils.compare(a, b);
    }

    /**
     * True when s has the form of an e-mail address or bare JID: "local@domain.part", without
     * spaces; the domain may be a single label such as "localhost".
     */
    public static boolean isMatchEMail(String s) {
        return s != null && s.matches("[A-Za-z0-9._%+\\-=#$^&*]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)*");
    }

    /**
     * True when s has the form of a SIP URI: an optional "sip:"/"sips:" scheme, a user part, '@'
     * and a host, with an optional port and ";parameters".
     */
    public static boolean isMatchSipUri(String s) {
        return s != null && s.matches("(?i)(sips?:)?[A-Za-z0-9._%+\\-=#$^&*!~]+@[A-Za-z0-9.\\-]+(:[0-9]+)?(;[^\\s]*)?");
    }
}
