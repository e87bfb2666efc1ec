/*
 * Manages a stack of fragment tags shown in one container, keeping only the top fragment visible.
 * showFragment hides the current top, adds or shows the requested fragment and moves its tag to
 * the end of mList, which is the top. popFragment does not pop at once but sends a message through
 * a PauseHandler, which pause and resume control, and doPopFragment does the work later. The
 * welcome fragment serves as the base that pops leave in place.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.utils.PauseHandler;

import java.util.ArrayList;

public class RightPanelController {

	public  final static String CONTACT_DETAIL_FRAGMENT_TAG = "CONTACT_DETAIL_FRAGMENT_TAG";
	public  final static String COMMUNICATION_FRAGMENT_TAG = "COMMUNICATION_FRAGMENT_TAG";
	public  final static String DIRECTORY_CONTACT_FRAGMENT_TAG = "DIRECTORY_CONTACT_FRAGMENT_TAG";
	public  final static String WELCOME_FRAGMENT_TAG = "WELCOME_FRAGMENT_TAG";
	public  final static String CALL_LOG_CONTACT_CARD_FRAGMENT_TAG = "CALL_LOG_CONTACT_CARD_FRAGMENT_TAG";

	private FragmentManager fragmentManager;
	/**
	 * Ordered bottom to top, the last entry being the visible one; placeOnTop keeps each tag in it
	 * at most once.
	 */
	private ArrayList<String> mList;
	private int mResourceId;
	private int MESSAGE_POP_FRAGMENT = 1;

	/**
	 * Accepts every message for storing; processMessage acts only on MESSAGE_POP_FRAGMENT.
	 */
	private PauseHandler handler = new PauseHandler() {
		@Override
		final protected boolean storeMessage(Message message) {
			return true;
		}

		@Override
		final protected void processMessage(Message msg) {
			if (MESSAGE_POP_FRAGMENT == msg.what) {
				doPopFragment();
			}
		}
	};

	public RightPanelController(FragmentManager fragmentManager, int resourceId) {
		this.fragmentManager = fragmentManager;
		mList = new ArrayList<String>();
		mResourceId = resourceId;
	}

	public void pause() {
		handler.pause();
	}

	public void resume() {
		handler.resume();
	}

	/**
	 * Moves a tag to the top: with [A, B, C] and tag B the list becomes [A, C, B]; a new tag is
	 * simply appended.
	 */
	private void placeOnTop(String tag) {
		mList.remove(tag);
		mList.add(tag);
	}

	public Fragment showFragment(String tag) {
		return showFragment(tag, (Bundle) null);
	}

	public Fragment showFragment(String tag, Bundle bundle) {
		hideLastFragment();

		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// A missing fragment is created from its tag, and the bundle applies only then; an
		// existing fragment is shown with its earlier arguments.
		if (fragment == null) {
			fragment = getNewFragmentByTag(tag);

			if (bundle != null) {
				fragment.setArguments(bundle);
			}
			ft.add(mResourceId, fragment, tag);
		} else {
			ft.show(fragment);
		}

		ft.commit();
		placeOnTop(tag);

		return fragment;
	}

	/**
	 * Always adds the given fragment, even if the manager already holds one under this tag.
	 */
	public Fragment showFragment(String tag, Fragment fragment) {
		hideLastFragment();

		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(mResourceId, fragment, tag);
		ft.commit();
		placeOnTop(tag);

		return fragment;
	}

	private void hideLastFragment() {
		Fragment entry = getLastElement();
		if (entry != null) {
			fragmentManager.beginTransaction().hide(entry).commit();
		}
	}

	private Fragment getNewFragmentByTag(String tag) {
		return tag.equals(COMMUNICATION_FRAGMENT_TAG) ? new CommunicationFragment()
		        : new WelcomeFragment();
	}

	/**
	 * Returns true when a pop was queued, not done; nothing is queued when the list is empty or
	 * the welcome fragment is on top.
	 */
	public boolean popFragment() {
		boolean bPopped = false;
		if (!mList.isEmpty() && !isLast(WELCOME_FRAGMENT_TAG)) {
			handler.sendEmptyMessage(MESSAGE_POP_FRAGMENT);
			bPopped = true;
		}

		return bPopped;
	}

	private void doPopFragment() {
		// An earlier deferred pop may already have left the welcome base, or nothing, on top.
		if (mList.isEmpty() || isLast(WELCOME_FRAGMENT_TAG)) {
			return;
		}
		Fragment currentFragment = getLastElement();
		removeLastEntry();

		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.hide(currentFragment);
		// Shows the new top if one remains after the removal.
		if (!mList.isEmpty()) {
			Fragment nextFragment = getLastElement();
			ft.show(nextFragment);
		}
		ft.commit();
	}

	public boolean isLast(String tag) {
		boolean bIsLast = false;
		if (!mList.isEmpty()) {
			String last = mList.get(mList.size() - 1);
			bIsLast = tag.equals(last);
		}
		return bIsLast;
	}

	private String removeLastEntry() {
		String tag = null;
		if (!mList.isEmpty()) {
			tag = mList.remove(mList.size() - 1);
		}
		return tag;
	}

	/**
	 * A top tag goes through the deferred pop; any other tag is only dropped from the list, and
	 * its fragment stays in the manager, still hidden.
	 */
	public void removeFragment(String fragmentTag) {
		if (isLast(fragmentTag)) {
			popFragment();
		} else {
			mList.remove(fragmentTag);
		}
	}

	/**
	 * Returns null for an empty list or when the manager holds no fragment under the top tag.
	 */
	public Fragment getLastElement() {
		Fragment result = null;
		if (!mList.isEmpty()) {
			String tag = mList.get(mList.size() - 1);
			result = getFragment(tag);
		}

		return result;
	}

	public Fragment getFragment(String tag) {
		return fragmentManager.findFragmentByTag(tag);
	}

	/**
	 * Checks the fragment manager, not mList, so a tag dropped from the list can still count as
	 * contained.
	 */
	public boolean contains(String tag) {
		return fragmentManager.findFragmentByTag(tag) != null;
	}

}
