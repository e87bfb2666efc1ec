package com.welmelin.android.common.util;

import android.content.Context;

import com.belrito.android.xmpp.OwnPresenceManager;

import org.belrito.android.R;

/**
 * Resources that go with the user's XMPP status codes (OwnPresenceManager.STATUS_*).
 */
public final class ResUtils {

    private ResUtils() {
    }

    /**
     * The status icon of the action bar, the drawer and the contact lists; unknown codes count
     * as offline.
     */
    public static int getStatusActionResId(int status) {
        switch (status) {
            case OwnPresenceManager.STATUS_ONLINE:
                return R.drawable.action_status_available;
            case OwnPresenceManager.STATUS_MOBILE:
                return R.drawable.action_status_on_mobile;
            case OwnPresenceManager.STATUS_AWAY:
                return R.drawable.status_away;
            case OwnPresenceManager.STATUS_BUSY:
                return R.drawable.status_busy;
            default:
                return R.drawable.status_offline;
        }
    }

    /**
     * The name of the status in the app's language; unknown codes count as offline.
     */
    public static CharSequence getXMPPStatusText(Context context, int status) {
        switch (status) {
            case OwnPresenceManager.STATUS_ONLINE:
                return context.getText(R.string.available);
            case OwnPresenceManager.STATUS_MOBILE:
                return context.getText(R.string.mobile);
            case OwnPresenceManager.STATUS_AWAY:
                return context.getText(R.string.away);
            case OwnPresenceManager.STATUS_BUSY:
                return context.getText(R.string.busy);
            case OwnPresenceManager.STATUS_INVISIBLE:
                return context.getText(R.string.invisible);
            default:
                return context.getText(R.string.offline);
        }
    }
}
