package com.belrito.android.xmpp;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.belrito.android.common.listener.OnContactChangedEventListener;
import com.belrito.android.utils.Log;
import com.belrito.xmpp.android.core.contacts.AbstractContact;
import com.belrito.xmpp.android.core.contacts.ContactVCard;
import com.belrito.xmpp.android.extended.Addressbook;
import com.belrito.xmpp.android.extended.Communication;
import com.belrito.xmpp.android.extended.ExtendedContact;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.belrito.common.application.ClientCommonApplication;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.packet.VCard;

/**
 * The user's buddies (the roster of the XMPP server, with presences and vCards) and the address
 * book built from them; tells its listeners when a contact changes.
 */
public class XMPPContactManager {

    private static final String TAG = Log.getTagClient(XMPPContactManager.class);

    private final Map<String, XMPPContact> contacts = new LinkedHashMap<String, XMPPContact>();
    private final Map<String, ContactVCard> vCards = new HashMap<String, ContactVCard>();
    private final Addressbook addressbook = new Addressbook();
    private final List<OnContactChangedEventListener> listeners =
            new CopyOnWriteArrayList<OnContactChangedEventListener>();
    private Connection connection;
    private Roster roster;

    private final RosterListener rosterListener = new RosterListener() {
        @Override
        public void entriesAdded(Collection<String> addresses) {
            onEntriesChanged(addresses);
        }

        @Override
        public void entriesUpdated(Collection<String> addresses) {
            onEntriesChanged(addresses);
        }

        @Override
        public void entriesDeleted(Collection<String> addresses) {
            onEntriesChanged(addresses);
        }

        @Override
        public void presenceChanged(Presence presence) {
            XMPPContact contact = findContactByXmppUri(presence.getFrom());
            Roster r = roster;
            if (contact != null && r != null) {
                contact.setPresence(r.getPresence(contact.getUri()));
                fireContactChanged(contact);
            }
        }
    };

    /**
     * Takes the roster of a new login (waiting until it has arrived) and follows its changes.
     * Subscription requests are left to the app.
     */
    void onLogin(Connection connection) {
        Roster r = connection.getRoster();
        r.setSubscriptionMode(Roster.SubscriptionMode.manual);
        synchronized (this) {
            this.connection = connection;
            roster = r;
            vCards.clear();
        }
        r.addRosterListener(rosterListener);
        rebuild();
    }

    /**
     * Forgets the roster (sign-out or connection lost).
     */
    void onLogout() {
        synchronized (this) {
            if (roster != null) {
                roster.removeRosterListener(rosterListener);
            }
            connection = null;
            roster = null;
            contacts.clear();
            vCards.clear();
        }
        addressbook.load(null, null);
    }

    /**
     * Reads the vCards of all buddies from the server (blocking), then tells the listeners.
     */
    void loadVCards(Connection connection) {
        ArrayList<XMPPContact> all;
        synchronized (this) {
            all = new ArrayList<XMPPContact>(contacts.values());
        }
        for (XMPPContact contact : all) {
            VCard vCard = new VCard();
            try {
                vCard.load(connection, contact.getUri());
            } catch (XMPPException e) {
                Log.d(TAG, "no vCard for " + contact.getUri());
            }
            ContactVCard card = new ContactVCard(vCard);
            contact.setvCard(card);
            synchronized (this) {
                vCards.put(contact.getUri(), card);
            }
        }
        rebuild();
        for (XMPPContact contact : all) {
            fireContactChanged(contact);
        }
    }

    private void onEntriesChanged(Collection<String> addresses) {
        rebuild();
        for (final String address : addresses) {
            // A request the user (or another of the user's clients) has answered is taken off
            // the background events, on the UI thread, which owns the request dialog.
            if (isPresenceAllowed(address)) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ClientCommonApplication.getInstance().getBackgroundEventManager()
                                .createSubscribtionHandledRequest(address);
                    }
                });
            }
            XMPPContact contact = findContactByXmppUri(address);
            if (contact != null) {
                fireContactChanged(contact);
            }
        }
    }

    /**
     * Brings the buddies and the address book in line with the roster.
     */
    private void rebuild() {
        synchronized (this) {
            if (roster == null) {
                return;
            }
            Map<String, XMPPContact> updated = new LinkedHashMap<String, XMPPContact>();
            for (RosterEntry listed : roster.getEntries()) {
                // getEntries() may hold an entry as first seen; getEntry() has the latest.
                RosterEntry entry = roster.getEntry(listed.getUser());
                String jid = entry.getUser().toLowerCase(Locale.US);
                XMPPContact contact = contacts.get(jid);
                if (contact == null) {
                    contact = new XMPPContact(jid, entry.getName());
                    contact.setvCard(vCards.get(jid));
                }
                contact.setName(entry.getName());
                RosterPacket.ItemType type = entry.getType();
                contact.setSubscribed(type == RosterPacket.ItemType.to
                        || type == RosterPacket.ItemType.both);
                contact.setPresence(roster.getPresence(jid));
                updated.put(jid, contact);
            }
            contacts.clear();
            contacts.putAll(updated);
        }
        initializeAddressBookFromXMPPContacts();
    }

    /**
     * Whether the roster entry of a JID lets the contact see the user's presence.
     */
    private synchronized boolean isPresenceAllowed(String jid) {
        RosterEntry entry = roster == null ? null : roster.getEntry(jid);
        return entry != null && (entry.getType() == RosterPacket.ItemType.from
                || entry.getType() == RosterPacket.ItemType.both);
    }

    /**
     * The buddy of a JID (a resource is ignored), or null when it is not in the roster.
     */
    public synchronized XMPPContact findContactByXmppUri(String uri) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }
        return contacts.get(StringUtils.parseBareAddress(uri).toLowerCase(Locale.US));
    }

    /**
     * The buddy or address-book entry that a SIP URI (or number) calls, or null.
     */
    public AbstractContact findContactBySipUri(String sipUri) {
        if (TextUtils.isEmpty(sipUri)) {
            return null;
        }
        String address = sipUri.startsWith("sip:") ? sipUri.substring(4) : sipUri;
        int params = address.indexOf(';');
        if (params >= 0) {
            address = address.substring(0, params);
        }
        XMPPContact buddy = findContactByXmppUri(address);
        if (buddy != null) {
            return buddy;
        }
        String dialled = new Communication(address).getNumberToBeDialed();
        for (AbstractContact contact : addressbook.getContactList()) {
            for (Communication number : ((ExtendedContact) contact).getAllNumbers()) {
                if (number.getNumberToBeDialed().equals(dialled)) {
                    return contact;
                }
            }
        }
        return null;
    }

    /**
     * The address book kept on the server.
     */
    public Addressbook getAddressbook() {
        return addressbook;
    }

    /**
     * Rebuilds the address book from the buddies.
     */
    public void initializeAddressBookFromXMPPContacts() {
        Connection c;
        Map<String, ContactVCard> cards;
        synchronized (this) {
            c = connection;
            cards = new HashMap<String, ContactVCard>(vCards);
        }
        addressbook.load(c, cards);
    }

    /**
     * A contact for someone who is not a buddy (a room occupant); the buddy if it is one.
     */
    public XMPPContact createContactFromParticipant(String jid) {
        XMPPContact buddy = findContactByXmppUri(jid);
        return buddy != null ? buddy : new XMPPContact(jid, null);
    }

    /**
     * A contact for the first JID of an address-book entry, named like the entry; null when it
     * has no JID.
     */
    public XMPPContact createTempXmppContact(ExtendedContact contact) {
        if (contact.getJidList().isEmpty()) {
            return null;
        }
        return new XMPPContact(contact.getJidList().get(0), contact.getDisplayName());
    }

    /**
     * The buddy whose own room this is, or null.
     */
    public XMPPContact getContactForRoom(String roomJid) {
        ArrayList<XMPPContact> all;
        synchronized (this) {
            all = new ArrayList<XMPPContact>(contacts.values());
        }
        for (XMPPContact contact : all) {
            if (contact.getMyRoomId().equals(roomJid)) {
                return contact;
            }
        }
        return null;
    }

    /**
     * The entries of the address book, in a new list.
     */
    public List<AbstractContact> getContacts() {
        return addressbook.getContactList();
    }

    /**
     * The participants whose name or URI contains the filter, ignoring case, in a new list.
     */
    public ArrayList<ParticipantData> searchParticipants(String filter, List<ParticipantData> source) {
        ArrayList<ParticipantData> found = new ArrayList<ParticipantData>();
        String needle = filter.toLowerCase(Locale.getDefault());
        for (ParticipantData p : source) {
            String name = p.getName() == null ? "" : p.getName();
            if (name.toLowerCase(Locale.getDefault()).contains(needle)
                    || p.getContactUri().toLowerCase(Locale.getDefault()).contains(needle)) {
                found.add(p);
            }
        }
        return found;
    }

    public void addContactChangedEventListener(OnContactChangedEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeContactChangedEventListener(OnContactChangedEventListener listener) {
        listeners.remove(listener);
    }

    private void fireContactChanged(AbstractContact contact) {
        for (OnContactChangedEventListener l : listeners) {
            l.onContactChanged(contact);
        }
    }
}
