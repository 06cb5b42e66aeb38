/*
 * Receives callback transactions from the voice service and routes each one by its type code to
 * the listen, text or speak callback the client registered. Within a type, the key string picks
 * the callback method and fixes how many array elements are read. State and result-type elements
 * arrive as ordinal text and pass through VoiceConverter, which may give null. A message is
 * dropped without notice when its type's callback is unset, its type is unknown, or its key is
 * unknown.
 */
package com.braririo.service.voice.sdk;

import android.os.RemoteException;

import com.braririo.service.voice.common.IVoiceCallback;
import com.braririo.service.voice.common.VoiceConstant;
import com.braririo.service.voice.common.VoiceConverter;
import com.braririo.service.voice.sdk.callback.VoiceListenCallBack;
import com.braririo.service.voice.sdk.callback.VoiceSpeakCallBack;
import com.braririo.service.voice.sdk.callback.VoiceTextCallBack;

public class VoiceClientReceiver extends IVoiceCallback.Stub {
    private static final String TAG = "VoiceClientReceiver";

    /**
     * Each starts null and may be replaced at any time through its setter; while one is null, its
     * handler drops every message.
     */
    private VoiceListenCallBack mListenCallBack;
    private VoiceTextCallBack mTextCallBack;
    private VoiceSpeakCallBack mSpeakCallBack;

    public VoiceClientReceiver() {
        mListenCallBack = null;
        mTextCallBack = null;
        mSpeakCallBack = null;
    }

    public void setListenCallBack(VoiceListenCallBack callBack) {
        mListenCallBack = callBack;
    }

    public void setTextCallBack(VoiceTextCallBack callBack) {
        mTextCallBack = callBack;
    }

    public void setSpeakCallBack(VoiceSpeakCallBack callBack) {
        mSpeakCallBack = callBack;
    }

    @Override
    public void onCallback(int type, String key, String[] value) throws RemoteException {
        // TYPE_GENERAL and any code outside 1 to 3 fall through without effect.
        switch (type) {
            case VoiceConstant.TYPE_LISTEN:
                handleListen(key, value);
                break;
            case VoiceConstant.TYPE_TEXT:
                handleText(key, value);
                break;
            case VoiceConstant.TYPE_SPEAK:
                handleSpeak(key, value);
                break;
        }
    }

    /**
     * The key decides the array layout: onCompleted reads one element, onStateChanged and onError
     * read two, onResult and onEvent read three, and onCancel reads none, so the array must hold
     * at least that many elements.
     */
    private void handleListen(String key, String[] value) {
        if (mListenCallBack == null) {
            return;
        }
        if ("onStateChanged".equals(key)) {
            // value[1] is an ordinal string, e.g. "0" maps to the first ListenState; text that
            // isn't a number or is out of range reaches the callback as null.
            mListenCallBack.onStateChanged(value[0], VoiceConverter.stringToListenState(value[1]));
        } else if ("onResult".equals(key)) {
            mListenCallBack.onResult(value[0], VoiceConverter.stringToListenType(value[1]), value[2]);
        } else if ("onError".equals(key)) {
            mListenCallBack.onError(value[0], value[1]);
        } else if ("onCompleted".equals(key)) {
            mListenCallBack.onCompleted(value[0]);
        } else if ("onEvent".equals(key)) {
            mListenCallBack.onEvent(value[0], value[1], value[2]);
        } else if ("onCancel".equals(key)) {
            mListenCallBack.onCancel();
        }
    }

    /**
     * Uses the same key set and array layout as handleListen, converting with the text enums.
     */
    private void handleText(String key, String[] value) {
        if (mTextCallBack == null) {
            return;
        }
        if ("onStateChanged".equals(key)) {
            mTextCallBack.onStateChanged(value[0], VoiceConverter.stringToTextState(value[1]));
        } else if ("onResult".equals(key)) {
            mTextCallBack.onResult(value[0], VoiceConverter.stringToTextType(value[1]), value[2]);
        } else if ("onError".equals(key)) {
            mTextCallBack.onError(value[0], value[1]);
        } else if ("onCompleted".equals(key)) {
            mTextCallBack.onCompleted(value[0]);
        } else if ("onEvent".equals(key)) {
            mTextCallBack.onEvent(value[0], value[1], value[2]);
        } else if ("onCancel".equals(key)) {
            mTextCallBack.onCancel();
        }
    }

    /**
     * Mirrors handleListen for the speak callback, using the speak enums for state and result
     * type.
     */
    private void handleSpeak(String key, String[] value) {
        if (mSpeakCallBack == null) {
            return;
        }
        if ("onStateChanged".equals(key)) {
            mSpeakCallBack.onStateChanged(value[0], VoiceConverter.stringToSpeakState(value[1]));
        } else if ("onResult".equals(key)) {
            mSpeakCallBack.onResult(value[0], VoiceConverter.stringToSpeakType(value[1]), value[2]);
        } else if ("onError".equals(key)) {
            mSpeakCallBack.onError(value[0], value[1]);
        } else if ("onCompleted".equals(key)) {
            mSpeakCallBack.onCompleted(value[0]);
        } else if ("onEvent".equals(key)) {
            mSpeakCallBack.onEvent(value[0], value[1], value[2]);
        } else if ("onCancel".equals(key)) {
            mSpeakCallBack.onCancel();
        }
    }
}
