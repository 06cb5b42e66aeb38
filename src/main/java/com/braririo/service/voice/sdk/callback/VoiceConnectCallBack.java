/*
 * Callback pair reporting when a voice connection is established or lost.
 */
package com.braririo.service.voice.sdk.callback;

public interface VoiceConnectCallBack {

    void onConnected();

    void onDisconnected();

}
