package com.belrito.android.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.xmpp.ParticipantData;
import com.belrito.android.xmpp.XMPPContact;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.welmelin.android.common.util.ResUtils;

import org.belrito.common.application.ClientCommonApplication;

/**
 * The instant-messaging part of a directory contact's card: the contact's presence and status
 * message when the chat id is a buddy, and the e-mail address.
 */
public class UserDirectoryInfo extends LinearLayout {

    private final TextView presence;
    private final TextView statusMessage;
    private final TextView email;

    public UserDirectoryInfo(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        presence = addLine(context);
        statusMessage = addLine(context);
        email = addLine(context);
    }

    private TextView addLine(Context context) {
        TextView line = new TextView(context);
        int padding = (int) (4 * context.getResources().getDisplayMetrics().density);
        line.setPadding(padding, padding, padding, padding);
        line.setCompoundDrawablePadding(padding);
        addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return line;
    }

    /**
     * Shows the contact's presence and status message (only when its chat id is a buddy) and
     * e-mail address (only when it has one).
     */
    public void updateLayout(ContactInfo contactInfo) {
        showPresence(presence, statusMessage, ClientCommonApplication.getInstance().getXmppContactManager()
                .findContactByXmppUri(contactInfo.getImpId()));
        show(email, contactInfo.getEmailAddress());
    }

    /**
     * Shows a buddy's presence, and its status message when it has one; hides both for no buddy.
     */
    public static void showPresence(TextView presence, TextView statusMessage, XMPPContact buddy) {
        if (buddy != null) {
            presence.setVisibility(VISIBLE);
            presence.setCompoundDrawablesWithIntrinsicBounds(ParticipantData.getXMPPStatusResId(buddy), 0, 0, 0);
            presence.setText(ResUtils.getXMPPStatusText(presence.getContext(), buddy.getStatus()));
        } else {
            presence.setVisibility(GONE);
        }
        show(statusMessage, buddy == null ? null : buddy.getStatusMessage());
    }

    private static void show(TextView line, String text) {
        line.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        line.setText(text);
    }
}
