/*
 * Keeps the ordered list of pages for the communication pager. There is at most one chat page,
 * always inserted at the front, and a call page appended after it. handleCurrentChat and
 * handleCurrentCall rebuild the list for a requested chat or call and then pick a page through
 * setCurrentItem, which also invokes the owner's page listener directly. List changes are followed
 * by notifyDataSetChanged, and getItemPosition reports pages no longer in the list as
 * POSITION_NONE. The call page survives pager destruction unless removeCallFragment has armed
 * shouldRemoveCallFragment.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.ViewGroup;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.utils.Log;

import java.util.ArrayList;

public class CommunicationPagerAdapter extends FragmentPagerAdapter {

	private static final String TAG = CommunicationPagerAdapter.class.getSimpleName();
	private Activity mActivity;

	private ArrayList<Fragment> mFragmentList = new ArrayList<Fragment>();
	private CallFragment callFragment;
	private ViewPager viewPager;
	private OnPageChangeListener pagerListener;
	private boolean shouldRemoveCallFragment;

	public CommunicationPagerAdapter(Activity activity, FragmentManager mgr, ViewPager viewPager, OnPageChangeListener pagerListener) {
		super(mgr);
		this.mActivity = activity;
		this.viewPager = viewPager;
		this.viewPager.setAdapter(this);
		// A limit of 3 keeps the views of both possible pages alive while the other one is
		// selected.
		this.viewPager.setOffscreenPageLimit(3);
		this.pagerListener = pagerListener;
	}

	/**
	 * The listener is called even when the position is unchanged, so the phone's action bar and
	 * orientation are reapplied on every selection.
	 */
	private void setCurrentItem(int position) {
		Log.d(TAG, "setCurrentItem: " + position);
		if (viewPager.getCurrentItem() != position) {
			viewPager.setCurrentItem(position);
		}
		pagerListener.onPageSelected(position);
	}

	public Fragment getCurrentItem() {
		return getItem(viewPager.getCurrentItem());
	}

	@Override
	public int getCount() {
		return mFragmentList.size();
	}

	@Override
	public Fragment getItem(int position) {
		Log.d(TAG, "getItem: " + position);
		return mFragmentList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the fragment's hashCode. A new chat page at position 0 therefore gets a
		// new id, and the old page's tag is not reused for it.
		return getItem(position).hashCode();
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (object instanceof CallFragment) {
			if (!shouldRemoveCallFragment) {
				return;
			}
			shouldRemoveCallFragment = false;
		}
		super.destroyItem(container, position, object);
	}

	@Override
	public int getItemPosition(Object object) {
		Log.d(TAG, "getItemPosition: " + mFragmentList.indexOf(object) + object);
		// A page removed from the list yields -1, which is mapped to POSITION_NONE so the pager
		// drops it.
		int index = mFragmentList.indexOf(object);
		if (index == -1)
			index = POSITION_NONE;
		return index;
	}

	public CallFragment getCallFragment() {
		return callFragment;
	}

	/**
	 * Three cases: the chat is already shown, so it is selected and the menu is refreshed; the
	 * chat belongs to the live call, so both pages are arranged with the chat selected; or an
	 * unrelated chat takes over, taking the call page off the list.
	 */
	public void handleCurrentChat(Call currentCall, ChatBean chatBean, ChatBean currentCallChatBean) {

		if (currentCall == null) {
			removeCallFragment();
		}

		if (isRequestedChatBeanCurrentlyShowing(chatBean)) {
			setCurrentItem(mFragmentList.indexOf(getChatFragment()));
			if (mActivity != null && !mActivity.isFinishing() && mActivity instanceof MainActivity) {
				((MainActivity) mActivity).supportInvalidateOptionsMenu();
			}
		} else if (currentCall != null && chatBean == currentCallChatBean) {
			handleCurrentCall(currentCall, chatBean, false);
		} else {
			if (callFragment != null) {
				mFragmentList.remove(callFragment);
			}
			replaceChatFragment(chatBean);
			setCurrentItem(mFragmentList.indexOf(getChatFragment()));
		}
	}

	/**
	 * With no call, only the call page goes. Otherwise the chat page is matched to the call's
	 * chat, the call page is appended once, and the call or chat page is selected as
	 * isCallPrimaryScreen says.
	 */
	public void handleCurrentCall(Call currentCall, ChatBean chatBean, boolean isCallPrimaryScreen) {

		if (currentCall == null) {
			removeCallFragment();
		} else {
			Log.d(TAG, "handleCurrentCall()" + currentCall.getId() + " " + isCallPrimaryScreen);
			if (chatBean == null) {
				removeChatFragment();
			} else if (!isRequestedChatBeanCurrentlyShowing(chatBean)) {
				replaceChatFragment(chatBean);
			}

			if (callFragment == null) {
				callFragment = new CallFragment();
			}
			if (!mFragmentList.contains(callFragment)) {
				mFragmentList.add(callFragment);
			}
			notifyDataSetChanged();

			if (isCallPrimaryScreen) {
				setCurrentItem(mFragmentList.indexOf(callFragment));
			} else {
				ChatFragment chatFragment = getChatFragment();
				if (chatFragment != null) {
					setCurrentItem(mFragmentList.indexOf(chatFragment));
				}
			}
		}
	}

	public void updateCallIfCurrentlyShowing(Call currentCall, ChatBean chatBean) {
		// Acts only if the call page or the call's chat is in the list, and keeps the call page
		// selected if it was selected.
		if (mFragmentList.contains(callFragment) || isRequestedChatBeanCurrentlyShowing(chatBean)) {
			Fragment fragment = mFragmentList.get(viewPager.getCurrentItem());
			boolean isCallFragmentSelected = fragment instanceof CallFragment;
			handleCurrentCall(currentCall, chatBean, isCallFragmentSelected);
		}
		// A call page that an unrelated chat took off the list goes with the last call.
		if (currentCall == null) {
			callFragment = null;
		}
	}

	private void replaceChatFragment(ChatBean chatBean) {
		Log.d(TAG, "replaceChatFragment()" + chatBean);
		removeChatFragment();
		ChatFragment chatFragment = ChatFragmentFactory.newChatFragment(chatBean);
		Bundle args = new Bundle();
		args.putString(ChatFragment.SESSION_ID_EXTRA, chatBean.getSessionId());
		chatFragment.setArguments(args);
		// Inserting at index 0 keeps the chat page before the call page.
		mFragmentList.add(0, chatFragment);
		notifyDataSetChanged();
	}

	/**
	 * Compares with ChatBean.equals against each chat page's current chat.
	 */
	private boolean isRequestedChatBeanCurrentlyShowing(ChatBean chatBean) {
		boolean chatShowing = false;
		for (Fragment fragment : mFragmentList) {
			if (fragment instanceof ChatFragment) {
				ChatFragment chatFragment = (ChatFragment) fragment;
				ChatBean currentChatBean = chatFragment.getCurrentChatBean();
				if (currentChatBean != null && currentChatBean.equals(chatBean)) {
					chatShowing = true;
					break;
				}
			}
		}

		return chatShowing;
	}

	private void removeFragment(Fragment fragment) {
		if (fragment != null) {
			mFragmentList.remove(fragment);
			notifyDataSetChanged();
		}
	}

	private void removeChatFragment() {
		Log.d(TAG, "removeChatFragment()");
		Fragment fragment = getChatFragment();
		removeFragment(fragment);
	}

	private void removeCallFragment() {
		Log.d(TAG, "removeCallFragment()");
		// The flag must be set before removal so that destroyItem releases the call fragment; it is
		// set only for a call page in the list, as no destroyItem would reset it otherwise.
		shouldRemoveCallFragment = mFragmentList.contains(callFragment);
		removeFragment(callFragment);
		callFragment = null;
	}

	public ChatFragment getChatFragment() {
		ChatFragment chatFragment = null;
		for (Fragment fragment : mFragmentList) {
			if (fragment instanceof ChatFragment) {
				chatFragment = (ChatFragment) fragment;
				break;
			}
		}
		return chatFragment;
	}
}
