package com.braririo.service.script;

import com.braririo.service.agent.Script;

/*
    All runnable for script definition
    ScpRunnable.node is mapping to the script node definition.
 */
public abstract class ScpRunnable implements Runnable {
    public Script.SCPTYPE type;
    public Runnable pre = null;
    public Runnable next = null;
    public Node node;

    public ScpRunnable(Script.SCPTYPE type) {
        this.type = type;
    }

    /**
     * Shows type and script id once a node is attached, else the default Object form.
     */
    public String toString() {
        if (node != null)
            return type + ":" + node.scriptId;
        else
            return super.toString();
    }
}
