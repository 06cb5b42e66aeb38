package com.braririo.service.voice.common;

/**
 * Callback for a cancel event.
 */
public interface VoiceExtendCallBack {
    void onCancel();
}
