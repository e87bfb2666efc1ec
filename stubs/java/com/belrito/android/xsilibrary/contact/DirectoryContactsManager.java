/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * searches the enterprise directory in the background, with an optional cache.
 */
package com.belrito.android.xsilibrary.contact;

import com.belrito.android.xsilibrary.XsiRequestManager;
import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs enterprise directory searches off the caller's thread and answers through a
 * {@link DirectoryContactsSearchListener}. With the cache on, a query already answered is answered
 * again from memory until {@link #clear()}.
 */
public class DirectoryContactsManager {

    private static final DirectoryContactsManager INSTANCE = new DirectoryContactsManager();

    private final Map<String, ArrayList<ContactInfo>> cache = new HashMap<String, ArrayList<ContactInfo>>();

    public static DirectoryContactsManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts a search for query (names and numbers containing it, or equal to it when exactMatch)
     * and returns true; the listener gets the result later, from a worker thread. An empty query
     * starts nothing and returns false.
     */
    public boolean handleDirectorySearch(final String query, final DirectoryContactsSearchListener listener,
            final XsiRequestManager xsiRequestManager, final boolean exactMatch, final boolean useXsiCache) {
        if (query == null || query.trim().length() == 0) {
            return false;
        }
        final String key = (exactMatch ? "=" : "~") + query.trim().toLowerCase();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<ContactInfo> result = useXsiCache ? cached(key) : null;
                if (result == null) {
                    try {
                        result = xsiRequestManager.searchEnterpriseDirectoryRequest(query, exactMatch);
                    } catch (XsiException e) {
                        listener.onSearchFailed(e);
                        return;
                    }
                    if (useXsiCache) {
                        synchronized (cache) {
                            cache.put(key, result);
                        }
                    }
                }
                listener.onSearchCompleted(new ArrayList<ContactInfo>(result), query);
            }
        }).start();
        return true;
    }

    private ArrayList<ContactInfo> cached(String key) {
        synchronized (cache) {
            return cache.get(key);
        }
    }

    /** Forgets every cached search result (at sign-out). */
    public void clear() {
        synchronized (cache) {
            cache.clear();
        }
    }
}
