/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * the answer of an enterprise directory search.
 */
package com.belrito.android.xsilibrary.contact;

import com.belrito.android.xsilibrary.exception.XsiException;

import java.util.ArrayList;

/**
 * Told the result of {@link DirectoryContactsManager#handleDirectorySearch}; called from a worker
 * thread.
 */
public interface DirectoryContactsSearchListener {

    /** The directory entries that match query. */
    void onSearchCompleted(ArrayList<ContactInfo> result, String query);

    /** The search request failed. */
    void onSearchFailed(XsiException e);
}
