/*
 * Builds a themed dialog through its Builder: the setters only store values, and build() lays them
 * out in one vertical column (title, message, content view, then a row of buttons) and applies the
 * cancel settings. The dialog has no layout file; every view is made in code, so a change to the
 * look is made in build() and createButton(). The dialog needs no call order beyond build() before
 * show().
 */
package com.welmelin.android.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An alert dialog in the app's theme: a title, a message or a content view, and up to two buttons.
 * A button given a listener leaves dismissing to that listener; a button without one dismisses
 * the dialog.
 */
public class ThemedAlertDialog extends Dialog {

    /**
     * Private, so a dialog only comes from Builder.build() and always has its views in place.
     */
    private ThemedAlertDialog(Context context) {
        super(context);
    }

    /**
     * Builds a {@link ThemedAlertDialog}; every setter returns the builder.
     */
    public static class Builder {

        private final Context context;
        private CharSequence title;
        private CharSequence message;
        private View contentView;
        /**
         * A text id of 0 means no positive button; build() leaves such a button out, and the same
         * holds for the negative one.
         */
        private int positiveText;
        private DialogInterface.OnClickListener positiveListener;
        private int negativeText;
        private DialogInterface.OnClickListener negativeListener;
        /**
         * Both cancel flags start true, so a dialog closes on back or an outside touch unless the
         * caller turns that off.
         */
        private boolean cancelable = true;
        private boolean canceledOnTouchOutside = true;
        private DialogInterface.OnCancelListener onCancelListener;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * The text is read from the resources at once, keeping any styling that getText gives.
         */
        public Builder setTitle(int titleId) {
            return setTitle(context.getText(titleId));
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(int messageId) {
            return setMessage(context.getText(messageId));
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setContentView(View contentView) {
            this.contentView = contentView;
            return this;
        }

        /**
         * A null listener gives a button that only dismisses the dialog.
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            this.positiveText = textId;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            this.negativeText = textId;
            this.negativeListener = listener;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            this.onCancelListener = onCancelListener;
            return this;
        }

        /**
         * Creates the dialog with its views in place, so findViewById works before show().
         */
        public ThemedAlertDialog build() {
            ThemedAlertDialog dialog = new ThemedAlertDialog(context);
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            // Sixteen density-independent pixels in real pixels, e.g. density 2.0 gives 32 and 1.5
            // gives 24.
            int padding = Math.round(16 * context.getResources().getDisplayMetrics().density);
            root.setPadding(padding, padding, padding, padding);
            // The title shows in the content, once, whether or not the dialog theme has a title bar.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Also given to the dialog itself with setTitle, though the window shows no title bar.
            if (title != null) {
                dialog.setTitle(title);
                TextView titleView = new TextView(context);
                titleView.setTextAppearance(context, android.R.style.TextAppearance_Material_DialogWindowTitle);
                titleView.setText(title);
                root.addView(titleView);
            }
            if (message != null) {
                TextView messageView = new TextView(context);
                messageView.setText(message);
                root.addView(messageView);
            }
            if (contentView != null) {
                root.addView(contentView);
            }
            LinearLayout buttons = new LinearLayout(context);
            buttons.setOrientation(LinearLayout.HORIZONTAL);
            // The negative button goes in first, so it sits to the left of the positive one; with
            // neither button the empty row is still added.
            if (negativeText != 0) {
                buttons.addView(createButton(dialog, negativeText, negativeListener, DialogInterface.BUTTON_NEGATIVE));
            }
            if (positiveText != 0) {
                buttons.addView(createButton(dialog, positiveText, positiveListener, DialogInterface.BUTTON_POSITIVE));
            }
            root.addView(buttons);
            // Full width, height of the content, so the column fills the dialog across.
            dialog.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setCancelable(cancelable);
            dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
            // A null listener is passed through as it is.
            dialog.setOnCancelListener(onCancelListener);
            return dialog;
        }

        private Button createButton(final ThemedAlertDialog dialog, int textId,
                final DialogInterface.OnClickListener listener, final int which) {
            Button button = new Button(context);
            button.setText(textId);
            // Positive gets android.R.id.button1 and negative button2, so callers can look up
            // either button with findViewById.
            button.setId(which == DialogInterface.BUTTON_POSITIVE ? android.R.id.button1 : android.R.id.button2);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A listener gets the dialog and the button's constant and must dismiss the
                    // dialog itself; without one the click dismisses it here.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    } else {
                        dialog.dismiss();
                    }
                }
            });
            return button;
        }
    }
}
