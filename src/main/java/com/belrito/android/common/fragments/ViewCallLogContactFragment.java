/*
 * Shows one call-log entry as a card: a direction icon, name and number, and buttons for voice
 * call, video call, SMS/MMS, adding to the phone book and adding as an IM buddy. The entry comes
 * from newInstance, is kept across re-creation in the saved state, and can be replaced by
 * updateCallLogInfo. Each change redraws the card through initCallLogInfoUI, which also reports
 * the selection to the base class. The options menu drops the favorite, subscribe and edit items.
 * Its remove item deletes the entry on a background thread, then leaves the screen. A logged-out
 * user closes the host activity on create and on resume.
 */
package com.belrito.android.common.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.activity.ContactAddActivity;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.listener.FragmentBackstackListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.listener.SelectionListener;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.belrito.android.xsilibrary.exception.XsiException;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.ui.setting.XsiErrorToastUtil;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.util.PhoneBookUtils;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

public class ViewCallLogContactFragment extends SelectableFragment implements View.OnClickListener {

	private static final String TAG = Log.getTagUI(ViewCallLogContactFragment.class);
	
	private ImageButton btnVoiceCall;
	private ImageButton btnVideoCall;
	private ImageButton sendSmsMmsButton;
	private ImageButton addToContactsButton;
	private ImageButton addToBuddiesButton;
	private LinearLayout contactcardlayout;
	private LinearLayout add_local_layout;
	private LinearLayout sms_layout;
	private TextView nametxt;
	private ImageView callLogTypeIcon;
	private TextView phonelink;
	/**
	 * The shown entry. It is null until newInstance or saved state sets it, and initCallLogInfoUI
	 * needs it non-null.
	 */
	private CallLogInfo callLogInfo;
	private View addToBuddiesLayout;

	/**
	 * The entry is kept in a field rather than fragment arguments; only onSaveInstanceState
	 * carries it across re-creation.
	 */
	public static ViewCallLogContactFragment newInstance(final CallLogInfo callLogInfo, final SelectionListener listener) {
		final ViewCallLogContactFragment instance = new ViewCallLogContactFragment();
		instance.setCallLogInfo(callLogInfo);
		instance.setSelectionListener(listener);
		return instance;
	}

	private void setCallLogInfo(final CallLogInfo callLogInfo) {
		this.callLogInfo = callLogInfo;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After system re-creation the field starts null, so the saved entry is what fills it.
		if (savedInstanceState != null) {
			callLogInfo = (CallLogInfo) savedInstanceState.getSerializable("callLogInfo");
		}
		// The options menu is enabled only for a logged-in user; otherwise the host activity is
		// finished.
		if(!ClientCommonApplication.getInstance().isLoggedIn()){
			getActivity().finish();
		} else {
			setHasOptionsMenu(true);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("callLogInfo", callLogInfo);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.directory_calllog_fragment, parent, false);

		contactcardlayout = (LinearLayout) rootView.findViewById(R.id.directory_contactcard);
		callLogTypeIcon = (ImageView) rootView.findViewById(R.id.call_Log_type_icon);
		nametxt = (TextView) rootView.findViewById(R.id.name);
		phonelink = (TextView) rootView.findViewById(R.id.phoneno_link);
		sendSmsMmsButton = (ImageButton) rootView.findViewById(R.id.send_sms_mms_button);

		btnVoiceCall = (ImageButton) rootView.findViewById(R.id.voice_call);
		btnVideoCall = (ImageButton) rootView.findViewById(R.id.video_call);
		addToContactsButton = (ImageButton) rootView.findViewById(R.id.addtocontact);
		sms_layout = (LinearLayout) rootView.findViewById(R.id.sms_layout);
		add_local_layout = (LinearLayout) rootView.findViewById(R.id.add_local_layout);
		addToBuddiesLayout = rootView.findViewById(R.id.add_to_im_buddies_layout);
		addToBuddiesButton = (ImageButton) rootView.findViewById(R.id.addtoimbuddies);

		btnVideoCall.setOnClickListener(this);
		btnVoiceCall.setOnClickListener(this);
		sendSmsMmsButton.setOnClickListener(this);
		addToContactsButton.setOnClickListener(this);
		contactcardlayout.setOnClickListener(this);
		addToBuddiesButton.setOnClickListener(this);

		initCallLogInfoUI();
		// Set after initCallLogInfoUI, so the buddies row depends only on the configuration flag,
		// not on whether the number can be dialled.
		if(ClientCommonApplication.getInstance().getUCConfiguration().isAddCallogToBuddiesEnabled()) {
			addToBuddiesLayout.setVisibility(View.VISIBLE);
		} else {
			addToBuddiesLayout.setVisibility(View.GONE);
		}

		return rootView;
	}
	
	
	
	/**
	 * Redraws from callLogInfo. The first of missed, received or placed that matches picks the
	 * icon; if none matches, the previous icon stays.
	 */
	private void initCallLogInfoUI() {
		if (callLogInfo.isMissed()) {
			callLogTypeIcon.setImageResource(R.drawable.missed);
		} else if (callLogInfo.isReceived()) {
			callLogTypeIcon.setImageResource(R.drawable.incoming);
		} else if (callLogInfo.isPlaced()) {
			callLogTypeIcon.setImageResource(R.drawable.outgoing);
		}   

		String number = callLogInfo.getNumber();
		nametxt.setText(callLogInfo.getName());
		// A null or empty number shows the no_number string instead.
		if (!TextUtils.isEmpty(number))
			phonelink.setText(number);
		else {
			phonelink.setText(R.string.no_number);
		}

		// Call, SMS and add-contact controls appear only for a non-null number that
		// PhoneNumberUtils accepts as a global phone number. Otherwise the call buttons become
		// INVISIBLE and keep their space, while the SMS and add rows become GONE.
		if (number != null && (PhoneNumberUtils.isGlobalPhoneNumber(number))) {
			btnVoiceCall.setVisibility(View.VISIBLE);
			sms_layout.setVisibility(View.VISIBLE);
			add_local_layout.setVisibility(View.VISIBLE);
			// Video calling also needs the video license.
			if (LicenseManager.getInstance().isVideoLicensed()) {
				btnVideoCall.setVisibility(View.VISIBLE);
			} else {
				btnVideoCall.setVisibility(View.GONE);
			}
		} else {
			btnVoiceCall.setVisibility(View.INVISIBLE);
			btnVideoCall.setVisibility(View.INVISIBLE);
			sms_layout.setVisibility(View.GONE);
			add_local_layout.setVisibility(View.GONE);
		}
		
		// Reports the shown entry to the base class's selection handling.
		onSelectCallLog(callLogInfo);
	}

	public void updateCallLogInfo(final CallLogInfo callLogInfo) {
		// Compares by reference. The same object passed again does not redraw even if its fields
		// changed, while an equal but distinct object does.
		if (this.callLogInfo != callLogInfo) {
			this.callLogInfo = callLogInfo;
			initCallLogInfoUI();
		}
	}

	public void onResume() {
		super.onResume();
		
		// Checked here as well as in onCreate, so a logout while the screen was paused also closes
		// it.
		if(!ClientCommonApplication.getInstance().isLoggedIn()){
		    getActivity().finish();
		}
	}

	public void onClick(View v) {
		// A new CallHelper is made on each click. The clicked view is matched by identity against
		// the buttons.
		CallHelper callHelper = new CallHelper(getActivity());
        
        if (v == btnVoiceCall) {
        	// Voice calls use the outgoing-call option from call settings; video calls take only
        	// the number.
        	int option = CallSettings.getInstance().getOutgoingCallOption();
            callHelper.makeVoiceCall(callLogInfo.getNumber(), option);
        } else if (v == btnVideoCall) {
            callHelper.makeVideoCall(callLogInfo.getNumber());
        } else if (v == sendSmsMmsButton) {
        	ContextUtils.sendSmsMms(getActivity(), callLogInfo.getNumber());
        } else if (v == addToContactsButton ) {
        	PhoneBookUtils.addToNativePhonebook(getActivity(), callLogInfo.getNumber(), callLogInfo.getName(), null);
        } else if (v == addToBuddiesButton) {
            Intent intent = new Intent(getActivity(), ContactAddActivity.class);
            intent.putExtra(ContactAddFragment.EXTRA_NUMBER, callLogInfo.getNumber());
            intent.putExtra(ContactAddFragment.EXTRA_NAME, callLogInfo.getName());
            startActivity(intent);
        }
	} 

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
	    inflater.inflate(R.menu.contactcard, menu);
	    super.onCreateOptionsMenu(menu, inflater);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
	    // Removes favorite, subscribe and edit from the shared contactcard menu, each only if it
	    // is present.
	    MenuItem oMenuItem = menu.findItem(R.id.favorite);
	    if (oMenuItem != null) {
	        menu.removeItem(R.id.favorite);
	    }
	    oMenuItem = menu.findItem(R.id.subscribe);
	    if (oMenuItem != null) {
	        menu.removeItem(R.id.subscribe);
	    }
	    oMenuItem = menu.findItem(R.id.edit);
	    if (oMenuItem != null) {
	        menu.removeItem(R.id.edit);
	    }
	    
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.started(TAG, "onOptionsItemSelected()#started   item=" + item);
		super.onOptionsItemSelected(item);

		if (item.getItemId() == R.id.remove) {
			// Indeterminate, with no title. It is dismissed once the request returns, whether it
			// succeeds or throws XsiException.
			final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.processing), true);
			// The delete request runs off the UI thread. An XsiException is shown in a toast and
			// leaves success false, and the screen stays open.
			new Thread() {
				public void run() {
					boolean success = false;
					try {
						success = ClientCommonApplication.getInstance().getXsiRequestManager().deleteUserCallLogRequest(callLogInfo);
					} catch (XsiException e) {
						XsiErrorToastUtil.showToast(ClientCommonApplication.getInstance(), e);
					}
					progressDialog.dismiss();
					if (success) {
						// Leave the screen once the entry has been deleted
						FragmentActivity fragmentActivity = getActivity();
						// The screen is left only while the fragment is attached to an activity
						// that is not finishing. A host implementing FragmentBackstackListener
						// pops this fragment; any other host is finished.
						if (!isDetached() && fragmentActivity != null && !fragmentActivity.isFinishing()) {
							if (fragmentActivity instanceof FragmentBackstackListener) {
								((FragmentBackstackListener)fragmentActivity).onFragmentPopBackStack();
							} else {
								fragmentActivity.finish();
							}
						}
					}
				}

			}.start();
		}

		// Returns false even after handling remove, so the selection is not consumed here.
		return false;
	}

	@Override
	protected View getFocusPool() {
		return null;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Hiding clears the selection; showing again re-selects the current entry if one is set.
		if (hidden) {
			onRemoveCallLogSelection();
		} else if (callLogInfo != null) {
			onSelectCallLog(callLogInfo);
		}
	}
	
	
}
