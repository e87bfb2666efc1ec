package com.belrito.android.common.listener;

/**
 * Told when the lookup of a call's remote party has filled in its name and number.
 */
public interface CallInfoUpdateListener {

	/** The contact info given to the lookup now holds its final values. */
	void onCallInfoUpdated();
}
