/*
 * Keeps one process-wide, eagerly created table that maps command strings to the Action to run for
 * each. Callers add, remove, look up and list commands through the singleton. Apart from the key
 * view returned by getCmdSet, every map access takes the map's own lock.
 */
package com.braririo.lib.action.manager;

import com.braririo.lib.action.act.Action;
import com.braririo.utils.Debug;

import java.util.HashMap;
import java.util.Set;

public class BtnCmdManager {
    private static final String TAG = "BtnCmdManager";

    private static final BtnCmdManager ourInstance = new BtnCmdManager();

    public static BtnCmdManager getInstance() {
        return ourInstance;
    }

    private BtnCmdManager() {
        mBtnCmdMap = new HashMap<>();
    }

    /**
     * Empties the table just like clear; the singleton itself stays usable afterwards.
     */
    public void release() {
        Debug.logD(TAG, "release");
        synchronized (mBtnCmdMap) {
            mBtnCmdMap.clear();
        }

    }

    /**
     * The null initializer runs before the constructor body, which then assigns the map; nothing
     * reassigns it later, so it can serve as the lock object.
     */
    private HashMap<String, Action> mBtnCmdMap = null;

    public boolean addCommand(String cmd, Action action) {
        boolean isOk;
        synchronized (mBtnCmdMap) {
            // put returns the previous action, so true means the command was new; adding "play"
            // twice replaces the first action and returns false.
            isOk = mBtnCmdMap.put(cmd, action) == null;
        }
        Debug.logD(TAG, "addCommand.cmd: "+cmd + ", action: "+action+", OK: "+isOk);
        return isOk;
    }

    public boolean removeCommand(String cmd) {
        boolean isOk;
        synchronized (mBtnCmdMap) {
            // True only when the command had a non-null action mapped.
            isOk = mBtnCmdMap.remove(cmd) != null;
        }
        Debug.logD(TAG, "removeCommand.cmd: "+cmd + ", OK: "+isOk);
        return isOk;
    }

    public void clear() {
        Debug.logD(TAG, "clear");
        synchronized (mBtnCmdMap) {
            mBtnCmdMap.clear();
        }
    }

    public boolean containsCmd(String cmd) {
        Debug.logD(TAG, "containsCmd: "+cmd);
        synchronized (mBtnCmdMap) {
            return mBtnCmdMap.containsKey(cmd);
        }
    }

    public Set<String> getCmdSet() {
        Debug.logD(TAG, "getCmdSet");
        // Returns the map's live key view rather than a copy, so later adds and removes show
        // through it.
        return mBtnCmdMap.keySet();
    }

    public Action getAction(String cmd) {
        Debug.logD(TAG, "getAction");
        synchronized (mBtnCmdMap) {
            return mBtnCmdMap.get(cmd);
        }
    }

}
