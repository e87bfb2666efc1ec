package com.belrito.android.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * A list that asks for a refresh when it is pulled down from its top; onRefreshComplete() ends the
 * refresh.
 */
public class DragRefreshListView extends ListView {

    private final float pullDistance;
    private OnRefreshListener onRefreshListener;
    private int firstItemIndex;
    private float startY = -1;
    private boolean refreshing;

    /**
     * Told when the list is pulled to refresh.
     */
    public interface OnRefreshListener {
        void onRefresh();
    }

    public DragRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = 60 * context.getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
        this.onRefreshListener = onRefreshListener;
    }

    /**
     * The index of the first row shown; a pull counts only from the top row.
     */
    public void setFirstItemIndex(int firstItemIndex) {
        this.firstItemIndex = firstItemIndex;
    }

    /**
     * Ends the refresh, so that the next pull starts another.
     */
    public void onRefreshComplete() {
        refreshing = false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startY = firstItemIndex == 0 ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_UP:
                if (startY >= 0 && !refreshing && event.getY() - startY > pullDistance
                        && onRefreshListener != null) {
                    refreshing = true;
                    onRefreshListener.onRefresh();
                }
                startY = -1;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
