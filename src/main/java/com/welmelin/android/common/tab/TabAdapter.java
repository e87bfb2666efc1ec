package com.welmelin.android.common.tab;

/**
 * A page of a tabbed screen, told when its tab is selected or left, when its data is to be
 * cleared or refreshed and when the orientation changes.
 */
public interface TabAdapter {

	public void onTabSelected();

	public void onTabUnselected();

	public void onClear();

	public void onRefresh();

	public void onChangeViewOrientation(int orientation);
}
