package com.belrito.android.common.utils;

import android.os.Build;

import java.io.File;

/**
 * Tells whether the device is rooted.
 */
public final class RootingUtils {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/app/Superuser.apk"};

    private RootingUtils() {
    }

    /**
     * True when the system is built with test keys or an su binary is present.
     */
    public static boolean isPhoneRooted() {
        String tags = Build.TAGS;
        if (tags != null && tags.contains("test-keys")) {
            return true;
        }
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
