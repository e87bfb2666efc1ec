package com.welmelin.android.common.util;

import android.content.Context;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.belrito.android.common.activity.MainActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.configuration.TestNumber;
import com.belrito.android.common.configuration.UCSharedPreference;
import com.belrito.android.utils.Log;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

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

    /**
     * Hides the soft keyboard shown for the view's window; nothing happens without a context or
     * view.
     */
    public static void hideSoftInput(Context context, View view) {
        if (context == null || view == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Opens the messaging app to write to the number.
     */
    public static void sendSmsMms(Activity activity, String number) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(number)));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(Log.getTagClient(ContextUtils.class), "no messaging app", e);
        }
    }

    /**
     * Opens the messaging app for one of a contact's numbers: the only one directly, else the one
     * the user picks in a list titled with the contact's name. No number, no action.
     */
    public static void sendSmsMms(final Activity activity, ArrayList<String> numbers, String name) {
        if (numbers.isEmpty()) {
            return;
        }
        if (numbers.size() == 1) {
            sendSmsMms(activity, numbers.get(0));
            return;
        }
        ArrayList<DialogListItem> items = new ArrayList<DialogListItem>();
        for (String number : numbers) {
            items.add(new DialogListItem(number, 0));
        }
        final DialogListAdapter adapter = new DialogListAdapter(activity, items);
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        final ThemedAlertDialog dialog = new ThemedAlertDialog.Builder(activity)
                .setTitle(TextUtils.isEmpty(name) ? activity.getString(R.string.send_sms_mms) : name)
                .setContentView(list).setCancelable(true).setCanceledOnTouchOutside(true).build();
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                dialog.dismiss();
                sendSmsMms(activity, adapter.getItem(position).getTitle());
            }
        });
        dialog.show();
    }

    /**
     * Calls the first test number of the configuration: the activity (the main screen, started
     * single-top) gets it as a CALL_PRIVILEGED intent and places the call. Without a test number
     * a toast says so.
     */
    public static void handleTestCall(Activity activity) {
        ArrayList<TestNumber> numbers =
                ClientCommonApplication.getInstance().getUCConfiguration().getTestNumberList();
        if (numbers.isEmpty()) {
            Toast.makeText(activity, R.string.no_test_number, Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(activity, activity.getClass());
        intent.setAction(MainActivity.ACTION_NATIVE_CALL_PRIVILEGED);
        intent.putExtra("com.belrito.android.common.activity.MainActivity.EXTRA_REMOTE_CONTACT_URI",
                numbers.get(0).getNumber());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        activity.startActivity(intent);
    }

    /**
     * Opens the help page (UCSharedPreference.getHelpUrl) in the browser.
     */
    public static void launchHelpLink(Activity activity) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(UCSharedPreference.getHelpUrl())));
        } catch (ActivityNotFoundException e) {
            Log.e(Log.getTagClient(ContextUtils.class), "no browser for the help page", e);
        }
    }
}
