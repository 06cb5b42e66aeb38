/*
 * Script step that only stores a touch callback under a given type; run does nothing.
 */
package com.braririo.service.script;

import com.braririo.service.agent.Script;

public class TouchScp extends ScpRunnable {
    protected Script.TouchCallback _cb;

    public TouchScp(Script.SCPTYPE type, Script.TouchCallback cb) {
        super(type);
        _cb = cb;
    }

    @Override
    public void run() {
    }

}
