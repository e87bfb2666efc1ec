package com.welmelin.android.common.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Small helpers around a Context.
 */
public final class ContextUtils {

    private ContextUtils() {
    }

    /**
     * True when the device can place circuit-switched phone calls.
     */
    public static boolean hasPhoneCapabilities(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * The dimension resource dimenRes in whole pixels for this device.
     */
    public static int translateDimensionToPixels(Context context, int dimenRes) {
        return context.getResources().getDimensionPixelSize(dimenRes);
    }
}
