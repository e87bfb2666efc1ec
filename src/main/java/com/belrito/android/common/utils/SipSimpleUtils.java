package com.belrito.android.common.utils;

import com.belrito.android.common.configuration.UCConfiguration;
import com.welmelin.android.common.util.ContactUtils;

import org.belrito.common.application.ClientCommonApplication;

/**
 * Shortens SIP URIs for display.
 */
public final class SipSimpleUtils {

    private SipSimpleUtils() {
    }

    /**
     * Drops the scheme, URI parameters and the user's own SIP domain, keeping any other domain:
     * "sip:2001@home.org;user=phone" gives "2001" for a user of home.org, "sip:bob@other.org"
     * gives "bob@other.org". Null gives "".
     */
    public static String partialStripSipUri(String uri) {
        String user = ContactUtils.getContactIndenty(uri);
        int at = uri != null ? uri.indexOf('@') : -1;
        if (at < 0) {
            return user;
        }
        String domain = uri.substring(at + 1).replaceAll("[;>].*$", "");
        UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
        if (domain.isEmpty() || configuration != null && domain.equalsIgnoreCase(configuration.getDomain())) {
            return user;
        }
        return user + "@" + domain;
    }
}
