package com.belrito.android.xmpp;

import com.welmelin.android.common.util.ResUtils;

/**
 * A row of a participant or buddy list: the contact's URI, its presence icon, name, room role
 * and whether it is selected. Rows sort by name, ignoring case.
 */
public class ParticipantData implements Comparable<ParticipantData> {

    private final String contactUri;
    private final int presenceResId;
    private final String name;
    private final String role;
    private boolean selected;

    /**
     * @param presenceResId drawable of the presence, -1 for none
     */
    public ParticipantData(String contactUri, int presenceResId, String name) {
        this(contactUri, presenceResId, name, "");
    }

    /**
     * @param role the occupant's MUC role
     */
    public ParticipantData(String contactUri, int presenceResId, String name, String role) {
        this.contactUri = contactUri;
        this.presenceResId = presenceResId;
        this.name = name;
        this.role = role;
    }

    public String getContactUri() {
        return contactUri;
    }

    /**
     * Drawable of the presence, -1 for none.
     */
    public int getPresenceResId() {
        return presenceResId;
    }

    public String getName() {
        return name;
    }

    /**
     * The MUC role, or an empty string.
     */
    public String getRole() {
        return role;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The presence icon of a contact's status; a missing contact counts as offline.
     */
    public static int getXMPPStatusResId(XMPPContact contact) {
        return ResUtils.getStatusActionResId(contact == null ? OwnPresenceManager.STATUS_OFFLINE
                : contact.getStatus());
    }

    @Override
    public int compareTo(ParticipantData another) {
        String a = name == null ? "" : name;
        String b = another.name == null ? "" : another.name;
        int compare = a.compareToIgnoreCase(b);
        return compare != 0 ? compare : contactUri.compareTo(another.contactUri);
    }
}
