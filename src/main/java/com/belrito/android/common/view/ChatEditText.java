package com.belrito.android.common.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The message field of a chat: tells its listener after each change whether it is empty.
 */
public class ChatEditText extends EditText {

    private EmptyListener emptyListener;

    /**
     * Told after each change of the text whether the field is empty.
     */
    public interface EmptyListener {
        void emptyNotification(boolean isEmpty);
    }

    public ChatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (emptyListener != null) {
                    emptyListener.emptyNotification(s.length() == 0);
                }
            }
        });
    }

    public void registerListener(EmptyListener emptyListener) {
        this.emptyListener = emptyListener;
        emptyListener.emptyNotification(length() == 0);
    }
}
