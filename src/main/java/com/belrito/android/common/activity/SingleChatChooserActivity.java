/*
 * Places the buddy picker on a fresh start, or finds the restored one in android.R.id.content. It
 * then registers itself as the picker's listener. onParticipantChosen returns RESULT_OK with the
 * chosen URI and closes the screen.
 */
package com.belrito.android.common.activity;

import android.content.Intent;
import android.os.Bundle;

import com.belrito.android.common.fragments.SingleChatChooserFragment;
import com.belrito.android.common.listener.SingleChatChooserListener;

/**
 * Picks the buddy of a new one-to-one chat (SingleChatChooserFragment); the result carries its
 * XMPP URI in SELECTED_BUDDY_EXTRA.
 */
public class SingleChatChooserActivity extends ActivityBase implements SingleChatChooserListener {

	public static final String SELECTED_BUDDY_EXTRA = "SELECTED_BUDDY_EXTRA";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SingleChatChooserFragment fragment;
		if (savedInstanceState == null) {
			fragment = new SingleChatChooserFragment();
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		} else {
			fragment = (SingleChatChooserFragment) getSupportFragmentManager().findFragmentById(android.R.id.content);
		}
		// Set on both paths, so a re-created screen still receives the choice.
		fragment.setSingleChatChooserListener(this);
	}

	@Override
	public void onParticipantChosen(String uri) {
		// The caller reads the URI under SELECTED_BUDDY_EXTRA from this result intent.
		setResult(RESULT_OK, new Intent().putExtra(SELECTED_BUDDY_EXTRA, uri));
		finish();
	}
}
