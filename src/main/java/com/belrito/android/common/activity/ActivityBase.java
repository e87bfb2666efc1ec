/*
 * Base for the app's action-bar screens: on creation it turns on up navigation and fetches the
 * application-wide background event manager. While resumed, the activity is that manager's
 * listener, and each onNewEvent call passes it back to checkForEvents. Key, touch and trackball
 * input all report usage to the idle state manager before normal dispatch. onResume and onStop
 * also tell the application that activity state changed. Subclasses can call applyDialogTheme to
 * shrink the window into a dimmed floating panel.
 */
package com.belrito.android.common.activity;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

import com.belrito.android.common.module.BackgroundEventListener;
import com.belrito.android.common.module.BackgroundEventManager;

import org.belrito.common.application.ClientCommonApplication;

public abstract class ActivityBase extends ActionBarActivity implements BackgroundEventListener {
	private BackgroundEventManager backgroundEventManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
			actionBar.setHomeButtonEnabled(true);
		}
		// onPause and onResume both use this reference, so they depend on onCreate having set it
		// first, as the Android lifecycle ensures.
		backgroundEventManager = ClientCommonApplication.getInstance().getBackgroundEventManager();
	}

	/** {@inheritDoc} */
	@Override
	protected void onStop() {
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		super.onStop();
	}

	/** {@inheritDoc} */
	@Override
	protected void onPause() {
		// Clearing the listener here means a paused activity gets no onNewEvent calls; onResume
		// registers it again.
		backgroundEventManager.setListener(null);
		super.onPause();
	}

	/** {@inheritDoc} */
	@Override
	protected void onResume() {
		super.onResume();
		ClientCommonApplication.getInstance().notifyActivityStateChanged();
		// Events the manager already holds are checked before the listener is registered, so the
		// activity handles them on return to the foreground.
		backgroundEventManager.checkForEvents(this);
		backgroundEventManager.setListener(this);		
	}

	/** {@inheritDoc} */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;
			default:
				break;
			}

		// The base class still sees every item, including home after back handling has run.
		return super.onOptionsItemSelected(item);
	}

    /** {@inheritDoc} */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Any key, touch or trackball event counts as activity for the idle state manager, even if
    	// a view later ignores it.
    	ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();
        return super.dispatchKeyEvent(event);
    }

    /** {@inheritDoc} */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
    	ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();
        return super.dispatchTouchEvent(ev);
    }

    /** {@inheritDoc} */
    @Override
    public boolean dispatchTrackballEvent(MotionEvent ev) {
    	ClientCommonApplication.getInstance().getIdleStateManager().notifyUsage();    	
        return super.dispatchTrackballEvent(ev);
    }
    
	@Override
	public void onNewEvent() {
		backgroundEventManager.checkForEvents(this);
	}
	
	/** 
	 * Shows the activity as a dialog over a dimmed background,
	 * sized to 80% of the screen.
	 */
	protected void applyDialogTheme() {
		Window window = getWindow();
		WindowManager windowManager = getWindowManager();
		
		window.setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		WindowManager.LayoutParams params = window.getAttributes();
		params.alpha = 1.0f;
		params.dimAmount = 0.5f;
		window.setAttributes(params); 

		Point size = new Point();
		Display display = windowManager.getDefaultDisplay();
		display.getSize(size);
		// The compound assignment multiplies as a float and truncates back to int: 1080x1920
		// becomes 864x1536, and 1079 becomes 863.
		size.x *= 0.8f;
		size.y *= 0.8f;		
		window.setLayout(size.x, size.y);
	}	
}
