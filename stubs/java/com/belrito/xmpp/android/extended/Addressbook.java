/*
 * Stand-in for the maker's XMPP library (not available here): the extended address book, kept on
 * the XMPP server with Smack as roster entries and roster groups; numbers come from the contacts'
 * vCards and from the entries' own fields, which the server keeps in the user's private XML storage
 * (with the entries that have no chat address).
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
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.DefaultPrivateData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The user's address book: one entry per roster contact, with the numbers of its stored fields,
 * one per stored entry without a chat address, one group per roster group. Edits are made
 * locally (updateGroup, removeGroup) and sent to the server with saveGroup/deleteGroup; entries
 * are stored with addContact and removed with removeContact.
 */
public class Addressbook {

    /** Id that marks a group not stored yet. */
    public static final int NEW_GROUP_ID = -101;

    /** The roster group that holds the favorites. */
    public static final String FAVORITES = "Favorites";

    /** Element and namespace of the entries' fields in the private XML storage. */
    public static final String ENTRIES_ELEMENT = "addressbook";
    public static final String ENTRIES_NAMESPACE = "belrito:addressbook";
    /** The fields of a stored entry, each kept as "e<n>-<field>". */
    private static final String[] FIELDS = {"jid", "name", "home", "conference", "pin1", "pin2", "web",
            "isconference"};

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
     * Rebuilds the book from the roster of the connection, the contacts' vCards (by bare JID;
     * missing ones give no numbers) and the entries stored on the server. A null connection
     * empties it.
     */
    public void load(Connection connection, Map<String, ContactVCard> vCards) {
        // Read before the book is locked, so no one waits for the server.
        Map<String, Map<String, String>> stored = new HashMap<String, Map<String, String>>();
        try {
            if (connection != null) {
                stored = readEntries(connection);
            }
        } catch (XMPPException | IllegalStateException e) {
            // Unreadable (or signed out meanwhile): the book holds the roster alone.
        }
        load(connection, vCards, stored);
    }

    private synchronized void load(Connection connection, Map<String, ContactVCard> vCards,
            Map<String, Map<String, String>> stored) {
        this.connection = connection;
        this.roster = connection == null ? null : connection.getRoster();
        contacts.clear();
        groups.clear();
        serverNames.clear();
        if (roster == null) {
            return;
        }
        Map<String, Map<String, String>> storedByJid = new HashMap<String, Map<String, String>>();
        for (Map<String, String> fields : stored.values()) {
            if (fields.containsKey("jid")) {
                storedByJid.put(fields.get("jid"), fields);
            }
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
            addNumbers(storedByJid.get(jid), numbers);
            String name = entry.getName();
            if (name == null || name.length() == 0) {
                name = StringUtils.parseName(jid);
            }
            ExtendedContact contact = new ExtendedContact(idFor(contactIds, jid), name, jids, numbers);
            contacts.add(contact);
            byJid.put(jid, contact);
        }
        for (Map.Entry<String, Map<String, String>> entry : stored.entrySet()) {
            Map<String, String> fields = entry.getValue();
            if (!fields.containsKey("jid")) {
                ArrayList<Communication> numbers = new ArrayList<Communication>();
                addNumbers(fields, numbers);
                contacts.add(new ExtendedContact(idFor(contactIds, entry.getKey()), fields.get("name"),
                        new ArrayList<String>(), numbers));
            }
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

    private static void addNumbers(Map<String, String> fields, ArrayList<Communication> numbers) {
        if (fields != null) {
            for (String field : new String[] {"home", "conference"}) {
                if (fields.containsKey(field)) {
                    numbers.add(new Communication(fields.get(field)));
                }
            }
        }
    }

    /**
     * The stored entries by key ("e<n>"), each with its non-empty fields. Blocks until the server
     * answered.
     */
    private static Map<String, Map<String, String>> readEntries(Connection c) throws XMPPException {
        Map<String, Map<String, String>> entries = new HashMap<String, Map<String, String>>();
        DefaultPrivateData data = (DefaultPrivateData) new PrivateDataManager(c).getPrivateData(ENTRIES_ELEMENT,
                ENTRIES_NAMESPACE);
        for (Iterator<String> names = data.getNames(); names.hasNext();) {
            String name = names.next();
            int dash = name.indexOf('-');
            if (dash > 0) {
                String key = name.substring(0, dash);
                if (!entries.containsKey(key)) {
                    entries.put(key, new HashMap<String, String>());
                }
                entries.get(key).put(name.substring(dash + 1), data.getValue(name));
            }
        }
        return entries;
    }

    /**
     * Stores an entry's fields on the server (empty ones left out): chat address, name, home and
     * conference numbers, the PINs, web URL and conference flag. Blocks until the server answered;
     * load() reads it back.
     */
    public void addContact(String jid, String name, String homePhone, String conferencePhone, String pin1,
            String pin2, String webUrl, boolean conference) throws XMPPException {
        String[] values = {jid, name, homePhone, conferencePhone, pin1, pin2, webUrl, conference ? "true" : null};
        Connection c = connected();
        Map<String, Map<String, String>> entries = readEntries(c);
        int n = 1;
        while (entries.containsKey("e" + n)) {
            n++;
        }
        Map<String, String> fields = new HashMap<String, String>();
        for (int i = 0; i < FIELDS.length; i++) {
            if (values[i] != null && values[i].length() > 0) {
                fields.put(FIELDS[i], values[i]);
            }
        }
        entries.put("e" + n, fields);
        storeEntries(c, entries);
    }

    /**
     * Removes an entry: its roster entry and its stored fields leave the server, and it leaves the
     * book. Blocks until the server answered.
     */
    public void removeContact(ExtendedContact contact) throws XMPPException {
        Connection c = connected();
        Map<String, Map<String, String>> entries = readEntries(c);
        for (Iterator<Map.Entry<String, Map<String, String>>> it = entries.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Map<String, String>> entry = it.next();
            String jid = entry.getValue().get("jid");
            synchronized (this) {
                if (jid == null ? Integer.valueOf(contact.id).equals(contactIds.get(entry.getKey()))
                        : contact.getJidList().contains(jid)) {
                    it.remove();
                }
            }
        }
        for (String jid : contact.getJidList()) {
            RosterEntry entry = c.getRoster().getEntry(jid);
            if (entry != null) {
                c.getRoster().removeEntry(entry);
            }
        }
        storeEntries(c, entries);
        synchronized (this) {
            contacts.remove(getContactById(contact.id));
        }
    }

    private synchronized Connection connected() throws XMPPException {
        if (connection == null) {
            throw new XMPPException("not connected");
        }
        return connection;
    }

    private static void storeEntries(Connection c, Map<String, Map<String, String>> entries)
            throws XMPPException {
        DefaultPrivateData data = new DefaultPrivateData(ENTRIES_ELEMENT, ENTRIES_NAMESPACE);
        for (Map.Entry<String, Map<String, String>> entry : entries.entrySet()) {
            for (Map.Entry<String, String> field : entry.getValue().entrySet()) {
                // The storage writes values as they are; the server hands them back unescaped.
                data.setValue(entry.getKey() + "-" + field.getKey(), StringUtils.escapeForXML(field.getValue()));
            }
        }
        new PrivateDataManager(c).setPrivateData(data);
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
     * The groups, the favorites aside, in a new list.
     */
    public synchronized List<Group> getGroups() {
        List<Group> found = new ArrayList<Group>(groups);
        found.remove(findGroupByName(FAVORITES));
        return found;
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
