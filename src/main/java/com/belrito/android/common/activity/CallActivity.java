/*
 * Hosts a chat or call screen in the root content view and opens it from an intent that carries a
 * chat session id. Each intent, whether from creation or a single-top relaunch, is checked against
 * login and then resolved to a chat through the mock chat manager. That chat is marked read and
 * made current, and the communication fragment is reused or created. Key, back and leave events go
 * first to the call or chat fragments, and the activity finishes only when no chat or call is left
 * to show. Group chat participant choices come back through onActivityResult.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.Window;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.MockMSRPChatManager;
import com.belrito.android.common.fragments.CallFragment;
import com.belrito.android.common.fragments.ChatFragment;
import com.belrito.android.common.fragments.CommunicationFragment;
import com.belrito.android.common.fragments.RightPanelController;
import com.belrito.android.common.listener.AddParticipantsListener;
import com.belrito.android.common.listener.CommunicationViewEventListener;
import com.belrito.android.common.listener.FragmentBackstackListener;
import com.belrito.android.common.listener.LeaveChatListener;
import com.belrito.android.common.utils.IntentUtils;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * 
 * Activity that represents a VOIP/IM call.
 */
public class CallActivity extends CommunicationActivity implements AddParticipantsListener, CommunicationViewEventListener, FragmentBackstackListener, LeaveChatListener{

	@Override
	int getCommunicationViewId() {
		// The communication fragment is placed in the window's root content view, so no dedicated
		// container is needed in the layout.
		return android.R.id.content;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayUseLogoEnabled(true);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);	
		}

		setContentView(R.layout.empty_layout);
		getWindow().setFormat(PixelFormat.RGBX_8888);		
		
		// A logged-out user's intent finishes the activity instead of opening a chat.
		handleIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// With the single-top launch flag, a second launch arrives here rather than in a new
		// activity, so the current chat can change.
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		if(!ClientCommonApplication.getInstance().isLoggedIn()) {
			finish();
		} else {
			Bundle extras = intent.getExtras();

			// An intent without extras leaves the screen as it is; when extras are present but the
			// chat is not found, nothing is shown either.
			if(extras != null){				
				String uri = extras.getString(ChatFragment.SESSION_ID_EXTRA);
				initiateChat(uri);
			}
		}
	}
		
	private void initiateChat(String xmppURI) {
		ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(xmppURI);
		if (chatBean != null) {
			initiateChat(chatBean);
		}
	}

	private void initiateChat(ChatBean chatBean) {
		// The chat's counter, its read notification and its pending notification URI are all
		// cleared before it becomes the current chat.
		chatBean.clearNewMessageCount();
		app.getAppNotificationManager().notifyMessageRead();
		MockMSRPChatManager.getInstance().removeNotificationUri(chatBean.getSessionId());
		MockMSRPChatManager.getInstance().setCurrentChat(chatBean);
		CommunicationFragment fragment = getCommunicationFragment();
		// either there is a call in progress (there is still a fragment), or it's from chat
		if (fragment != null) {
            rightPanelController.showFragment(RightPanelController.COMMUNICATION_FRAGMENT_TAG);
			fragment.initiateChat();
		} else {
			Bundle bundle = new Bundle();
			// A new fragment learns through this flag that it should open the chat once it is
			// created.
			bundle.putBoolean(CommunicationFragment.INIT_CHAT_EXTRA, true);
            rightPanelController.showFragment(RightPanelController.COMMUNICATION_FRAGMENT_TAG, bundle);
		} 
	}

	/** {@inheritDoc} */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Menu keys return false so they stay unhandled. Other keys go to the call fragment when
		// one exists; otherwise they are consumed.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		} else {
			final CommunicationFragment communicationFragment = getCommunicationFragment();
			if (communicationFragment != null) {
				final CallFragment callFragment = communicationFragment.getCallFragment();
				if (callFragment != null) {
					return callFragment.onKeyUp(keyCode, event);
				}
			}
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see com.belrito.android.common.activity.CommunicationActivity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {        
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return false;
		} else {
			final CommunicationFragment communicationFragment = getCommunicationFragment();
			// Back is sent to onBackPressed only when no call fragment is available. Otherwise the
			// superclass handles the key.
			if (communicationFragment != null && KeyEvent.KEYCODE_BACK == keyCode && !communicationFragment.isCallFragmentAvailable()) {					
				onBackPressed();
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}				
		}
	}

	/**
	 * Left empty, so a dialpad request does nothing on this screen.
	 */
	@Override
	public void showDialpadTab() {}

	/** 
	 * @see AddParticipantsListener for behavior of this method
	 */
	@Override
	public void onAddParticipantChooser(ChatBean currentChatBean) {		
		if(currentChatBean != null){
			Intent intent = GroupChatChooserActivity.newIntent(this, currentChatBean);
			// The chooser's answer comes back to onActivityResult under this request code.
			startActivityForResult(intent, MainActivity.PICK_GROUP_CHAT_PARTICIPANTS);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onLeaveChat(ChatBean chatBean) {
		// During a call, leaving the chat only detaches it from the call so the call screen stays
		// open; with no call, the activity closes.
		if(app.getCallControllerBusinessLogic().isCurrentlyCalling()){
			app.getCallControllerBusinessLogic().removeChatBeanForCall(chatBean);
		} else {
			finish();
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onBackPressed()
	 */
	@Override
	public void onBackPressed() {		
		final CommunicationFragment communicationFragment = getCommunicationFragment();
		// Back does nothing while the call fragment is visible or no communication fragment
		// exists. The chat goes first (it closes its smiley panel, or drops an empty one-to-one
		// chat); the screen closes only when the chat lets back go on.
		if (communicationFragment != null && !communicationFragment.isCallFragmentVisible()) {
			ChatFragment chatFragment = communicationFragment.getChatFragment();
			if (chatFragment == null || chatFragment.onBackPressed()) {
				super.onBackPressed();
			}
		}		
	}

	/**
	 * Launches this activity for the chat with the given session id.
	 * 
	 * @param context
	 * @param xmppUri
	 */
	public static void launchChatActivity(Context context, String xmppUri){
		Intent intent = IntentUtils.createSingleTopActivityIntent(context, CallActivity.class);
		intent.putExtra(ChatFragment.SESSION_ID_EXTRA, xmppUri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		context.startActivity(intent);
	}

	/**
	 * Launches Chat
	 * @param activity
	 * @param chatBean
	 */
	public static void launchChat(Activity activity, ChatBean chatBean) {
		// MainActivity can show the chat itself, so only other callers start this activity.
		if(activity instanceof MainActivity){
			((MainActivity)activity).initiateChat(chatBean);
		} else {				
			launchChatActivity(activity, chatBean.getSessionId());
		}		
	}

	/**
	 * Handles the result of the group chat chooser: starts a new group chat
	 * or invites the selected buddies to the existing one.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {		
		if (reqCode == MainActivity.PICK_GROUP_CHAT_PARTICIPANTS && resultCode == RESULT_OK) {					
			String chatURI = data.getStringExtra(GroupChatChooserActivity.SESSION_ID_EXTRA);
			ArrayList<String> buddiesIds = data.getStringArrayListExtra(GroupChatChooserActivity.SELECTED_BUDDIES_EXTRA);


			// An empty session id means the chooser started from scratch and a new group chat is
			// created; otherwise only a known group chat gets the invites.
			if (StringUtils.isEmpty(chatURI)) {
				MainActivity.startGroupChat(buddiesIds);
			} else {						
				ChatBean chatBean = MockMSRPChatManager.getInstance().findChatByXmppUri(chatURI);			
				if(chatBean != null && chatBean instanceof GroupChatBean){
					MainActivity.inviteParticipantsToGroupChat(buddiesIds, (GroupChatBean)chatBean);
				}			    				
			}
		}

		super.onActivityResult(reqCode, resultCode, data);
	}

	/* (non-Javadoc)
	 * @see com.belrito.android.common.listener.CommunicationViewEventListener#onEmptyCommunicationFragment()
	 */
	@Override
	public void onEmptyCommunicationFragment() {
		finish();		
	}

	/**
	 * Override method since we still want to "retain" the Activity for "Call In Progress" situation.
	 */
	@Override
	public void onIncomingCallTerminated(){
		super.onIncomingCallTerminated();
		
		ChatBean currentChat = MockMSRPChatManager.getInstance().getCurrentChat();		
		// The activity finishes only if no chat is current and no call is active, so an open chat
		// keeps it on screen.
		if(currentChat == null && !app.getCallControllerBusinessLogic().isCurrentlyCalling()){
			finish();
		}		
	}	
}
