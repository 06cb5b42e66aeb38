/*
 * Chains a list of actions into one composite action by linking each member to the next through
 * setNext and remembering the first and last members. Starting the sequence makes the head its own
 * next action and reports completion, so execution flows into the chain. setNext calls on the
 * sequence go to the tail, so whatever follows the sequence runs after its last member.
 */
package com.braririo.lib.action.act.group;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.act.Behavior;
import com.braririo.utils.Debug;

import java.util.List;

/**
 * Execute actions one by one.
 */
public class SequenceAction extends Action {
    private static final String TAG = "SequenceAction";
    /**
     * First and last members of the linked chain; both stay null until a non-empty array is given,
     * and the setNext overrides rely on that to detect an empty sequence.
     */
    private Action mHeadAction = null;
    private Action mTailAction = null;

    /**
     * Constructor
     *
     * @param actionList
     */
    public SequenceAction(List<Action> actionList) {
        super();
        if (actionList == null) return;
        // The list is copied into an array so both constructors share setActions; an empty list
        // leaves head and tail null.
        Action[] actions = new Action[actionList.size()];
        for (int i = 0; i < actionList.size(); i++) {
            actions[i] = actionList.get(i);
        }
        setActions(actions);
    }

    /**
     * Constructor (linking sequentially)
     *
     * @param actions
     */
    public SequenceAction(Action... actions) {
        super();
        if (actions == null) return;
        setActions(actions);
    }

    /**
     * Assign new actions, keeping the original next action after the new tail.
     *
     * @param actions
     * @return SequenceAction itself
     */
    public SequenceAction setActions(Action... actions) {
        // The old tail's successor is read before relinking, so replacing the members keeps
        // whatever came after the sequence; in a constructor the tail is still null and this stays
        // null.
        Action nextAction = null;
        if (mTailAction != null) {
            nextAction = mTailAction.getNext();
        }
        if (actions != null && actions.length > 0) {
            Action currentAction = null;
            for (int i = 0; i < actions.length; i++) {
                if (currentAction == null) { //init
                    currentAction = actions[0];
                } else {
                    // For actions (a, b, c) this links a to b and b to c, giving head a and tail
                    // c, whose next becomes the saved successor.
                    currentAction.setNext(actions[i]);
                    currentAction = actions[i];
                }
                if (i == 0) { //set Head Action
                    mHeadAction = actions[i];
                }
                if (i == actions.length - 1) { //set Tail Action
                    mTailAction = actions[i];
                    mTailAction.setNext(nextAction);
                }
            }
        }
        return this;
    }

    @Override
    public boolean start(Handler handler, Bundle bundle) {
        if (!super.start(handler, bundle)) return false;

        if (mHeadAction != null) {
            // mNextAction is pointed at the head rather than at the sequence's own successor, so
            // completing hands control to the first member; an empty sequence reports an error
            // instead.
            this.mNextAction = mHeadAction;
            onComplete(null);
        } else {
            onError(null);
        }
        //In this case, we use Head Action as SequenceAction's next action
        return true;
    }

    @Override
    public Action setNext(Action action) {
        // Returns null with a log when empty, because there is no tail to carry the link.
        if (mHeadAction == null || mTailAction == null) {
            Debug.logE(TAG, "Missing Head or Tail Action in SequenceAction");
            return null;
        }
        return mTailAction.setNext(action);
    }

    @Override
    public Behavior setNext(Behavior behavior) {
        if (mHeadAction == null || mTailAction == null) {
            Debug.logE(TAG, "Missing Head or Tail Action in SequenceAction");
            return null;
        }
        return mTailAction.setNext(behavior);
    }

}
