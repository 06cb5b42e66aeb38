/*
 * Callbacks for text requests: results carry a TextType and a raw JSON string, and every call is
 * tagged with a string id.
 */
package com.braririo.lib.voice.interfaces;

public interface TextCallBack {
    void onResult(String id, VoiceEnum.TextType type, String jsonObject);
    void onError(String id, String message);
    void onStateChanged(String id, VoiceEnum.TextState state);
    void onEvent(String id, String eventType, String eventData);
    void onCompleted(String id);
}
