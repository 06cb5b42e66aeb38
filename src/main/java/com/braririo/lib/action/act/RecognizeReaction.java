/*
 * Base for turning a recognition JSON string into an Action.
 */
package com.braririo.lib.action.act;

public abstract class RecognizeReaction {
    protected static final String TAG = "RecognizeReaction";

    public abstract Action getReaction(String json);
}
