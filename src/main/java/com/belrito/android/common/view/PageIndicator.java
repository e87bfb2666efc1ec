package com.belrito.android.common.view;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is visible.
 */
public interface PageIndicator {

    void setViewPager(ViewPager viewPager);

    /**
     * The listener that the indicator passes the pager's page changes on to.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
