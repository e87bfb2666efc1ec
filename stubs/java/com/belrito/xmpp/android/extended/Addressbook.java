/*
 * Stand-in for the maker's XMPP library (not available here): the extended address book, kept on
 * the XMPP server with Smack as roster entries and roster groups; numbers come from the contacts'
 * vCards.
 */
package com.belrito.xmpp.android.extended;

import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.contacts.ContactVCard;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user's address book: one entry per roster contact, one group per roster group. Edits are
 * made locally (updateGroup, removeGroup) and sent to the server with saveGroup/deleteGroup.
 */
public class Addressbook {

    /** Id that marks a group not stored yet. */
    public static final int NEW_GROUP_ID = -101;

    /** The roster group that holds the favorites. */
    public static final String FAVORITES = "Favorites";

    private Connection connection;
    private Roster roster;
    private final ArrayList<ExtendedContact> contacts = new ArrayList<ExtendedContact>();
    private final ArrayList<Group> groups = new ArrayList<Group>();
    /** Ids stay the same for a JID or group name across reloads. */
    private final Map<String, Integer> contactIds = new HashMap<String, Integer>();
    private final Map<String, Integer> groupIds = new HashMap<String, Integer>();
    /** Name of each group as the server has it, by group id. */
    private final Map<Integer, String> serverNames = new HashMap<Integer, String>();
    private int nextId = 1;

    /**
     * Rebuilds the book from the roster of the connection and the contacts' vCards (by bare JID;
     * missing ones give no numbers). A null connection empties it.
     */
    public synchronized void load(Connection connection, Map<String, ContactVCard> vCards) {
        this.connection = connection;
        this.roster = connection == null ? null : connection.getRoster();
        contacts.clear();
        groups.clear();
        serverNames.clear();
        if (roster == null) {
            return;
        }
        Map<String, ExtendedContact> byJid = new HashMap<String, ExtendedContact>();
        for (RosterEntry listed : roster.getEntries()) {
            // getEntries() may hold an entry as first seen; getEntry() has the latest.
            RosterEntry entry = roster.getEntry(listed.getUser());
            String jid = entry.getUser();
            ArrayList<String> jids = new ArrayList<String>();
            jids.add(jid);
            ArrayList<Communication> numbers = new ArrayList<Communication>();
            ContactVCard vCard = vCards.get(jid);
            if (vCard != null) {
                for (String[] number : vCard.getNumbers()) {
                    numbers.add(new Communication(number[1]));
                }
            }
            String name = entry.getName();
            if (name == null || name.length() == 0) {
                name = StringUtils.parseName(jid);
            }
            ExtendedContact contact = new ExtendedContact(idFor(contactIds, jid), name, jids, numbers);
            contacts.add(contact);
            byJid.put(jid, contact);
        }
        for (RosterGroup rosterGroup : roster.getGroups()) {
            Group group = new Group();
            group.setId(idFor(groupIds, rosterGroup.getName()));
            group.setName(rosterGroup.getName());
            ArrayList<AbstractContact> members = new ArrayList<AbstractContact>();
            for (RosterEntry entry : rosterGroup.getEntries()) {
                ExtendedContact contact = byJid.get(entry.getUser());
                if (contact != null) {
                    members.add(contact);
                }
            }
            group.setContacts(members);
            groups.add(group);
            serverNames.put(group.getId(), group.getName());
        }
    }

    private int idFor(Map<String, Integer> ids, String key) {
        Integer id = ids.get(key);
        if (id == null) {
            id = nextId++;
            ids.put(key, id);
        }
        return id;
    }

    /**
     * True when the book has been read from the server, so changes can be stored there.
     */
    public synchronized boolean canUploadAddressBook() {
        return roster != null;
    }

    /**
     * All entries (ExtendedContact), in a new list.
     */
    public synchronized List<AbstractContact> getContactList() {
        return new ArrayList<AbstractContact>(contacts);
    }

    /**
     * The entries that have the JID (resource ignored); empty if none.
     */
    public synchronized ArrayList<ExtendedContact> getContactsByJid(String jid) {
        ArrayList<ExtendedContact> found = new ArrayList<ExtendedContact>();
        if (jid != null) {
            String bare = StringUtils.parseBareAddress(jid);
            for (ExtendedContact contact : contacts) {
                if (contact.getJidList().contains(bare)) {
                    found.add(contact);
                }
            }
        }
        return found;
    }

    /**
     * The entry with the id, or null.
     */
    public synchronized ExtendedContact getContactById(int id) {
        for (ExtendedContact contact : contacts) {
            if (contact.id == id) {
                return contact;
            }
        }
        return null;
    }

    /**
     * The favorites group; an empty one when the server has none.
     */
    public synchronized Group getFavorites() {
        Group favorites = findGroupByName(FAVORITES);
        if (favorites == null) {
            favorites = new Group();
            favorites.setId(NEW_GROUP_ID);
            favorites.setName(FAVORITES);
        }
        return favorites;
    }

    /**
     * The group with the name, or null.
     */
    public synchronized Group findGroupByName(String name) {
        for (Group group : groups) {
            if (group.getName().equals(name)) {
                return group;
            }
        }
        return null;
    }

    /**
     * The group with the id, or null.
     */
    public synchronized Group getGroupById(int id) {
        for (Group group : groups) {
            if (group.getId() == id) {
                return group;
            }
        }
        return null;
    }

    /**
     * Adds the group, or replaces the one with its id. A new group (NEW_GROUP_ID) gets an id.
     */
    public synchronized void updateGroup(Group group) {
        if (group.getId() == NEW_GROUP_ID) {
            group.setId(idFor(groupIds, group.getName()));
        }
        Group old = getGroupById(group.getId());
        if (old != null) {
            groups.set(groups.indexOf(old), group);
        } else {
            groups.add(group);
        }
    }

    /**
     * Drops the group from the local book.
     */
    public synchronized void removeGroup(Group group) {
        Group old = getGroupById(group.getId());
        if (old != null) {
            groups.remove(old);
        }
    }

    /**
     * Stores the group on the server: its members are in the roster group of its name, no one
     * else is; on a rename the old name goes. Blocks until the server answered.
     */
    public void saveGroup(Group group) throws XMPPException {
        Connection c;
        String oldName;
        synchronized (this) {
            c = connection;
            oldName = serverNames.get(group.getId());
            // A renamed group keeps its id when the book is read again.
            groupIds.put(group.getName(), group.getId());
        }
        if (c == null) {
            return;
        }
        Set<String> members = new HashSet<String>();
        for (AbstractContact contact : group.getContacts()) {
            if (contact instanceof ExtendedContact && !((ExtendedContact) contact).getJidList().isEmpty()) {
                members.add(((ExtendedContact) contact).getJidList().get(0));
            }
        }
        Roster r = c.getRoster();
        for (RosterEntry listed : r.getEntries()) {
            RosterEntry entry = r.getEntry(listed.getUser());
            Set<String> groups = groupNames(entry);
            Set<String> wanted = new HashSet<String>(groups);
            if (oldName != null) {
                wanted.remove(oldName);
            }
            if (members.contains(entry.getUser())) {
                wanted.add(group.getName());
            } else {
                wanted.remove(group.getName());
            }
            if (!wanted.equals(groups)) {
                setGroups(c, entry, wanted);
            }
        }
        synchronized (this) {
            serverNames.put(group.getId(), group.getName());
        }
    }

    /**
     * Removes the group from the server: its members leave the roster group. Blocks until the
     * server answered.
     */
    public void deleteGroup(Group group) throws XMPPException {
        Connection c;
        String name;
        synchronized (this) {
            c = connection;
            name = serverNames.remove(group.getId());
        }
        if (c == null) {
            return;
        }
        if (name == null) {
            name = group.getName();
        }
        Roster r = c.getRoster();
        for (RosterEntry listed : r.getEntries()) {
            RosterEntry entry = r.getEntry(listed.getUser());
            Set<String> groups = groupNames(entry);
            if (groups.remove(name)) {
                setGroups(c, entry, groups);
            }
        }
    }

    private static Set<String> groupNames(RosterEntry entry) {
        Set<String> names = new HashSet<String>();
        for (RosterGroup g : entry.getGroups()) {
            names.add(g.getName());
        }
        return names;
    }

    /**
     * Puts a roster entry in exactly these groups, in one roster update (one item per update).
     */
    private static void setGroups(Connection c, RosterEntry entry, Set<String> groups)
            throws XMPPException {
        RosterPacket update = new RosterPacket();
        update.setType(IQ.Type.SET);
        RosterPacket.Item item = new RosterPacket.Item(entry.getUser(), entry.getName());
        for (String name : groups) {
            item.addGroupName(name);
        }
        update.addRosterItem(item);
        PacketCollector collector = c.createPacketCollector(new PacketIDFilter(update.getPacketID()));
        c.sendPacket(update);
        IQ response = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
        collector.cancel();
        if (response == null) {
            throw new XMPPException("no answer to the roster update of " + entry.getUser());
        }
        if (response.getType() == IQ.Type.ERROR) {
            throw new XMPPException(response.getError());
        }
    }
}
