/*
 * Runs the in-call screen. It listens to the shared CallControllerBusinessLogic through
 * CallEventsListener, turns each call-state callback into updates of views and IncallGrid buttons,
 * and sends user actions from the grid, overflow, overlay, dialpad and buttons back to that
 * controller. Child fragments (video renderer, video overlay, overflow menu, audio source chooser,
 * security panel) change only through messages queued on a PauseHandler, which is paused between
 * onPause and onResume; most of the methods those messages reach then post the transaction with
 * runOnUiThreadIfAttached. onCreate must run first to fetch the controller and the child
 * FragmentManager, onViewCreated registers the listener and starts the call, and onDetach
 * unregisters it. Contact picks for add call, transfer and conference come back through
 * onActivityResult, and long operations show a progress dialog that closes on a 30 second timeout
 * or on a dismiss request from the controller.
 */
package com.belrito.android.common.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrito.android.common.activity.CommunicationActivity;
import com.belrito.android.common.activity.IncallContactChooserActivity;
import com.belrito.android.common.activity.LauncherActivity;
import com.belrito.android.common.adapter.DialogListAdapter;
import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.ParticipantAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.CallHelper;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.calls.controller.CallEventsListener;
import com.belrito.android.common.calls.controller.ParticipantData;
import com.belrito.android.common.chat.ChatBean;
import com.belrito.android.common.chat.GroupChatBean;
import com.belrito.android.common.configuration.UCConfiguration;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.module.CallFunctionManager;
import com.belrito.android.common.module.CallRecordingManager;
import com.belrito.android.common.module.LicenseManager;
import com.belrito.android.common.sip.SipCallManager;
import com.belrito.android.common.sip.VideoUpgradeListener;
import com.belrito.android.common.utils.IntentUtils;
import com.belrito.android.common.utils.PauseHandler;
import com.belrito.android.common.utils.SipSimpleUtils;
import com.belrito.android.common.view.BackgroundCall;
import com.belrito.android.common.view.IncallGrid;
import com.belrito.android.common.webrtc.WebRtcSettingsActivity;
import com.belrito.android.common.window.DialpadPopupWindow;
import com.belrito.android.utils.Log;
import com.belrito.android.xsilibrary.contact.ContactInfo;
import com.belrito.android.xsilibrary.core.FeatureAccessCode;
import com.welmelin.android.common.ui.setting.CallSettings;
import com.welmelin.android.common.util.ContactUtils;
import com.welmelin.android.common.util.ContextUtils;
import com.welmelin.android.common.widget.ThemedAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * Fragment for making an in-call UI. Contains the dialpad, call status information and the in-call functions like
 * mute, hold, add call etc.
 */
public class CallFragment extends BaseFragment implements View.OnClickListener, CallEventsListener,
        AudioSourcesFragment.OnAudioSourceSelectedEventListener, VideoCallOverlayFragment.OnVideoCallOverlayEventListener,
        CallFunctionEventListener, DialpadPopupWindow.OnDialpadNumberEventListener {

    /**
     * Tags under which the child fragments are added to the child FragmentManager and later found
     * again by findFragmentByTag, so each tag must stay distinct from the others.
     */
    public static final String VIDEO_CALL_OVERLAY_FRAGMENT = "VIDEO_CALL_OVERLAY_FRAGMENT";

    public static final String CALL_OVERFLOW_FRAGMENT = "CALL_OVERFLOW_FRAGMENT";

    public static final String AUDIO_SOURCES_FRAGMENT = "AUDIO_SOURCES_FRAGMENT";

    public static final String VIDEO_CALL_FRAGMENT = "VIDEO_CALL_FRAGMENT";

    public static final String INCALL_SECURITY_FRAGMENT = "INCALL_SECURITY_FRAGMENT";

    /**
     * Prefix put in front of every log message of this class, so its lines can be told apart under
     * the shared UI tag.
     */
    protected static final String SUB_TAG = "[call-fragment] ";

    protected static final String TAG = Log.getTagUI(CallFragment.class);

    /**
     * Child FragmentManager set in onCreate; it is null before that, and every fragment helper
     * checks for null before using it.
     */
    private FragmentManager mFragmentManager;

    /**
     * Values for Message.what in the PauseHandler. processMessage compares them only for equality,
     * so they just need to differ from one another.
     */
    private static final int MESSAGE_VIDEO_CALL_OVERLAY = 1;

    private static final int MESSAGE_AUDIO_SOURCES_FRAGMENT = 4;

    private static final int MESSAGE_CALL_OVERFLOW = 8;

    private static final int MESSAGE_VIDEO_CALL_FRAGMENT = 16;

    private static final int MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT = 32;

    /**
     * Values for Message.arg1 that say what to do with the fragment picked by what: show, remove
     * or detach. They are also compared only for equality.
     */
    private static final int TYPE_SHOW = 1 << 0;

    private static final int TYPE_REMOVE = 1 << 2;

    private static final int TYPE_DETACH = 1 << 4;

    /**
     * Commands of the two entries in the transfer choice dialog, read back through
     * DialogListItem.getCommand in its item click listener.
     */
    protected static final int CALLOPTION_ITEM_TRANSFER_TO_EXISTING = 0;

    protected static final int CALLOPTION_ITEM_TRANSFER_TO_NEW = 1;

    /**
     * Keys of the extras that onActivityResult reads from the contact chooser's result intent: the
     * kind of action picked and, for voice calls, a call option.
     */
    public static final String RESULT_EXTRA = "RESULT_EXTRA";

    public static final String CALLOPTION_EXTRA = "CALLOPTION_EXTRA";

    public static final int RESULTCODE_NORMAL = 0;

    public static final int RESULTCODE_MISSCALL = 1;

    /**
     * Values carried under RESULT_EXTRA. NO_CALL_TYPE_RESULT is the default when the extra is
     * missing, and then no branch in onActivityResult acts.
     */
    public static final int NO_CALL_TYPE_RESULT = 0;

    public static final int NEW_CALL_VOICE_RESULT = 1;

    public static final int NEW_CALL_VIDEO_RESULT = 2;

    public static final int TANSFER_TALK_FIRST_RESULT = 3;

    public static final int DIRECT_TANSFER_RESULT = 4;

    public static final int CONFERENCE_RESULT = 5;

    /**
     * Application context taken in onCreate. It builds the chooser intents, toasts and background
     * call views, so it does not depend on the activity being attached.
     */
    private Context mContext;

    private ImageView icon_avatar;

    private TextView tv_displayName;

    private TextView tv_displayNumber;

    private TextView participantCount;

    private TextView tv_callStatus;

    private ImageView call_quality;

    private TextView tv_callClock;

    private RelativeLayout call_bar;

    private Button btn_call_hangup;

    private Button btn_transfer_hangup;

    /**
     * Buttons of the bottom bar used while a talk-first transfer is pending; transferCallControls
     * holds them in place of callControls.
     */
    private Button btn_transfer_complete;

    /** Answer and decline of a ringing incoming call, in incomingCallControls. */
    private View incomingCallControls;

    /**
     * Debug line that is visible only while updateDebugText receives non-empty HTML text.
     */
    private TextView debug_txt;

    /**
     * Latest dialog offering to drop video. offerCloseVideo replaces it on each offer, and
     * dismissVideoWariningDialogs closes it.
     */
    private ThemedAlertDialog downgradeWarning;

    /**
     * Latest dialog asking to accept a video upgrade, built in createVideoAcceptDialog and closed
     * by dismissVideoWariningDialogs.
     */
    private ThemedAlertDialog upgradeWarining;

    /**
     * Full-screen layer shown together with the overflow or audio source sheet. A tap on it
     * removes the sheet and asks for the video overlay again.
     */
    private RelativeLayout callOverflowFragmentOverlay;

    /**
     * Progress dialog for transfer, merge, conference and add-participant steps.
     * showCallOperationSpinner builds a new one on each call and overwrites this reference.
     */
    private ProgressDialog callOperationSpinner;

    /**
     * Receives the what-0 message that showCallOperationSpinner sends with a 30000 ms delay. If
     * nothing closed the spinner before then, it is closed here; dismissCallOperationSpinner
     * removes any pending what-0 message.
     */
    private Handler callOperationSpinnerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, SUB_TAG + "callOperationSpinnerHandler Message arrived.");
            CallFragment.this.dismissCallOperationSpinner();
        }
    };

    /**
     * Queue for every child fragment change. The send methods post here through sendMessage;
     * onPause pauses it and onResume resumes it.
     */
    private PauseHandler handler = new PauseHandler() {

        @Override
        protected boolean storeMessage(Message msg) {
            // Answers true for every message, so the PauseHandler is never told to drop a message
            // that arrives while it is paused.
            return true;
        }

        @Override
        protected void processMessage(Message msg) {
            // what picks the fragment and arg1 the action. Pairs not handled below are ignored;
            // for example, TYPE_DETACH for the audio sources fragment does nothing.
            int type = msg.arg1;

            if (MESSAGE_VIDEO_CALL_OVERLAY == msg.what) {
                if (TYPE_DETACH == type) {
                    detachVideoCallOverlay();
                } else if (TYPE_SHOW == type) {
                    showVideoCallOverlay();
                } else if (TYPE_REMOVE == type) {
                    removeVideoCallOverlay();
                }
            } else if (MESSAGE_AUDIO_SOURCES_FRAGMENT == msg.what) {
                if (TYPE_SHOW == type) {
                    showAudioSourcesFragment();
                } else if (TYPE_REMOVE == type) {
                    removeAudioSourcesFragment();
                }
            } else if (MESSAGE_CALL_OVERFLOW == msg.what) {
                if (TYPE_SHOW == type) {
                    showCallOverflow();
                } else if (TYPE_REMOVE == type) {
                    removeCallOverflow();
                }
            } else if (MESSAGE_VIDEO_CALL_FRAGMENT == msg.what) {
                if (TYPE_SHOW == type) {
                    showVideoCallFragment();
                } else if (TYPE_REMOVE == type) {
                    removeVideoCallFragment();
                }
            } else if (MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT == msg.what) {
                // The security update ignores arg1; sendUpdateSecurityFragmentMessage sends 0.
                updateSecurityControls();
            }
        }

    };

    /**
     * Dialpad popup, used on phones only. showDialpad creates it on first use, and
     * onConfigurationChanged drops it so it is built again for the new layout.
     */
    private DialpadPopupWindow dialpadPopupWindow;

    /**
     * Controller taken from the application in onCreate. It is the source of call state, and every
     * user action is forwarded to it.
     */
    private CallControllerBusinessLogic callControllerBusinessLogic;

    /**
     * Runs when the dialpad popup closes and clears the selected state of grid button 4, the index
     * that onCallFunctionEvent handles as the dialpad.
     */
    private PopupWindow.OnDismissListener dismissListener = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            incallGrid.setButtonSelected(4, false);
        }
    };

    /**
     * Holds at most one BackgroundCall view, filled by rebuildBackgroundCalls on phones only.
     */
    private LinearLayout waiting_calls_layout;

    /**
     * View returned to BaseFragment through getFocusPool.
     */
    private LinearLayout focusPool;

    private LinearLayout transferCallControls;

    private LinearLayout voiceCallControls;

    /**
     * In-call button grid. Its buttons are addressed by index, and the indices match the case
     * numbers handled in onCallFunctionEvent (for example 0 mute, 1 hold, 2 speaker).
     */
    private IncallGrid incallGrid;

    private LinearLayout callControls;

    /**
     * Opens the overflow menu. It is made INVISIBLE instead of GONE when
     * hasEnabledOverflowFunctions is false, so the layout keeps its space.
     */
    private ImageButton callOverflowButton;

    /**
     * Show video call overlay on top of other call views
     */
    public void showVideoCallOverlay() {
        // Adds, reattaches or refreshes the floating controls over a video call. The current call
        // is read before the runnable is posted, and the runnable uses that captured call.
        Log.d(TAG, SUB_TAG + "showVideoCallOverlay()");
        final Call call = callControllerBusinessLogic.getCurrentCall();
        // With no current call there is nothing to show, so only a pending progress dialog is
        // closed.
        if (call == null) {
            dismissCallOperationSpinner();
        } else if (call.isVideo() && call.isAccepted()) {
            runOnUiThreadIfAttached(new Runnable() {
                @Override
                public void run() {
                    if (mFragmentManager != null) {
                        // Attempt to get existing VideoCallOverlayFragment
                        VideoCallOverlayFragment videoCallOverlayFragment = getVideoCallOverlay();
                        if (videoCallOverlayFragment == null) {
                            // If old VideoCallOverlayFragment not found, create a new
                            // VideoCallOverlayFragment
                            FragmentTransaction transaction = mFragmentManager.beginTransaction();
                            // A new overlay starts from a bundle holding the call's hold, remote
                            // hold, mute, speaker, talk-first and test-call state, so its controls
                            // match the call when it first appears.
                            Bundle bundle = new Bundle();
                            bundle.putBoolean(VideoCallOverlayFragment.EXTRA_HOLD, call.isOnHold());
                            bundle.putBoolean(VideoCallOverlayFragment.EXTRA_REMOTE_HOLD, call.isRemoteHold());
                            bundle.putBoolean(VideoCallOverlayFragment.EXTRA_MUTE, call.isMuted());
                            bundle.putBoolean(VideoCallOverlayFragment.EXTRA_SPEAKER, callControllerBusinessLogic.getSpeakerOn());
                            bundle.putBoolean(VideoCallOverlayFragment.EXTRA_TALK_FIRST, callControllerBusinessLogic.hasTransferTalkFirstCalls());
                            bundle.putBoolean(VideoCallOverlayFragment.EXTRA_TEST_CALL, call.isTestCall());
                            // The constructor flag is true only when the device reports more than
                            // one camera.
                            VideoCallOverlayFragment fragment = new VideoCallOverlayFragment(Camera.getNumberOfCameras() > 1);
                            fragment.setCallFunctionEventListener(CallFragment.this);
                            fragment.setVideoCallOverlayEventListener(CallFragment.this);
                            fragment.setArguments(bundle);
                            transaction.add(R.id.videocallOverlayFragmentContainer, fragment, VIDEO_CALL_OVERLAY_FRAGMENT);
                            transaction.commit();
                            // Runs the add at once, so the overlay can be found by tag right away,
                            // including in updateVideoBackgroundCalls below.
                            mFragmentManager.executePendingTransactions();
                        } else if (videoCallOverlayFragment.isDetached()) {
                            // Attempt to reattach the old VideoCallOverlayFragment
                            FragmentTransaction transaction = mFragmentManager.beginTransaction();
                            // A detached overlay keeps its instance; the current call state is
                            // written into the bundle returned by getArguments before it is
                            // attached again.
                            Bundle bundle = videoCallOverlayFragment.getArguments();
                            bundle.putBoolean(VideoCallOverlayFragment.EXTRA_HOLD, call.isOnHold());
                            bundle.putBoolean(VideoCallOverlayFragment.EXTRA_REMOTE_HOLD, call.isRemoteHold());
                            bundle.putBoolean(VideoCallOverlayFragment.EXTRA_MUTE, call.isMuted());
                            bundle.putBoolean(VideoCallOverlayFragment.EXTRA_SPEAKER, callControllerBusinessLogic.getSpeakerOn());
                            bundle.putBoolean(VideoCallOverlayFragment.EXTRA_TALK_FIRST, callControllerBusinessLogic.hasTransferTalkFirstCalls());
                            bundle.putBoolean(VideoCallOverlayFragment.EXTRA_TEST_CALL, call.isTestCall());
                            // A detached fragment stays registered under its tag, so the later
                            // lookup by tag finds it even before this commit runs.
                            transaction.attach(videoCallOverlayFragment).commit();
                        } else {
                            // Update old VideoCallOverlayFragment
                            videoCallOverlayFragment.updateTimer();
                        }
                        // Runs on all three paths, so the overlay also gets the latest background
                        // call (which may be null).
                        updateVideoBackgroundCalls(callControllerBusinessLogic.getBackgroundCall());
                    }
                }
            });
        }
    }

    /**
     * Removes the overlay completely, so the next show builds a new one from a fresh bundle.
     * detachVideoCallOverlay below keeps the instance instead.
     */
    private void removeVideoCallOverlay() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (mFragmentManager != null) {
                    Fragment fragment = mFragmentManager.findFragmentByTag(VIDEO_CALL_OVERLAY_FRAGMENT);
                    if (fragment != null) {
                        FragmentTransaction transaction = mFragmentManager.beginTransaction();
                        transaction.remove(fragment).commit();
                    }
                }
            }
        });
    }

    /**
     * Keeps the overlay instance but takes its view down, so a later showVideoCallOverlay
     * reattaches it. The isDetached check skips a second detach.
     */
    private void detachVideoCallOverlay() {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (mFragmentManager != null) {
                    Fragment fragment = mFragmentManager.findFragmentByTag(VIDEO_CALL_OVERLAY_FRAGMENT);
                    if (fragment != null && !fragment.isDetached()) {
                        FragmentTransaction transaction = mFragmentManager.beginTransaction();
                        transaction.detach(fragment).commit();
                    }
                }
            }
        });
    }

    /**
     * Adds the audio route chooser into the overflow container, with this fragment as its
     * selection listener, only when none exists yet, so repeated requests do not stack.
     */
    private void showAudioSourcesFragment() {
        Log.d(TAG, SUB_TAG + "showAudioSourcesFragment()");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (mFragmentManager != null) {
                    Fragment fragment = getAudioSourcesFragment();
                    if (fragment == null) {
                        FragmentTransaction audiosources = mFragmentManager.beginTransaction();
                        audiosources.add(R.id.callOverflowFragmentContainer, new AudioSourcesFragment(CallFragment.this),
                                AUDIO_SOURCES_FRAGMENT);
                        audiosources.commit();
                        // The tap handler calls removeAudioSourcesFragment and
                        // showVideoCallOverlay directly rather than through the message queue.
                        callOverflowFragmentOverlay.setVisibility(View.VISIBLE);
                        callOverflowFragmentOverlay.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                removeAudioSourcesFragment();
                                showVideoCallOverlay();
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The overlay layer is hidden only when a chooser was actually found and removed.
     */
    private void removeAudioSourcesFragment() {
        Log.d(TAG, SUB_TAG + "removeAudioSourcesFragment()");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (mFragmentManager != null) {
                    Fragment fragment = mFragmentManager.findFragmentByTag(AUDIO_SOURCES_FRAGMENT);
                    if (fragment != null) {
                        FragmentTransaction overflow = mFragmentManager.beginTransaction();
                        overflow.remove(fragment).commit();
                        callOverflowFragmentOverlay.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Same pattern as the audio chooser: an overflow menu is added only when none exists, and it
     * shares the overflow container and the overlay layer with the chooser.
     */
    private void showCallOverflow() {
        Log.d(TAG, SUB_TAG + "showCallOverflow()");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                Fragment oflowFragment = getCallOverflow();
                if (mFragmentManager != null && oflowFragment == null) {
                    FragmentTransaction transaction = mFragmentManager.beginTransaction();
                    CallOverflowFragment overflow = new CallOverflowFragment();
                    overflow.setCallFunctionListener(CallFragment.this);
                    transaction.add(R.id.callOverflowFragmentContainer, overflow, CALL_OVERFLOW_FRAGMENT);
                    transaction.commit();
                    callOverflowFragmentOverlay.setVisibility(View.VISIBLE);
                    callOverflowFragmentOverlay.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removeCallOverflow();
                            showVideoCallOverlay();
                        }
                    });
                }
            }
        });
    }

    /**
     * Public so that code holding this fragment can close the menu; like the other removers, it
     * hides the overlay layer only when a menu was found.
     */
    public void removeCallOverflow() {
        Log.d(TAG, SUB_TAG + "removeCallOverflow()");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (mFragmentManager != null) {
                    Fragment overflow = mFragmentManager.findFragmentByTag(CALL_OVERFLOW_FRAGMENT);
                    if (overflow != null) {
                        FragmentTransaction transaction = mFragmentManager.beginTransaction();
                        transaction.remove(overflow).commit();
                        callOverflowFragmentOverlay.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * Switches the screen into video mode. Phones get sensor-driven rotation while tablets keep
     * their orientation; the renderer is created if missing, and video starts only for an accepted
     * call.
     */
    private void showVideoCallFragment() {
        Log.d(TAG, SUB_TAG + "showVideoCallFragment()");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (!ClientCommonApplication.getInstance().isTablet()) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
                prepareVideoCallFragment();
                if (mFragmentManager != null) {
                    VideoCallFragment videoCallFragment = getVideoCallFragment();
                    Call currentCall = callControllerBusinessLogic.getCurrentCall();
                    if (videoCallFragment != null && currentCall != null && currentCall.isAccepted()) {
                        videoCallFragment.showVideo();
                    }
                }
            }
        });
    }

    /**
     * A VideoCallFragment instance resides behind other views and it is used to render the video call. It is added
     * here if it does not exist yet.
     */
    private void prepareVideoCallFragment() {
        // Runs synchronously, from onCreate and from showVideoCallFragment. It does nothing when a
        // renderer already exists under VIDEO_CALL_FRAGMENT.
        if (mFragmentManager != null) {
            Fragment fragment = getVideoCallFragment();
            if (fragment == null) {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                fragment = new VideoCallFragment();
                ((VideoCallFragment) fragment).setVideoCallEventListener(this);
                transaction.add(R.id.callFragmentContainer, fragment, VIDEO_CALL_FRAGMENT);
                // executePendingTransactions makes the new renderer findable by tag at once, which
                // showVideoCallFragment relies on right after this call.
                transaction.commit();
                try {
                    mFragmentManager.executePendingTransactions();
                } catch (Exception e) {
                    // The transaction is already committed, a failure here is ignored.
                }
            }
        }
    }

    /**
     * The overlay removal is queued first. On phones, portrait is restored only when a current
     * call exists and it is not video.
     */
    private void removeVideoCallFragment() {
        Log.d(TAG, SUB_TAG + "removeVideoCallFragment()");
        removeVideoCallOverlay();
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                ClientCommonApplication application = ClientCommonApplication.getInstance();
                Call currentCall = application.getCallControllerBusinessLogic().getCurrentCall();
                if (!application.isTablet() && currentCall != null && !currentCall.isVideo()) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                if (mFragmentManager != null) {
                    Fragment videoCallFragment = mFragmentManager.findFragmentByTag(VIDEO_CALL_FRAGMENT);
                    if (videoCallFragment != null) {
                        FragmentTransaction transaction = mFragmentManager.beginTransaction();
                        transaction.remove(videoCallFragment).commit();
                    }
                }
            }
        });
    }

    /**
     * The popup belongs to the old layout. If it is showing, its digits are saved, the window is
     * dismissed and dropped, and showDialpad builds a new one with the same digits; if it is
     * hidden, it is only dropped.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, SUB_TAG + "onConfigurationChanged()# " + newConfig.orientation);
        if (dialpadPopupWindow != null) {
            if (dialpadPopupWindow.isShowing()) {
                String digitsText = dialpadPopupWindow.getDigitsText();
                dialpadPopupWindow.dismiss();
                dialpadPopupWindow = null;
                showDialpad(digitsText);
            } else {
                dialpadPopupWindow = null;
            }
        }
    }

    /**
     * The handler is paused before super.onPause and resumed only after super.onResume, so the
     * paused period covers the whole time the fragment is not resumed.
     */
    @Override
    public void onPause() {
        handler.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        handler.resume();
    }

    /**
     * Fetches the child manager, context and controller. With a call in progress and a
     * configuration loaded, it hides the phone action bar and creates the video renderer ahead of
     * time; otherwise it starts the launcher activity with a single-top intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, SUB_TAG + "onCreate hash: " + hashCode());

        mFragmentManager = getChildFragmentManager();
        mContext = ClientCommonApplication.getInstance();

        UCConfiguration configuration = ClientCommonApplication.getInstance().getUCConfiguration();
        callControllerBusinessLogic = ClientCommonApplication.getInstance().getCallControllerBusinessLogic();

        if (callControllerBusinessLogic.isCurrentlyCalling() && configuration != null) {
            if (!ClientCommonApplication.getInstance().isTablet()) {
                Activity activity = getActivity();
                // The action bar is touched only when the host is an ActionBarActivity and this
                // fragment is not detached.
                if (!isDetached() && activity instanceof ActionBarActivity) {
                    ActionBar actionBar = ((ActionBarActivity) activity).getSupportActionBar();
                    if (actionBar != null) {
                        actionBar.hide();
                    }
                }
            }
            prepareVideoCallFragment();
        } else {
            Intent intent = IntentUtils.createSingleTopActivityIntent(getActivity(), LauncherActivity.class);
            startActivity(intent);
            dismissCallOperationSpinner();
        }
    }

    /**
     * Unregistering before super.onDetach pairs with setCallEventsListener in onViewCreated, so
     * controller callbacks stop reaching a detached fragment.
     */
    @Override
    public void onDetach() {
        // Remove call-back to this screen
        callControllerBusinessLogic.removeCallEventsListener(this);
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.call, container, false);
    }

    /**
     * Binds the views, then fits the grid to licence, transfer and conference settings, and
     * finally registers for controller events and starts the call.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d(TAG, SUB_TAG + "onViewCreated()#started");

        focusPool = (LinearLayout) view.findViewById(R.id.focusPool);
        waiting_calls_layout = (LinearLayout) view.findViewById(R.id.waiting_calls_layout);
        debug_txt = (TextView) view.findViewById(R.id.debug_txt);
        voiceCallControls = (LinearLayout) view.findViewById(R.id.voiceCallControls);
        call_bar = (RelativeLayout) view.findViewById(R.id.call_bar);
        tv_displayName = (TextView) view.findViewById(R.id.tv_call_displayname);
        tv_displayNumber = (TextView) view.findViewById(R.id.tv_call_displaymobile);
        participantCount = (TextView) view.findViewById(R.id.participant_count);
        tv_callStatus = (TextView) view.findViewById(R.id.tv_call_status);
        tv_callClock = (TextView) view.findViewById(R.id.tv_call_clock);
        icon_avatar = (ImageView) view.findViewById(R.id.icon_avatar);
        call_quality = (ImageView) view.findViewById(R.id.call_quality);
        incallGrid = (IncallGrid) view.findViewById(R.id.gridControls);
        incallGrid.setCallFunctionEventListener(this);

        callControls = (LinearLayout) view.findViewById(R.id.callControls);

        View leftMargin = view.findViewById(R.id.leftMargin);
        View rightMargin = view.findViewById(R.id.rightMargin);
        View paddingMobile = view.findViewById(R.id.paddingMobile);
        // Tablets show the side margins and hide the phone padding; phones do the reverse.
        if (ClientCommonApplication.getInstance().isTablet()) {
            leftMargin.setVisibility(View.VISIBLE);
            rightMargin.setVisibility(View.VISIBLE);
            paddingMobile.setVisibility(View.GONE);
        } else {
            leftMargin.setVisibility(View.GONE);
            rightMargin.setVisibility(View.GONE);
            paddingMobile.setVisibility(View.VISIBLE);
        }

        callOverflowButton = (ImageButton) view.findViewById(R.id.callOverflow);
        callOverflowFragmentOverlay = (RelativeLayout) view.findViewById(R.id.callOverflowFragmentOverlay);
        transferCallControls = (LinearLayout) view.findViewById(R.id.transferCallControls);
        btn_call_hangup = (Button) view.findViewById(R.id.btn_call_hangup);
        btn_transfer_hangup = (Button) view.findViewById(R.id.btn_transfer_hangup);
        btn_transfer_complete = (Button) view.findViewById(R.id.btn_transfer_complete);

        callOverflowButton.setOnClickListener(this);
        btn_call_hangup.setOnClickListener(this);
        btn_transfer_hangup.setOnClickListener(this);
        btn_transfer_complete.setOnClickListener(this);
        incomingCallControls = view.findViewById(R.id.incomingCallControls);
        view.findViewById(R.id.btn_call_answer).setOnClickListener(this);
        view.findViewById(R.id.btn_call_decline).setOnClickListener(this);

        // Button 3 (add video) is dropped when video is not licensed.
        if (!LicenseManager.getInstance().isVideoLicensed()) {
            incallGrid.removeButton(3);
        }

        // While a talk-first transfer is pending, add call (5) and transfer (9) leave the grid,
        // and the bottom bar switches to the transfer hangup and complete buttons. Otherwise both
        // buttons are put back and the normal bar is shown.
        if (callControllerBusinessLogic.hasTransferTalkFirstCalls()) {
            incallGrid.removeButton(5);
            incallGrid.removeButton(9);
            callControls.setVisibility(View.GONE);
            transferCallControls.setVisibility(View.VISIBLE);
        } else {
            incallGrid.addButton(5);
            incallGrid.addButton(9);
            callControls.setVisibility(View.VISIBLE);
            transferCallControls.setVisibility(View.GONE);
        }

        // No add call while there is a background call
        if (callControllerBusinessLogic.hasBackgroundCalls()) {
            incallGrid.removeButton(5);
        }

        // These removals run after the addButton calls above, so a disabled transfer or conference
        // feature wins over the talk-first branch.
        if (!callControllerBusinessLogic.isTransferEnabled()) {
            incallGrid.removeButton(9);
        }

        if (!callControllerBusinessLogic.isConferenceEnabled()) {
            incallGrid.removeButton(10);
        }

        if (!hasEnabledOverflowFunctions()) {
            callOverflowButton.setVisibility(View.INVISIBLE);
        }

        // The overlay layer starts hidden. The first updateSecurityControls call adds the security
        // panel hidden when recording or classification is enabled.
        callOverflowFragmentOverlay.setVisibility(View.GONE);
        updateSecurityControls();

        // Listen call-back from this screen
        callControllerBusinessLogic.setCallEventsListener(this);
        // The listener is registered before startCall, so status callbacks raised while the call
        // starts can reach this fragment. The call id comes from the host activity's intent.
        Intent intent = getActivity().getIntent();
        // NO_CURRENT_CALL_ID is passed on when the intent carries no call id.
        int callId = intent.getIntExtra(SipCallManager.EXTRA_CALL_ID, SipCallManager.NO_CURRENT_CALL_ID);
        // Start call or ring
        callControllerBusinessLogic.startCall(callId);

        Log.d(TAG, SUB_TAG + "onViewCreated()#finished");
    }

    /**
     * While the screen is visible, a wake lock is requested and the ongoing-call notification is
     * cancelled; onStop puts the notification back.
     */
    @Override
    public void onStart() {
        Log.d(TAG, SUB_TAG + "onStart()");
        super.onStart();
        callControllerBusinessLogic.requestWakeLock();
        ClientCommonApplication.getInstance().getAppNotificationManager().cancelCallingNotification();
    }

    @Override
    public void onStop() {
        Log.d(TAG, SUB_TAG + "onStop()");
        // The overflow and overlay are queued for removal, and the calling notification is shown
        // with the display name only when a call is still in progress and a current call exists.
        sendRemoveCallOverflowMessage();
        sendRemoveVideoCallOverlayMessage();
        if (callControllerBusinessLogic.isCurrentlyCalling()) {
            Call call = callControllerBusinessLogic.getCurrentCall();
            if (call != null) {
                ClientCommonApplication.getInstance().getAppNotificationManager()
                        .showCallingNotification(call.getDisplayName());
            }
        }
        super.onStop();
    }

    /**
     * Acts only when call recording or security classification is enabled. The first call adds the
     * panel hidden; later calls show a hidden panel, or hide a shown one once there is neither a
     * current nor a background call.
     */
    private void updateSecurityControls() {
        Log.d(TAG, SUB_TAG + "updateSecurityControls()");
        if (CallRecordingManager.getInstance().isCallRecordingEnabled()
                || ClientCommonApplication.getInstance().getSecurityClassificationManager().isSecurityClassificationEnabled()) {

            Activity activity = getActivity();
            if (activity != null && !isDetached() && activity instanceof FragmentActivity && mFragmentManager != null) {
                Fragment securityFragment = mFragmentManager.findFragmentByTag(INCALL_SECURITY_FRAGMENT);

                // Example: onViewCreated adds the panel hidden; when callEstablished later reports
                // no background calls, the queued update finds it hidden and shows it.
                if (securityFragment == null) {
                    securityFragment = new IncallSecurityFragment();

                    FragmentTransaction transaction = mFragmentManager.beginTransaction();

                    transaction.add(R.id.incallSecurityFragmentContainer, securityFragment, INCALL_SECURITY_FRAGMENT);
                    transaction.hide(securityFragment);
                    transaction.commit();
                } else {
                    // check the security fragment status
                    if (securityFragment.isHidden()) {
                        FragmentTransaction transaction = mFragmentManager.beginTransaction();
                        transaction.show(securityFragment).commit();
                    } else if (callControllerBusinessLogic.getCurrentCall() == null
                            && !callControllerBusinessLogic.hasBackgroundCalls()) {
                        FragmentTransaction transaction = mFragmentManager.beginTransaction();
                        transaction.hide(securityFragment).commit();
                    }
                }
            }
        }
    }

    /**
     * Check if the overflow menu should be visible.
     * 
     * @return true if overflow button is to be visible else false
     */
    private boolean hasEnabledOverflowFunctions() {

        // Call park or circuit switch being enabled is enough to keep the overflow button, even
        // without a current call.
        boolean hasFACs = false;
        boolean hasCallOverflowFunctions = false;
        if (callControllerBusinessLogic.isCircuitSwitchEnabled() || callControllerBusinessLogic.isCallParkEnabled()) {
            hasFACs = true;
        }

        // For a current call, the video or voice overflow list from CallFunctionManager is chosen
        // by call type; any visible function in that list counts.
        if (callControllerBusinessLogic.getCurrentCall() != null) {
            if (callControllerBusinessLogic.getCurrentCall().isVideo()) {
                hasCallOverflowFunctions = !CallFunctionManager.getInstance().getVisibleVideoOverflowFunctions().isEmpty();
            } else {
                hasCallOverflowFunctions = !CallFunctionManager.getInstance().getVisibleVoiceOverflowFunctions().isEmpty();
            }
        }

        return hasFACs || hasCallOverflowFunctions;
    }

    /**
     * Overflow removal is queued, while the dialpad is dismissed at once, which also fires
     * dismissListener.
     */
    private void dismissPopupWindows() {
        Log.d(TAG, SUB_TAG + "dismissPopupWindows()");
        sendRemoveCallOverflowMessage();
        if (dialpadPopupWindow != null && dialpadPopupWindow.isShowing()) {
            dialpadPopupWindow.dismiss();
        }
    }

    /**
     * Either dialog may never have been built, hence the null checks; the fields keep their
     * references after dismissal.
     */
    private void dismissVideoWarinigDialog() {
        if (downgradeWarning != null) {
            downgradeWarning.dismiss();
        }
        if (upgradeWarining != null) {
            upgradeWarining.dismiss();
        }
    }

    /**
     * Tablets hand the dialpad to the controller's tab, and digitsText is not used there. Phones
     * reuse an existing popup or create one anchored to the decor view, with this fragment
     * receiving key presses.
     */
    private void showDialpad(String digitsText) {
        Log.d(TAG, SUB_TAG + "showDialpad()");
        if (ClientCommonApplication.getInstance().isTablet()) {
            callControllerBusinessLogic.showDialpadTab();
        } else if (dialpadPopupWindow != null) {
            dialpadPopupWindow.show(digitsText);
            dialpadPopupWindow.update();
        } else {
            Activity activity = getActivity();
            if (activity != null) {
                dialpadPopupWindow = new DialpadPopupWindow(activity, activity.getWindow().getDecorView(), this);
                dialpadPopupWindow.setOnDismissListener(dismissListener);
                dialpadPopupWindow.show(digitsText);
            }
        }
    }

    /**
     * Both hangup buttons and transfer complete go through onCallFunctionEvent, so its rule that
     * nothing happens without a current call applies to them. Answer and decline are matched by
     * view id because no field holds them.
     */
    @Override
    public void onClick(View view) {
        Log.d(TAG, SUB_TAG + "onClick() " + view);
        if (view == btn_call_hangup || view == btn_transfer_hangup) {
            // end call
            onCallFunctionEvent(14);
        } else if (view == btn_transfer_complete) {
            // transfer
            onCallFunctionEvent(9);
        } else if (view == callOverflowButton) {
            sendShowCallOverflowMessage();
        } else if (view.getId() == R.id.btn_call_answer) {
            callControllerBusinessLogic.acceptIncomingAudioCall();
        } else if (view.getId() == R.id.btn_call_decline) {
            callControllerBusinessLogic.declineIncomingCall();
        }
    }

    /**
     * Each key touched on the dialpad is sent as a DTMF tone on the call.
     */
    @Override
    public void onStartTouchDialpadNumber(char number) {
        callControllerBusinessLogic.sendDTMF(number);
    }

    /**
     * Only the first Back release counts (repeat count 0), and only for an accepted call: it
     * closes the dialpad and overflow and asks for the video overlay. It returns true for every
     * key.
     */
    public boolean onKeyUp(final int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            Call currentCall = callControllerBusinessLogic.getCurrentCall();
            if (currentCall != null && currentCall.isAccepted()) {
                if (dialpadPopupWindow != null && dialpadPopupWindow.isShowing()) {
                    dialpadPopupWindow.dismiss();
                }
                sendRemoveCallOverflowMessage();
                sendShowVideoCallOverlayMessage();
            }
        }
        return true;
    }

    /**
     * Enables or disables speaker button 2 in the grid and the overlay's speaker control together.
     */
    private void updateSpeakerphoneControls(boolean isEnable) {
        Log.d(TAG, SUB_TAG + "updateSpeakerphoneControls() " + isEnable);
        incallGrid.setButtonEnabled(2, isEnable);
        VideoCallOverlayFragment videoCallOverlayFragment = getVideoCallOverlay();
        if (videoCallOverlayFragment != null) {
            videoCallOverlayFragment.enableSpeaker(isEnable);
        }
    }

    /**
     * titleId at or below 0 keeps the current title; callers pass -1 for that. Example: a remote
     * hold calls this with false, R.string.onhold and true, so button 1 shows selected and
     * disabled under the on-hold title.
     */
    private void updateHoldUiControls(boolean enableHold, int titleId, boolean toggled) {
        Log.d(TAG, SUB_TAG + "updateHoldUiControls() enabledFlag=" + enableHold + " selectedFlag=" + toggled
                + " textId=" + titleId);
        VideoCallFragment videoCallFragment = getVideoCallFragment();
        if (videoCallFragment != null) {
            videoCallFragment.setOnHold(enableHold, toggled);
        }
        VideoCallOverlayFragment videoCallOverlayFragment = getVideoCallOverlay();
        if (videoCallOverlayFragment != null) {
            videoCallOverlayFragment.toggleHold(toggled);
            Call currentCall = callControllerBusinessLogic.getCurrentCall();
            if (currentCall != null && currentCall.isTestCall()) {
                videoCallOverlayFragment.enableHold(false);
            } else {
                videoCallOverlayFragment.enableHold(enableHold);
            }
        }
        incallGrid.setButtonSelected(1, toggled);
        // The grid's hold button also needs a current call that is not a test call, the same rule
        // the overlay applies above.
        incallGrid.setButtonEnabled(1,
                enableHold && callControllerBusinessLogic.getCurrentCall() != null
                        && !callControllerBusinessLogic.getCurrentCall().isTestCall());
        if (titleId > 0) {
            incallGrid.setButtonTitle(1, titleId);
        }
    }

    /**
     * Update the UI of the in-call functions like add call, transfer etc.
     * 
     * @param enable
     *            Enable or disable.
     */
    private void updateCallFunctionsUIControls(boolean enable) {
        // Local-hold functions stay enabled in the INCALL and ONHOLD states even when enable is
        // false. Example: state ONHOLD with enable false leaves merge (7) and add participant (8)
        // enabled, while mute (0) and add video (3) are disabled.
        Log.d(TAG, SUB_TAG + "updateCallFunctionsUIControls() " + enable);
        int callState = callControllerBusinessLogic.getCallState();
        boolean enableLocalHoldAvailableFunctions = callState == CallControllerBusinessLogic.CALLSTATUS_INCALL
                || callState == CallControllerBusinessLogic.CALLSTATUS_ONHOLD || enable;

        incallGrid.setButtonEnabled(0, enable);

        Call currentCall = callControllerBusinessLogic.getCurrentCall();
        boolean isCurrentCallNotNull = currentCall != null;
        boolean isTestCall = isCurrentCallNotNull && currentCall.isTestCall();
        // A conference where UVS audio is licensed but UVS video is not cannot add video, so
        // button 3 is disabled for it.
        boolean isUvsVideoDisabled = isCurrentCallNotNull && currentCall.isConference()
                && LicenseManager.getInstance().isUvsAudioLicensed() && !LicenseManager.getInstance().isUvsVideoLicensed();
        // For test calls, add video follows the configuration switch for adding and removing video
        // on test calls instead of the UVS rule.
        if (isTestCall) {
            incallGrid.setButtonEnabled(3, enable
                    && ClientCommonApplication.getInstance().getUCConfiguration().isTestCallsAddRemoveVideoEnabled());
        } else {
            incallGrid.setButtonEnabled(3, enable && !isUvsVideoDisabled);
        }

        // The dialpad (4) stays usable for a call to the call return feature access code: the call
        // must be a FAC call, a call return code must be configured, and the dialed number must
        // match it case-insensitively.
        boolean isCallReturnFAC = isCurrentCallNotNull
                && currentCall.isFAC()
                && ClientCommonApplication.getInstance().getFeatureAccessCodes().hasCallReturnFAC()
                && currentCall.getOriginalDialedNumber().equalsIgnoreCase(
                        ClientCommonApplication.getInstance().getFeatureAccessCodes().getCallReturnFAC().getCode());
        incallGrid.setButtonEnabled(4, enable || isCallReturnFAC);

        // Add call (5) is also allowed in the ACCEPT_ONHOLD_COMMAND state, and never on test
        // calls.
        incallGrid.setButtonEnabled(5, (callState == CallControllerBusinessLogic.CALLSTATUS_ACCEPT_ONHOLD_COMMAND
                || enableLocalHoldAvailableFunctions) && !isTestCall);
        incallGrid.setButtonEnabled(7, enableLocalHoldAvailableFunctions);
        incallGrid.setButtonEnabled(8, enableLocalHoldAvailableFunctions);
        incallGrid.setButtonEnabled(9, enableLocalHoldAvailableFunctions && !isTestCall);
        incallGrid.setButtonEnabled(10, enableLocalHoldAvailableFunctions && !isTestCall);

        // Complete transfer needs a pending talk-first transfer, an accepted current call and the
        // INCALL or ONHOLD state; the same value drives the bottom button and the overlay.
        boolean enableCompleteTransfer = callControllerBusinessLogic.hasTransferTalkFirstCalls()
                && currentCall.isAccepted()
                && (callState == CallControllerBusinessLogic.CALLSTATUS_INCALL
                        || callState == CallControllerBusinessLogic.CALLSTATUS_ONHOLD);
        btn_transfer_complete.setEnabled(enableCompleteTransfer);

        VideoCallOverlayFragment videoCallOverlayFragment = getVideoCallOverlay();
        // A detached overlay is not updated; its controls are set from the arguments bundle when
        // it is attached again.
        if (videoCallOverlayFragment != null && !videoCallOverlayFragment.isDetached()) {
            videoCallOverlayFragment.enableMute(enable);
            videoCallOverlayFragment.enableSpeaker(enable);
            videoCallOverlayFragment.enableSwapCamera(enable);
            videoCallOverlayFragment.enableCompleteTransfer(enableCompleteTransfer);
        }

    }

    /**
     * Each lookup returns null when the manager is not set yet or nothing is registered under the
     * tag; the cast assumes that tag only ever holds that fragment type.
     */
    private VideoCallFragment getVideoCallFragment() {
        return mFragmentManager == null ? null : (VideoCallFragment) mFragmentManager
                .findFragmentByTag(VIDEO_CALL_FRAGMENT);
    }

    private CallOverflowFragment getCallOverflow() {
        return mFragmentManager == null ? null : (CallOverflowFragment) mFragmentManager
                .findFragmentByTag(CALL_OVERFLOW_FRAGMENT);
    }

    /**
     * Close detaches rather than removes the overlay, so a later show can reattach the same
     * instance. Events other than swap camera and close are ignored.
     */
    @Override
    public void onVideoCallOverlayEvent(int what) {
        switch (what) {
        case VideoCallOverlayFragment.EVENT_SWAP_CAMERA:
            // swap camera
            callControllerBusinessLogic.swapCamera();
            break;
        case VideoCallOverlayFragment.EVENT_CLOSE:
            // detach overlay
            sendDetachVideoCallOverlayMessage();
            break;
        default:
            break;
        }

    }

    /**
     * The tapped view's tag is cast to Integer and used as a call id to find the call to swap to;
     * a null view is ignored.
     */
    @Override
    public void onVideoCallOverlaySwapEvent(View view) {
        if (view != null) {
            callControllerBusinessLogic.swapCalls(callControllerBusinessLogic.getCall((Integer) view.getTag()));
        }

    }

    private VideoCallOverlayFragment getVideoCallOverlay() {
        return mFragmentManager == null ? null : (VideoCallOverlayFragment) mFragmentManager
                .findFragmentByTag(VIDEO_CALL_OVERLAY_FRAGMENT);
    }

    private AudioSourcesFragment getAudioSourcesFragment() {
        return mFragmentManager == null ? null : (AudioSourcesFragment) mFragmentManager
                .findFragmentByTag(AUDIO_SOURCES_FRAGMENT);
    }

    /**
     * Hands the background call, which may be null, to the overlay if one exists.
     */
    private void updateVideoBackgroundCalls(Call backgroundCall) {
        Log.d(TAG, SUB_TAG + "updateVideoBackgroundCalls()");
        VideoCallOverlayFragment videoCallOverlayFragment = getVideoCallOverlay();
        if (videoCallOverlayFragment != null) {
            videoCallOverlayFragment.updateBackgroundCall(backgroundCall);
        }
    }

    /**
     * Closes the chooser, asks for the video overlay again on video calls, changes the audio route
     * and refreshes button 2. An unknown source changes no route, but the button is still
     * refreshed.
     */
    @Override
    public void onAudioSourceSelected(int audioSource) {
        Log.d(TAG, SUB_TAG + "onAudioSourceSelected() " + audioSource);
        Call currentCall = callControllerBusinessLogic.getCurrentCall();
        // A selection that arrives after the call is gone is dropped, and only a pending progress
        // dialog is closed.
        if (currentCall == null) {
            dismissCallOperationSpinner();
        } else {
            sendRemoveAudioSourcesFragmentMessage();
            if (currentCall.isVideo()) {
                sendShowVideoCallOverlayMessage();
            }
            switch (audioSource) {
            case AudioSourcesFragment.SOURCE_SPEAKER:
                callControllerBusinessLogic.audioThroughSpeaker();
                break;
            case AudioSourcesFragment.SOURCE_HANDSET:
                callControllerBusinessLogic.audioThroughHandset();
                break;
            case AudioSourcesFragment.SOURCE_BLUETOOTH:
                callControllerBusinessLogic.audioThroughBluetooth();
                break;
            default:
                break;
            }

            updateAudioSourceUI();
        }
    }

    /**
     * Does nothing without a current call. Otherwise every event first queues removal of the
     * overflow and audio chooser, so picking an entry from them closes them. On video calls,
     * actions that open other UI detach the overlay, while mute and speaker ask for it again.
     */
    @Override
    public void onCallFunctionEvent(int what) {
        Log.d(TAG, SUB_TAG + "onCallFunctionEvent() " + what);
        Call currentCall = callControllerBusinessLogic.getCurrentCall();
        if (currentCall != null) {
            Activity activity = getActivity();
            sendRemoveCallOverflowMessage();
            sendRemoveAudioSourcesFragmentMessage();
            switch (what) {
            case 0:
                // mute
                if (currentCall.isVideo()) {
                    sendShowVideoCallOverlayMessage();
                }
                callControllerBusinessLogic.executeMute();
                break;
            // Only the request is sent here; the hold button is updated later by onCallStatusHold,
            // onCallStatusResume or updateCallHoldAndVideoButtons.
            case 1:
                // hold
                callControllerBusinessLogic.toggleHold();
                break;
            // With a Bluetooth device available, the route chooser opens; otherwise the speaker
            // simply toggles against the controller's current speaker state.
            case 2:
                // speaker / audio source
                if (callControllerBusinessLogic.isBluetoothDeviceAvailable()) {
                    sendShowAudioSourcesFragmentMessage();
                } else {
                    if (currentCall.isVideo()) {
                        sendShowVideoCallOverlayMessage();
                    }
                    callControllerBusinessLogic.switchSpeakerphone(!callControllerBusinessLogic.getSpeakerOn());
                }
                break;
            // Add video and hold are disabled before the request, so they cannot be pressed again
            // while it runs; updateCallHoldAndVideoButtons turns them back on from canAddVideo and
            // the hold state.
            case 3:
                // add video; disable the add video control first
                incallGrid.setButtonEnabled(3, false);
                updateHoldUiControls(false, -1, false);
                callControllerBusinessLogic.addVideo();
                break;
            case 4:
                // dialpad
                if (currentCall.isVideo()) {
                    sendDetachVideoCallOverlayMessage();
                }
                showDialpad(null);
                break;
            case 5:
                // add call
                if (currentCall.isVideo()) {
                    sendDetachVideoCallOverlayMessage();
                }
                // The chooser is started from the parent fragment, so its result goes there; the
                // request code is also put into the intent as an extra.
                Intent addCallIntent = new Intent(mContext, IncallContactChooserActivity.class);
                addCallIntent.putExtra("requestCode", IncallContactChooserActivity.REQUEST_NEW_CALL);
                getParentFragment().startActivityForResult(addCallIntent, IncallContactChooserActivity.REQUEST_NEW_CALL);
                break;
            case 6:
                // swap calls
                if (currentCall.isVideo()) {
                    sendDetachVideoCallOverlayMessage();
                }
                callControllerBusinessLogic.swapCalls();
                break;
            case 7:
                // merge calls
                if (currentCall.isVideo()) {
                    sendDetachVideoCallOverlayMessage();
                }
                // The progress dialog stays up until the controller asks for dismissal or the 30
                // second timeout fires.
                showCallOperationSpinner(getString(R.string.dialing));
                callControllerBusinessLogic.mergeCalls();
                break;
            case 8:
                // add participant
                if (currentCall.isVideo()) {
                    sendDetachVideoCallOverlayMessage();
                }
                Intent addParticipantIntent = new Intent(mContext, IncallContactChooserActivity.class);
                addParticipantIntent.putExtra("requestCode", IncallContactChooserActivity.REQUEST_CONFERENCE_PARTICIPANT);
                getParentFragment().startActivityForResult(addParticipantIntent,
                        IncallContactChooserActivity.REQUEST_CONFERENCE_PARTICIPANT);
                break;
            case 9:
                // transfer
                if (currentCall.isVideo()) {
                    sendDetachVideoCallOverlayMessage();
                }
                // Three paths: a pending talk-first transfer is completed; for a conference
                // nothing happens; otherwise a background call brings up a choice between it and a
                // new target, and without one the chooser opens straight away.
                if (callControllerBusinessLogic.hasTransferTalkFirstCalls()) {
                    showCallOperationSpinner(getString(R.string.transferring));
                    callControllerBusinessLogic.finalizeTransferTalkFirst();
                } else if (!currentCall.isConference()) {
                    final ArrayList<DialogListItem> functions;
                    if (callControllerBusinessLogic.hasBackgroundCalls()) {
                        functions = new ArrayList<>();
                        String transferTo;
                        // Any exception while reading the background call's name or formatting the
                        // string falls back to the unformatted transfer text.
                        try {
                            String displayName = callControllerBusinessLogic.getBackgroundCall().getDisplayName();
                            transferTo = getString(R.string.transfer_to_user, displayName);
                        } catch (Exception e) {
                            transferTo = getString(R.string.transfer_to_user);
                        }
                        functions.add(new DialogListItem(transferTo, CALLOPTION_ITEM_TRANSFER_TO_EXISTING));
                        functions.add(new DialogListItem(getString(R.string.transfer_to_new), CALLOPTION_ITEM_TRANSFER_TO_NEW));

                        // The list is built by hand with a one-pixel divider and placed in a
                        // themed dialog that can be cancelled by Back or an outside tap.
                        final DialogListAdapter adapter = new DialogListAdapter(activity, functions);
                        ListView list = new ListView(activity);
                        list.setDivider(getResources().getDrawable(R.color.listitem_divider_color));
                        list.setDividerHeight(1);
                        list.setCacheColorHint(getResources().getColor(R.color.listview_background));
                        list.setAdapter(adapter);
                        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                        builder.setTitle(R.string.transfer).setContentView(list).setCancelable(true)
                                .setCanceledOnTouchOutside(true);

                        // The dialog is built before the click listener is set, so the listener
                        // can dismiss it after handling any entry.
                        final ThemedAlertDialog dialog = builder.build();
                        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                                // The action comes from the item's command value, not from its
                                // position in the list.
                                int cmd = adapter.getItem(position).getCommand();
                                switch (cmd) {
                                case CALLOPTION_ITEM_TRANSFER_TO_EXISTING:
                                    showCallOperationSpinner(getString(R.string.transferring));
                                    callControllerBusinessLogic.startTransferToBackgroundCall();
                                    break;
                                case CALLOPTION_ITEM_TRANSFER_TO_NEW:
                                    Intent transferIntent = new Intent(mContext, IncallContactChooserActivity.class);
                                    transferIntent.putExtra("requestCode", IncallContactChooserActivity.REQUEST_TRANSFER);
                                    getParentFragment().startActivityForResult(transferIntent,
                                            IncallContactChooserActivity.REQUEST_TRANSFER);
                                    break;
                                default:
                                    break;
                                }
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        Intent transferIntent = new Intent(mContext, IncallContactChooserActivity.class);
                        transferIntent.putExtra("requestCode", IncallContactChooserActivity.REQUEST_TRANSFER);
                        getParentFragment().startActivityForResult(transferIntent,
                                IncallContactChooserActivity.REQUEST_TRANSFER);
                    }
                }
                break;
            case 10:
                // conference
                if (currentCall.isVideo()) {
                    sendDetachVideoCallOverlayMessage();
                }
                Intent conferenceIntent = new Intent(mContext, IncallContactChooserActivity.class);
                conferenceIntent.putExtra("requestCode", IncallContactChooserActivity.REQUEST_CONFERENCE);
                getParentFragment().startActivityForResult(conferenceIntent, IncallContactChooserActivity.REQUEST_CONFERENCE);
                break;
            // Needs an attached activity. It lists each remote contact of the conference call by
            // display name and default number in a dialog that cannot be cancelled, so OK is the
            // only way to close it; a null contact list shows nothing.
            case 11:
                // manage conference
                if (activity == null || isDetached()) {
                    return;
                }
                Vector<ContactInfo> infos = callControllerBusinessLogic.getConfCall().getRemoteContactInfosList();
                if (infos != null) {
                    List<ParticipantData> participants = new ArrayList<>();
                    for (ContactInfo info : infos) {
                        participants.add(new ParticipantData(info.getDisplayName(), info.getDefaultNumber()));
                    }
                    ArrayAdapter<ParticipantData> adapter = new ParticipantAdapter(activity, participants);
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.btn_manage_conference_value).setAdapter(adapter, null)
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.setAdapter(adapter, null);
                    AlertDialog dlg = builder.create();
                    dlg.setCancelable(false);
                    dlg.show();
                }
                break;
            case 12:
                // remove video
                if (currentCall.isVideo()) {
                    sendDetachVideoCallOverlayMessage();
                }
                callControllerBusinessLogic.executeRemoveVideo();
                break;
            // Button 13 opens the same overflow menu as the overflow button.
            case 13:
                // overflow
                sendShowCallOverflowMessage();
                break;
            case 14:
                // end call
                callControllerBusinessLogic.endCall();
                break;
            // Call park goes to the host only when the host is a CommunicationActivity; on any
            // other host the event only closes menus.
            case 15:
                // call park
                if (currentCall.isVideo()) {
                    sendDetachVideoCallOverlayMessage();
                }
                if (activity != null && !isDetached() && activity instanceof CommunicationActivity) {
                    ((CommunicationActivity) getActivity()).handleCallPark();
                }
                break;
            case 16:
                // circuit switch
                if (currentCall.isVideo()) {
                    sendDetachVideoCallOverlayMessage();
                }
                handleCircuitSwitch();
                break;
            // WebRTC settings open as a separate activity and leave the call screen's fragments as
            // they are.
            case 17:
                // WebRTC settings
                Intent intent = new Intent(mContext, WebRtcSettingsActivity.class);
                startActivity(intent);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Runs only while a current call exists (otherwise the progress dialog is closed), and only
     * for RESULT_OK; data must then carry the picked number.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, SUB_TAG + "onActivityResult() " + requestCode + " " + resultCode);
        Call currentCall = callControllerBusinessLogic.getCurrentCall();
        if (currentCall == null) {
            dismissCallOperationSpinner();
        } else if (resultCode == Activity.RESULT_OK) {
            String number = data.getStringExtra(IncallContactChooserActivity.EXTRA_NUMBER);
            // Refuses targets that match the current remote party. Both numbers pass through
            // getContactIndenty and then stripSeparators, so numbers that differ only in
            // separators such as spaces or dashes count as the same caller.
            if (!currentCall.getRemoteContactInfosList().isEmpty()) {
                String currentCallerNumber = currentCall.getRemoteContactInfosList().get(0).getNumber();
                if (currentCallerNumber != null
                        && PhoneNumberUtils.stripSeparators(ContactUtils.getContactIndenty(currentCallerNumber)).equals(
                                PhoneNumberUtils.stripSeparators(ContactUtils.getContactIndenty(number)))) {
                    Toast.makeText(mContext, R.string.operation_not_allowed_for_the_same_caller,
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            switch (requestCode) {
            case IncallContactChooserActivity.REQUEST_NEW_CALL:
                /* New calls are only placed when there is no background call */
                if (!callControllerBusinessLogic.hasBackgroundCalls()) {
                    Activity activity = getActivity();
                    if (activity == null || isDetached()) {
                        return;
                    }
                    // A voice result dials with the call option from the intent (0 if missing), a
                    // video result makes a video call, and any other result does nothing.
                    int resultType = data.getIntExtra(RESULT_EXTRA, NO_CALL_TYPE_RESULT);
                    if (resultType == NEW_CALL_VOICE_RESULT) {
                        int callOption = data.getIntExtra(CALLOPTION_EXTRA, 0);
                        CallHelper callHelper = new CallHelper(activity);
                        callHelper.makeVoiceCall(number, callOption);
                    } else if (resultType == NEW_CALL_VIDEO_RESULT) {
                        CallHelper callHelper = new CallHelper(activity);
                        callHelper.makeVideoCall(number);
                    }
                }
                break;
            case IncallContactChooserActivity.REQUEST_TRANSFER:
                // Without a background call, the result type chooses between a talk-first transfer
                // (no progress dialog) and a direct transfer; with a background call, a direct
                // transfer always runs.
                if (!callControllerBusinessLogic.hasBackgroundCalls()) {
                    int resultType = data.getIntExtra(RESULT_EXTRA, NO_CALL_TYPE_RESULT);
                    if (resultType == TANSFER_TALK_FIRST_RESULT) {
                        callControllerBusinessLogic.startTransferTalkFirstOnBackground(number);
                    } else if (resultType == DIRECT_TANSFER_RESULT) {
                        showCallOperationSpinner(getString(R.string.transferring));
                        callControllerBusinessLogic.startDirectTransfer(number);
                    }
                } else {
                    showCallOperationSpinner(getString(R.string.transferring));
                    callControllerBusinessLogic.startDirectTransfer(number);
                }
                break;
            case IncallContactChooserActivity.REQUEST_CONFERENCE:
                showCallOperationSpinner(getString(R.string.conferencing));
                callControllerBusinessLogic.startConferenceOnBackground(number);
                break;
            // A participant can only be added while the current call is a conference; otherwise
            // the pick is ignored.
            case IncallContactChooserActivity.REQUEST_CONFERENCE_PARTICIPANT:
                if (currentCall.isConference()) {
                    showCallOperationSpinner(getString(R.string.dialing));
                    callControllerBusinessLogic.startAddParticipantOnBackground(number);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Needs an attached activity. The dialog cannot be cancelled, so only
     * dismissCallOperationSpinner or the what-0 timeout 30000 ms (30 seconds) later closes it;
     * each call queues another timeout, and dismissal removes them all.
     */
    private void showCallOperationSpinner(String message) {
        Log.d(TAG, SUB_TAG + "showCallOperationSpinner() " + message);
        Activity activity = getActivity();
        if (activity != null && !isDetached()) {
            callOperationSpinner = new ProgressDialog(activity);
            callOperationSpinner.setMessage(message);
            callOperationSpinner.setCancelable(false);
            callOperationSpinner.show();
            callOperationSpinnerHandler.sendEmptyMessageDelayed(0, 30000);
        }
    }

    /**
     * Own numbers that start with 1 get a leading plus before pre-filling: 15550100 becomes
     * +15550100. Null or empty numbers are passed on unchanged.
     */
    private void handleCircuitSwitch() {
        Log.d(TAG, SUB_TAG + "handleCircuitSwitch()");
        String ownPhoneNumber = CallSettings.getInstance().getOwnPhoneNumber(mContext);
        if (!TextUtils.isEmpty(ownPhoneNumber) && ownPhoneNumber.charAt(0) == '1') {
            ownPhoneNumber = "+" + ownPhoneNumber;
        }

        createCircuitSwitchNumberDialog(ownPhoneNumber);
    }

    /**
     * This alert dialog lets the user to preview the own mobile number and also to pre-populate with mobile number if
     * exists before transferring the call to user's mobile number to complete the circuit switch.
     * 
     * @param ownPhoneNumber
     *            - The number to be pre-populated in the dialer.
     */
    private void createCircuitSwitchNumberDialog(String ownPhoneNumber) {
        // Without an attached activity no dialog is built and the circuit switch is dropped.
        Activity activity = getActivity();
        if (activity == null || isDetached()) {
            return;
        }

        final EditText input = new EditText(activity);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setHint(R.string.phonenumber);
        input.setText(ownPhoneNumber);

        LinearLayout layout = new LinearLayout(activity);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Bottom padding, converted from the viewOffsetMedium dimension to pixels, separates the
        // input from the dialog buttons.
        int paddingValue = ContextUtils.translateDimensionToPixels(activity, R.dimen.viewOffsetMedium);
        layout.setPadding(0, 0, 0, paddingValue);
        layout.addView(input, parms);

        ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
        builder.setTitle(R.string.text_transfer_to_mobile).setMessage(R.string.text_call_will_be_transferred_to)
                .setContentView(layout).setCancelable(true);
        // The typed number gets the same plus rule as above before a direct transfer starts; empty
        // input just closes the dialog. Both buttons hide the keyboard first.
        builder.setPositiveButton(R.string.transfer, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String phoneNumber = input.getText().toString();
                if (!TextUtils.isEmpty(phoneNumber)) {
                    if (phoneNumber.charAt(0) == '1') {
                        phoneNumber = "+" + phoneNumber;
                    }
                    showCallOperationSpinner(getString(R.string.transferring));
                    callControllerBusinessLogic.startDirectTransfer(phoneNumber);
                }
                hideKeyboard();
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                hideKeyboard();
                dialog.dismiss();
            }
        });

        builder.build().show();
    }

    /**
     * Mirrors the speaker state as the selected state of grid button 2 and in the overlay.
     */
    @Override
    public void onSpeakerPhoneSwitched(final boolean isOn) {
        Log.d(TAG, SUB_TAG + "onSpeakerPhoneSwitched()" + isOn);
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                incallGrid.setButtonSelected(2, isOn);
                VideoCallOverlayFragment videoCallOverlayFragment = getVideoCallOverlay();
                if (videoCallOverlayFragment != null) {
                    videoCallOverlayFragment.toggleSpeaker(isOn);
                }
            }
        });
    }

    /**
     * Sends each clock tick from the controller to both the call clock and the overlay.
     */
    @Override
    public void onTimeChanged(final String time) {
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                tv_callClock.setText(time);
                VideoCallOverlayFragment videoCallOverlayFragment = getVideoCallOverlay();
                if (videoCallOverlayFragment != null) {
                    videoCallOverlayFragment.setCallClockTime(time);
                }
            }
        });
    }

    /**
     * currentCall is dereferenced at once for logging, so callers must pass a non-null call. The
     * video views are taken down and the hold and video buttons recomputed for that call.
     */
    @Override
    public void onVideoRemoved(final Call currentCall) {
        Log.d(TAG, SUB_TAG + "onVideoRemoved()" + currentCall.getId());
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                removeVideoLayout();
                updateCallHoldAndVideoButtons(currentCall);
            }
        });
    }

    /**
     * remove video overlay and video fragment
     */
    @Override
    public void removeVideoLayout() {
        // Queues removal of the overflow, overlay and renderer in that order;
        // removeVideoCallFragment also removes the overlay itself.
        Log.d(TAG, SUB_TAG + "removeVideoLayout()");
        sendRemoveCallOverflowMessage();
        sendRemoveVideoCallOverlayMessage();
        sendRemoveVideoCallFragmentMessage();
    }

    /**
     * Only the progress dialog reacts when the controller reports the call is no longer valid.
     */
    @Override
    public void onCallNoLongerValid() {
        Log.d(TAG, SUB_TAG + "onCallNoLongerValid()");
        dismissCallOperationSpinner();
    }

    /**
     * Video calls get their renderer and refreshed functions. The security panel is updated only
     * when there are no background calls.
     */
    @Override
    public void callEstablished(final Call call, final boolean hasBackgroundCalls) {
        Log.d(TAG, SUB_TAG + "callEstablished()" + call.getId() + " hasBackgroundCalls:" + hasBackgroundCalls);
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (call.isVideo()) {
                    sendShowVideoCallFragmentMessage();
                    refreshCallFunctions();
                }
                if (!hasBackgroundCalls) {
                    sendUpdateSecurityFragmentMessage();
                }
            }
        });
    }

    /**
     * Mute state goes to grid button 0 and to both video fragments when they exist.
     */
    @Override
    public void updateMuteUIControls(final boolean isMuted) {
        Log.d(TAG, SUB_TAG + "updateMuteUIControls() isMuted:" + isMuted);
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                incallGrid.setButtonSelected(0, isMuted);
                VideoCallFragment videoCallFragment = getVideoCallFragment();
                if (videoCallFragment != null) {
                    videoCallFragment.setMuted(isMuted);
                }
                VideoCallOverlayFragment videoCallOverlayFragment = getVideoCallOverlay();
                if (videoCallOverlayFragment != null) {
                    videoCallOverlayFragment.toggleMute(isMuted);
                }
            }
        });
    }

    /**
     * A background call only rebuilds the waiting-call strip. A foreground call whose state is 4
     * is skipped; any other state refreshes name, number and avatar.
     */
    @Override
    public void updateCallsUI(final Call call, final boolean isBackground) {
        Log.d(TAG, SUB_TAG + "updateCallsUI()" + call.getId() + " isBackground:" + isBackground);
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (isBackground) {
                    rebuildBackgroundCalls(call);
                } else if (call.getState() != 4) {
                    populateCallParticipantInfo(call);
                    if (call.isConference()) {
                        // Conferences show their remote participant count, for example "(3)" for
                        // three remote contacts, and a tap on the call bar raises event 11 (manage
                        // conference); other calls hide the count and make the bar inert.
                        participantCount.setVisibility(View.VISIBLE);
                        participantCount.setText("(" + call.getRemoteContactInfosList().size() + ")");
                        call_bar.setEnabled(true);
                        call_bar.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // manage conference
                                onCallFunctionEvent(11);
                            }
                        });
                    } else {
                        participantCount.setVisibility(View.GONE);
                        call_bar.setEnabled(false);
                        call_bar.setOnClickListener(null);
                    }

                    // A FAC call opens the dialpad when its dialed number, after
                    // partialStripSipUri, equals the call park or park retrieve code; both codes
                    // must be configured for the check to run.
                    if (call.isFAC()) {
                        final FeatureAccessCode callParkFAC = ClientCommonApplication.getInstance()
                                .getFeatureAccessCodes().getCallParkFAC();
                        final FeatureAccessCode callParkRetrieveFAC = ClientCommonApplication.getInstance()
                                .getFeatureAccessCodes().getCallParkRetrieveFAC();

                        if (callParkFAC != null && callParkRetrieveFAC != null) {
                            if (callParkFAC.getCode().contentEquals(
                                    SipSimpleUtils.partialStripSipUri(call.getOriginalDialedNumber()))
                                    || callParkRetrieveFAC.getCode().contentEquals(
                                            SipSimpleUtils.partialStripSipUri(call.getOriginalDialedNumber()))) {
                                showDialpad(null);
                            }
                        }
                    }

                }
            }
        });
    }

    /**
     * The background call's id is logged, so callers must pass non-null calls here. The
     * waiting-call strip is rebuilt, then the video layout follows the foreground call.
     */
    @Override
    public void updateBackgroundView(final Call backgroundCall, final Call currentCall) {
        Log.d(TAG, SUB_TAG + "updateBackgroundView() bgCall: " + backgroundCall.getId() + " fgCall:" + currentCall.getId());
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                rebuildBackgroundCalls(backgroundCall);
                updateVideoLayout(currentCall);
            }
        });
    }

    /**
     * Video quality goes to the overlay. For audio, levels 0, 1 and 2 pick call_quality_1 to
     * call_quality_3; any other level keeps the previous image but still makes the icon visible.
     */
    @Override
    public void updateCallQuality(final int level, final boolean isVideo) {
        Log.d(TAG, SUB_TAG + "updateCallQuality() level: " + level + " isVideo:" + isVideo);
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (isVideo) {
                    VideoCallOverlayFragment videoCallOverlayFragment = getVideoCallOverlay();
                    if (videoCallOverlayFragment != null) {
                        videoCallOverlayFragment.onCallQualityChanged(level);
                    }
                } else {
                    switch (level) {
                    case 0:
                        call_quality.setImageResource(R.drawable.call_quality_1);
                        break;
                    case 1:
                        call_quality.setImageResource(R.drawable.call_quality_2);
                        break;
                    case 2:
                        call_quality.setImageResource(R.drawable.call_quality_3);
                        break;
                    default:
                        break;
                    }
                    call_quality.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void updateCallHoldAndVideoButtons(final Call call) {
        // Remote hold is checked before local hold, so a call held from both sides shows the
        // disabled on-hold state. Add video follows canAddVideo on every update.
        Log.d(TAG, SUB_TAG + "updateCallHoldAndVideoButtons() call: " + call.getId());
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // Update hold button and localHold/remoteHold icon overlay
                if (call.isRemoteHold()) { // Remote asked for hold
                    updateHoldUiControls(false, R.string.onhold, true);
                } else if (call.isOnHold()) {
                    updateHoldUiControls(true, R.string.btn_call_resume_value, true);
                } else {
                    updateHoldUiControls(true, R.string.btn_call_hold_value, false);
                }

                incallGrid.setButtonEnabled(3, callControllerBusinessLogic.canAddVideo());
            }
        });
    }

    @Override
    public void updateAudioSourceUI() {
        Log.d(TAG, SUB_TAG + "updateAudioSourceUI()");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                boolean isEnabled = false;
                boolean isToggled = false;
                int titleId = 0;
                int drawableId = 0;

                // With a Bluetooth device, button 2 becomes a plain button that opens the route
                // chooser, with the icon of the current route (Bluetooth, speaker or handset), and
                // it is disabled while a route change is pending.
                if (callControllerBusinessLogic.isBluetoothDeviceAvailable()) {
                    isEnabled = !callControllerBusinessLogic.isWaitingForAudioRouteChange();
                    isToggled = false;
                    titleId = R.string.btn_call_audio_source;
                    if (callControllerBusinessLogic.isAudioThroughBluetooth()) {
                        drawableId = R.drawable.call_btn_bluetooth;
                    } else if (callControllerBusinessLogic.getSpeakerOn()) {
                        drawableId = R.drawable.call_btn_speaker;
                    } else {
                        drawableId = R.drawable.call_btn_handset;
                    }
                } else {
                    // Toggle speaker control for audio call
                    isEnabled = true;
                    // Without Bluetooth, button 2 acts as a speaker toggle that is always enabled.
                    isToggled = true; // Important to keep toggle button style
                    titleId = R.string.btn_call_speaker_value;
                    drawableId = R.drawable.call_btn_speaker;

                    // Make sure the toggle button state
                    incallGrid.setButtonIcon(2, R.drawable.call_btn_speaker);
                    incallGrid.setButtonTitle(2, R.string.btn_call_speaker_value);
                    incallGrid.setButtonEnabled(2, true);
                    incallGrid.setButtonToggle(2, true);
                }

                // These final settings apply to both branches; the overlay gets the same icon,
                // toggle and enabled state, but only on video calls.
                incallGrid.setButtonIcon(2, drawableId);
                incallGrid.setButtonEnabled(2, isEnabled);
                incallGrid.setButtonToggle(2, isToggled);
                incallGrid.setButtonTitle(2, titleId);

                Call currentCall = callControllerBusinessLogic.getCurrentCall();
                if (currentCall != null && currentCall.isVideo()) {
                    VideoCallOverlayFragment videoCallOverlayFragment = getVideoCallOverlay();
                    if (videoCallOverlayFragment != null) {
                        videoCallOverlayFragment.updateAudioSourceUI(drawableId, isToggled, isEnabled);
                    }
                }
            }
        });
    }

    /**
     * An offer that is still showing is dismissed before the new one, so at most one is visible.
     * OK removes video; cancel changes nothing.
     */
    @Override
    public void offerCloseVideo() {
        Log.d(TAG, SUB_TAG + "offerCloseVideo()");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null || isDetached()) {
                    return;
                }

                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                builder.setTitle(R.string.video_call_downgrade_suggestion_title)
                        .setMessage(R.string.video_call_downgrade_suggestion_message)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                callControllerBusinessLogic.executeRemoveVideo();
                            }
                        }).setNegativeButton(R.string.cancel, null);

                if (downgradeWarning != null && downgradeWarning.isShowing()) {
                    downgradeWarning.dismiss();
                }

                downgradeWarning = builder.build();
                downgradeWarning.show();
            }
        });
    }

    /**
     * Non-empty text is rendered as HTML with no image getter or tag handler; empty or null text
     * hides the line.
     */
    @Override
    public void updateDebugText(final String txt) {
        Log.d(TAG, SUB_TAG + "updateDebugText()");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(txt)) {
                    Spanned text = Html.fromHtml(txt, null, null);
                    debug_txt.setText(text);
                    debug_txt.setVisibility(View.VISIBLE);
                } else {
                    debug_txt.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Puts the screen into its ended state: popups and video views go away, the status reads
     * rejected or ended, the clock and answer controls are hidden, every function and the speaker
     * are disabled, and the progress dialog closes.
     */
    @Override
    public void onLastCallTerminated(final boolean isRejected) {
        Log.d(TAG, SUB_TAG + "onLastCallTerminated() isRejected: " + isRejected);
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                dismissPopupWindows();
                removeVideoLayout();
                updateHoldUiControls(false, R.string.btn_call_hold_value, false);
                if (isRejected) {
                    tv_callStatus.setText(R.string.call_rejected);
                } else {
                    tv_callStatus.setText(R.string.call_ended);
                }
                tv_callStatus.setVisibility(View.VISIBLE);
                tv_callClock.setVisibility(View.GONE);
                incomingCallControls.setVisibility(View.GONE);
                updateCallFunctionsUIControls(false);
                updateSpeakerphoneControls(false);
                dismissCallOperationSpinner();
            }
        });
    }

    @Override
    public void dismissCallOperationSpinner() {
        Log.d(TAG, SUB_TAG + "dismissCallOperationSpinner()");
        // Removing the pending what-0 timeout first means a later timeout cannot close a dialog
        // opened after this one; calling this when no dialog is showing only clears the timeouts.
        callOperationSpinnerHandler.removeMessages(0);
        if (callOperationSpinner != null && callOperationSpinner.isShowing()) {
            callOperationSpinner.dismiss();
        }
    }

    /**
     * The menus and overlay are queued for removal before the dialog, and the dialog cannot be
     * cancelled, so the user must accept or decline. If formatting the caller's name fails, the
     * message falls back to the plain upgrade text.
     */
    @Override
    public void createVideoAcceptDialog(final Call call, final VideoUpgradeListener videoUpgradeListener) {
        Log.d(TAG, SUB_TAG + "createVideoAcceptDialog() " + call.getId());
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                sendRemoveCallOverflowMessage();
                sendRemoveVideoCallOverlayMessage();
                Activity activity = getActivity();
                if (activity == null || isDetached()) {
                    return;
                }

                final int callId = call.getId();
                ThemedAlertDialog.Builder builder = new ThemedAlertDialog.Builder(activity);
                String message;
                try {
                    message = getString(R.string.upgradetovideo, SipSimpleUtils.partialStripSipUri(call.getDisplayName()));
                } catch (Exception e) {
                    message = getString(R.string.upgradetovideo);
                }

                builder.setTitle(getString(R.string.upgradetovideo_title))
                        .setMessage(message)
                        .setCancelable(false).setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Accept queues the renderer, confirms the upgrade, refreshes the
                                // functions and starts video playback, in that order.
                                sendShowVideoCallFragmentMessage();
                                videoUpgradeListener.acceptVideoUpgrade();
                                refreshCallFunctions();
                                callControllerBusinessLogic.playVideo();
                                dialog.dismiss();
                            }
                        }).setNegativeButton(R.string.decline, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Decline looks the call up again by the id captured when the
                                // dialog was built. If the call is gone, only the dialog and
                                // progress dialog close; otherwise the hold and video buttons are
                                // recomputed.
                                videoUpgradeListener.rejectVideoUpgrade();
                                Call currentCall = callControllerBusinessLogic.getCall(callId);
                                if (currentCall == null) {
                                    // If call was already removed don't re-render the buttons
                                    dialog.dismiss();
                                    dismissCallOperationSpinner();
                                } else {
                                    updateCallHoldAndVideoButtons(currentCall);
                                    dialog.dismiss();
                                }
                            }
                        });

                upgradeWarining = builder.build();
                upgradeWarining.show();
            }
        });
    }

    /**
     * After a downgrade, the functions are refreshed for audio and the video views are queued for
     * removal.
     */
    @Override
    public void downgradedToAudio() {
        Log.d(TAG, SUB_TAG + "downgradedToAudio()");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                refreshCallFunctions();
                removeVideoLayout();
            }

        });
    }

    /**
     * Needs both a current call and the grid. It applies the same talk-first layout switch as
     * onViewCreated, also disabling add call during a remote hold, then recomputes the voice and
     * video function lists, rebuilds the grid, refreshes the audio button and sets overflow
     * visibility.
     */
    @Override
    public void refreshCallFunctions() {
        Log.d(TAG, SUB_TAG + "refreshCallFunctions()");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                Call currentCall = callControllerBusinessLogic.getCurrentCall();
                if (currentCall != null && incallGrid != null) {
                    if (callControllerBusinessLogic.hasTransferTalkFirstCalls()) {
                        incallGrid.removeButton(5);
                        incallGrid.removeButton(9);
                        callControls.setVisibility(View.GONE);
                        transferCallControls.setVisibility(View.VISIBLE);
                    } else {
                        boolean isRemoteHold = currentCall.isRemoteHold();
                        incallGrid.addButton(5);
                        incallGrid.setButtonEnabled(5, !isRemoteHold);
                        incallGrid.addButton(9);
                        callControls.setVisibility(View.VISIBLE);
                        transferCallControls.setVisibility(View.GONE);
                    }

                    boolean hasBackgroundCalls = callControllerBusinessLogic.hasBackgroundCalls();
                    CallFunctionManager.getInstance().updateVoiceFunctions(currentCall, hasBackgroundCalls);
                    CallFunctionManager.getInstance().updateVideoFunctions(currentCall, hasBackgroundCalls);
                    incallGrid.rebuild();

                    updateAudioSourceUI();
                    if (hasEnabledOverflowFunctions()) {
                        callOverflowButton.setVisibility(View.VISIBLE);
                    } else {
                        callOverflowButton.setVisibility(View.INVISIBLE);
                    }
                }

            }
        });
    }

    /**
     * Shows the renderer for an accepted video call; for anything else the whole video layout is
     * queued for removal.
     */
    @Override
    public void updateVideoLayout(final Call currentCall) {
        Log.d(TAG, SUB_TAG + "updateVideoLayout()" + currentCall.getId());
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (currentCall.isVideo() && currentCall.isAccepted()) {
                    sendShowVideoCallFragmentMessage();
                } else {
                    removeVideoLayout();
                }
            }
        });
    }

    /**
     * Phones only: the strip is cleared, then hidden for a null call or given one BackgroundCall
     * view tagged with the call id as an Integer; a tap swaps to the call found by that id. The
     * overlay is only updated on this phone path.
     */
    @Override
    public void rebuildBackgroundCalls(final Call backgroundCall) {
        Log.d(TAG, SUB_TAG + "rebuildBackgroundCalls()");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                if (!ClientCommonApplication.getInstance().isTablet()) {
                    waiting_calls_layout.removeAllViews();
                    if (backgroundCall == null) {
                        waiting_calls_layout.setVisibility(View.GONE);
                    } else {
                        BackgroundCall bgCalls = new BackgroundCall(mContext);
                        bgCalls.setCurrentNameAndNumber(backgroundCall.getDisplayName(), backgroundCall.getDisplayNumber());
                        bgCalls.setTag(Integer.valueOf(backgroundCall.getId()));
                        bgCalls.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                callControllerBusinessLogic.swapCalls(callControllerBusinessLogic.getCall((Integer) v.getTag()));
                            }
                        });
                        waiting_calls_layout.addView(bgCalls);
                        waiting_calls_layout.setVisibility(View.VISIBLE);
                    }
                    updateVideoBackgroundCalls(backgroundCall);
                }
            }
        });
    }

    /**
     * Every send method below only packs a message for sendMessage; the fragment work itself
     * happens later in processMessage.
     */
    @Override
    public void sendRemoveCallOverflowMessage() {
        Log.d(TAG, SUB_TAG + "sendRemoveCallOverflowMessage()");
        sendMessage(MESSAGE_CALL_OVERFLOW, TYPE_REMOVE);
    }

    private void sendShowCallOverflowMessage() {
        Log.d(TAG, SUB_TAG + "sendShowCallOverflowMessage()");
        sendMessage(MESSAGE_CALL_OVERFLOW, TYPE_SHOW);
    }

    private void sendShowVideoCallFragmentMessage() {
        Log.d(TAG, SUB_TAG + "sendShowVideoCallFragmentMessage()");
        sendMessage(MESSAGE_VIDEO_CALL_FRAGMENT, TYPE_SHOW);
    }

    private void sendRemoveVideoCallFragmentMessage() {
        Log.d(TAG, SUB_TAG + "sendRemoveVideoCallFragmentMessage()");
        sendMessage(MESSAGE_VIDEO_CALL_FRAGMENT, TYPE_REMOVE);
    }

    private void sendShowAudioSourcesFragmentMessage() {
        Log.d(TAG, SUB_TAG + "sendShowAudioSourcesFragmentMessage()");
        sendMessage(MESSAGE_AUDIO_SOURCES_FRAGMENT, TYPE_SHOW);
    }

    private void sendRemoveAudioSourcesFragmentMessage() {
        Log.d(TAG, SUB_TAG + "sendRemoveAudioSourcesFragmentMessage()");
        sendMessage(MESSAGE_AUDIO_SOURCES_FRAGMENT, TYPE_REMOVE);
    }

    @Override
    public void sendShowVideoCallOverlayMessage() {
        Log.d(TAG, SUB_TAG + "sendShowVideoCallOverlayMessage()");
        sendMessage(MESSAGE_VIDEO_CALL_OVERLAY, TYPE_SHOW);
    }

    private void sendDetachVideoCallOverlayMessage() {
        Log.d(TAG, SUB_TAG + "sendDetachVideoCallOverlayMessage()");
        sendMessage(MESSAGE_VIDEO_CALL_OVERLAY, TYPE_DETACH);
    }

    private void sendRemoveVideoCallOverlayMessage() {
        Log.d(TAG, SUB_TAG + "sendRemoveVideoCallOverlayMessage()");
        sendMessage(MESSAGE_VIDEO_CALL_OVERLAY, TYPE_REMOVE);
    }

    private void sendUpdateSecurityFragmentMessage() {
        Log.d(TAG, SUB_TAG + "sendUpdateSecurityFragmentMessage()");
        sendMessage(MESSAGE_UPDATE_CALL_SECURITY_FRAGMENT, 0);
    }

    /**
     * Message.obtain takes a message from the shared pool; what names the fragment and arg1
     * carries the TYPE value.
     */
    private void sendMessage(final int what, final int type) {
        final Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = type;
        handler.sendMessage(msg);
    }

    @Override
    public void onCallStatusCallingOrRinging(final boolean isCalling, final Call call) {
        Log.d(TAG, SUB_TAG + "onCallStatusCallingOrRinging()" + call.getId());
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                // Resets the screen for a new call: popups close, functions refresh, name and
                // number are set, hold is shown off and disabled, and the call functions are
                // disabled until the call is answered.
                dismissPopupWindows();
                refreshCallFunctions();
                tv_displayName.setText(call.getDisplayName());
                tv_displayNumber.setText(call.getDisplayNumber());
                updateHoldUiControls(false, R.string.btn_call_hold_value, false);
                updateCallFunctionsUIControls(false);
                // isCalling selects the calling text, otherwise the ringing text (of a call
                // ringing out or in) is shown. The clock stays hidden until onCallStatusIncall.
                if (isCalling) {
                    tv_callStatus.setText(R.string.callingnull);
                } else {
                    tv_callStatus.setText(R.string.ringing);
                }
                tv_callStatus.setVisibility(View.VISIBLE);
                tv_callClock.setVisibility(View.GONE);
                // Answer and decline appear only for incoming calls.
                incomingCallControls.setVisibility(call.isOutgoing() ? View.GONE : View.VISIBLE);
            }
        });
    }

    /**
     * Everything is enabled for a connected call, and the clock restarts at the initial duration
     * text; onTimeChanged then keeps it current.
     */
    @Override
    public void onCallStatusIncall() {
        Log.d(TAG, SUB_TAG + "onCallStatusIncall()");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                dismissPopupWindows();
                refreshCallFunctions();
                updateHoldUiControls(true, R.string.btn_call_hold_value, false);
                updateCallFunctionsUIControls(true);
                updateSpeakerphoneControls(true);
                tv_callStatus.setText("");
                tv_callStatus.setVisibility(View.GONE);
                tv_callClock.setVisibility(View.VISIBLE);
                tv_callClock.setText(getString(R.string.call_duration_init));
                incomingCallControls.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The hold title tells remote from local hold, and the status line replaces the clock.
     * updateCallFunctionsUIControls(false) still keeps local-hold functions enabled in the ONHOLD
     * state.
     */
    @Override
    public void onCallStatusHold(final boolean isRemote) {
        Log.d(TAG, SUB_TAG + "onCallStatusHold() isRemote:" + isRemote);
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                dismissPopupWindows();
                refreshCallFunctions();
                if (isRemote) {
                    updateHoldUiControls(false, R.string.onhold, true);
                } else {
                    updateHoldUiControls(false, R.string.btn_call_resume_value, true);
                }
                tv_callStatus.setText(R.string.onhold);
                tv_callStatus.setVisibility(View.VISIBLE);
                tv_callClock.setVisibility(View.GONE);
                updateCallFunctionsUIControls(false);
                updateSpeakerphoneControls(false);
            }
        });
    }

    /**
     * enableHold receives isRemote, the title goes back to hold, and the clock comes back while
     * the functions and speaker are enabled again.
     */
    @Override
    public void onCallStatusResume(final boolean isRemote) {
        Log.d(TAG, SUB_TAG + "onCallStatusResume() isRemote:" + isRemote);
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                dismissPopupWindows();
                refreshCallFunctions();
                updateHoldUiControls(isRemote, R.string.btn_call_hold_value, false);
                tv_callStatus.setText("");
                tv_callStatus.setVisibility(View.GONE);
                tv_callClock.setVisibility(View.VISIBLE);
                updateCallFunctionsUIControls(true);
                updateSpeakerphoneControls(true);
            }
        });
    }

    /**
     * While the end request is pending, all functions and the speaker are disabled; -1 keeps the
     * current hold title.
     */
    @Override
    public void onCallStatusEndRequested() {
        Log.d(TAG, SUB_TAG + "onCallStatusEndRequested()");
        runOnUiThreadIfAttached(new Runnable() {
            @Override
            public void run() {
                dismissPopupWindows();
                refreshCallFunctions();
                updateCallFunctionsUIControls(false);
                updateSpeakerphoneControls(false);
                updateHoldUiControls(false, -1, false);
            }
        });
    }

    /**
     * Conference and test calls get fixed icons. Otherwise a group chat shows its room name (when
     * not empty) and hides the avatar; with no chat bean, the contact avatar is looked up by
     * display number; any other chat bean uses its session id for the XMPP avatar.
     */
    private void populateCallParticipantInfo(Call activeCall) {
        icon_avatar.setVisibility(View.VISIBLE);
        tv_displayName.setText(activeCall.getDisplayName());
        tv_displayNumber.setText(activeCall.getDisplayNumber());

        if (activeCall.isConference()) {
            icon_avatar.setImageResource(R.drawable.call_btn_participants);
        } else if (activeCall.isTestCall()) {
            icon_avatar.setImageResource(R.drawable.test_call);
        } else {
            ChatBean chatBean = callControllerBusinessLogic.getChatBeanForCall(activeCall);
            String number = activeCall.getDisplayNumber();

            if (chatBean instanceof GroupChatBean) {
                // Needs to fetch roomName
                String roomName = ((GroupChatBean) chatBean).getRoomName(mContext);
                if (!TextUtils.isEmpty(roomName)) {
                    tv_displayName.setText(roomName);
                }
                icon_avatar.setVisibility(View.GONE);
            } else if (chatBean == null) {
                ClientCommonApplication.getInstance().getContactAvatarManager().displayImage(number, icon_avatar);
            } else {
                // No need to fetch image from display name
                ClientCommonApplication.getInstance().getXmppAvatarManager()
                        .displayImage(chatBean.getSessionId(), icon_avatar);
            }
        }
    }

    /**
     * Listener entry point that closes both video warning dialogs through
     * dismissVideoWarinigDialog.
     */
    @Override
    public void dismissVideoWariningDialogs() {
        dismissVideoWarinigDialog();
    }

    /**
     * Hands BaseFragment the layout bound to R.id.focusPool in onViewCreated; it is null before
     * the view exists.
     */
    @Override
    protected View getFocusPool() {
        return focusPool;
    }
}
