package com.belrito.android.common.activity;

import android.os.Bundle;

import com.belrito.android.common.fragments.ViewCallLogContactFragment;
import com.belrito.android.xsilibrary.core.CallLogInfo;

/**
 * The card of a call-log entry (ViewCallLogContactFragment) for the CallLogInfo in EXTRA_FROM;
 * without one it closes. Deleting the entry closes it too.
 */
public class ViewCallLogContactActivity extends ActivityBase {

	public static final String EXTRA_FROM = "com.belrito.android.common.activity.EXTRA_FROM";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CallLogInfo info = (CallLogInfo) getIntent().getSerializableExtra(EXTRA_FROM);
		if (info == null) {
			finish();
		} else if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, ViewCallLogContactFragment.newInstance(info, null)).commit();
		}
	}
}
