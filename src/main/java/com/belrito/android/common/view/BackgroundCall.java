package com.belrito.android.common.view;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The strip that shows a call on hold or waiting, by name and number; tapping it swaps to it.
 */
public class BackgroundCall extends LinearLayout {

    private final TextView nameView;
    private final TextView numberView;

    public BackgroundCall(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setClickable(true);
        int padding = Math.round(8 * context.getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        nameView = new TextView(context);
        numberView = new TextView(context);
        addView(nameView);
        addView(numberView);
    }

    public void setCurrentNameAndNumber(String name, String number) {
        nameView.setText(name);
        numberView.setText(number);
    }
}
