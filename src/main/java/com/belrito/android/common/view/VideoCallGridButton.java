/*
 * A single grid cell that shows a state-list icon and a toggle marker and carries an integer
 * function code. Its setters only store values. update pushes the stored icon and toggle flag onto
 * the inflated views, and it runs after XML construction, on attach to a window, and when the grid
 * changes an icon or toggle.
 */
package com.belrito.android.common.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.belrito.android.R;

/**
 * Presenter of each of the buttons contained by the VideoCallGrid class.
 */
public class VideoCallGridButton extends RelativeLayout {
    private StateListDrawable icon;
    private ImageView iconHolder;
    private boolean isToggle;
    private View toggle;
    private int function = -1;
    private Context context;

    /**
     * This constructor does not call update; the stored values reach the views when the button is
     * attached to a window.
     */
    public VideoCallGridButton(Context context, int iconId, int functionId, boolean isToggle) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.videocall_grid_button, this, true);
        initView();
        setIcon(iconId);
        setFunction(functionId);
        setToggle(isToggle);
    }

    public VideoCallGridButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.videocall_grid_button, this, true);
        // Attributes are read before update so that the XML icon and toggle flag are the first
        // state shown.
        loadAttributes(attrs);
        initView();
        update();
    }

    @Override
    protected void onAttachedToWindow() {
        update();
        super.onAttachedToWindow();
    }

    private void loadAttributes(AttributeSet attrs) {
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.VideoCallGridButton,
                0, 0);
        this.icon = (StateListDrawable) attributes.getDrawable(R.styleable.VideoCallGridButton_icon);
        this.isToggle = attributes.getBoolean(R.styleable.VideoCallGridButton_toggle, false);
        attributes.recycle();

    }

    private void initView() {
        iconHolder = (ImageView) findViewById(R.id.icon);
        toggle = findViewById(R.id.toggle);
    }

    /**
     * The context must be an Activity, because it is cast to one to reach runOnUiThread. A null
     * icon hides the image but keeps its space.
     */
    public void update() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                iconHolder.setVisibility(icon == null ? View.INVISIBLE : View.VISIBLE);
                iconHolder.setImageDrawable(icon);

                if (isToggle) {
                    toggle.setVisibility(View.VISIBLE);
                } else {
                    toggle.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    public StateListDrawable getIcon() {
        return icon;
    }

    public void setIcon(int id) {
        // An id of -1, which the grid uses for an unknown function, leaves the icon unchanged; any
        // other id must name a state-list drawable, because of the cast.
        if (id != -1) {
            this.icon = (StateListDrawable) getResources().getDrawable(
                    id);
        }
    }

    public boolean isToggle() {
        return isToggle;
    }

    public void setToggle(boolean isToggle) {
        this.isToggle = isToggle;
    }

    public int getFunction() {
        return function;
    }

    public void setFunction(int function) {
        this.function = function;
    }
}
