package com.belrito.android.common.localization;

/**
 * Called when the user's language changed, so that texts are read again.
 */
public interface OnLanguageChangedListener {
	public void onLanguageChanged();
}
