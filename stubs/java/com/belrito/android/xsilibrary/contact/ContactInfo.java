/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * a contact from the enterprise directory, the phone book or a call.
 */
package com.belrito.android.xsilibrary.contact;

import java.io.Serializable;

/**
 * A person with a display name and up to three numbers (work number, extension, mobile), an IM
 * id and an e-mail address. It comes from the enterprise directory, from the device's phone book,
 * or (neither) from a call's remote party.
 */
public class ContactInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String displayName;
    private String number;
    private String extension;
    private String mobile;
    private String impId;
    private String emailAddress;
    private boolean directory;
    private boolean local;

    /** An empty contact, filled through the setters (a call's remote party). */
    public ContactInfo() {
    }

    /**
     * A contact read from the enterprise directory (directory true) or the phone book (local
     * true); any field may be null.
     */
    public ContactInfo(String displayName, String number, String extension, String mobile, String impId,
            String emailAddress, boolean directory, boolean local) {
        this.displayName = displayName;
        this.number = number;
        this.extension = extension;
        this.mobile = mobile;
        this.impId = impId;
        this.emailAddress = emailAddress;
        this.directory = directory;
        this.local = local;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The work number (for a call's party: its number or SIP URI). */
    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getExtension() {
        return extension;
    }

    public String getMobile() {
        return mobile;
    }

    public String getImpId() {
        return impId;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    /** True for an enterprise directory entry. */
    public boolean isDirectory() {
        return directory;
    }

    /** True for a phone-book entry. */
    public boolean isLocal() {
        return local;
    }

    /**
     * The number to dial: the first non-empty of the work number, the extension and the mobile;
     * null when there is none.
     */
    public String getDefaultNumber() {
        for (String candidate : new String[] {number, extension, mobile}) {
            if (candidate != null && candidate.length() > 0) {
                return candidate;
            }
        }
        return null;
    }
}
