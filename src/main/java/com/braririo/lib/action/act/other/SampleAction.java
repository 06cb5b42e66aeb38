/*
 * Template for subclasses: each lifecycle override defers to the base class and returns false when
 * the base refuses the transition, leaving a place for subclass work after that check.
 */
package com.braririo.lib.action.act.other;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;

/**
 * Sample action class for overrding and reference usage
 */
public abstract class SampleAction extends Action {

    @Override
    public boolean start(Handler handler, Bundle bundle) {
        if (!super.start(handler, bundle)) return false;
        return true;
    }

    @Override
    public boolean stop() {
        if (!super.stop()) return false;
        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause()) return false;
        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) return false;
        return true;
    }
}
