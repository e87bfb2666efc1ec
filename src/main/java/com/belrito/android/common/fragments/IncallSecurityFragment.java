/*
 * Keeps a banner in step with two managers: the security classification levels with the level in
 * force, and the call recording state. updateViews rebuilds every widget from those managers. It
 * runs on resume, when the fragment is shown again, after each button tap, and whenever
 * CallRecordingManager reports a change while the fragment is resumed. Level picks and button taps
 * go to the native stack through TPJniManager for the current call; the widgets then show whatever
 * the managers report, not what the tap requested.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrito.android.common.calls.Call;
import com.belrito.android.common.jni.TPJniManager;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.SecurityClassificationManager;

import java.util.ArrayList;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The call screen's security banner: the security classification level of the call in progress,
 * which the user may change among the levels the server allows, and the call recording state
 * with start/stop and pause/resume, each shown only when the server enables it.
 */
public class IncallSecurityFragment extends Fragment {

    /**
     * The values of getRecordingState that count as a running recording; any other value,
     * including null, is shown as off.
     */
    private static final String RECORDING = "recording";
    private static final String PAUSED = "paused";

    private Spinner levelSpinner;
    private TextView recordingState;
    private Button recordingButton;
    private Button pauseButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.incall_security, container, false);
        levelSpinner = (Spinner) view.findViewById(R.id.security_level);
        recordingState = (TextView) view.findViewById(R.id.recording_state);
        recordingButton = (Button) view.findViewById(R.id.recording_button);
        pauseButton = (Button) view.findViewById(R.id.recording_pause_button);

        levelSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The adapter holds the level strings from getLevels, so the item is the chosen
                // level's string.
                String level = (String) parent.getItemAtPosition(position);
                // Only a level the user picked goes to the server, not the one already in force.
                if (!level.equals(securityManager().getInCallLevel())) {
                    jni().sendSecurityClassificationLevel(level);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        recordingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no current call the tap only redraws; when the recording is paused, this
                // button stops it rather than resuming it.
                Call call = currentCall();
                if (call != null) {
                    if (RECORDING.equals(recordingState()) || PAUSED.equals(recordingState())) {
                        jni().StopCallRecording(call.getId());
                    } else {
                        jni().StartCallRecording(call.getId());
                    }
                }
                // Redraws at once from the manager's current state, which may not yet reflect the
                // request; the state listener redraws again when the stack reports.
                updateViews();
            }
        });
        pauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Call call = currentCall();
                if (call != null) {
                    // The pause button is visible only while a recording runs, so any state other
                    // than paused here is treated as recording and gets paused.
                    if (PAUSED.equals(recordingState())) {
                        jni().ResumeCallRecording(call.getId());
                    } else {
                        jni().PauseCallRecording(call.getId());
                    }
                }
                updateViews();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
        // The stack reports recording changes on its own thread: redraw on the UI thread.
        CallRecordingManager.getInstance().setStateListener(new Runnable() {
            @Override
            public void run() {
                // Posting through levelSpinner queues updateViews on the UI thread.
                levelSpinner.post(new Runnable() {
                    @Override
                    public void run() {
                        updateViews();
                    }
                });
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the listener dropped, changes reported while paused appear only through the
        // updateViews call in the next onResume.
        CallRecordingManager.getInstance().setStateListener(null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hiding and showing the fragment doesn't pause it, so the state is read again here when
        // it becomes visible.
        if (!hidden) {
            updateViews();
        }
    }

    /**
     * Shows the current level and recording state.
     */
    private void updateViews() {
        // Guards against calls made before onCreateView has found the widgets.
        if (levelSpinner == null) {
            return;
        }
        SecurityClassificationManager security = securityManager();
        if (security.isSecurityClassificationEnabled()) {
            ArrayList<String> levels = security.getLevels();
            // A new adapter is set on each redraw, so a changed list of allowed levels shows at
            // once.
            levelSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, levels));
            int current = levels.indexOf(security.getInCallLevel());
            // A level in force that is null or missing from the list shows the first level; for
            // example, with levels A, B, C and B in force, the index is 1. Passing false skips the
            // selection animation.
            levelSpinner.setSelection(current >= 0 ? current : 0, false);
            levelSpinner.setVisibility(View.VISIBLE);
        } else {
            levelSpinner.setVisibility(View.GONE);
        }

        // The state text and the start/stop button follow only the feature flag; the pause button
        // also needs a running recording, so enabled and "paused" gives VISIBLE, while enabled and
        // stopped gives GONE.
        int visibility = CallRecordingManager.getInstance().isCallRecordingEnabled() ? View.VISIBLE : View.GONE;
        recordingState.setVisibility(visibility);
        recordingButton.setVisibility(visibility);
        String state = recordingState();
        boolean running = RECORDING.equals(state) || PAUSED.equals(state);
        // Maps two flags to three texts: "paused" shows paused, "recording" shows on, and anything
        // else shows off.
        recordingState.setText(running ? (PAUSED.equals(state) ? R.string.recording_paused : R.string.recording_on)
                : R.string.recording_off);
        recordingButton.setText(running ? R.string.recording_stop : R.string.recording_start);
        pauseButton.setVisibility(running ? visibility : View.GONE);
        pauseButton.setText(PAUSED.equals(state) ? R.string.recording_resume : R.string.recording_pause);
    }

    private static String recordingState() {
        return CallRecordingManager.getInstance().getRecordingState();
    }

    private static SecurityClassificationManager securityManager() {
        return ClientCommonApplication.getInstance().getSecurityClassificationManager();
    }

    private static TPJniManager jni() {
        return ClientCommonApplication.getInstance().getTPJniManager();
    }

    private static Call currentCall() {
        return ClientCommonApplication.getInstance().getSipCallManager().getCurrentCall();
    }
}
