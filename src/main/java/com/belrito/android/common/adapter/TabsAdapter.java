package com.belrito.android.common.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Joins the action bar's tabs to the pages of a ViewPager: one page a tag, in the order the tabs
 * are added, each page's fragment made once and kept.
 */
public class TabsAdapter extends FragmentPagerAdapter {

    private final ActionBarActivity activity;
    private final ActionBar actionBar;
    private final ViewPager viewPager;
    private final Map<String, Class<?>> tabs = new LinkedHashMap<String, Class<?>>();
    private final ArrayList<String> tags = new ArrayList<String>();
    private final Map<String, Fragment> fragments = new LinkedHashMap<String, Fragment>();

    public TabsAdapter(ActionBarActivity activity, ActionBar actionBar, ViewPager viewPager) {
        super(activity.getSupportFragmentManager());
        this.activity = activity;
        this.actionBar = actionBar;
        this.viewPager = viewPager;
        viewPager.setAdapter(this);
    }

    /**
     * Adds a page for the tag, shown by a fragment of the given class. The icon is the tab's.
     */
    public void addTab(String tag, Drawable icon, Class<?> fragmentClass) {
        tabs.put(tag, fragmentClass);
        tags.add(tag);
        notifyDataSetChanged();
    }

    /**
     * The tags of the pages, in order, with their fragment classes.
     */
    public Map<String, Class<?>> getTabs() {
        return tabs;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    /**
     * The page's fragment: the one already made, else a new one.
     */
    @Override
    public Fragment getItem(int position) {
        String tag = tags.get(position);
        Fragment fragment = fragments.get(tag);
        if (fragment == null) {
            fragment = Fragment.instantiate(activity, tabs.get(tag).getName());
            fragments.put(tag, fragment);
        }
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After a restart the pager reuses the fragment the manager restored: keep that one.
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragments.put(tags.get(position), fragment);
        return fragment;
    }

    /**
     * The fragment of the tag's page, or null before it is made.
     */
    public Fragment getItemByTag(String tag) {
        return fragments.get(tag);
    }

    /**
     * The action-bar tab whose tag is the given one, or null.
     */
    public ActionBar.Tab getTabByTag(String tag) {
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            ActionBar.Tab tab = actionBar.getTabAt(i);
            if (tag.equals(tab.getTag())) {
                return tab;
            }
        }
        return null;
    }

    /**
     * Selects the tab of the tag, which turns the pager to its page.
     */
    public void setCurrentTab(String tag) {
        ActionBar.Tab tab = getTabByTag(tag);
        if (tab != null) {
            actionBar.selectTab(tab);
        }
    }

    /**
     * The tab shown first: the tag's, or the first tab when the tag is null or unknown.
     */
    public void setInitialTab(String tag) {
        ActionBar.Tab tab = tag == null ? null : getTabByTag(tag);
        if (tab == null && actionBar.getTabCount() > 0) {
            tab = actionBar.getTabAt(0);
        }
        if (tab != null) {
            actionBar.selectTab(tab);
            viewPager.setCurrentItem(tab.getPosition(), false);
        }
    }

    /**
     * Keeps the selected tab in step when the user swipes between pages.
     */
    public void setListeners() {
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (actionBar.getSelectedNavigationIndex() != position) {
                    actionBar.setSelectedNavigationItem(position);
                }
            }
        });
    }

    public void setCurrentItem(int position) {
        viewPager.setCurrentItem(position);
    }
}
