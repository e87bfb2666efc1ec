package com.welmelin.android.common.util;

/**
 * An id of the form "user@domain" split into its user part and its domain.
 */
public class UsernameDomainItem {

    private final String username;
    private final String domain;

    /**
     * Splits the id at its first '@'; without one (or with nothing after it) there is no domain.
     */
    public UsernameDomainItem(String id) {
        int at = id.indexOf('@');
        if (at < 0) {
            username = id;
            domain = "";
        } else {
            username = id.substring(0, at);
            domain = id.substring(at + 1);
        }
    }

    /**
     * The part before the '@', or the whole id.
     */
    public String getUsername() {
        return username;
    }

    /**
     * True when the id names a domain after its '@'.
     */
    public boolean hasDomain() {
        return domain.length() > 0;
    }
}
