package com.belrito.android.common.window;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belrito.android.common.view.Dialpad;

/**
 * The in-call keypad, shown over the call screen: each key pressed is reported (to send it as a
 * DTMF tone) and added to the digits shown above the keys.
 */
public class DialpadPopupWindow extends PopupWindow {

	private final View anchor;
	private final TextView digitsView;

	/**
	 * Told of each key pressed on the keypad.
	 */
	public interface OnDialpadNumberEventListener {
		void onStartTouchDialpadNumber(char number);
	}

	public DialpadPopupWindow(Activity activity, View anchor, final OnDialpadNumberEventListener listener) {
		super(activity);
		this.anchor = anchor;
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		digitsView = new TextView(activity);
		digitsView.setGravity(Gravity.CENTER);
		content.addView(digitsView);
		Dialpad dialpad = new Dialpad(activity);
		dialpad.setOnDialKeyListener(new Dialpad.OnDialKeyListener() {
			@Override
			public void onDialpadKeyClicked(char digitChar) {
				digitsView.append(String.valueOf(digitChar));
				listener.onStartTouchDialpadNumber(digitChar);
			}

			@Override
			public void onDialpadKeyLongClicked(char digitChar) {
			}
		});
		content.addView(dialpad);
		setContentView(content);
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setOutsideTouchable(true);
		setFocusable(true);
	}

	/**
	 * Shows the keypad at the bottom of the screen with the given digits, or none when null.
	 */
	public void show(String digits) {
		digitsView.setText(digits == null ? "" : digits);
		if (!isShowing()) {
			showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * The digits pressed so far.
	 */
	public String getDigitsText() {
		return digitsView.getText().toString();
	}
}
