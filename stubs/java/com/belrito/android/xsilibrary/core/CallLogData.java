/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * the reply of the call-log request.
 */
package com.belrito.android.xsilibrary.core;

import java.util.List;

/**
 * The server's call log: missed, received and placed calls, newest first.
 */
public class CallLogData {

    private final List<CallLogInfo> callLogs;

    public CallLogData(List<CallLogInfo> callLogs) {
        this.callLogs = callLogs;
    }

    public List<CallLogInfo> getAllCallLogs() {
        return callLogs;
    }
}
