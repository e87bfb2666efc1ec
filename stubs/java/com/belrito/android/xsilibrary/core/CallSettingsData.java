/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * the user's call services as the client knows them.
 */
package com.belrito.android.xsilibrary.core;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per service code: whether the server assigned the service to the user, whether it is on, and
 * the service's own data (a {@link CallForwardData} for codes 200 to 206). An empty instance
 * reports nothing supported. Safe to use from several threads.
 */
public class CallSettingsData {

    private final Set<Integer> supported = ConcurrentHashMap.newKeySet();
    private final Map<Integer, Boolean> enabled = new ConcurrentHashMap<Integer, Boolean>();
    private final Map<Integer, Object> data = new ConcurrentHashMap<Integer, Object>();

    /**
     * Marks a service as assigned to the user; used when the assigned-services reply is read.
     */
    public void setFeatureSupported(int code) {
        supported.add(code);
    }

    public boolean isFeatureSupported(int code) {
        return supported.contains(code);
    }

    /** Whether the service is on; false until it is set. */
    public boolean isFeatureEnabled(int code) {
        Boolean on = enabled.get(code);
        return on != null && on;
    }

    public void setFeatureEnabled(int code, boolean on) {
        enabled.put(code, on);
    }

    /** The service's data, or null until it has been fetched. */
    public Object getFeatureData(int code) {
        return data.get(code);
    }

    public void setFeatureData(int code, Object value) {
        data.put(code, value);
    }
}
