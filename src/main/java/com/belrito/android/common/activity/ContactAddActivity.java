package com.belrito.android.common.activity;

import android.os.Bundle;

import com.belrito.android.common.fragments.ContactAddFragment;
import com.belrito.android.common.listener.FragmentBackstackListener;

/**
 * The add-contact form (ContactAddFragment). The intent's extras (EXTRA_ACTION, and the number
 * and name to fill in) become the fragment's arguments; Cancel and a stored contact close it.
 */
public class ContactAddActivity extends ActivityBase implements FragmentBackstackListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			ContactAddFragment fragment = new ContactAddFragment();
			fragment.setArguments(getIntent().getExtras());
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onFragmentPopBackStack() {
		finish();
	}
}
