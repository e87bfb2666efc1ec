/*
 * Base for fragments that post work to the UI thread only while attached, and that hide the
 * keyboard by moving focus to a view supplied by the subclass.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.welmelin.android.common.util.ContextUtils;

public abstract class BaseFragment extends Fragment {

    protected abstract View getFocusPool();


    protected void runOnUiThreadIfAttached(Runnable runnable) {
        Activity activity = getActivity();
        // The runnable is silently dropped when there is no activity or the fragment is detached.
        if (activity != null && !isDetached()) {
            activity.runOnUiThread(runnable);
        }
    }

    protected void hideKeyboard() {
        if (getFocusPool() != null) {
            getFocusPool().requestFocus();
            ContextUtils.hideSoftInput(getActivity(), getFocusPool());
        }
    }
}
