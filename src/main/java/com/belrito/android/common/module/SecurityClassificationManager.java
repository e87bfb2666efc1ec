package com.belrito.android.common.module;

import com.belrito.android.utils.Log;

import java.util.ArrayList;

/**
 * Keeps the security classification levels that the server allows, lowest first, as the native
 * stack reports them, and the level of the call in progress.
 */
public class SecurityClassificationManager {

    private static final String TAG = Log.getTagClient(SecurityClassificationManager.class);

    private volatile ArrayList<String> levels = new ArrayList<String>();

    private volatile String inCallLevel = "";

    /**
     * True once the server has sent classification levels.
     */
    public boolean isSecurityClassificationEnabled() {
        return !levels.isEmpty();
    }

    /**
     * The level a new call starts at, or "" without classification.
     */
    public String getLowestSecurityLevel() {
        ArrayList<String> current = levels;
        return current.isEmpty() ? "" : current.get(0);
    }

    /**
     * Takes the levels from the stack's XML: one &lt;level&gt; element each, lowest first.
     */
    public void setSecurityClassificationData(String xml) {
        levels = XmlTexts.read(xml, "level");
        Log.d(TAG, "levels " + levels);
    }

    /**
     * The call in progress now runs at this level.
     */
    public void inCallSecurityClassificationLevelModified(String level) {
        inCallLevel = level;
        Log.d(TAG, "in-call level " + level);
    }

    /**
     * The server refused a level change; the call keeps its former level.
     */
    public void onSecurityClassificationLevelModifyFailed() {
        Log.d(TAG, "level change refused, in-call level stays " + inCallLevel);
    }

    /**
     * The levels the server allows, lowest first.
     */
    public ArrayList<String> getLevels() {
        return levels;
    }

    /**
     * The level of the call in progress, or "" before the server set one.
     */
    public String getInCallLevel() {
        return inCallLevel;
    }
}
