/*
 * Branches between two actions by how many times it has been started. Each start raises a counter,
 * and once the counter reaches the target, the next action becomes the end action instead of the
 * continue action.
 */
package com.braririo.lib.action.act.other;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;

/**
 * CountAction action class for counting execution times
 */
public class CountAction extends Action {
    private Action mContinueAction = null;
    private Action mEndAction = null;
    /**
     * mCount is the target; mCurrentCount counts the starts since construction or since the last
     * setCount.
     */
    private int mCount = 0;
    private int mCurrentCount = 0;

    public CountAction(int count, Action continueAction, Action endAction) {
        super();
        mCount = count;
        mCurrentCount = 0;
        mContinueAction = continueAction;
        mEndAction = endAction;
    }

    public CountAction setCount(int count) {
        mCount = count;
        mCurrentCount = 0;
        return this;
    }

    public CountAction setContinueAction(Action continueAction) {
        mContinueAction = continueAction;
        return this;
    }

    public CountAction setEndAction(Action endAction) {
        mEndAction = endAction;
        return this;
    }

    /**
     * Returns the starts counted so far, not the target set with setCount.
     */
    public int getCount() {
        return mCurrentCount;
    }

    @Override
    public boolean start(Handler handler, Bundle bundle) {
        if (!super.start(handler, bundle)) return false;
        mCurrentCount++;
        // With a target of 3, starts one and two choose the continue action, and the third and
        // every later start choose the end action; a target of zero or less picks the end action
        // on the first start.
        if (mCurrentCount >= mCount) {
            setNext(mEndAction);
        } else {
            setNext(mContinueAction);
        }
        onComplete(null);
        return true;
    }
    @Override
    public String actionToJson() {
        String strId = String.valueOf(getId());
        String strType = this.getClass().getSimpleName();
        // -1 marks a missing branch in the JSON; the next id reflects the branch chosen by the
        // last start.
        int continueActionId = -1;
        int endActionId = -1;
        if (mContinueAction != null) {
            continueActionId = mContinueAction.getId();
        }
        if (mEndAction != null) {
            endActionId = mEndAction.getId();
        }
        String strInputDataJson = "\"" + "mCount" + "\":\"" + mCount + "\",\"" +
                "continueAction Id" + "\":\"" + continueActionId+ "\",\"" +
                "endActionAction Id" + "\":\"" + endActionId + "\"";
        String strNextId = "";
        if (getNext() != null) {
            strNextId = String.valueOf(getNext().getId());
        }

        return formatInfoToJson(strId, strType, strInputDataJson, strNextId);
    }
}
