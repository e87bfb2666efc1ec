/*
 * Shows the call history in a child HistoryFragment kept under one tag, and marks or unmarks the
 * entry whose card shows. The tab adds that child the first time its view is made; a refresh, a
 * tab selection or a language change swaps in a new one, which loads the log again. The marking
 * methods find the child by tag and reach its list only once its view exists. A tap goes from the
 * child to the activity, with this tab as the parent fragment.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrito.android.common.fragments.CallLogsFragment;
import com.belrito.android.common.listener.OnShowCallLogContactCardListener;
import com.belrito.android.common.localization.OnLanguageChangedListener;
import com.belrito.android.xsilibrary.core.CallLogInfo;

import org.belrito.android.R;

/**
 * The history tab: the call log (CallLogsFragment), the server's or this device's. A tap opens the
 * entry's card.
 */
public class CallLogTabFragment extends Fragment implements TabAdapter, OnLanguageChangedListener {

	private static final String TAG_LOGS = "CALL_LOG_TAB_LOGS";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tab_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Only on first creation: after a restore the child manager brings the child back, and
		// adding again would put two under one tag.
		if (savedInstanceState == null) {
			getChildFragmentManager().beginTransaction().add(R.id.tab_content, new HistoryFragment(), TAG_LOGS)
					.commit();
		}
	}

	/** The list of the call log, once its view exists. */
	private ListView list() {
		if (!isAdded()) {
			return null;
		}
		Fragment logs = getChildFragmentManager().findFragmentByTag(TAG_LOGS);
		// Null while the child is absent or its view is not made yet, so callers then do nothing.
		return logs == null || logs.getView() == null ? null : ((HistoryFragment) logs).getListView();
	}

	/**
	 * Marks the entry whose card shows.
	 */
	public void onSelection(CallLogInfo callLogInfo) {
		ListView list = list();
		if (list == null) {
			return;
		}
		// Set on each call, since every refresh brings a new HistoryFragment with a new list.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// The same object or an equal non-null id matches: two distinct objects with id "7"
			// match, but an item with a null id matches only itself.
			if (item == callLogInfo || item instanceof CallLogInfo && ((CallLogInfo) item).getId() != null
					&& ((CallLogInfo) item).getId().equals(callLogInfo.getId())) {
				list.setItemChecked(i, true);
				return;
			}
		}
	}

	/**
	 * No entry is marked any more.
	 */
	public void onRemoveSelection() {
		ListView list = list();
		if (list != null) {
			list.clearChoices();
			list.requestLayout();
		}
	}

	/**
	 * Loads the call log again.
	 */
	@Override
	public void onRefresh() {
		if (isAdded()) {
			// Replace keeps one child under TAG_LOGS; any mark on the old list is lost.
			getChildFragmentManager().beginTransaction().replace(R.id.tab_content, new HistoryFragment(), TAG_LOGS)
					.commit();
		}
	}

	@Override
	public void onTabSelected() {
		onRefresh();
	}

	@Override
	public void onTabUnselected() {
	}

	@Override
	public void onClear() {
		onRemoveSelection();
	}

	@Override
	public void onChangeViewOrientation(int orientation) {
	}

	@Override
	public void onLanguageChanged() {
		onRefresh();
	}

	/**
	 * The call log; a tap shows the entry's card.
	 */
	public static class HistoryFragment extends CallLogsFragment {

		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			Object item = l.getItemAtPosition(position);
			Activity activity = getActivity();
			// A row that is not a CallLogInfo, or an activity without the listener, makes the tap
			// do nothing.
			if (item instanceof CallLogInfo && activity instanceof OnShowCallLogContactCardListener) {
				((OnShowCallLogContactCardListener) activity).onShowCallLogContactCard(getParentFragment(),
						(CallLogInfo) item);
			}
		}
	}
}
