package com.belrito.android.common.activity;

import android.os.Bundle;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Activity that shows the "About" screen, as a dialog on tablets.
 */
public class AboutActivity extends ActivityBase {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On tablets the screen is shown as a dimmed dialog sized to 80% of the display.
		if(ClientCommonApplication.getInstance().isTablet()) {
			super.applyDialogTheme();
		}		
		setContentView(R.layout.about);
		
		getSupportActionBar().setTitle(R.string.pre_about);
	}
}
