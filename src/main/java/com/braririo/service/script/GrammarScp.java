/*
 * Holds a grammar name, its grammar text and a build callback as a script step of the given type;
 * run does nothing, so the object only carries these values.
 */
package com.braririo.service.script;

import com.braririo.service.agent.Script;

public class GrammarScp extends ScpRunnable {
    protected Script.GrammarBuildCallback _cb;
    protected String _grammarName;
    protected String _grammarString;

    public GrammarScp(Script.SCPTYPE type, String grammarName, String grammarString, Script.GrammarBuildCallback cb) {
        super(type);
        _grammarName = grammarName;
        _grammarString = grammarString;
        _cb = cb;
    }

    @Override
    public void run() {
    }

}
