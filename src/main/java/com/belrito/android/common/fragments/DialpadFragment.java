/*
 * Builds a dial pad screen where key presses insert characters at the cursor of a text field, a
 * delete button removes characters, and the voice and video buttons pass the entered text to the
 * activity as a call target. onCreateView calls initView, which wires up the field, the pad, the
 * delete button and the call buttons. onViewCreated sets the video button's visibility once
 * getView() returns the view. Every key press and button press drops focus from the field, and
 * touching it allows focus again. Most tab callbacks are empty here; selecting the tab hides the
 * soft keyboard.
 */
package com.belrito.android.common.fragments;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belrito.android.common.listener.ContactChooserListener;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.view.Dialpad;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.tab.TabAdapter;
import com.welmelin.android.common.util.ContextUtils;

import org.belrito.android.R;

/**
 * Fragment containing number inputing using a dialPad
 */
public class DialpadFragment extends Fragment
		implements
			View.OnClickListener,
			TabAdapter {
	
	private static final String TAG = Log.getTagUI(DialpadFragment.class);
	
	protected Dialpad dialPad;
	protected EditText digitsText;
	protected View btnCall;
	protected View btnVideoCall;
	protected ImageButton menuOverflowButton;

	/**
	 * Dialpad fragment
	 */
	public DialpadFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.dialer_activity, container, false);

		initView(v);
		
		return v;
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	    setBtnVideoCallStatus();
	}

	protected void initView(View v) {
		initDigitsEditText(v);
		initDialpad(v);
		initDeleteButton(v);
		btnCall = v.findViewById(R.id.voice_button);
		btnCall.setOnClickListener(this);
		btnVideoCall = v.findViewById(R.id.video_button);
		btnVideoCall.setOnClickListener(this);
		// getView() is still null during onCreateView, so this call changes nothing; onViewCreated
		// applies it.
		setBtnVideoCallStatus();
		menuOverflowButton = (ImageButton) v.findViewById(R.id.menuOverflow);
		// INVISIBLE hides the overflow button but keeps its space in the layout.
		menuOverflowButton.setVisibility(View.INVISIBLE);
	}

	protected void initDeleteButton(View v) {
		View deleteButton = v.findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.i(TAG, "deleteButton.OnClickListener()#started");
				if (digitsText != null) {
					digitsText.setFocusable(false);
					// Removes the character before the selection start through the selection end.
					// For "1234" with selection 2..3, delete(1, 3) leaves "14"; with the cursor at
					// 0, nothing is removed.
					int selectionStart = digitsText.getSelectionStart();
					int selectionEnd = digitsText.getSelectionEnd();
					if (selectionStart - 1 > -1) {
						digitsText.getText().delete(selectionStart - 1,
								selectionEnd);
					}
				}
				Log.i(TAG, "deleteButton.OnCliclListener()#finished");
			}
		});
		deleteButton.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				Log.i(TAG, "deleteButton.OnLongClickListener()#started");
				if (digitsText != null) {
					digitsText.setFocusable(false);
					int selectionStart = digitsText.getSelectionStart();
					// A long press clears all text, but only when the cursor is past the start;
					// with the cursor at 0 the text stays.
					if (selectionStart - 1 > -1) {
						digitsText.getText().clear();
					}
				}
				Log.i(TAG, "deleteButton.OnLongClickListener()#finished");
				return true;
			}
		});
	}

	protected void initDialpad(View v) {
		dialPad = (Dialpad) v.findViewById(R.id.dialPad);
		dialPad.setOnDialKeyListener(new Dialpad.OnDialKeyListener() {

			@Override
			public void onDialpadKeyClicked(char digitChar) {
				Log.i(TAG, "dialPad.onDialpadKeyClicked()");
				if (digitsText != null) {
					digitsText.setFocusable(false);
					int selectionStart = digitsText.getSelectionStart();
					digitsText.getText().insert(selectionStart,
							String.valueOf(digitChar));
				}
			}

			@Override
			public void onDialpadKeyLongClicked(char digitChar) {
				Log.i(TAG, "dialPad.onDialpadKeyLongClicked()");
				if (digitsText != null) {
					digitsText.setFocusable(false);
					int selectionStart = digitsText.getSelectionStart();
					// Long presses on 0, * and # insert +, a comma and a semicolon; long presses
					// on any other key insert nothing.
					if (digitChar == '0') {
						digitsText.getText().insert(selectionStart, "+");
					} else if (digitChar == '*') {
						digitsText.getText().insert(selectionStart, ",");
					} else if (digitChar == '#') {
						digitsText.getText().insert(selectionStart, ";");
					}
				}
			}
		});
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void initDigitsEditText(View v) {
		// Text from a field built earlier is read before the new field is looked up, then restored
		// with the cursor at its end.
		String digits = null;
		if (digitsText != null) {
			digits = digitsText.getText().toString();
		}
		digitsText = (EditText) v.findViewById(R.id.digitsText);
		digitsText.setInputType(InputType.TYPE_CLASS_PHONE);
		digitsText.setFocusable(false);
		digitsText.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the touch to the field's normal handling after focus in
				// touch mode is allowed.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					digitsText.setFocusableInTouchMode(true);
				}
				return false;
			}
		});
		digitsText.setLongClickable(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			digitsText.setTextIsSelectable(true);
		}
		if (digits != null) {
			digitsText.setText(digits);
			digitsText.setSelection(digits.length());
		}
	}

	protected void setBtnVideoCallStatus() {
		if (getView() != null) {
			// The video button shows only when video is licensed and the activity's intent carries
			// requestCode 1; a missing extra gives -1 and hides it.
			int requestCode = getActivity().getIntent().getIntExtra(
					"requestCode", -1);
			if (LicenseManager.getInstance().isVideoLicensed()
					&& 1 == requestCode) {
				btnVideoCall.setVisibility(View.VISIBLE);
			} else {
				btnVideoCall.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Call button click handler
	 */
	@Override
	public void onClick(View v) {
		Log.i(TAG, "onClick()#started   view=" + v);
		digitsText.setFocusable(false);
		int callType;
		String sipUri = digitsText.getText().toString();
		// Empty text shows a reminder and starts no call.
		if (TextUtils.isEmpty(sipUri)) {
			Toast.makeText(getActivity(), R.string.numberremind,
					Toast.LENGTH_SHORT).show();
			Log.i(TAG, "onClick()#finished#1");
			return;
		}
		if (R.id.voice_button == v.getId()) {
			// 1: audio call
			callType = CallFragment.NEW_CALL_VOICE_RESULT;
			// onClear is empty in this class. The activity is cast to ContactChooserListener, and
			// the entered text is passed as both arguments.
			onClear();
			((ContactChooserListener) getActivity()).onContactNumberChosen(
					sipUri, sipUri, callType);
		} else if (R.id.video_button == v.getId()) {
			// 2: video call
			callType = CallFragment.NEW_CALL_VIDEO_RESULT;
			onClear();
			((ContactChooserListener) getActivity()).onContactNumberChosen(
					sipUri, sipUri, callType);
		}
	}

	@Override
	public void onTabSelected() {
		ContextUtils.hideSoftInput(getActivity(), getView());
	}

	@Override
	public void onTabUnselected() {
		
	}

	@Override
	public void onClear() {
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onChangeViewOrientation(int orientation) {
	}

}
