package com.belrito.android.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The application's version as the package declares it.
 */
public final class ApplicationVersion {

    private ApplicationVersion() {
    }

    /**
     * The package's version name, or an empty text when it can't be read.
     */
    public static String getApplicationVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
