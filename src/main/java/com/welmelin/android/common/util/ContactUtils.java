package com.welmelin.android.common.util;

/**
 * Helpers for contact addresses.
 */
public final class ContactUtils {

    private ContactUtils() {
    }

    /**
     * The identity of a contact address: the user part (a number or a name) without a
     * "sip:"/"sips:"/"tel:"/"xmpp:" scheme, "@domain", "/resource" or ";parameters". Null gives null.
     */
    public static String getContactIndenty(String uri) {
        if (uri == null) {
            return null;
        }
        String s = uri.trim();
        for (String scheme : new String[] {"sip:", "sips:", "tel:", "xmpp:"}) {
            if (s.regionMatches(true, 0, scheme, 0, scheme.length())) {
                s = s.substring(scheme.length());
                break;
            }
        }
        int end = s.length();
        for (char stop : new char[] {'@', '/', ';'}) {
            int at = s.indexOf(stop);
            if (at >= 0 && at < end) {
                end = at;
            }
        }
        return s.substring(0, end);
    }
}
