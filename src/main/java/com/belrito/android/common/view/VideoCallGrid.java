/*
 * Builds a video-call control bar from a layout holding a transfer-complete button, an end button
 * and four grid buttons. On construction it asks CallFunctionManager for the visible video
 * functions and walks them in ascending key order. The first three fill the grid buttons with an
 * icon, a toggle flag and a function code, and the fourth button is fixed as the overflow button.
 * Later calls find buttons by function code, through the view tag or through visibleButtonsMap, to
 * enable, select, re-icon or re-toggle them.
 */
package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.belrito.android.common.module.CallFunctionManager;

import java.util.Map;
import java.util.TreeMap;

import org.belrito.android.R;

public class VideoCallGrid extends LinearLayout {
    private Button btn_transfer_complete;

    private ImageButton btn_video_call_popup_end;

    private VideoCallGridButton button1;

    private VideoCallGridButton button2;

    private VideoCallGridButton button3;

    private VideoCallGridButton button4;

    /**
     * Slot positions counted from 1 in initView; a count past 3 selects no button, so at most
     * three functions get a grid slot.
     */
    private static final int BUTTON_LEFT = 1;
    private static final int BUTTON_CENTER_LEFT = 2;
    private static final int BUTTON_CENTER_RIGHT = 3;

    private TreeMap<Integer, VideoCallGridButton> availableButtonsMap = new TreeMap<Integer, VideoCallGridButton>();
    /**
     * Maps each placed function's key to its button; setButtonIcon and setButtonToggle search only
     * here, so they never reach button4.
     */
    private TreeMap<Integer, VideoCallGridButton> visibleButtonsMap = new TreeMap<Integer, VideoCallGridButton>();

    public VideoCallGrid(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with attachToRoot true puts the layout's children under this LinearLayout,
        // which the findViewById calls in initView depend on.
        LayoutInflater.from(context).inflate(R.layout.videocall_grid, this, true);
        initView();
    }

    private void initView() {
        btn_transfer_complete = (Button) findViewById(R.id.btn_transfer_complete);
        btn_video_call_popup_end = (ImageButton) findViewById(R.id.btn_video_call_popup_end);
        button1 = (VideoCallGridButton) findViewById(R.id.button1);
        button2 = (VideoCallGridButton) findViewById(R.id.button2);
        button3 = (VideoCallGridButton) findViewById(R.id.button3);
        button4 = (VideoCallGridButton) findViewById(R.id.button4);

        // Create button list based on available call functions.
        int currentButton = 1;
        TreeMap<Integer, Integer> availableButtons = CallFunctionManager.getInstance()
                .getVisibleVideoFunctions();

        // The TreeMap yields keys in ascending order, so the lowest keys take the left slots: for
        // keys 2, 5, 7 and 9, key 2 goes to button1, 5 to button2, 7 to button3, and 9 gets no
        // button.
        for (Integer key : availableButtons.keySet()) {
            VideoCallGridButton button = null;
            int iconId = -1;
            boolean isToggle = false;

            Integer function = availableButtons.get(key);

            // Only codes 0 and 2 mark a toggle; a code outside 0 to 12 leaves iconId at -1, which
            // setIcon ignores, so the button keeps its current icon.
            switch (function) {
                case 0:
                    iconId = R.drawable.call_btn_mute;
                    isToggle = true;
                    break;
                case 1:
                    iconId = R.drawable.call_btn_hold;
                    break;
                case 2:
                    iconId = R.drawable.call_btn_speaker;
                    isToggle = true;
                    break;
                case 3:
                    iconId = R.drawable.call_btn_addvideo;
                    break;
                case 4:
                    iconId = R.drawable.call_btn_dialpad;
                    break;
                case 5:
                    iconId = R.drawable.call_btn_add;
                    break;
                case 6:
                    iconId = R.drawable.call_btn_swapcall;
                    break;
                case 7:
                    iconId = R.drawable.call_btn_merge;
                    break;
                case 8:
                    iconId = R.drawable.call_btn_conference;
                    break;
                case 9:
                    iconId = R.drawable.call_btn_transfer;
                    break;
                case 10:
                    iconId = R.drawable.call_btn_conference;
                    break;
                case 11:
                    iconId = R.drawable.call_btn_participants;
                    break;
                case 12:
                    iconId = R.drawable.call_btn_addvideo;
                    break;
                default:
                    break;
            }
            switch (currentButton) {
                case BUTTON_LEFT:
                    button = button1;
                    break;
                case BUTTON_CENTER_LEFT:
                    button = button2;
                    break;
                case BUTTON_CENTER_RIGHT:
                    button = button3;
                    break;
                default:
                    // more button
                    break;
            }
            // The tag must equal the function code, since setButtonEnabled and setButtonSelected
            // find buttons by it.
            if (button != null) {
                button.setIcon(iconId);
                button.setToggle(isToggle);
                button.setFunction(function);
                button.setTag(function);
                visibleButtonsMap.put(key, button);
            }
            currentButton++;
        }
        button4.setIcon(R.drawable.incall_overflow);
        button4.setToggle(false);
        // Hard-coded overflow function
        button4.setFunction(13);

        button4.setTag(13);
    }

    public void setButtonEnabled(int function, boolean isEnabled) {
        // The tags were stored as Integer objects, so Integer equality matches the boxed code; a
        // code with no tagged button finds nothing and the call does nothing.
        VideoCallGridButton button = (VideoCallGridButton) findViewWithTag(Integer
                .valueOf(function));
        if (button != null) {
            button.setEnabled(isEnabled);
        }
    }

    public void setButtonSelected(int function, boolean isSelected) {
        VideoCallGridButton button = (VideoCallGridButton) findViewWithTag(Integer
                .valueOf(function));
        if (button != null) {
            button.setSelected(isSelected);
        }
    }

    public void setButtonIcon(int function, int iconId) {
        // Stops at the first match and calls update so the new icon shows at once; the tag-based
        // setters above do not call update.
        for (Map.Entry<Integer, VideoCallGridButton> entry : visibleButtonsMap.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                entry.getValue().setIcon(iconId);
                entry.getValue().update();
                break;
            }
        }
    }

    public void setButtonToggle(int function, boolean isToggle) {
        for (Map.Entry<Integer, VideoCallGridButton> entry : visibleButtonsMap.entrySet()) {
            if (function == entry.getValue().getFunction()) {
                entry.getValue().setToggle(isToggle);
                entry.getValue().update();
                break;
            }
        }
    }

    /**
     * Hands the listener to the six child buttons instead of the grid itself, since super is not
     * called, so each click reports the clicked child as its view.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        btn_transfer_complete.setOnClickListener(l);
        btn_video_call_popup_end.setOnClickListener(l);
        button1.setOnClickListener(l);
        button2.setOnClickListener(l);
        button3.setOnClickListener(l);
        button4.setOnClickListener(l);
    }

    /**
     * GONE, unlike INVISIBLE, leaves the button taking no space in the layout.
     */
    public void setTransferTalkFirst(boolean hasTransferTalkFirst) {
        btn_transfer_complete.setVisibility(hasTransferTalkFirst ? View.VISIBLE : View.GONE);
    }

    public void enableTransferTalkFirst(boolean enable) {
        btn_transfer_complete.setEnabled(enable);
    }
}
