package com.belrito.android.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Builds the intents that open the app's screens.
 */
public final class IntentUtils {

    private IntentUtils() {
    }

    /**
     * An intent for the activity that reuses it when it is already on top. Started from a
     * context that is not an activity, it opens in a new task.
     */
    public static Intent createSingleTopActivityIntent(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
