/*
 * Script step storing a wake-up callback and a runnable under a given type; run does nothing.
 */
package com.braririo.service.script;

import com.braririo.service.agent.Script;

public class WakeupScp extends ScpRunnable {
    protected Script.WakeUpCallback _cb;
    protected Runnable _rb;

    public WakeupScp(Script.SCPTYPE type, Script.WakeUpCallback cb, Runnable rb) {
        super(type);
        _cb = cb;
        _rb = rb;
    }

    @Override
    public void run() {
    }

}
