package com.belrito.android.xmpp;

/**
 * Told when the user's own status or status message changed.
 */
public interface OwnPresenceChangedListener {

    public void onPresenceChanged();
}
