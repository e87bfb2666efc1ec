package com.belrito.android.common.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrito.android.utils.Log;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.HashMap;
import java.util.Iterator;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * A helper activity for background operations which want to show an alert window.
 * If you start this activity with {@link #ACTION_SHOW_ALERT_DIALOG} and a dialog type in {@link #EXTRA_DIALOG_TYPE},
 * it will display the requested alert dialog and keep it in its dialog list. If the ok button of a dialog is clicked
 * and there are no other dialogs in the dialog list, the activity calls its finish method.
 * This helper class is needed since an alert dialog needs an activity as its parent.
 */
public class DialogActivity extends Activity {
    private static final String TAG = Log.getTagClient(DialogActivity.class);

    public static final String ANYWHERE_DIALOG = "ANYWHERE DIALOG";
    public static final String EMERGENCY_DIALOG = "EMERGENCY_DIALOG";
    public static final String WELCOME_DIALOG = "WELCOME_DIALOG";

    public static final String EXTRA_DIALOG_TYPE = "com.belrito.android.common.activity.EXTRA_DIALOG_TYPE";
    public static final String ACTION_SHOW_ALERT_DIALOG = "com.belrito.android.common.activity.ACTION_SHOW_ALERT_DIALOG";

    /**
     * Shared by every instance of this activity and keyed by dialog type, so there is at most one
     * tracked dialog per type. Entries stay here until their OK button is clicked, even across a
     * restart of the activity, whose next instance builds their dialogs again.
     */
    private static HashMap<String, ThemedAlertDialog> dialogs = new HashMap<String, ThemedAlertDialog>();


    public static boolean hasDialogs() {
        return !dialogs.isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "DialogActivity:onCreate");
        processIntent(getIntent());
        // Runs after processIntent, so the dialog is already built and shown when the orientation
        // request is made.
        if ( ClientCommonApplication.getInstance().isTablet() ){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /*
     * @see android.app.Activity#onNewIntent(android.content.Intent)
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "DialogActivity:onNewIntent");
        // Keeps getIntent() pointing at the latest request, not the one that first created the
        // activity.
        setIntent(intent);
        processIntent(intent);
    }

    /*
     * @see android.app.Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Re-shows tracked dialogs that are not showing, or finishes when nothing is tracked.
        finishIfNeeded();
    }

    /**
     * Creating an alert dialog with the setting which is in the incoming intent, and if is it empty, finishing
     * @param intent the incoming intent request an alert dialog from the activity
     */
    private void processIntent(Intent intent) {

        String action = intent.getAction();
        // A null action fails this check. A launch without the action only finishes when no
        // dialogs are pending; otherwise it re-shows them.
        if (ACTION_SHOW_ALERT_DIALOG.equalsIgnoreCase(action)) {
            String dialogType = intent.getStringExtra(EXTRA_DIALOG_TYPE);
            if (!TextUtils.isEmpty(dialogType)) {
                createAlertDialog(dialogType);
            } else {
                finishIfNeeded();
            }
        } else {
            finishIfNeeded();
        }
    }

    /**
     * Cleaning up an activity right after the ok button is clicked
     * @param dialogType the string value which is hold the info that which alert dialog are want to remove
     * @param dialog the used instance of {@link ThemedAlertDialog}
     */
    private void clean(String dialogType, DialogInterface dialog) {
        // Removing the entry before finishIfNeeded lets the last OK click leave the map empty and
        // finish the activity.
        dialogs.remove(dialogType);
        dialog.dismiss();
        finishIfNeeded();
    }

    /**
     * If there is no more alert dialogs in the dialog list, finish the activity,
     * otherwise show the remaining dialogs which are not showing
     */
    private void finishIfNeeded() {
        if (dialogs.isEmpty()) {
            finish();
        } else {
            Iterator<String> it = dialogs.keySet().iterator();
            // Entries with a null dialog do not count. If every entry is null, the activity
            // finishes even though the map is not empty.
            boolean hasShownDialog = false;
            while (it.hasNext()) {
                String dialogType = it.next();
                ThemedAlertDialog dialog = dialogs.get(dialogType);
                if (dialog != null) {
                   hasShownDialog = true;
                   // A dialog of an instance that is gone is built again on this one.
                   if (dialog.getOwnerActivity() != this) {
                       createAlertDialog(dialogType);
                   } else if (!dialog.isShowing()) {
                       dialog.show();
                   }
                }
            }

            if (!hasShownDialog) {
                finish();
            }

        }
    }

    /*
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        Log.d(TAG, "DialogActivity:onDestroy");
        // Showing dialogs are dismissed but left in the map, so hasDialogs() stays true until each
        // one's OK is clicked.
        for (ThemedAlertDialog dialog : dialogs.values()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
        super.onDestroy();
    }

    /**
     * Creating a {@link ThemedAlertDialog} based on its type.
     * @param dialogType the dialog's type string
     */
    private void createAlertDialog(String dialogType) {

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(this);
        // An unrecognised type still gets a dialog with only an OK button, and it is tracked like
        // the others.
        if (dialogType.equals(ANYWHERE_DIALOG)) {
            String title = null;
            // Formats the title with the service name. If formatting throws, the plain resource
            // string is used.
            try {
                title = getString(R.string.broadworks_anywhere_reminder_title, getString(R.string.callsettings_broadworks_anywhere));
            } catch (Exception e) {
                title = getString(R.string.broadworks_anywhere_reminder_title);
            }

            String message = null;
            try {
                message = getString(R.string.broadworks_anywhere_reminder, getString(R.string.callsettings_broadworks_anywhere));
            } catch (Exception e) {
                message = getString(R.string.broadworks_anywhere_reminder);
            }

            builder.setTitle(title).setMessage(message);
        } else if (dialogType.equals(EMERGENCY_DIALOG)) {
            builder.setMessage(R.string.emergency_warning_text_short).setTitle(R.string.emergency_warning_title);
        } else if (dialogType.equals(WELCOME_DIALOG)) {
            builder.setMessage(R.string.welcome_text_short).setTitle(R.string.welcome_title);
        }
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the type as the map key so the click removes exactly this dialog's entry.
                clean(dialogType, dialog);
            }
        });

        ThemedAlertDialog dialog = builder.build();
        dialog.setOwnerActivity(this);
        dialog.show();
        // A second request of the same type replaces the stored entry and dismisses the earlier
        // dialog.
        ThemedAlertDialog earlier = dialogs.put(dialogType, dialog);
        if (earlier != null) {
            earlier.dismiss();
        }
    }

}
