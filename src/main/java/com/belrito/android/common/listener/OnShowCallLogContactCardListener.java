package com.belrito.android.common.listener;

import com.belrito.android.xsilibrary.core.CallLogInfo;

/**
 * Called to show the card of a call-log entry.
 */
public interface OnShowCallLogContactCardListener {
	public void onShowCallLogContactCard(Object sender, CallLogInfo callLogInfo);
}
