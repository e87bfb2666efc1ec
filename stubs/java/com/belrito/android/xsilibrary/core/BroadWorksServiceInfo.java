/*
 * Stand-in for the maker's Xsi library (com.belrito.android.xsilibrary), which can't be had here:
 * which of the user's assigned services are switched on.
 */
package com.belrito.android.xsilibrary.core;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The reply of the enabled-services request: the codes of the assigned services that are on.
 */
public class BroadWorksServiceInfo {

    private final Set<Integer> enabledServices;

    public BroadWorksServiceInfo(Set<Integer> enabledServices) {
        this.enabledServices = Collections.unmodifiableSet(new HashSet<Integer>(enabledServices));
    }

    /** True when the service with this code is assigned and on. */
    public boolean isServiceEnabled(int code) {
        return enabledServices.contains(code);
    }
}
