package com.belrito.android.xmpp;

/**
 * Told when the user's own avatar changed; may be called off the UI thread.
 */
public interface OwnAvatarChangedListener {

    public void onAvatarChanged();
}
