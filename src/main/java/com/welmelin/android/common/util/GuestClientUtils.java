package com.welmelin.android.common.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.widget.Toast;

import org.belrito.android.R;

/**
 * The guest link of the user's own room: the address a guest opens to ask to enter it.
 */
public final class GuestClientUtils {

    private GuestClientUtils() {
    }

    /**
     * Builds the room's guest link from the link data the server keeps for it and puts it on the
     * clipboard, with a toast.
     *
     * @param roomId the room's JID
     * @param userName the room owner's XMPP user name
     * @param guestLinkData the link's token
     * @param action what the link was asked for (0: copy it)
     */
    public static void handleLink(Activity activity, String roomId, String userName, String guestLinkData,
            int action) {
        String link = "xmpp:" + roomId + "?join;guest=" + Uri.encode(guestLinkData) + ";owner="
                + Uri.encode(userName);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.copy_guest_link), link));
        Toast.makeText(activity, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show();
    }
}
