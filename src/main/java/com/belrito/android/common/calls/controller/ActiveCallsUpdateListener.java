/*
 * Callbacks a listener implements to follow changes in the current calls and to bring up the
 * dialpad tab.
 */
package com.belrito.android.common.calls.controller;

import com.belrito.android.common.calls.Call;

public interface ActiveCallsUpdateListener {

    void updateCurrentCalls();

    void onIncomingCallTerminated();

    void onWaitingCallTerminated();

    void onCallInfoUpdated(Call call);

    void showDialpadTab();
}
