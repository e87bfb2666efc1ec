/*
 * Turns a list of server call-log entries into list rows. The outer class only holds the adapter,
 * which reuses or inflates a row per entry and picks the icon by checking missed first, then
 * received, else placed. It shows the name or falls back to the number, and wires a call button
 * that dials through CallHelper. Calling showCallOption redraws every row.
 */
package com.welmelin.android.common.tab;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.xsilibrary.core.CallLogInfo;
import com.welmelin.android.common.ui.setting.CallSettings;

import java.util.List;

import org.belrito.android.R;

/**
 * The call history as lists show it.
 */
public final class CallHistoryTab {

	private CallHistoryTab() {
	}

	/**
	 * The entries of the server call log: missed, received or placed icon, name (the number when
	 * there is none), number, and a button that calls the number. Items are CallLogInfo.
	 */
	public static class CallLogExListAdapter extends BaseAdapter {

		private final Activity activity;
		/**
		 * Held as passed, not copied, so later changes to the list need notifyDataSetChanged to
		 * show.
		 */
		private final List<CallLogInfo> callLogs;
		private boolean showCallOption = true;

		public CallLogExListAdapter(Activity activity, List<CallLogInfo> callLogs) {
			this.activity = activity;
			this.callLogs = callLogs;
		}

		/**
		 * Shows or hides the call button of the rows.
		 */
		public void showCallOption(boolean show) {
			showCallOption = show;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return callLogs.size();
		}

		@Override
		public Object getItem(int position) {
			return callLogs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row keeps its old icon, texts, visibility and listener, so each of them
			// is set again below.
			View row = convertView != null ? convertView
					: activity.getLayoutInflater().inflate(R.layout.call_log_item, parent, false);
			final CallLogInfo log = callLogs.get(position);
			ImageView type = (ImageView) row.findViewById(R.id.call_log_type);
			// Missed is tested before received, so an entry that reports both shows the missed
			// icon.
			if (log.isMissed()) {
				type.setImageResource(R.drawable.missed);
			} else if (log.isReceived()) {
				type.setImageResource(R.drawable.incoming);
			} else {
				type.setImageResource(R.drawable.outgoing);
			}
			String number = log.getNumber();
			((TextView) row.findViewById(R.id.call_log_name))
					.setText(TextUtils.isEmpty(log.getName()) ? number : log.getName());
			((TextView) row.findViewById(R.id.call_log_number))
					.setText(TextUtils.isEmpty(number) ? activity.getString(R.string.no_number) : number);
			View call = row.findViewById(R.id.call_log_call);
			// The button is hidden when the number is empty, so a row with no number cannot start
			// a call.
			call.setVisibility(showCallOption && !TextUtils.isEmpty(number) ? View.VISIBLE : View.GONE);
			call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The outgoing call option is read on each click, so a changed setting applies
					// without redrawing the rows.
					new CallHelper(activity).makeVoiceCall(log.getNumber(),
							CallSettings.getInstance().getOutgoingCallOption());
				}
			});
			return row;
		}
	}
}
