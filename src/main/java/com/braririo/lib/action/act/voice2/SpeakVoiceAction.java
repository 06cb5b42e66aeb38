/*
 * Speaks one fixed phrase, or one picked at random from a set, through the shared voice SDK while
 * media playback is turned down beneath it. start registers the speak callback before speech
 * begins, so the SDK's completion, error or cancel reach onComplete or onError, which drop the
 * callback again and then hand on to the base Action. pause, resume and stop relay to the SDK and
 * switch media volume between the MEDIUM hidden level and full volume. Whenever the base class
 * refuses a lifecycle call by returning false, the override returns false at once without touching
 * the SDK or the player.
 */
package com.braririo.lib.action.act.voice2;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.manager.EngineName;
import com.braririo.lib.action.manager.MediaPlayerManager;
import com.braririo.lib.action.manager.MediaPlayerManager.HiddenLevel;
import com.braririo.lib.action.manager.VoiceSDKManager;
import com.braririo.lib.voice.interfaces.VoiceEnum;
import com.braririo.service.voice.sdk.callback.VoiceSpeakCallBack;
import com.braririo.utils.Debug;

public class SpeakVoiceAction extends Action {
    private static final String TAG = "SpeakVoiceAction";

    /**
     * These two fields are exclusive: each setter nulls the other, so start speaks whichever kind
     * of text was set last.
     */
    private String mSpeakString = null;
    private String[] mRandomSpeakStrings = null;

    public SpeakVoiceAction(String speakString) {
        setString(speakString);
    }

    /**
     * A call with exactly one String binds to the one-argument constructor, since Java prefers a
     * fixed-arity overload over varargs; this one serves zero, two or more strings, or an array.
     */
    public SpeakVoiceAction(String... randomSpeakStrings) {
        setStrings(randomSpeakStrings);
    }

    public SpeakVoiceAction setString(String speakString) {
        mSpeakString = speakString;
        mRandomSpeakStrings = null;
        return this;
    }

    public SpeakVoiceAction setStrings(String... randomSpeakStrings) {
        mSpeakString = null;
        mRandomSpeakStrings = randomSpeakStrings;
        return this;
    }


    @Override
    public boolean start(Handler handler, Bundle bundle) {
        if (!super.start(handler, bundle)) {
            return false;
        }

        // Registered before speech starts so that state reports from this speak can reach the
        // callback.
        VoiceSDKManager.getInstance().addSpeakCallBack(mSpeakCallBack);

        String speakScript = null;
        if (mSpeakString != null) {
            speakScript = mSpeakString;
        }
        else if (mRandomSpeakStrings != null && mRandomSpeakStrings.length > 0) {
            // Math.random() lies in [0, 1), so the truncated product is a valid index from 0 to
            // length - 1; with 3 strings, 0.7 gives 2.1, which becomes index 2.
            int value = (int) (Math.random()*mRandomSpeakStrings.length);
            speakScript = mRandomSpeakStrings[value];
        }

        // speakScript stays null when nothing was set or the random array is empty, and start then
        // returns false without speaking.
        if (speakScript != null) {
            Debug.getInstance().showToast("speak: "+speakScript);
            VoiceSDKManager.getInstance().getVoiceSDK()
                    .startSpeak(EngineName.SINO_TTS, speakScript);
            // MEDIUM halves the player's default volume, so media at a default of 1.0 plays at 0.5
            // while the phrase is spoken.
            MediaPlayerManager.getInstance().setHiddenLevel(HiddenLevel.MEDIUM);
            return true;
        }
        return false;
    }

    @Override
    public boolean stop() {
        if (!super.stop()) {
            return false;
        }

        // Dropping the callback first means stop does not depend on an SDK report to finish; NONE
        // restores the full default volume.
        VoiceSDKManager.getInstance().removeSpeakCallBack(mSpeakCallBack);
        MediaPlayerManager.getInstance().setHiddenLevel(HiddenLevel.NONE);
        VoiceSDKManager.getInstance().getVoiceSDK().stopSpeak(null);
        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause()) {
            return false;
        }

        // Media returns to full volume while speech is held, and resume lowers it to MEDIUM again.
        MediaPlayerManager.getInstance().setHiddenLevel(HiddenLevel.NONE);
        VoiceSDKManager.getInstance().getVoiceSDK().pauseSpeak(null);
        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) {
            return false;
        }

        MediaPlayerManager.getInstance().setHiddenLevel(HiddenLevel.MEDIUM);
        VoiceSDKManager.getInstance().getVoiceSDK().resumeSpeak(null);
        return true;
    }

    @Override
    protected void onComplete(Bundle bundle) {
        // The callback is removed before the base class is notified, so one speak reports its end
        // at most once through this path.
        VoiceSDKManager.getInstance().removeSpeakCallBack(mSpeakCallBack);
        super.onComplete(bundle);
    }

    @Override
    protected void onError(Bundle bundle) {
        VoiceSDKManager.getInstance().removeSpeakCallBack(mSpeakCallBack);
        super.onError(bundle);
    }

    /**
     * Only onError, onCompleted and onCancel drive the action, and a cancel is reported as an
     * error; state, result and event reports are only logged.
     */
    private VoiceSpeakCallBack mSpeakCallBack = new VoiceSpeakCallBack() {
        @Override
        public void onStateChanged(String id, VoiceEnum.SpeakState speakState) {
            Debug.logD(TAG, "onStateChanged: "+id+", "+speakState);
        }

        @Override
        public void onResult(String id, VoiceEnum.SpeakType speakType, String jsonObject) {
            Debug.logD(TAG, "onResult: "+id+", "+speakType+", "+jsonObject);
        }

        @Override
        public void onError(String id, String message) {
            Debug.logD(TAG, "onError: "+id+", "+message);
            SpeakVoiceAction.this.onError(null);
        }

        @Override
        public void onCompleted(String id) {
            Debug.logD(TAG, "onCompleted: "+id);
            SpeakVoiceAction.this.onComplete(null);
        }

        @Override
        public void onEvent(String id, String eventType, String eventData) {
            Debug.logD(TAG, "onEvent "+id+", "+eventType+", "+eventData);
        }

        @Override
        public void onCancel() {
            Debug.logD(TAG, "onCancel");
            SpeakVoiceAction.this.onError(null);
        }
    };
}
