/*
 * A BnfData variant that holds commands in one slot. Its varargs addSlot forwards to the parent's
 * four-argument addSlot with the tag "key", required set to true and cmdKey 1. The public
 * four-argument override refuses direct calls and returns false. getAllCmdSet reads the stored
 * commands back from the first slot.
 */
package com.braririo.service.agent;

import com.braririo.utils.Debug;

import java.util.Set;

public class SimpleBnfData extends BnfData {

    private static final String TAG = "SimpleBnfData";

    public SimpleBnfData(String grammar) {
        super(grammar);
    }

    public boolean addSlot(String... cmds) {
        return super.addSlot("key", true, 1, cmds);
    }

    /**
     * Calling super.addSlot in the varargs method reaches the parent directly, so this refusal
     * applies only to outside callers.
     */
    @Override
    public boolean addSlot(String tag, boolean isRequired,
                           int cmdKey, String... cmds) {
        Debug.logW(TAG, "Can not add slot by this functions");
        return false;
    }

    /**
     * Returns null when there is no slot or the first slot's cmdMap is empty. Otherwise it returns
     * the set under the last key the iteration visits.
     */
    public Set<String> getAllCmdSet() {
        if (mSlotList.isEmpty()) {
            return null;
        }

        BnfSlot slot = mSlotList.get(0);
        if (slot.cmdMap.isEmpty()) {
            return null;
        }
        Set<String> set = null;
        for (Integer integer : slot.cmdMap.keySet()) {
            set = slot.cmdMap.get(integer);
        }
        return set;
    }
};
