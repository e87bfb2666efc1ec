package com.belrito.android.common.view;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.BackgroundColorSpan;
import android.util.AttributeSet;
import android.widget.EditText;

import com.belrito.android.xmpp.ParticipantData;

import java.util.ArrayList;

/**
 * A search field that shows the chosen buddies as tokens ("name, " on a coloured background)
 * before the text being typed. Deleting into a token removes the whole token and tells the
 * listener; tokens added or removed in code are not reported.
 */
public class TokenTextView extends EditText {

    /**
     * Told when a token is added or removed by the user.
     */
    public interface TokenListener {
        void onTokenAdded(Object token);

        void onTokenRemoved(Object token);
    }

    private static final int TOKEN_COLOR = 0xFFBBDEFB;

    /** Marks the text of one token; its length tells whether part of it was deleted. */
    private static final class TokenSpan extends BackgroundColorSpan {
        final ParticipantData token;
        final int length;

        TokenSpan(ParticipantData token, int length) {
            super(TOKEN_COLOR);
            this.token = token;
            this.length = length;
        }
    }

    private final ArrayList<TokenSpan> tokens = new ArrayList<TokenSpan>();
    private TokenListener tokenListener;
    /** Set while the view changes its own text, so the change is not taken for the user's. */
    private boolean updating;

    public TokenTextView(Context context, AttributeSet attrs) {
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
                if (!updating) {
                    dropBrokenTokens(s);
                }
            }
        });
    }

    public void setTokenListener(TokenListener listener) {
        tokenListener = listener;
    }

    /**
     * Adds a buddy as a token after the others; the text typed so far is replaced. A buddy that is
     * a token already is not added again.
     */
    public void addBuddy(ParticipantData buddy) {
        if (find(buddy) != null) {
            return;
        }
        Editable text = getText();
        int end = tokensEnd(text);
        String label = buddy.getName() + ", ";
        TokenSpan span = new TokenSpan(buddy, label.length());
        // The span goes in with the text, so text watchers already see the token.
        SpannableString token = new SpannableString(label);
        token.setSpan(span, 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        updating = true;
        tokens.add(span);
        text.replace(end, text.length(), token);
        updating = false;
        setSelection(text.length());
    }

    /**
     * Removes the buddy's token, if it has one.
     */
    public void removeBuddy(ParticipantData buddy) {
        TokenSpan span = find(buddy);
        if (span != null) {
            removeToken(getText(), span);
        }
    }

    /**
     * The text typed after the tokens, trimmed.
     */
    public String getCurrentFilterText() {
        Editable text = getText();
        return text.subSequence(tokensEnd(text), text.length()).toString().trim();
    }

    private TokenSpan find(ParticipantData buddy) {
        for (TokenSpan span : tokens) {
            if (span.token == buddy) {
                return span;
            }
        }
        return null;
    }

    /** Where the last token ends (0 without tokens). */
    private int tokensEnd(Editable text) {
        int end = 0;
        for (TokenSpan span : tokens) {
            end = Math.max(end, text.getSpanEnd(span));
        }
        return end;
    }

    /** Removes the tokens whose text the user shortened or deleted, and reports them. */
    private void dropBrokenTokens(Editable text) {
        for (TokenSpan span : new ArrayList<TokenSpan>(tokens)) {
            int start = text.getSpanStart(span);
            if (start < 0 || text.getSpanEnd(span) - start != span.length) {
                removeToken(text, span);
                if (tokenListener != null) {
                    tokenListener.onTokenRemoved(span.token);
                }
            }
        }
    }

    private void removeToken(Editable text, TokenSpan span) {
        tokens.remove(span);
        int start = text.getSpanStart(span);
        int end = text.getSpanEnd(span);
        updating = true;
        text.removeSpan(span);
        if (start >= 0 && end > start) {
            text.delete(start, end);
        }
        updating = false;
    }
}
