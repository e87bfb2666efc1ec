package com.belrito.android.common.activity;

import android.os.Bundle;

import com.belrito.android.common.fragments.ViewDirectoryContactFragment;
import com.belrito.android.xsilibrary.contact.ContactInfo;

/**
 * The card of a directory or phone-book contact (ViewDirectoryContactFragment) for the ContactInfo
 * in EXTRA_CONTACT_INFO; without one it closes.
 */
public class ViewDirectoryContactActivity extends ActivityBase {

	public static final String EXTRA_CONTACT_INFO = "com.belrito.android.common.activity.EXTRA_CONTACT_INFO";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ContactInfo info = (ContactInfo) getIntent().getSerializableExtra(EXTRA_CONTACT_INFO);
		if (info == null) {
			finish();
		} else if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, ViewDirectoryContactFragment.newInstance(info, null)).commit();
		}
	}
}
