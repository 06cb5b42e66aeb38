/*
 * Script step that carries a motion name and an optional callback; the two-argument constructor
 * leaves the callback null, and run does nothing.
 */
package com.braririo.service.script;

import com.braririo.service.agent.Script;

public class MotionScp extends ScpRunnable {
    public String _motion;
    protected Script.MotionCallback _cb;

    public MotionScp(Script.SCPTYPE type, String motion) {
        super(type);
        _motion = motion;
    }

    public MotionScp(Script.SCPTYPE type, String motion, Script.MotionCallback cb) {
        super(type);
        _motion = motion;
        _cb = cb;
    }

    @Override
    public void run() {
    }

}
