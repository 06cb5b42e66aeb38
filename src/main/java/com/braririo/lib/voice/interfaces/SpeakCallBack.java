/*
 * Callbacks for speaking: results carry a SpeakType and a raw JSON string, and every call is
 * tagged with a string id.
 */
package com.braririo.lib.voice.interfaces;

public interface SpeakCallBack {
    void onResult(String id, VoiceEnum.SpeakType type, String jsonObject);
    void onError(String id, String message);
    void onStateChanged(String id, VoiceEnum.SpeakState state);
    void onEvent(String id, String eventType, String eventData);
    void onCompleted(String id);
}
