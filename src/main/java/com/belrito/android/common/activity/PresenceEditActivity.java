/*
 * Adds the own-status fragment under TAG_PRESENCE only on a fresh start. After re-creation it
 * finds the restored fragment by that tag instead. Either way it registers itself, so the
 * fragment's onFragmentPopBackStack finishes the screen.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;

import com.belrito.android.common.fragments.PresenceEditFragment;
import com.belrito.android.common.listener.FragmentBackstackListener;

/**
 * The own-status screen (PresenceEditFragment); its Done and Cancel close it.
 */
public class PresenceEditActivity extends ActivityBase implements FragmentBackstackListener {

	private static final String TAG_PRESENCE = "PRESENCE_EDIT_FRAGMENT_TAG";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PresenceEditFragment fragment;
		if (savedInstanceState == null) {
			fragment = new PresenceEditFragment();
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment, TAG_PRESENCE)
					.commit();
		} else {
			fragment = (PresenceEditFragment) getSupportFragmentManager().findFragmentByTag(TAG_PRESENCE);
		}
		// Runs on both paths, so the listener is always the current activity instance.
		fragment.setFragmentBackstackListener(this);
	}

	@Override
	public void onFragmentPopBackStack() {
		finish();
	}
}
