/*
 * Base for voice-driven actions: it ties the action lifecycle to the shared voice manager and
 * supplies empty handlers for each voice callback, so subclasses override only the ones they need.
 * A successful start registers the action as a voice listener, and stop, completion and error
 * unregister it, so callbacks reach it only between those points. Pause and resume add nothing
 * beyond the base action, which leaves stopping and restarting listening to subclasses. The start
 * helper methods forward to the voice manager.
 */
package com.braririo.lib.action.act.voice;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.manager.NuwaVoiceManager;
import com.braririo.service.agent.SimpleBnfData;
import com.braririo.service.agent.VoiceEventListener;

public abstract class VoiceAction extends Action implements VoiceEventListener {

    /**
     * Taken from getInstance, so each voice action calls into the same manager, and one action's
     * stopListen or stopTTS acts on the manager the others use.
     */
    protected NuwaVoiceManager mNuwaVoiceManager = NuwaVoiceManager.getInstance();

    @Override
    public boolean start(Handler handler, Bundle args) {
        // Registration happens only after the base start succeeds, so a refused start leaves no
        // listener registered.
        if (super.start(handler, args)) {
            mNuwaVoiceManager.registerListener(this);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean stop() {
        if (super.stop()) {
            mNuwaVoiceManager.unregisterListener(this);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean pause() {
        if(!super.pause()){
            return false;
        }
        return true;
    }

    @Override
    public boolean resume() {
        if(!super.resume()){
            return false;
        }
        return true;
    }

    @Override
    protected void onComplete(Bundle result){
        // Unregistering before the base completion runs keeps later voice callbacks from reaching
        // an action that has already finished.
        mNuwaVoiceManager.unregisterListener(this);
        super.onComplete(result);
    }

    @Override
    protected void onError(Bundle result) {
        mNuwaVoiceManager.unregisterListener(this);
        super.onError(result);
    }

    public void createGrammar(SimpleBnfData data) {
        mNuwaVoiceManager.createGrammar(data);
    }

    public void startWakeUp(boolean isAloneAction) {
        mNuwaVoiceManager.startWakeUp(true);
    }

    public void startSpeech2Text() {
        mNuwaVoiceManager.startSpeech2Text();
    }

    public void startRecognize() {
        mNuwaVoiceManager.startRecognize();
    }

    public void startMixUnderstand() {
        mNuwaVoiceManager.startMixUnderstand();
    }

    public void startTTS(String tts) {
        mNuwaVoiceManager.startTTS(tts);
    }

    @Override
    public void onTTSComplete(boolean isError) {

    }

    @Override
    public void onSpeechRecognizeComplete(boolean isError, ResultType resultType, String result) {
        // overwrite by sub-class
    }

    @Override
    public void onSpeech2TextComplete(boolean isError, String result) {
        // overwrite by sub-class
    }

    @Override
    public void onMixUnderstandComplete(boolean isError, ResultType resultType, String result) {
        // overwrite by sub-class
    }

    @Override
    public void onWakeup(boolean isError, String score, float beam) {
        // overwrite by sub-class
    }

    @Override
    public void onSpeechState(ListenType listenType, SpeechState speechState) {
        // overwrite by sub-class
    }

    @Override
    public void onGrammarState(boolean isError, String info) {
        // overwrite by sub-class
    }

    @Override
    public void onSpeakState(SpeakType speakType, SpeakState speakState) {
        // overwrite by sub-class
    }

    @Override
    public void onListenVolumeChanged(ListenType listenType, int volume){}
}
