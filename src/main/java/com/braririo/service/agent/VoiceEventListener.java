/*
 * Declares the events a voice agent reports: wakeup, text-to-speech completion, recognition and
 * understanding results as JSON strings, listening and speaking state changes, grammar state and
 * input volume. Each completion or error callback takes an isError flag first, and the enums
 * qualify which mode or kind of result an event belongs to.
 */
package com.braririo.service.agent;

public interface VoiceEventListener {
    enum ResultType {
        NONE, UNDERSTAND, RECOGNIZE, LOCAL_COMMAND
    }

    /**
     * Several callbacks report ListenType so one listener can tell which listening mode produced a
     * state or volume event.
     */
    enum ListenType {
        NONE, WAKE_UP, UNDERSTAND, RECOGNIZE, LOCAL_COMMAND, MIX, ONE_SHOT
    }

    enum SpeakType {
        NONE, NORMAL
    }

    enum SpeakState {
        NONE, START, PAUSE, SPEAKING
    }

    enum SpeechState {
        NONE, START, BEGIN_OF_SPEECH, END_OF_SPEECH
    }

    void onWakeup(boolean isError, String reason, float beamDegree);

    void onTTSComplete(boolean isError);

    void onSpeechRecognizeComplete(boolean isError, ResultType type, String jsonResult);

    void onSpeech2TextComplete(boolean isError, String jsonResult);

    void onMixUnderstandComplete(boolean isError, ResultType type, String jsonResult);

    void onSpeechState(ListenType listenType, SpeechState state);

    void onSpeakState(SpeakType speakType, SpeakState state);

    void onGrammarState(boolean isError, String error);

    void onListenVolumeChanged(ListenType type, int volume);
}
