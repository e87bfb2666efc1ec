package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.belrito.android.R;

import java.lang.ref.WeakReference;

/**
 * A small wait screen (spinner and "please wait") over the app while a long operation, such as
 * joining a group chat, runs; hideProgressDialog closes it when the operation ends. It can't be
 * cancelled by the user.
 */
public class ProgressActivity extends Activity {

	private static WeakReference<ProgressActivity> shown = new WeakReference<ProgressActivity>(null);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.progress_activity);
		setFinishOnTouchOutside(false);
		shown = new WeakReference<ProgressActivity>(this);
	}

	@Override
	public void onBackPressed() {
		// The wait ends only with the operation.
	}

	@Override
	protected void onDestroy() {
		if (shown.get() == this) {
			shown.clear();
		}
		super.onDestroy();
	}

	/**
	 * Closes the wait screen if it is shown; call it on the main thread.
	 */
	public static void hideProgressDialog(Context context) {
		ProgressActivity activity = shown.get();
		if (activity != null && !activity.isFinishing()) {
			activity.finish();
		}
	}
}
