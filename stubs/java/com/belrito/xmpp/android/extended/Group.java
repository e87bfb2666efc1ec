/*
 * Stand-in for the maker's XMPP library (not available here): a group of the address book kept
 * on the server as a roster group.
 */
package com.belrito.xmpp.android.extended;

import com.belrito.xmpp.android.core.contacts.AbstractContact;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A named group of address-book entries. Two groups are equal when id, name and members match.
 */
public class Group {

    private int id;
    private String name;
    private List<AbstractContact> contacts = new ArrayList<AbstractContact>();

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AbstractContact> getContacts() {
        return contacts;
    }

    public void setContacts(ArrayList<AbstractContact> contacts) {
        this.contacts = contacts;
    }

    private Set<String> memberIds() {
        Set<String> ids = new HashSet<String>();
        for (AbstractContact c : contacts) {
            if (c != null) {
                ids.add(c.getId());
            }
        }
        return ids;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Group)) {
            return false;
        }
        Group other = (Group) o;
        return id == other.id && (name == null ? other.name == null : name.equals(other.name))
                && memberIds().equals(other.memberIds());
    }

    @Override
    public int hashCode() {
        return 31 * id + (name == null ? 0 : name.hashCode());
    }
}
