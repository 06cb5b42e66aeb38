package com.braririo.service.script;

import com.braririo.service.agent.Script;

/**
 * Step holding two string values and a grammar-build callback; run() does nothing, so nothing here
 * uses them.
 */
public class GrammarScp extends ScpRunnable {
    protected Script.GrammarBuildCallback _cb;
    protected String _v1;
    protected String _v2;

    public GrammarScp(Script.SCPTYPE type, String v1, String v2, Script.GrammarBuildCallback cb) {
        super(type);
        _v1 = v1;
        _v2 = v2;
        _cb = cb;
    }

    @Override
    public void run() {
    }

}
