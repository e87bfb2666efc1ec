/*
 * Builds the in-call button grid from the functions CallFunctionManager reports visible, minus
 * those removed here, three to a row. Two maps work together: states holds each function's icon,
 * title and flags and survives rebuilds, while buttons holds only the views now on the grid and is
 * emptied by each rebuild. Setters write the state first and refresh the view only if one exists.
 * So a setting made while a function is off the grid takes effect when its button comes back.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.module.CallFunctionManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.belrito.android.R;

/**
 * The in-call controls: a grid of up to six buttons, one per visible voice function of the
 * CallFunctionManager that has not been removed, in key order. A click reports the button's
 * function code. Each button keeps its icon, title and states across rebuilds.
 */
public class IncallGrid extends LinearLayout {

    private static final int COLUMNS = 3;

    /**
     * Function codes the caller took off the grid; a code stays here across rebuilds until
     * addButton.
     */
    private final Set<Integer> removedFunctions = new HashSet<Integer>();
    private final Map<Integer, ButtonState> states = new HashMap<Integer, ButtonState>();
    /**
     * Maps a function code to its current button view; codes not on the grid have no entry, and
     * updateButton uses that to skip them.
     */
    private final Map<Integer, View> buttons = new HashMap<Integer, View>();
    private CallFunctionEventListener callFunctionEventListener;

    /**
     * What a button shows, kept for the function whether or not it is on the grid.
     */
    private static class ButtonState {
        int iconId;
        int titleId;
        boolean enabled = true;
        boolean selected;
        boolean toggle;
    }

    public IncallGrid(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        rebuild();
    }

    public void setCallFunctionEventListener(CallFunctionEventListener callFunctionEventListener) {
        this.callFunctionEventListener = callFunctionEventListener;
    }

    /**
     * Takes the function's button off the grid.
     */
    public void removeButton(int function) {
        // Set.add returns false for a code already removed, so repeated calls do not rebuild.
        if (removedFunctions.add(function)) {
            rebuild();
        }
    }

    /**
     * Puts a removed function's button back, if the function is visible.
     */
    public void addButton(int function) {
        // Only a code that was removed triggers a rebuild; if the function is not visible, the
        // rebuild still leaves it out.
        if (removedFunctions.remove(function)) {
            rebuild();
        }
    }

    public void setButtonEnabled(int function, boolean enabled) {
        // Creates the state with defaults if needed, so the value is kept even while the function
        // has no button.
        getState(function).enabled = enabled;
        updateButton(function);
    }

    public void setButtonSelected(int function, boolean selected) {
        getState(function).selected = selected;
        updateButton(function);
    }

    public void setButtonTitle(int function, int titleId) {
        getState(function).titleId = titleId;
        updateButton(function);
    }

    public void setButtonIcon(int function, int iconId) {
        getState(function).iconId = iconId;
        updateButton(function);
    }

    /**
     * Marks the button as one that toggles (shows its on/off state).
     */
    public void setButtonToggle(int function, boolean toggle) {
        getState(function).toggle = toggle;
        updateButton(function);
    }

    /**
     * Lays the buttons out again from the visible voice functions.
     */
    public void rebuild() {
        removeAllViews();
        buttons.clear();
        LinearLayout row = null;
        int count = 0;
        for (Integer function : CallFunctionManager.getInstance().getVisibleVoiceFunctions().values()) {
            // A removed code is skipped without counting, so the remaining buttons close up with
            // no gap.
            if (removedFunctions.contains(function)) {
                continue;
            }
            // Starts a new row every third button. Five functions give a row of three and a row of
            // two, and with zero width and weight 1 the two in the last row share its width
            // equally.
            if (count % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(HORIZONTAL);
                addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }
            View button = createButton(function);
            row.addView(button, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            buttons.put(function, button);
            // Applies the stored state, so icons, titles and flags set before this rebuild
            // reappear on the new view.
            updateButton(function);
            count++;
        }
    }

    private View createButton(final int function) {
        LinearLayout button = new LinearLayout(getContext());
        button.setOrientation(VERTICAL);
        button.setGravity(Gravity.CENTER);
        button.setClickable(true);
        ImageView icon = new ImageView(getContext());
        // Duplicating the parent's state lets the icon and title drawables and colours follow the
        // button's enabled, selected and activated states.
        icon.setDuplicateParentStateEnabled(true);
        TextView title = new TextView(getContext());
        title.setGravity(Gravity.CENTER);
        title.setDuplicateParentStateEnabled(true);
        button.addView(icon);
        button.addView(title);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callFunctionEventListener != null) {
                    // Passes the function code captured when the button was made. The listener is
                    // read at click time, so it may be set after the grid is built.
                    callFunctionEventListener.onCallFunctionEvent(function);
                }
            }
        });
        return button;
    }

    private void updateButton(int function) {
        LinearLayout button = (LinearLayout) buttons.get(function);
        if (button == null) {
            return;
        }
        ButtonState state = getState(function);
        // Child 0 is the icon and child 1 the title, in the order createButton adds them.
        ImageView icon = (ImageView) button.getChildAt(0);
        TextView title = (TextView) button.getChildAt(1);
        // A zero id leaves the previous icon or text in place, so a function without a default
        // keeps an empty icon and title until a setter gives one.
        if (state.iconId != 0) {
            icon.setImageResource(state.iconId);
        }
        if (state.titleId != 0) {
            title.setText(state.titleId);
        }
        button.setEnabled(state.enabled);
        // A toggle button shows its on state as selected.
        button.setSelected(state.selected);
        button.setActivated(state.toggle);
    }

    private ButtonState getState(int function) {
        ButtonState state = states.get(function);
        if (state == null) {
            state = new ButtonState();
            // Defaults come from the code: code 2, for example, starts with the speaker icon and
            // title, and enabled starts true.
            state.iconId = defaultIcon(function);
            state.titleId = defaultTitle(function);
            states.put(function, state);
        }
        return state;
    }

    /**
     * Maps function codes 0 to 11 to default icons; codes 8 and 10 share the conference icon, and
     * any other code gets 0.
     */
    private static int defaultIcon(int function) {
        switch (function) {
            case 0: return R.drawable.call_btn_mute;
            case 1: return R.drawable.call_btn_hold;
            case 2: return R.drawable.call_btn_speaker;
            case 3: return R.drawable.call_btn_addvideo;
            case 4: return R.drawable.call_btn_dialpad;
            case 5: return R.drawable.call_btn_add;
            case 6: return R.drawable.call_btn_swapcall;
            case 7: return R.drawable.call_btn_merge;
            case 8: return R.drawable.call_btn_conference;
            case 9: return R.drawable.call_btn_transfer;
            case 10: return R.drawable.call_btn_conference;
            case 11: return R.drawable.call_btn_participants;
            default: return 0;
        }
    }

    /**
     * Titles for the same codes 0 to 11; any other code gets 0, which updateButton treats as no
     * title.
     */
    private static int defaultTitle(int function) {
        switch (function) {
            case 0: return R.string.btn_call_mute_value;
            case 1: return R.string.btn_call_hold_value;
            case 2: return R.string.btn_call_speaker_value;
            case 3: return R.string.btn_call_add_video;
            case 4: return R.string.btn_call_keypad_value;
            case 5: return R.string.new_call;
            case 6: return R.string.btn_call_swap_value;
            case 7: return R.string.btn_call_merge_value;
            case 8: return R.string.btn_call_add_participant;
            case 9: return R.string.transfer;
            case 10: return R.string.conference;
            case 11: return R.string.participants;
            default: return 0;
        }
    }
}
