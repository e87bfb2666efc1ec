/*
 * Runs the communication screen, a pager that shows a chat page, a call page or both, chosen by
 * the fragment's arguments and by call events. onViewCreated builds the pager adapter and
 * indicator, registers with the application's call controller, then reads the arguments:
 * INIT_CHAT_EXTRA leads to initiateChat, HANDLE_CURRENT_CALL to handleCurrentCall, and otherwise
 * the activity's back action runs. initiateChat and handleCurrentCall rewrite the same argument
 * flags, so a recreated view replays the latest mode. Call updates and call endings are posted
 * through runOnUiThreadIfAttached before they touch the adapter, and page selection on phones
 * toggles the action bar and the allowed screen orientation.
 */
package com.belrito.android.common.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.calls.controller.CommunicationEventsListener;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.listener.CommunicationViewEventListener;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.view.CirclePageIndicator;
import com.belrito.android.common.view.PageIndicator;
import com.belrito.android.common.view.listener.SelectionListener;

import java.lang.reflect.Field;
import java.util.List;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class CommunicationFragment extends BaseFragment implements CommunicationEventsListener {

	private static final String TAG = CommunicationFragment.class.getSimpleName();

	private PageIndicator mIndicator;
	private CommunicationPagerAdapter mPagerAdapter;

	/**
	 * Handed out through getFocusPool; it is set in onViewCreated, so it stays null until the view
	 * exists.
	 */
	private LinearLayout focusPool;

	/**
	 * Argument keys. initiateChat and handleCurrentCall always set INIT_CHAT_EXTRA and
	 * HANDLE_CURRENT_CALL to opposite values. CHAT_BEAN_EXTRA is read as an XMPP URI and is
	 * overwritten with the found chat's session id.
	 */
	public static final String HANDLE_CURRENT_CALL = "handle_current_call";
	public static final String INIT_CHAT_EXTRA = "init_chat";
	public static final String CHAT_BEAN_EXTRA = "chat_bean_extra";
	private CallControllerBusinessLogic callControllerBusinessLogic;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.communication_view_layout, container, false);
	}

	@SuppressWarnings("deprecation")
	private void handleScreenOrientation() {
		if (!ClientCommonApplication.getInstance().isTablet()) {
			// initialize for phone
			final ActionBarActivity activity = (ActionBarActivity) getActivity();
			if (activity != null && !isDetached()) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						CallFragment callFragment = mPagerAdapter.getCallFragment();
						Call currentCall = ClientCommonApplication.getInstance().getCallControllerBusinessLogic()
								.getCurrentCall();
						if (callFragment == null || callFragment.isDetached() || currentCall == null || currentCall.isVideo()) {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
						} else {
							activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
						}
					}
				});

			}
		}
	}

	/**
	 * Used when the arguments ask for nothing this fragment can show, or when no chat could be
	 * found.
	 */
	private void pressBack() {
		Activity activity = getActivity();
		if (activity != null && !isDetached()) {
			activity.onBackPressed();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		ViewPager pager = (ViewPager) view.findViewById(R.id.pager);
		focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
		// The adapter also calls this listener directly from its setCurrentItem, so code-driven
		// selections reach it as well as user swipes.
		OnPageChangeListener pagerListener = new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				// On a phone, a call page hides the action bar, the keyboard and the Up button,
				// and a chat page shows the bar again. The orientation is then recomputed off the
				// UI thread, which handleScreenOrientation posts back.
				if (!ClientCommonApplication.getInstance().isTablet()) {
					ActionBarActivity activity = (ActionBarActivity) getActivity();
					if (activity != null) {
						Fragment selectedFragment = mPagerAdapter.getItem(position);
						if (selectedFragment instanceof CallFragment) {
							normalizeCallScreen(activity);
						} else if (selectedFragment instanceof ChatFragment) {
							activity.getSupportActionBar().show();
						}
					}
					new Thread() {
						@Override
						public void run() {
							handleScreenOrientation();
						}
					}.start();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		};

		// The adapter attaches itself to the pager. It must exist before handleScreenOrientation
		// runs, because the posted Runnable reads it.
		mPagerAdapter = new CommunicationPagerAdapter(getActivity(), getChildFragmentManager(), pager, pagerListener);
		handleScreenOrientation();

		mIndicator = (CirclePageIndicator) view.findViewById(R.id.indicator);
		mIndicator.setViewPager(pager);
		mIndicator.setOnPageChangeListener(pagerListener);

		callControllerBusinessLogic = ClientCommonApplication.getInstance().getCallControllerBusinessLogic();
		// From here on, onCallsUpdated and onCallEnded can arrive; onDetach unregisters this
		// fragment.
		callControllerBusinessLogic.setCommunicationEventsListener(this);
		// The fragment must be created with arguments. A missing bundle fails on the next line.
		Bundle args = getArguments();
		// Chat mode wins when both flags are true. A chat that cannot be found, or neither flag,
		// backs out of the screen.
		if (args.getBoolean(INIT_CHAT_EXTRA)) {
			if (!initiateChat()) {
				pressBack();
			}
		} else if (args.getBoolean(HANDLE_CURRENT_CALL)) {
			handleCurrentCall();
		} else {
			pressBack();
		}
	}

	/**
	 * Tries the chat manager's current chat first, then the chat found by the URI in
	 * CHAT_BEAN_EXTRA. Returns false without changing pages when there is no activity, no
	 * arguments or no chat.
	 */
	public boolean initiateChat() {
		boolean initiated = false;
		Bundle args = getArguments();
		if (getActivity() != null && args != null) {
			ChatBean chatBean = MockMSRPChatManager.getInstance().getCurrentChat();

			if (chatBean == null) {
				chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(args.getString(CHAT_BEAN_EXTRA));
			}

			if (chatBean == null) {
				// Clearing the flag lets a recreated view fall through to the call flag or back
				// out, instead of retrying the chat.
				args.putBoolean(INIT_CHAT_EXTRA, false);
			} else {

				// Switches the arguments to chat mode with the session id, so a recreated view
				// reopens this chat and not the call.
				args.putBoolean(INIT_CHAT_EXTRA, true);
				args.putString(CHAT_BEAN_EXTRA, chatBean.getSessionId());
				args.putBoolean(HANDLE_CURRENT_CALL, false);

				Activity activity = getActivity();
				if (activity != null && !isDetached()) {
					if (activity instanceof SelectionListener) {
						SelectionListener selectionListener = (SelectionListener) activity;
						selectionListener.onSelectChat(chatBean);
					}
				}
				Call currentCall = getCurrentCall();
				// The current call's own chat is passed so the adapter can tell whether the
				// requested chat belongs to that call and keep the call page.
				mPagerAdapter.handleCurrentChat(currentCall, chatBean, callControllerBusinessLogic.getChatBeanForCall(currentCall));
				if (!ClientCommonApplication.getInstance().isTablet() && (activity != null && !isDetached() && activity instanceof ActionBarActivity)) {
					enableHomeAsUp(((ActionBarActivity) activity).getSupportActionBar());
				}
				initiated = true;
			}
		}

		return initiated;
	}

	@SuppressLint("NewApi")
	private void enableHomeAsUp(ActionBar actionBar) {
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@SuppressLint("NewApi")
	private void disableHomeAsUp(ActionBar actionBar) {
		if (actionBar != null) {
			actionBar.setHomeButtonEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
		}
	}

	public void handleCurrentCall() {
		getArguments().putBoolean(INIT_CHAT_EXTRA, false);
		getArguments().putBoolean(HANDLE_CURRENT_CALL, true);
		// A fragment the system restores gets the call intent before its view exists; its
		// onViewCreated then handles the call, as the arguments now say.
		if (mPagerAdapter == null) {
			return;
		}
		// The call page becomes the selected page, with the call's chat page beside it, replaced
		// or removed to match.
		Call currentCall = getCurrentCall();
		mPagerAdapter.handleCurrentCall(currentCall, callControllerBusinessLogic.getChatBeanForCall(currentCall), true);
	}

	private Call getCurrentCall() {
		// When the controller has no current call, falls back to the call id in the activity's
		// intent. The extra defaults to SipCallManager.NO_CURRENT_CALL_ID, and whatever getCall
		// returns for that id is used.
		Call currentCall = callControllerBusinessLogic.getCurrentCall();
		if (currentCall == null) {
			Activity activity = getActivity();
			if (activity != null && !activity.isFinishing()) {
				Intent intent = activity.getIntent();
				int callId = intent.getIntExtra(SipCallManager.EXTRA_CALL_ID, SipCallManager.NO_CURRENT_CALL_ID);
				currentCall = callControllerBusinessLogic.getCall(callId);
			}
		}
		return currentCall;
	}

	/**
	 * This and the pager accessors below read mPagerAdapter, so they may only be called after
	 * onViewCreated.
	 */
	public CallFragment getCallFragment() {
		return mPagerAdapter.getCallFragment();
	}

	public ChatFragment getChatFragment() {
		return mPagerAdapter.getChatFragment();
	}

	@Override
	public void onDetach() {
		// Unregistering first stops call events from reaching a fragment that is leaving its
		// activity.
		callControllerBusinessLogic.removeCommunicationEventsListener(this);

		// clear the support library's child fragment manager so it is not reused after detach
		try {
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		// The superclass runs last, after the listener and child manager are dropped.
		super.onDetach();
	}

	public boolean isCallFragmentAvailable() {
		return mPagerAdapter.getCallFragment() != null;
	}

	public boolean isCallFragmentVisible() {
		// True only when the call page exists and is the pager's selected page.
		return isCallFragmentAvailable() && mPagerAdapter.getCurrentItem() instanceof CallFragment;
	}

	@Override
	public void onCallsUpdated() {
		runOnUiThreadIfAttached(new Runnable() {

			@Override
			public void run() {
				handleCurrentCall();
			}
		});
	}

	@Override
	public void onCallEnded() {
		runOnUiThreadIfAttached(new Runnable() {

			@Override
			public void run() {
				Call currentCall = getCurrentCall();
				mPagerAdapter.updateCallIfCurrentlyShowing(currentCall, callControllerBusinessLogic.getChatBeanForCall(currentCall));
				int count = mPagerAdapter.getCount();
				// For example, if the call ended while no chat page existed, the call page was
				// removed and the count is 0.
				if (count == 0) {
					FragmentActivity activity = CommunicationFragment.this.getActivity();
					if (activity != null && !isDetached() && !activity.isFinishing() && activity instanceof CommunicationViewEventListener) {
						((CommunicationViewEventListener) activity).onEmptyCommunicationFragment();
					}
				} else {
					if (getActivity() instanceof ActionBarActivity) {
						enableHomeAsUp(((ActionBarActivity) getActivity()).getSupportActionBar());
					}
				}
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		FragmentManager childFragmentManager = getChildFragmentManager();
		if (childFragmentManager != null) {
			List<Fragment> nestedFragments = childFragmentManager.getFragments();
			if (nestedFragments != null && nestedFragments.size() != 0) {
				for (Fragment childFragment : nestedFragments) {
					if (childFragment != null && !childFragment.isDetached() && !childFragment.isRemoving()) {
						childFragment.onActivityResult(requestCode, resultCode, data);
					}
				}
			}
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// On tablets, hiding clears the chat selection and the current chat. Showing reselects the
		// current chat, then marks the visible chat's messages read, selects it and makes it current
		// again.
		if (ClientCommonApplication.getInstance().isTablet()) {
			Activity activity = getActivity();
			if (activity != null && !isDetached()) {
				if (activity instanceof SelectionListener) {
					SelectionListener selectionListener = (SelectionListener) activity;
					if (hidden) {
						selectionListener.onRemoveChatSelection();
						MockMSRPChatManager.getInstance().setCurrentChat(null);
					} else {
						ChatBean currentChat = MockMSRPChatManager.getInstance().getCurrentChat();
						selectionListener.onSelectChat(currentChat);

						ChatFragment chatFragment = getChatFragment();
						if (chatFragment != null) {
							ChatBean chatBean = chatFragment.getCurrentChatBean();
							if (chatBean != null) {
								chatBean.clearNewMessageCount();
								ClientCommonApplication.getInstance().getAppNotificationManager().notifyMessageRead();
								MockMSRPChatManager.getInstance().removeNotificationUri(chatBean.getSessionId());
								MockMSRPChatManager.getInstance().setCurrentChat(chatBean);
								selectionListener.onSelectChat(chatBean);
							}
						}
					}
				}

			}
		}
		super.onHiddenChanged(hidden);
	}

	/**
	 * Gives a call page the full screen: no action bar, no keyboard and no Up button.
	 */
	private void normalizeCallScreen(ActionBarActivity activity) {
		activity.getSupportActionBar().hide();
		hideKeyboard();
		this.disableHomeAsUp(activity.getSupportActionBar());
	}

	@Override
	protected View getFocusPool() {
		return this.focusPool;
	}

}
