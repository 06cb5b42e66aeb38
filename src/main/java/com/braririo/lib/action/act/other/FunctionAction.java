package com.braririo.lib.action.act.other;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;

/**
 * An action that runs callFunction() and completes; an exception from it reports an error.
 */
public abstract class FunctionAction extends Action {
    public abstract void callFunction();

    @Override
    public boolean start(Handler handler, Bundle bundle) {
        // If the action is already running, callFunction is not called a second time.
        if (!super.start(handler, bundle)) return false;
        try {
            callFunction();
        } catch (RuntimeException e) {
            onError(null);
            return true;
        }
        // Completes inside start, on the caller's thread, before start returns.
        onComplete(null);
        return true;
    }
}
