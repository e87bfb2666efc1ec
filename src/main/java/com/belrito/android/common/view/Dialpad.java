/*
 * Lays out a keypad of four rows of three buttons, one LinearLayout per row, from a single key
 * string. Each button's listeners capture its character and look up the current OnDialKeyListener
 * only when pressed. So the listener may be set or replaced after construction, and presses with
 * none set do nothing.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * A telephone keypad of twelve keys (1-9, *, 0, #) that reports each key's click and long click.
 */
public class Dialpad extends LinearLayout {

    private static final String KEYS = "123456789*0#";

    private OnDialKeyListener onDialKeyListener;

    /**
     * Told which key was clicked or long-clicked.
     */
    public interface OnDialKeyListener {
        void onDialpadKeyClicked(char digitChar);

        void onDialpadKeyLongClicked(char digitChar);
    }

    public Dialpad(Context context) {
        this(context, null);
    }

    public Dialpad(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        for (int row = 0; row < 4; row++) {
            LinearLayout rowLayout = new LinearLayout(context);
            rowLayout.setOrientation(HORIZONTAL);
            for (int column = 0; column < 3; column++) {
                // The key index is row * 3 + column, so row 3, column 1 takes index 10, the '0'
                // key. Zero width with weight 1 gives the three keys of a row equal widths.
                rowLayout.addView(createKey(context, KEYS.charAt(row * 3 + column)),
                        new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            }
            addView(rowLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private Button createKey(Context context, final char key) {
        Button button = new Button(context);
        button.setText(String.valueOf(key));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onDialKeyListener != null) {
                    onDialKeyListener.onDialpadKeyClicked(key);
                }
            }
        });
        button.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (onDialKeyListener != null) {
                    onDialKeyListener.onDialpadKeyLongClicked(key);
                }
                // Returning true consumes the long press, so the click callback does not also fire
                // for that press, even when no listener is set.
                return true;
            }
        });
        return button;
    }

    public void setOnDialKeyListener(OnDialKeyListener onDialKeyListener) {
        this.onDialKeyListener = onDialKeyListener;
    }
}
