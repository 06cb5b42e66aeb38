/*
 * Script step that holds speech text and a runnable, plus at most one of three callbacks chosen by
 * the constructor overload used. The callbacks that overload does not take stay null, and run does
 * nothing.
 */
package com.braririo.service.script;

import com.braririo.service.agent.Script;

public class TtsScp extends ScpRunnable {

    public String _tts;
    protected Runnable _rb;
    /**
     * Only one of these three callback fields is set by any one constructor, so code that reads
     * them must handle null.
     */
    protected Script.RecognizeCallback _recognizeCb;
    protected Script.MixResultCallback _mixResultCb;
    protected Script.TtsCallback _ttsCb;

    public TtsScp(Script.SCPTYPE type, String tts, Runnable rb) {
        super(type);
        _tts = tts;
        _rb = rb;
    }

    public TtsScp(Script.SCPTYPE type, String tts, Script.TtsCallback cb, Runnable rb) {
        super(type);
        _tts = tts;
        _ttsCb = cb;
        _rb = rb;
    }

    public TtsScp(Script.SCPTYPE type, String tts, Script.RecognizeCallback cb, Runnable rb) {
        super(type);
        _tts = tts;
        _recognizeCb = cb;
        _rb = rb;
    }

    public TtsScp(Script.SCPTYPE type, String tts, Script.MixResultCallback cb, Runnable rb) {
        super(type);
        _tts = tts;
        _mixResultCb = cb;
        _rb = rb;
    }

    @Override
    public void run() {
    }

}
