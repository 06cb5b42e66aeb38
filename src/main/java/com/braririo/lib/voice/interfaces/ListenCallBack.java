/*
 * Callbacks for listening: results carry a ListenType and a raw JSON string, and every call is
 * tagged with a string id.
 */
package com.braririo.lib.voice.interfaces;

public interface ListenCallBack {
    void onResult(String id, VoiceEnum.ListenType type, String jsonObject);
    void onError(String id, String message);
    void onStateChanged(String id, VoiceEnum.ListenState state);
    void onEvent(String id, String eventType, String eventData);
    void onCompleted(String id);
}
