/*
 * Gives every VoiceEventListener callback an empty body, so a subclass overrides only the events
 * it needs and the rest are silently ignored.
 */
package com.braririo.service.agent;

/**
 * Abstract although it declares no abstract methods, so it is used only through a subclass, often
 * an anonymous one.
 */
public abstract class VoiceEventCallback implements VoiceEventListener {

    @Override
    public void onWakeup(boolean isError, String reason, float beamDegree) {
    }

    @Override
    public void onTTSComplete(boolean isError) {
    }

    @Override
    public void onSpeechRecognizeComplete(boolean isError, VoiceEventListener.ResultType type, String jsonResult) {
    }

    @Override
    public void onSpeech2TextComplete(boolean isError, String jsonResult) {
    }

    @Override
    public void onMixUnderstandComplete(boolean isError, VoiceEventListener.ResultType type, String jsonResult) {
    }

    @Override
    public void onSpeechState(ListenType listenType, SpeechState state) {
    }

    @Override
    public void onSpeakState(SpeakType speakType, SpeakState state) {
    }

    @Override
    public void onGrammarState(boolean isError, String error) {
    }

    @Override
    public void onListenVolumeChanged(ListenType type, int volume) {
    }
}
