/*
 * Keeps the call-screen function ids offered during voice and video calls and splits them into
 * visible and overflow sets for the active call. The private constructor, reached through
 * getInstance, builds the possible voice and video id lists from the transfer and conference
 * settings. It then calls setAvailableFunctions(null), which installs the defaults and derives
 * voiceFunctions and videoFunctions from them. updateVoiceFunctions and updateVideoFunctions
 * filter those maps for a given call and fill the visible maps. The getters hand out all of these
 * maps as live references held by the single instance.
 */
package com.belrito.android.common.module;

import com.belrito.android.common.calls.Call;
import com.belrito.android.utils.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.belrito.common.application.ClientCommonApplication;

public class CallFunctionManager {

    private static final String TAG = Log.getTagClient(CallFunctionManager.class);

    /**
     * Voice keeps at most six ids in the visible map; any further ids, taken in ascending key
     * order, go to the overflow map.
     */
    public static final int MAX_VISIBLE_VOICE_FUNCTIONS_COUNT = 6;
    /**
     * Video keeps at most three ids in the visible map; the rest, in ascending key order, go to
     * the overflow map.
     */
    public static final int MAX_VISIBLE_VIDEO_FUNCTIONS_COUNT = 3;

    private static CallFunctionManager instance;

    /**
     * Display position to function id, as last installed by setAvailableFunctions; this is the
     * caller's map object itself, not a copy.
     */
    private TreeMap<Integer, Integer> availableFunctionsMap = new TreeMap<Integer, Integer>();
    /**
     * Function ids that may appear in voice calls; the list order has no effect, because
     * voiceFunctions keys come from availableFunctionsMap.
     */
    private ArrayList<Integer> possibleVoiceFunctions = new ArrayList<Integer>();
    /**
     * Function ids that may appear in video calls; here the list order matters, because each id's
     * index becomes its key in videoFunctions.
     */
    private ArrayList<Integer> possibleVideoFunctions = new ArrayList<Integer>();

    /**
     * Entries of availableFunctionsMap whose ids are possible for voice, keyed by the same display
     * positions.
     */
    private TreeMap<Integer, Integer> voiceFunctions = new TreeMap<Integer, Integer>();
    /**
     * Ids from possibleVideoFunctions that also appear in availableFunctionsMap, keyed by their
     * index in possibleVideoFunctions.
     */
    private TreeMap<Integer, Integer> videoFunctions = new TreeMap<Integer, Integer>();

    /**
     * Result of the last updateVoiceFunctions; that method may replace it with a new map object,
     * so callers should fetch it again after each update.
     */
    private TreeMap<Integer, Integer> visibleVoiceFunctions = new TreeMap<Integer, Integer>();
    private TreeMap<Integer, Integer> visibleVoiceOverflowFunctions = new TreeMap<Integer, Integer>();
    /**
     * Cleared and refilled in place by updateVideoFunctions, so a reference held by a caller stays
     * current.
     */
    private TreeMap<Integer, Integer> visibleVideoFunctions = new TreeMap<Integer, Integer>();
    private TreeMap<Integer, Integer> visibleVideoOverflowFunctions = new TreeMap<Integer, Integer>();

    private CallFunctionManager() {
        Log.started(TAG, "CallFunctionManager()#");

        // The settings are read once here, so the possible lists stay fixed for the life of the
        // instance even if the configuration changes later.
        boolean isTransferEnabled = ClientCommonApplication.getInstance().getUCConfiguration()
                .isTransferEnabled();
        boolean isConferenceEnabled = ClientCommonApplication.getInstance().getUCConfiguration()
                .isConferenceEnabled();

        possibleVoiceFunctions.add(0);
        possibleVoiceFunctions.add(1);
        possibleVoiceFunctions.add(2);
        possibleVoiceFunctions.add(4);
        possibleVoiceFunctions.add(3);
        possibleVoiceFunctions.add(6);
        possibleVoiceFunctions.add(5);
        // Transfer and conference ids are appended only when the configuration enables them;
        // otherwise setAvailableFunctions cannot route them into either map.
        if (isTransferEnabled) {
            possibleVoiceFunctions.add(9);
        }
        if (isConferenceEnabled) {
            possibleVoiceFunctions.add(10);
            possibleVoiceFunctions.add(11);
            possibleVoiceFunctions.add(8);
            possibleVoiceFunctions.add(7);
        }

        possibleVideoFunctions.add(1);
        possibleVideoFunctions.add(0);
        possibleVideoFunctions.add(2);
        possibleVideoFunctions.add(6);
        possibleVideoFunctions.add(4);
        possibleVideoFunctions.add(12);
        possibleVideoFunctions.add(5);
        if (isConferenceEnabled) {
            possibleVideoFunctions.add(7);
            possibleVideoFunctions.add(8);
        }
        if (isTransferEnabled) {
            possibleVideoFunctions.add(9);
        }
        if (isConferenceEnabled) {
            possibleVideoFunctions.add(10);
            possibleVideoFunctions.add(11);
        }

        for (Map.Entry<Integer, Integer> functionSet : availableFunctionsMap.entrySet()) {
            if (possibleVideoFunctions.contains(functionSet.getValue())) {
                videoFunctions.put(functionSet.getKey(), functionSet.getValue());
            }
        }
        // Must run after both possible lists are filled, since the null argument leads to
        // initDefaultFunctions and setAvailableFunctions filters the defaults against those lists.
        setAvailableFunctions(null);
    }

    /**
     * Creates the instance on first call, and the constructor reads ClientCommonApplication's
     * configuration, so the application object must be ready by then.
     */
    public static CallFunctionManager getInstance() {
        if (instance == null) {
            instance = new CallFunctionManager();
        }
        return instance;
    }

    // Maps display position to function id
    private void initDefaultFunctions() {
        // Thirteen positions, 0 to 12, each with one id; positions and ids differ from position 3
        // on, e.g. position 3 shows id 6 and position 5 shows id 3.
        TreeMap<Integer, Integer> defaultFunctions = new TreeMap<Integer, Integer>();
        defaultFunctions.put(0, 0);
        defaultFunctions.put(1, 1);
        defaultFunctions.put(2, 2);
        defaultFunctions.put(3, 6);
        defaultFunctions.put(4, 4);
        defaultFunctions.put(5, 3);
        defaultFunctions.put(6, 12);
        defaultFunctions.put(7, 5);
        defaultFunctions.put(8, 7);
        defaultFunctions.put(9, 8);
        defaultFunctions.put(10, 9);
        defaultFunctions.put(11, 10);
        defaultFunctions.put(12, 11);
        // Hands non-empty defaults back to setAvailableFunctions, so this recursion stops after
        // one step.
        setAvailableFunctions(defaultFunctions);
    }

    /**
     * A null or empty map is replaced by the defaults. The voice and video maps are cleared first,
     * so they hold only the functions of this map.
     */
    public void setAvailableFunctions(TreeMap<Integer, Integer> functionMap) {
        if (functionMap == null || functionMap.isEmpty()) {
            initDefaultFunctions();
            return;
        }
        // Stores the caller's map object; later changes the caller makes to it show through
        // getAvailableFunctions but not in the voice and video maps until this is called again.
        availableFunctionsMap = functionMap;
        voiceFunctions.clear();
        videoFunctions.clear();
        for (Map.Entry<Integer, Integer> functionSet : availableFunctionsMap.entrySet()) {
            // Id 11 is left out of voice even when the conference setting put it in
            // possibleVoiceFunctions. With both settings on and the defaults, positions 6 (id 12,
            // not a voice id) and 12 (id 11) drop out, leaving 11 entries.
            if (possibleVoiceFunctions.contains(functionSet.getValue())
                    && functionSet.getValue().intValue() != 11) {
                voiceFunctions.put(functionSet.getKey(), functionSet.getValue());
            }
        }
        // Walks possibleVideoFunctions rather than the map, so keys are list indexes: with both
        // settings on and the defaults, videoFunctions becomes {0:1, 1:0, 2:2, 3:6, 4:4, 5:12,
        // 6:5, ...}. An id repeated in the available map still yields one entry.
        for (int i = 0; i < possibleVideoFunctions.size(); i++) {
            if (availableFunctionsMap.containsValue(possibleVideoFunctions.get(i))) {
                videoFunctions.put(i, possibleVideoFunctions.get(i));
            }
        }
    }

    /**
     * The getters return the stored maps themselves, so changes made by a caller alter the
     * manager's state.
     */
    public TreeMap<Integer, Integer> getAvailableFunctions() {
        return availableFunctionsMap;
    }

    public TreeMap<Integer, Integer> getVoiceFunctions() {
        return voiceFunctions;
    }

    public TreeMap<Integer, Integer> getVisibleVoiceFunctions() {
        return visibleVoiceFunctions;
    }

    public TreeMap<Integer, Integer> getVisibleVoiceOverflowFunctions() {
        return visibleVoiceOverflowFunctions;
    }

    public TreeMap<Integer, Integer> getVideoFunctions() {
        return videoFunctions;
    }

    public TreeMap<Integer, Integer> getVisibleVideoFunctions() {
        return visibleVideoFunctions;
    }

    public TreeMap<Integer, Integer> getVisibleVideoOverflowFunctions() {
        return visibleVideoOverflowFunctions;
    }

    public void updateVoiceFunctions(Call activeCall, boolean isMultiCall) {
        // Two copies: the new one is edited and the saved one is iterated, so removing entries
        // never disturbs the loop and voiceFunctions itself is left untouched.
        TreeMap<Integer, Integer> newVoiceFunctions = new TreeMap<Integer, Integer>(
                getVoiceFunctions());
        TreeMap<Integer, Integer> savedVoiceFunctions = new TreeMap<Integer, Integer>(
                getVoiceFunctions());
        // With no active call nothing changes, and the visible maps keep their previous contents.
        if (activeCall != null) {
            // In a conference, ids 7, 9 and 10 are always dropped and 8 is always kept; ids 3, 5
            // and 6 depend on the video license or on isMultiCall.
            if (activeCall.isConference()) {
                for (Map.Entry<Integer, Integer> functionSet : savedVoiceFunctions.entrySet()) {
                    boolean isAdd = false, isRemove = false;
                    switch (functionSet.getValue()) {
                        case 3:
                            if (LicenseManager.getInstance().isVideoLicensed()) {
                                isAdd = true;
                            } else {
                                isRemove = true;
                            }
                            break;
                        case 5:
                            if (isMultiCall) {
                                isRemove = true;
                            } else {
                                isAdd = true;
                            }
                            break;
                        case 6:
                            if (isMultiCall) {
                                isAdd = true;
                            } else {
                                isRemove = true;
                            }
                            break;
                        case 7:
                            isRemove = true;
                            break;
                        case 8:
                            isAdd = true;
                            break;
                        case 9:
                            isRemove = true;
                            break;
                        case 10:
                            isRemove = true;
                            break;
                        case 11:
                            isAdd = true;
                            break;
                        default:
                            break;
                    }
                    // newVoiceFunctions starts as a full copy, so isAdd only keeps the entry and
                    // isRemove alone changes the result. Ids with no case, such as 0, 1, 2 and 4,
                    // always stay.
                    if (isAdd) {
                        newVoiceFunctions.put(functionSet.getKey(), functionSet.getValue());
                    }
                    if (isRemove) {
                        newVoiceFunctions.remove(functionSet.getKey());
                    }
                }
            } else {
                // Outside a conference the choice also depends on the transfer-talk-first state
                // and on the call manager's background calls and conferences.
                boolean isTransferEnabled = ClientCommonApplication.getInstance()
                        .getUCConfiguration().isTransferEnabled();
                for (Iterator<Map.Entry<Integer, Integer>> iterator = savedVoiceFunctions.entrySet()
                        .iterator(); iterator.hasNext();) {
                    Map.Entry<Integer, Integer> functionSet = iterator.next();
                    boolean isAdd = false, isRemove = false;
                    switch (functionSet.getValue()) {
                        case 3:
                            if (LicenseManager.getInstance().isVideoLicensed()) {
                                isAdd = true;
                            } else {
                                isRemove = true;
                            }
                            break;
                        case 5:
                            // Id 5 stays only for a single call that is not transfer-talk-first.
                            if (!activeCall.isTransferTalkFirst() && !isMultiCall) {
                                isAdd = true;
                            } else {
                                isRemove = true;
                            }
                            break;
                        case 6:
                            if (isMultiCall) {
                                isAdd = true;
                            } else {
                                isRemove = true;
                            }
                            break;
                        case 7:
                            if (ClientCommonApplication.getInstance().getUCConfiguration()
                                    .isConferenceEnabled()) {
                                // Id 7 needs conference enabled and either a background conference
                                // or any background call.
                                if (ClientCommonApplication.getInstance().getSipCallManager()
                                        .hasBackgroundConference()) {
                                    isAdd = true;
                                } else if (ClientCommonApplication.getInstance().getSipCallManager()
                                        .hasBackgroundCalls()) {
                                    isAdd = true;
                                } else {
                                    isRemove = true;
                                }
                            } else {
                                isRemove = true;
                            }
                            break;
                        case 8:
                            isRemove = true;
                            break;
                        case 9:
                            // Id 9 needs transfer enabled and no call in the transfer-talk-first
                            // state anywhere in the call manager.
                            if (isTransferEnabled && !ClientCommonApplication.getInstance().getSipCallManager().hasTransferTalkFirstCalls()) {
                                isAdd = true;
                            } else {
                                isRemove = true;
                            }
                            break;
                        case 10:
                            // Id 10 is dropped for a transfer-talk-first call; otherwise it needs
                            // conference enabled and a single call.
                            if (activeCall.isTransferTalkFirst()) {
                                isRemove = true;
                            } else if (ClientCommonApplication.getInstance().getUCConfiguration()
                                    .isConferenceEnabled()
                                    && !isMultiCall) {
                                isAdd = true;
                            } else {
                                isRemove = true;
                            }
                            break;
                        case 11:
                            isRemove = true;
                            break;
                        default:
                            break;
                    }
                    if (isAdd) {
                        newVoiceFunctions.put(functionSet.getKey(), functionSet.getValue());
                    }
                    if (isRemove) {
                        newVoiceFunctions.remove(functionSet.getKey());
                    }
                }
            }
            visibleVoiceFunctions.clear();
            visibleVoiceOverflowFunctions.clear();
            // With six ids or fewer, the new map itself becomes the visible map and replaces the
            // previous object.
            if (newVoiceFunctions.size() <= MAX_VISIBLE_VOICE_FUNCTIONS_COUNT) {
                visibleVoiceFunctions = newVoiceFunctions;
            } else {
                // Otherwise keys are taken in ascending order: for keys 0, 1, 2, 3, 4, 5, 7 and 8,
                // the first six are visible and 7 and 8 go to overflow.
                Iterator<Integer> iterator = newVoiceFunctions.keySet().iterator();
                while (iterator.hasNext()) {
                    Integer key = iterator.next();
                    if (visibleVoiceFunctions.size() < MAX_VISIBLE_VOICE_FUNCTIONS_COUNT) {
                        visibleVoiceFunctions.put(key, newVoiceFunctions.get(key));
                    } else {
                        visibleVoiceOverflowFunctions.put(key, newVoiceFunctions.get(key));
                    }
                }
            }
        }
    }

    public void updateVideoFunctions(Call activeCall, boolean isMultiCall) {
        // As in the voice update, the saved copy is iterated while the new copy is edited.
        TreeMap<Integer, Integer> newVideoFunctions = new TreeMap<Integer, Integer>(
                getVideoFunctions());
        TreeMap<Integer, Integer> savedVideoFunctions = new TreeMap<Integer, Integer>(
                getVideoFunctions());
        if (activeCall != null) {
            // For a call that is not video, no filtering happens and all of videoFunctions is
            // split below.
            if (activeCall.isVideo()) {
                // In a video conference, ids 3, 7, 9 and 10 are dropped and 8 and 11 are kept; 5
                // and 6 follow isMultiCall in opposite ways, 5 staying only for a single call and
                // 6 only for several.
                if (activeCall.isConference()) {
                    for (Map.Entry<Integer, Integer> functionSet : savedVideoFunctions.entrySet()) {
                        boolean isAdd = false, isRemove = false;
                        switch (functionSet.getValue()) {
                            case 3:
                                isRemove = true;
                                break;
                            case 5:
                                if (isMultiCall) {
                                    isRemove = true;
                                } else {
                                    isAdd = true;
                                }
                                break;
                            case 6:
                                if (isMultiCall) {
                                    isAdd = true;
                                } else {
                                    isRemove = true;
                                }
                                break;
                            case 7:
                                isRemove = true;
                                break;
                            case 8:
                                isAdd = true;
                                break;
                            case 9:
                                isRemove = true;
                                break;
                            case 10:
                                isRemove = true;
                                break;
                            case 11:
                                isAdd = true;
                                break;
                            default:
                                break;
                        }
                        if (isAdd) {
                            newVideoFunctions.put(functionSet.getKey(), functionSet.getValue());
                        }
                        if (isRemove) {
                            newVideoFunctions.remove(functionSet.getKey());
                        }
                    }
                } else {
                    boolean isTransferEnabled = ClientCommonApplication.getInstance()
                            .getUCConfiguration().isTransferEnabled();
                    // Outside a conference, ids 6, 8, 9, 10 and 11 follow the same conditions as
                    // in the voice update; id 5 here depends only on transfer-talk-first, and the
                    // video license gates id 12 instead of id 3.
                    for (Map.Entry<Integer, Integer> functionSet : savedVideoFunctions.entrySet()) {
                        boolean isAdd = false, isRemove = false;
                        switch (functionSet.getValue()) {
                            case 5:
                                if (activeCall.isTransferTalkFirst()) {
                                    isRemove = true;
                                } else {
                                    isAdd = true;
                                }
                                break;
                            case 6:
                                if (isMultiCall) {
                                    isAdd = true;
                                } else {
                                    isRemove = true;
                                }
                                break;
                            case 7:
                                if (ClientCommonApplication.getInstance().getUCConfiguration()
                                        .isConferenceEnabled()) {
                                    if (activeCall.isConference()) {
                                        isRemove = true;
                                    } else {
                                        if (ClientCommonApplication.getInstance().getSipCallManager()
                                                .hasBackgroundConference()) {
                                            isAdd = true;
                                        } else if (ClientCommonApplication.getInstance()
                                                .getSipCallManager().hasBackgroundCalls()) {
                                            isAdd = true;
                                        } else {
                                            isRemove = true;
                                        }
                                    }
                                } else {
                                    isRemove = true;
                                }
                                break;
                            case 8:
                                isRemove = true;
                                break;
                            case 9:
                                if (isTransferEnabled && !ClientCommonApplication.getInstance().getSipCallManager().hasTransferTalkFirstCalls()) {
                                    isAdd = true;
                                } else {
                                    isRemove = true;
                                }
                                break;
                            case 10:
                                if (activeCall.isTransferTalkFirst()) {
                                    isRemove = true;
                                } else if (ClientCommonApplication.getInstance().getUCConfiguration()
                                        .isConferenceEnabled()
                                        && !isMultiCall) {
                                    isAdd = true;
                                } else {
                                    isRemove = true;
                                }
                                break;
                            case 11:
                                isRemove = true;
                                break;
                            case 12:
                                if (LicenseManager.getInstance().isVideoLicensed()) {
                                    isAdd = true;
                                } else {
                                    isRemove = true;
                                }
                                break;
                            default:
                                break;
                        }
                        if (isAdd) {
                            newVideoFunctions.put(functionSet.getKey(), functionSet.getValue());
                        }
                        if (isRemove) {
                            newVideoFunctions.remove(functionSet.getKey());
                        }
                    }
                }
            }
            // Unlike the voice update, the visible maps are always refilled in place. The first
            // three keys are visible: with the default map and both settings on, ids 1, 0 and 2
            // sit at keys 0 to 2 and have no removal case, so they fill the visible set.
            visibleVideoFunctions.clear();
            visibleVideoOverflowFunctions.clear();
            for (Integer key : newVideoFunctions.keySet()) {
                if (visibleVideoFunctions.size() < MAX_VISIBLE_VIDEO_FUNCTIONS_COUNT) {
                    visibleVideoFunctions.put(key, newVideoFunctions.get(key));
                } else {
                    visibleVideoOverflowFunctions.put(key, newVideoFunctions.get(key));
                }
            }
        }
    }
}
