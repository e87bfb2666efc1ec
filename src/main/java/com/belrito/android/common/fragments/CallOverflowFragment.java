/*
 * Builds the in-call overflow menu as a list of labelled command items for the current call, each
 * marked enabled or disabled from the call's state. When the view is created, it reads the current
 * call from the application's call controller and picks the voice or the video set of visible
 * functions from CallFunctionManager. It maps each command number to a label and an enabled flag,
 * then appends call park, circuit-switch transfer and debug WebRTC items when configuration
 * allows. A tapped item's command is passed to the listener given to setCallFunctionListener, and
 * nothing happens if no listener is set.
 */
package com.belrito.android.common.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.belrito.android.common.adapter.DialogListItem;
import com.belrito.android.common.adapter.OverflowListAdapter;
import com.belrito.android.common.calls.Call;
import com.belrito.android.common.calls.controller.CallControllerBusinessLogic;
import com.belrito.android.common.listener.CallFunctionEventListener;
import com.belrito.android.common.module.CallFunctionManager;
import com.welmelin.android.common.util.ContextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.belrito.android.R;
import org.belrito.common.application.ClientCommonApplication;

/**
 * The fragment reads no state from its arguments; all items come from application singletons at
 * the time the view is created.
 */
public class CallOverflowFragment extends ListFragment
{
    /**
     * Null until setCallFunctionListener is called. The click handler reads this field at click
     * time, so a listener set after the list is built still receives events.
     */
    private CallFunctionEventListener mCallFunctionEventListener = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // Defers to ListFragment, which supplies the list view that onViewCreated then pads,
        // styles and fills.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState)
    {
        // The call controller supplies the current call and whether background calls exist, and
        // both are checked several times below.
        final CallControllerBusinessLogic callControllerBusinessLogic =
                ClientCommonApplication.getInstance().getCallControllerBusinessLogic();
        // The dimension resource is converted to pixels and applied only left and right, so the
        // list keeps no top or bottom padding.
        final int padding = ContextUtils.translateDimensionToPixels(getActivity(), R.dimen.offsetSmall);
        getListView().setPadding(padding, 0, padding, 0);
        final List<DialogListItem> list = new ArrayList<DialogListItem>();
        final Call currentCall = callControllerBusinessLogic.getCurrentCall();
        // With no current call nothing below runs: the list gets no adapter, divider styling or
        // click handler.
        if (currentCall != null)
        {
            final boolean isTestCall = currentCall.isTestCall();
            if (!currentCall.isVideo())
            {
                // TreeMap keys are sorted, so iterating keySet yields items in ascending key order
                // while each value is the command number; for example {0→2, 1→0} gives speaker
                // first, then mute.
                final TreeMap<Integer, Integer> visibleVoiceOverflowFunctions =
                        CallFunctionManager.getInstance().getVisibleVoiceOverflowFunctions();
                for (final Integer index : visibleVoiceOverflowFunctions.keySet())
                {
                    boolean enabled = false;
                    // Base rule, accepted and not on hold. Some cases below keep it, some narrow
                    // it, and some replace it outright.
                    if (!currentCall.isOnHold() && currentCall.isAccepted())
                    {
                        enabled = true;
                    }
                    Integer command;
                    int buttonTitleId = -1;
                    command = visibleVoiceOverflowFunctions.get(index);
                    switch (command)
                    {
                    case 0: // mute
                        buttonTitleId = R.string.btn_call_mute_value;
                        break;
                    case 1: // hold
                        buttonTitleId = R.string.btn_call_hold_value;
                        // Hold keeps the base rule and is also disabled for test calls.
                        enabled = enabled && !isTestCall;
                        break;
                    case 2: // speaker
                        buttonTitleId = R.string.btn_call_speaker_value;
                        break;
                    case 4: // keypad
                        buttonTitleId = R.string.btn_call_keypad_value;
                        break;
                    case 9: // transfer
                        buttonTitleId = R.string.transfer;
                        // Transfer replaces the base rule, so an accepted call that is on hold
                        // locally still gets it enabled unless the remote side holds or it is a
                        // test call.
                        enabled = currentCall.isAccepted() && !currentCall.isRemoteHold() && !isTestCall;
                        break;
                    case 6: // swap
                        // Without background calls, continue skips the list.add below, so the swap
                        // item is left out rather than shown disabled.
                        if (callControllerBusinessLogic.hasBackgroundCalls())
                        {
                            buttonTitleId = R.string.btn_call_swap_value;
                            enabled = currentCall.isAccepted() && !isTestCall;
                        }
                        else
                        {
                            continue;
                        }
                        break;
                    case 7: // merge
                        buttonTitleId = R.string.btn_call_merge_value;
                        // Merge ignores local hold and the test-call flag and only needs an
                        // accepted call that is not on remote hold.
                        enabled = currentCall.isAccepted() && !currentCall.isRemoteHold();
                        break;
                    case 10: // conference
                        buttonTitleId = R.string.conference;
                        enabled = currentCall.isAccepted() && !currentCall.isRemoteHold() && !isTestCall;
                        break;
                    case 5: // new call
                        // New call is left out whenever swap can appear, since both test
                        // hasBackgroundCalls in opposite ways; it is also left out for
                        // transfer-talk-first calls.
                        if (currentCall.isTransferTalkFirst() || callControllerBusinessLogic.hasBackgroundCalls())
                        {
                            continue;
                        }
                        buttonTitleId = R.string.new_call;
                        enabled = currentCall.isAccepted() && !isTestCall;
                        break;
                    case 3: // add video
                        buttonTitleId = R.string.btn_call_add_video;
                        // Non-test calls use the base rule; a test call also needs the
                        // configuration flag that allows adding and removing video on test calls.
                        if (isTestCall)
                        {
                            enabled =
                                    enabled
                                            && ClientCommonApplication.getInstance().getUCConfiguration()
                                                    .isTestCallsAddRemoveVideoEnabled();
                        }
                        break;
                    case 8: // add participant
                        buttonTitleId = R.string.btn_call_add_participant;
                        break;
                    default:
                        break;
                    }
                    // The item stores the command number, not the map key, so the click handler
                    // can forward it as is.
                    list.add(new DialogListItem(getString(buttonTitleId), command, enabled));
                }
            }
            else
            {
                // Same mapping as the voice branch, except that add video (3) is not handled and
                // manage conference (11) and exit video (12) are.
                final TreeMap<Integer, Integer> visibleVideoOverflowFunctions =
                        CallFunctionManager.getInstance().getVisibleVideoOverflowFunctions();
                for (final Integer index : visibleVideoOverflowFunctions.keySet())
                {
                    boolean enabled = false;
                    if (!currentCall.isOnHold() && currentCall.isAccepted())
                    {
                        enabled = true;
                    }
                    Integer command;
                    int buttonTitleId = -1;
                    command = visibleVideoOverflowFunctions.get(index);
                    switch (command)
                    {
                    case 0: // mute
                        buttonTitleId = R.string.btn_call_mute_value;
                        break;
                    case 1: // hold
                        buttonTitleId = R.string.btn_call_hold_value;
                        enabled = enabled && !isTestCall;
                        break;
                    case 2: // speaker
                        buttonTitleId = R.string.btn_call_speaker_value;
                        break;
                    case 4: // keypad
                        buttonTitleId = R.string.btn_call_keypad_value;
                        break;
                    case 9: // transfer
                        buttonTitleId = R.string.transfer;
                        enabled = currentCall.isAccepted() && !currentCall.isRemoteHold() && !isTestCall;
                        break;
                    case 6: // swap
                        if (callControllerBusinessLogic.hasBackgroundCalls())
                        {
                            buttonTitleId = R.string.btn_call_swap_value;
                            enabled = currentCall.isAccepted() && !isTestCall;
                        }
                        else
                        {
                            continue;
                        }
                        break;
                    case 7: // merge
                        buttonTitleId = R.string.btn_call_merge_value;
                        enabled = currentCall.isAccepted() && !currentCall.isRemoteHold();
                        break;
                    case 10: // conference
                        buttonTitleId = R.string.conference;
                        enabled = currentCall.isAccepted() && !currentCall.isRemoteHold() && !isTestCall;
                        break;
                    case 5: // new call
                        if (currentCall.isTransferTalkFirst() || callControllerBusinessLogic.hasBackgroundCalls())
                        {
                            continue;
                        }
                        buttonTitleId = R.string.new_call;
                        enabled = currentCall.isAccepted() && !isTestCall;
                        break;
                    case 8: // add participant
                        buttonTitleId = R.string.btn_call_add_participant;
                        break;
                    case 11: // manage conference call
                        buttonTitleId = R.string.btn_manage_conference_value;
                        // Manage conference depends only on acceptance, so it stays enabled while
                        // the call is on hold.
                        enabled = currentCall.isAccepted();
                        break;
                    case 12: // exit video mode
                        buttonTitleId = R.string.video_menu_title_voiceonly;
                        // Exit video uses the same test-call gating as add video in the voice
                        // branch.
                        if (isTestCall)
                        {
                            enabled =
                                    enabled
                                            && ClientCommonApplication.getInstance().getUCConfiguration()
                                                    .isTestCallsAddRemoveVideoEnabled();
                        }
                        break;
                    default:
                        break;
                    }
                    list.add(new DialogListItem(getString(buttonTitleId), command, enabled));
                }
            }
            boolean enabled;
            // Base rule recomputed here because the per-item flags above are scoped to the loops.
            // The park and circuit-switch items both use it.
            enabled = (!currentCall.isOnHold() && currentCall.isAccepted());
            // Park is offered only when configuration enables it and feature access codes for park
            // exist.
            final boolean callParkAvailable =
                    ClientCommonApplication.getInstance().getUCConfiguration().isCallParkEnabled()
                            && ClientCommonApplication.getInstance().getFeatureAccessCodes().hasCallParkFACs();
            if (currentCall != null && callParkAvailable)
            {
                // The park item is disabled while background calls exist, for FAC calls, for test
                // calls, and when the base rule fails. Its command is 15.
                list.add(new DialogListItem(getString(R.string.btn_call_park_call_value),
                        15,
                        !callControllerBusinessLogic.hasBackgroundCalls() && !currentCall.isFAC() && enabled
                                && !isTestCall));
            }
            if (ClientCommonApplication.getInstance().getUCConfiguration().isTransferToCircuitSwitchEnabled())
            {
                // Circuit-switch transfer carries command 16 and follows the base rule, except
                // that test calls disable it.
                list.add(new DialogListItem(getString(R.string.btn_call_circuit_switch_value),
                        16, enabled && !isTestCall));
            }

            // WebRTC settings
            if (ClientCommonApplication.getInstance().getTPJniManager().WebRTCisEnabled()
                    && ClientCommonApplication.getInstance().isDebuggable())
            {
                // Shown only when WebRTC is enabled and the application is debuggable. The label
                // is a literal string rather than a resource, and the constructor used takes no
                // enabled flag.
                list.add(new DialogListItem("WEB RTC Settings", 17));
            }

            // The adapter is created only after every item has been appended, so the list is
            // complete when it is first bound.
            final OverflowListAdapter adapter = new OverflowListAdapter(getActivity(), list);
            // Divider is one pixel of the overflow colour. The transparent cache hint and selector
            // suppress the default highlight on scroll and touch.
            getListView().setDivider(getResources().getDrawable(R.color.overflow_divider_color));
            getListView().setDividerHeight(1);
            getListView().setCacheColorHint(getResources().getColor(android.R.color.transparent));
            getListView().setSelector(android.R.color.transparent);
            setListAdapter(adapter);
            getListView().setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
                {
                    // The command is read from the adapter item, not derived from the position,
                    // because skipped swap or new call entries shift positions away from the map
                    // keys.
                    final int command = adapter.getItem(position).getCommand();
                    if (mCallFunctionEventListener != null)
                    {
                        mCallFunctionEventListener.onCallFunctionEvent(command);
                    }
                }
            });
            // Refreshes the list once more after the adapter and click handler are attached.
            adapter.notifyDataSetChanged();
        }
        // The superclass callback runs last, after the list has been filled and its adapter set.
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Sets the listener that is notified with the command of a clicked overflow item.
     *
     * @param listener listener to notify, or null
     */
    public void setCallFunctionListener(final CallFunctionEventListener listener)
    {
        // Replaces any earlier listener. Passing null makes later clicks do nothing.
        mCallFunctionEventListener = listener;
    }
}
