package com.welmelin.android.common.ui.setting;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.exception.MissingNumberException;
import com.belrito.android.xsilibrary.exception.XsiException;

import org.belrito.android.R;

/**
 * Tells the user that an Xsi request failed, in a toast. Callable from any thread: the toast is
 * posted to the main looper.
 */
public final class XsiErrorToastUtil {
    private static final String TAG = Log.getTagClient(XsiErrorToastUtil.class);

    private XsiErrorToastUtil() {
    }

    /**
     * Shows "number missing" for a MissingNumberException, otherwise the server's error.
     */
    public static void showToast(Context context, XsiException e) {
        final Context appContext = context.getApplicationContext();
        final String text = e instanceof MissingNumberException ? appContext.getString(R.string.xsi_missing_number)
                : appContext.getString(R.string.xsi_error, e.getMessage());
        Log.d(TAG, "Xsi error: " + e.getMessage());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(appContext, text, Toast.LENGTH_LONG).show();
            }
        });
    }
}
