package com.belrito.android.common.activity;

import android.os.Bundle;

import com.belrito.android.common.fragments.ContactsGroupFragment;
import com.belrito.android.common.listener.FragmentBackstackListener;

/**
 * The group editor (ContactsGroupFragment): a new group without extras, else the group of
 * GROUP_ID_EXTRA (int) with the contact ids of IN_GROUP_BUDDIES chosen. Done closes it.
 */
public class ContactGroupActivity extends ActivityBase implements FragmentBackstackListener {

	public static final String GROUP_ID_EXTRA = "GROUP_ID_EXTRA";
	public static final String IN_GROUP_BUDDIES = "IN_GROUP_BUDDIES";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			ContactsGroupFragment fragment;
			if (extras != null && extras.containsKey(GROUP_ID_EXTRA)) {
				fragment = new ContactsGroupFragment(extras.getInt(GROUP_ID_EXTRA),
						extras.getStringArrayList(IN_GROUP_BUDDIES));
			} else {
				fragment = new ContactsGroupFragment();
			}
			getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onFragmentPopBackStack() {
		finish();
	}
}
