package com.belrito.android.common.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.belrito.android.common.fragments.ExpandedIMStatusFragment;

/**
 * The full status message of a contact (ExpandedIMStatusFragment), titled with the contact's
 * name (EXTRA_NAME) and showing EXTRA_STATUS. Its theme gives it the platform action bar the
 * fragment sets the title on.
 */
public class ExpandedIMStatusActivity extends FragmentActivity {

	public static final String EXTRA_NAME = "com.belrito.android.common.activity.EXTRA_NAME";
	public static final String EXTRA_STATUS = "com.belrito.android.common.activity.EXTRA_STATUS";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made anew from the intent each time, in place of the one the system restores.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content,
				new ExpandedIMStatusFragment(getIntent().getStringExtra(EXTRA_NAME),
						getIntent().getStringExtra(EXTRA_STATUS))).commit();
	}
}
