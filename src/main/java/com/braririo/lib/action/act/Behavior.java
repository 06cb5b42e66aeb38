/*
 * Groups several actions into one unit whose subclasses supply the head and tail actions. Chaining
 * another action or behavior onto a behavior hands the link to the tail action's setNext and
 * returns what that returns.
 */
package com.braririo.lib.action.act;

import com.braririo.utils.Debug;

public abstract class Behavior {
    private static final String TAG = "Behavior";

    public Action setNext(Action next) {
        // With no tail, nothing is linked and null comes back, so callers that keep chaining from
        // the result must check it first.
        if (getTail() != null) {
            return getTail().setNext(next);
        } else {
            Debug.logE(TAG, "There is no Tail Action in " + this.getClass().getSimpleName());
            return null;
        }
    }

    public Behavior setNext(Behavior next) {
        if (getTail() != null) {
            return getTail().setNext(next);
        } else {
            Debug.logE(TAG, "There is no Tail Action in " + this.getClass().getSimpleName());
            return null;
        }
    }

    public abstract Action getHead();
    public abstract Action getTail();
    public abstract String getName();
}
