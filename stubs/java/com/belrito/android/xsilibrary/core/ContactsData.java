/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * the contacts a search shows, from the phone book and the enterprise directory.
 */
package com.belrito.android.xsilibrary.core;

import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;

/**
 * Holds the phone-book matches and the enterprise directory matches of the current search.
 */
public class ContactsData {

    private ArrayList<ContactInfo> localContacts = new ArrayList<ContactInfo>();
    private ArrayList<ContactInfo> enterpriseContacts = new ArrayList<ContactInfo>();

    /** The phone-book contacts, then the directory contacts, in a new list. */
    public ArrayList<ContactInfo> getAllContacts() {
        ArrayList<ContactInfo> all = new ArrayList<ContactInfo>(localContacts);
        all.addAll(enterpriseContacts);
        return all;
    }

    public void clearEnterpriseContacts() {
        enterpriseContacts = new ArrayList<ContactInfo>();
    }

    public void setLocalContacts(ArrayList<ContactInfo> contacts) {
        localContacts = contacts != null ? contacts : new ArrayList<ContactInfo>();
    }

    public void setEnterpriseContacts(ArrayList<ContactInfo> contacts) {
        enterpriseContacts = contacts != null ? contacts : new ArrayList<ContactInfo>();
    }
}
