/*
 * Callbacks for choosing a contact, call log entry or chat, or for clearing that choice; contacts
 * come through two overloads, one per contact type.
 */
package com.belrito.android.common.view.listener;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.xmpp.android.core.contacts.AbstractContact;

public interface SelectionListener {

    void onSelectContact(ContactInfo contact);

    void onSelectContact(AbstractContact contact);

    void onRemoveContactSelection();

    void onSelectCallLog(CallLogInfo callLogInfo);

    void onRemoveCallLogSelection();

    void onSelectChat(ChatBean chatBean);

    void onRemoveChatSelection();
}
