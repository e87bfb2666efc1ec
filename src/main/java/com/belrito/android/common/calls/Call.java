/*
 * Holds one call's state as an int code plus its remote contacts, and derives the name and number
 * shown for it. The constructor accepts only codes 1, 2 or 4; startCall, holdCall, remoteHoldCall,
 * resumeCall, terminateCall and completeElsewhere then overwrite the code with 8, 16, 32, 8, 128
 * and 256, and the is* queries read it back. updateDisplayInformation builds displayName and
 * displayNumber from the PAI values or the first contact, or from every contact once
 * startConference has run. addRemoteContactInfo (in a conference) and startConference refresh the
 * display fields, while the PAI setters and contact removals leave them as they were.
 */
package com.belrito.android.common.calls;

import android.text.TextUtils;

import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.xsilibrary.contact.ContactInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class Call {
    public static final int NO_TRANSFER_ID = -1;

    private String displayName = "";
    private String displayNumber = "";
    private String paiName = "";
    private String paiNumber = "";
    private ArrayList<String> waitingDTMFs;

    private volatile Vector<ContactInfo> remoteContactInfosList = new Vector<ContactInfo>();
    private Date initTime;
    private boolean isOutgoing;
    private Date startTime;
    private boolean isMuted;
    private int id;
    private volatile boolean isConference;
    private volatile int state = -1;
    private volatile boolean isVideo;
    private int transferTalkFirstCallId;
    private boolean isFAC;
    private String originalDialedNumber;
    private boolean isTestCall;
    private String securityLevel = "";

    public Call(int id, ContactInfo remoteContactInfo, int state, boolean isVideo, int transferTalkFirstCallId,
                boolean isFAC, String securityLevel) {
        // Runs before any field is set, so an IllegalStateException for a state other than 1, 2 or
        // 4 leaves no half-built object.
        validateInitialCallState(state);
        this.id = id;
        // isConference is still false here, so the display fields are not computed and stay ""
        // until updateDisplayInformation is called.
        addRemoteContactInfo(remoteContactInfo);

        this.state = state;
        // Fixed at construction; later state changes never alter it.
        this.isOutgoing = state == 1;
        this.isVideo = isVideo;
        this.transferTalkFirstCallId = transferTalkFirstCallId;
        this.initTime = new Date();
        this.isFAC = isFAC;
        this.securityLevel = securityLevel;
    }

    public Call(int id, ContactInfo remoteContactInfo, int state, boolean isVideo, int transferTalkFirstCallId,
                String securityLevel) {
        this(id, remoteContactInfo, state, isVideo, transferTalkFirstCallId, false, securityLevel);
    }

    public Call(int id, ContactInfo remoteContactInfo, int state, boolean isVideo, String securityLevel) {
        // NO_TRANSFER_ID makes isTransferTalkFirst return false for calls built this way.
        this(id, remoteContactInfo, state, isVideo, NO_TRANSFER_ID, false, securityLevel);
    }

    public Call(final int id,
                final ContactInfo remoteContactInfo,
                int state,
                boolean isVideo,
                int transferTalkFirstCallId,
                boolean isFAC,
                String securityLevel,
                ArrayList<String> waitingDTMFs,
                boolean isTestCall,
                String originalDialedNumber) {
        this(id, remoteContactInfo, state, isVideo, transferTalkFirstCallId, isFAC, securityLevel);
        // Kept as the given list, which may be null; the shorter constructors leave it null.
        this.waitingDTMFs = waitingDTMFs;
        this.isTestCall = isTestCall;
        this.originalDialedNumber = originalDialedNumber;
    }

    public ArrayList<String> getWaitingDTMFs() {
        return waitingDTMFs;
    }

    public boolean hasWaitingDTMFs() {
        // A null list and an empty list both count as having no waiting DTMFs.
        return waitingDTMFs != null && !waitingDTMFs.isEmpty();
    }

    public int getState() {
        return state;
    }
    public boolean isVideo() {
        return isVideo;
    }

    public void setVideo(boolean isVideo) {
        this.isVideo = isVideo;
    }

    public int getId() {
        return id;
    }

    public Vector<ContactInfo> getRemoteContactInfosList() {
        return remoteContactInfosList;
    }

    public ContactInfo getLastConferenceContact() {
        return isConference ? remoteContactInfosList.get(remoteContactInfosList.size() - 1) : null;
    }

    public void addRemoteContactInfo(ContactInfo remoteContactInfo) {
        remoteContactInfosList.add(remoteContactInfo);

        if (isConference) {
            updateDisplayInformation();
        }
    }

    /**
     * Only the first contact whose default number matches is removed. The loop breaks right after
     * the removal, so iteration does not continue over the changed Vector. Display fields are not
     * refreshed.
     */
    public void removeRemoteContactInfo(String remoteUserNumber) {
        for (ContactInfo contact : remoteContactInfosList) {
            if (remoteUserNumber.equals(contact.getDefaultNumber())) {
                remoteContactInfosList.remove(contact);
                break;
            }
        }
    }

    public void removeLastConferenceContact() {
        // Calls that are not conferences keep their contacts unchanged.
        if (isConference && remoteContactInfosList.size() > 0) {
            remoteContactInfosList.remove(remoteContactInfosList.size() - 1);
        }
    }

    public boolean isConference() {
        return isConference;
    }

    public Date getInitTime() {
        return initTime;
    }

    public void startCall() {
        // startTime is set only here, so getStartTime stays null for a call that never reaches
        // startCall, including one that goes straight to startConference.
        startTime = new Date();
        state = 8;
    }

    public void holdCall() {
        state = 16;
    }

    public void remoteHoldCall() {
        state = 32;
    }

    public void terminateCall() {
        state = 128;
    }

    public void completeElsewhere() {
        state = 256;
    }
    
    public void startConference() {
        isConference = true;
        state = 8;

        updateDisplayInformation();
    }

    public boolean isOnHold() {
        // 16 comes from holdCall and 32 from remoteHoldCall; both count as on hold, and only 32 as
        // remote hold.
        return state == 16 || state == 32;
    }

    public boolean isRemoteHold() {
        return state == 32;
    }

    public void resumeCall() {
        state = 8;
    }

    public void muteCall() {
        isMuted = true;
    }

    public void unmuteCall() {
        isMuted = false;
    }

    public boolean isMuted() {
        return isMuted;
    }

    public Date getStartTime() {
        return startTime;
    }

    public boolean isOutgoing() {
        return isOutgoing;
    }

    public boolean isFAC() {
        return isFAC;
    }

    public boolean isTransferTalkFirst() {
        return transferTalkFirstCallId != NO_TRANSFER_ID;
    }

    public boolean isAccepted() {
        // Every state other than the three initial codes counts as accepted, so 128 and 256 return
        // true as well.
        return state != 2 && state != 4 && state != 1;
    }

    public boolean isTerminated() {
        return state == 128;
    }

    public boolean isCompletedElsewhere() {return state == 256;}

    /** Checks if specific call state allows the creation of the Call object */
    private void validateInitialCallState(int state) {
        if (state != 1 && state != 2 && state != 4) {
            throw new IllegalStateException();
        }
    }

    public int getTransferTalkFirstId() {
        return transferTalkFirstCallId;
    }

    public void transformToNormalCall() {
        transferTalkFirstCallId = NO_TRANSFER_ID;
    }

    public String getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
    }

    public String getOriginalDialedNumber() {
        return originalDialedNumber;
    }

    public boolean isTestCall() {
        return isTestCall;
    }

    public void setPaiName(String paiName) {
        this.paiName = paiName;
    }

    public void setPaiNumber(String paiNumber) {
        this.paiNumber = paiNumber;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDisplayNumber() {
        return displayNumber;
    }

    public void updateDisplayInformation() {
        String name;
        String number;

        if (isConference) {
            // In a conference the contacts are joined in list order with ", ", and a contact with
            // an empty display name contributes its default number instead; for example, "Ann"
            // followed by a nameless contact numbered 555 gives "Ann, 555".
            StringBuilder callName = new StringBuilder("");
            boolean isFirstContact = true;

            for (ContactInfo info : remoteContactInfosList) {
                if (isFirstContact) {
                    isFirstContact = false;
                } else {
                    callName.append(", ");
                }

                String displayName = info.getDisplayName();
                if (!TextUtils.isEmpty(displayName)) {
                    callName.append(displayName);
                } else {
                    callName.append(info.getDefaultNumber());
                }
            }

            name = callName.toString();
            // The number becomes the conference string resource, so the FAC check below tests that
            // text rather than any contact's number.
            number = ClientCommonApplication.getInstance().getString(R.string.conference);
        } else {
            // Non-empty PAI values take precedence over the first contact's name and number, and
            // each falls back separately; the fallback needs at least one contact in the list.
            name = paiName;
            if (TextUtils.isEmpty(name)) {
                name = remoteContactInfosList.get(0).getDisplayName();
            }

            number = paiNumber;
            if (TextUtils.isEmpty(number)) {
                number = remoteContactInfosList.get(0).getDefaultNumber();
            }
        }

        // isFAC can only be cleared here, never set, so once the stripped number is not a FAC
        // number the flag stays false even if the number changes again.
        if (!CallHelper.isFACNumber(SipSimpleUtils.partialStripSipUri(number))) {
            isFAC = false;
        }

        // When the name is empty, or strips to the same text as the number, the stripped number is
        // shown as the name and displayNumber is left empty so the same value does not appear
        // twice.
        if (TextUtils.isEmpty(name) || SipSimpleUtils.partialStripSipUri(name).equals(SipSimpleUtils.partialStripSipUri(number))) {
            displayName = SipSimpleUtils.partialStripSipUri(number);
            displayNumber = "";
        } else {
            displayName = name;
            displayNumber = SipSimpleUtils.partialStripSipUri(number);
        }
    }
}
