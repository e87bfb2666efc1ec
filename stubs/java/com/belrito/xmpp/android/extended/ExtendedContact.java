/*
 * Stand-in for the maker's XMPP library (not available here): an entry of the address book kept
 * on the server (a roster entry with the numbers of its vCard).
 */
package com.belrito.xmpp.android.extended;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.util.ArrayList;

/**
 * An address-book entry: a numeric id, a name, the contact's JIDs and phone numbers.
 */
public class ExtendedContact extends AbstractContact {

    final int id;
    private final String displayName;
    private final ArrayList<String> jidList;
    private final ArrayList<Communication> numbers;

    public ExtendedContact(int id, String displayName, ArrayList<String> jidList,
            ArrayList<Communication> numbers) {
        this.id = id;
        this.displayName = displayName;
        this.jidList = jidList;
        this.numbers = numbers;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    /**
     * The entry's number as text; Addressbook.getContactById takes it back as an int.
     */
    @Override
    public String getId() {
        return String.valueOf(id);
    }

    /**
     * The first dialable number, or an empty string.
     */
    @Override
    public String getSipUri() {
        return numbers.isEmpty() ? "" : numbers.get(0).getNumberToBeDialed();
    }

    /**
     * The contact's bare JIDs; empty for an entry without instant messaging.
     */
    public ArrayList<String> getJidList() {
        return jidList;
    }

    /**
     * The contact's phone numbers.
     */
    public ArrayList<Communication> getAllNumbers() {
        return numbers;
    }
}
