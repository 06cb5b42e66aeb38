/*
 * Speaks one fixed string, or one picked at random from several, through text-to-speech and
 * completes when the speech ends. Start stops any earlier speech, adds the voice manager's head
 * and end interjections, lets subclasses rewrite the text in modifyString, starts speaking and
 * raises the media hidden level to medium. Stop, pause, completion and error set the level back to
 * none. Speak-state callbacks update mSpeakState, and a TTS-complete event is acted on only while
 * that state is not NONE.
 */
package com.braririo.lib.action.act.voice;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.manager.MediaPlayerManager;
import com.braririo.utils.Debug;

import org.json.JSONObject;

public class SpeakVoiceAction extends VoiceAction {
    private static final String TAG = "SpeakVoiceAction";

    private String mSpeakString = null;
    /**
     * At most one of the two string fields is set at a time, because each setter clears the other.
     */
    private String[] mRandomSpeakStrings = null;
    protected MediaPlayerManager mMediaPlayerManager = MediaPlayerManager.getInstance();
    /**
     * Updated by onSpeakState and reset to NONE by stop, pause, completion and error, after which
     * a TTS-complete event is ignored.
     */
    protected SpeakState mSpeakState = SpeakState.NONE;

    public SpeakVoiceAction(String speakString){
        setString(speakString);
    }

    /**
     * With a single String argument Java picks the one-string constructor, so this one runs only
     * for zero or several strings.
     */
    public SpeakVoiceAction(String... randomSpeakStrings){
        setStrings(randomSpeakStrings);
    }

    public SpeakVoiceAction setString(String string){
        mSpeakString = string;
        mRandomSpeakStrings = null;
        return this;
    }

    public SpeakVoiceAction setStrings(String... strings){
        mSpeakString = null;
        mRandomSpeakStrings = strings;
        return this;
    }

    @Override
    public boolean start(Handler handler, Bundle args) {
        // stop any TTS still playing before starting
        mNuwaVoiceManager.stopTTS();

        // stopTTS runs before this check, so earlier speech stops even when start is refused.
        if (!super.start(handler, args)) {
            return false;
        }

        String string = null;
        if (mSpeakString != null) {
            string = mSpeakString;
        } else if (mRandomSpeakStrings != null && mRandomSpeakStrings.length > 0) {
            // Math.random() is in [0, 1), so with 3 strings 0.7 * 3 = 2.1 becomes index 2, and the
            // index never reaches the length.
            string = mRandomSpeakStrings[(int) (Math.random() * mRandomSpeakStrings.length)];
        }

        if (string != null) {
            // E.g. head interjection X, text hi and end interjection Y give XhiY before
            // modifyString runs.
            string = (mNuwaVoiceManager.getHeadInterjection() != null) ? mNuwaVoiceManager.getHeadInterjection() + string : string;
            string = (mNuwaVoiceManager.getEndInterjection() != null) ? string + mNuwaVoiceManager.getEndInterjection() : string;
            string = modifyString(string);
            Debug.getInstance().showToast("speak: " + string);

            mNuwaVoiceManager.startTTS(string);
            mMediaPlayerManager.setHiddenLevel(MediaPlayerManager.HiddenLevel.MEDIUM); //SPEAK -> MEDIUM
            return true;
        }

        // default error, if no string is found
        return false;
    }

    // default method for subclass override
    protected String modifyString(String originalString){
        return originalString;
    }

    @Override
    public boolean stop() {
        if (!super.stop()) {
            return false;
        }
        mMediaPlayerManager.setHiddenLevel(MediaPlayerManager.HiddenLevel.NONE); //STOP -> NONE
        mNuwaVoiceManager.stopTTS();
        mSpeakState = SpeakState.NONE;

        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause()) {
            return false;
        }

        // Resetting to NONE means a TTS-complete event that arrives while paused does not finish
        // the action.
        mNuwaVoiceManager.pauseTTS();
        mSpeakState = SpeakState.NONE;
        mMediaPlayerManager.setHiddenLevel(MediaPlayerManager.HiddenLevel.NONE); //STOP -> NONE
        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) {
            return false;
        }

        mNuwaVoiceManager.resumeTTS();
        mMediaPlayerManager.setHiddenLevel(MediaPlayerManager.HiddenLevel.MEDIUM); //SPEAK -> MEDIUM
        return true;
    }

    @Override
    protected void onComplete(Bundle result) {
        // onError resets the same values, so finishing either way restores the media level before
        // the base handling runs.
        mSpeakState = SpeakState.NONE;
        mMediaPlayerManager.setHiddenLevel(MediaPlayerManager.HiddenLevel.NONE); //STOP -> NONE
        super.onComplete(result);
    }

    @Override
    protected void onError(Bundle result) {
        mSpeakState = SpeakState.NONE;
        mMediaPlayerManager.setHiddenLevel(MediaPlayerManager.HiddenLevel.NONE); //STOP -> NONE
        super.onError(result);
    }

    @Override
    public void onTTSComplete(boolean isError) {
        Debug.logD(TAG, "onTTSComplete.isError = " + isError + ", " + this);

        // Ignores a completion that arrives before any speak state or after a reset, which also
        // keeps a second completion from ending the action twice.
        if(mSpeakState == SpeakState.NONE) {
            return;
        }

        super.onTTSComplete(isError);
        if (isError) {
            onError(null);
        } else {
            onComplete(null);
        }
    }

    @Override
    public void onSpeakState(SpeakType type, SpeakState state) {
        Debug.logD(TAG, "onSpeakState(): type = " + type + ", state = " + state);
        mSpeakState = state;
    }

    @Override
    public String actionToJson() {
        String info_next = "";
        String actId = String.valueOf(getId());
        String actName = getClass().getSimpleName();
        // When the action was built with several strings, mSpeakString is null and String.valueOf
        // turns this field into the text null.
        String act_info = "\"string\":" + JSONObject.quote(String.valueOf(mSpeakString));

        // The next id stays empty when there is no next action.
        if (getNext() != null) {
            info_next = String.valueOf(getNext().getId());
        }

        return formatInfoToJson(actId, actName, act_info, info_next);
    }
}
