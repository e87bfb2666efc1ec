/*
 * Adds the search fragment only on a fresh start, because a re-created screen gets the restored
 * one back. It also inflates the refresh item into the options menu.
 */
package com.belrito.android.common.activity;

import android.os.Bundle;
import android.view.Menu;

import com.belrito.android.common.fragments.SearchRoomsFragment;

import org.belrito.android.R;

/**
 * The room search (SearchRoomsFragment), with the refresh action it reacts to.
 */
public class SearchRoomsActivity extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new SearchRoomsFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.search_rooms_menu, menu);
		// The superclass result is kept, so the menu is shown as long as it agrees.
		return super.onCreateOptionsMenu(menu);
	}
}
