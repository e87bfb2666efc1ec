/*
 * Builds the screen for choosing group chat participants and returns the choice to the caller as
 * an activity result. newIntent writes extras from the current chat bean, and onCreate reads them
 * back to choose which GroupChatChooserFragment constructor to use. The fragment reports the
 * choice through onMultipleParticipantsChosen, which sets RESULT_OK with the session id and
 * buddies and finishes.
 */
package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.chat.SingleChatBean;
import com.belrito.android.common.fragments.GroupChatChooserFragment;
import com.belrito.android.common.listener.GroupChatChooserListener;
import com.welmelin.android.common.util.StringUtils;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * @see {@link GroupChatChooserFragment}
 */
public class GroupChatChooserActivity extends ActivityBase implements GroupChatChooserListener { 
	/**
	 * These keys are shared by newIntent, onCreate and the result intent, so changing one must
	 * keep all three in step.
	 */
	public final static String BUDDY_JID_EXTRA = "BUDDY_JID_EXTRA"; 
	public final static String IN_CHAT_BUDDIES = "IN_CHAT_BUDDIES"; 
	public final static String SESSION_ID_EXTRA = "SESSION_ID_EXTRA"; 
	public final static String SELECTED_BUDDIES_EXTRA = "SELECTED_BUDDIES_EXTRA"; 

	@Override 
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
        if ( ClientCommonApplication.getInstance().isTablet() ){
            super.applyDialogTheme();
        }
		setContentView(R.layout.create_group_chat); 
		getSupportActionBar().setTitle(R.string.group_chat_add_participants); 

		FragmentManager fm = getSupportFragmentManager(); 
		FragmentTransaction ft = fm.beginTransaction(); 

		GroupChatChooserFragment fragment = null; 

		Bundle bundle = getIntent().getExtras(); 
		if ( bundle != null ){ 
			String buddyJID = bundle.getString(BUDDY_JID_EXTRA); 
			String sessionId = bundle.getString(SESSION_ID_EXTRA); 
			ArrayList<String> buddiesInChat = bundle.getStringArrayList(IN_CHAT_BUDDIES); 

			// The buddy JID is checked before the session id, so if both extras are present the
			// one-on-one conversion wins.
			if ( !StringUtils.isEmpty( buddyJID ) ){ 
				// convert to group chat since a person that one-on-one chat is added
				fragment = new GroupChatChooserFragment(buddyJID);
			} else if ( !StringUtils.isEmpty(sessionId) ){ 
				// buddiesInChat is null when IN_CHAT_BUDDIES was not supplied.
				fragment = new GroupChatChooserFragment(sessionId, buddiesInChat);
			} else { 
				// create new group chat.
				fragment = new GroupChatChooserFragment();
			} 

		} else { 
			fragment = new GroupChatChooserFragment();
		}

		// Without this listener the fragment's choice would never reach
		// onMultipleParticipantsChosen.
		fragment.setGroupChatChooserListener(this); 

		ft.replace(android.R.id.content, fragment); 
		ft.commit(); 
	}

	@Override 
		public void onMultipleParticipantsChosen(String sessionId, ArrayList<String> buddies) { 

		// go back to chat activity and passing selected buddies to it.
		Intent resultIntent = new Intent();
		resultIntent.putExtra(SESSION_ID_EXTRA, sessionId);
		resultIntent.putExtra(SELECTED_BUDDIES_EXTRA, buddies);
		// The caller reads SESSION_ID_EXTRA and SELECTED_BUDDIES_EXTRA from this result.
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/** 
	 * Create intent for this class. 
	 * @param ctx 
	 * @param currentChatBean
	 * @return 
	 */
	public static Intent newIntent( Context ctx, ChatBean currentChatBean ){ 
		final Intent intent = new Intent(ctx, GroupChatChooserActivity.class); 

		// For a single chat the session id is sent as the buddy JID. Any other bean type adds no
		// extras, so onCreate falls through to the new group chat branch.
		if ( currentChatBean instanceof SingleChatBean ){ 
			intent.putExtra(BUDDY_JID_EXTRA, currentChatBean.getSessionId());
		} else if ( currentChatBean instanceof GroupChatBean ){ 
			intent.putExtra(SESSION_ID_EXTRA, currentChatBean.getSessionId()); 
			intent.putExtra(IN_CHAT_BUDDIES, ((GroupChatBean)currentChatBean).getOccupants()); 
		}
		return intent; 
	}
}
