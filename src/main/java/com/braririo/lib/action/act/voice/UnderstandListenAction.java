/*
 * Listens for speech, runs recognition that returns a JSON result, and lets an UnderstandReaction
 * choose the next action from that JSON. Start and resume both call initReadyStartListen, and
 * startListen is overridden here to use recognition. Stop and pause end listening. If there is no
 * reaction, the reaction returns null, or recognition reports an error, the default action becomes
 * next.
 */
package com.braririo.lib.action.act.voice;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.act.UnderstandReaction;
import com.braririo.utils.Debug;

public class UnderstandListenAction extends ListenAction {
    protected static final String TAG = "UnderstandListenAction";

    /**
     * May be null, in which case every successful result goes to the default action.
     */
    protected UnderstandReaction mUnderstandReaction = null;
    protected Action mDefaultAction = null;

    public UnderstandListenAction(UnderstandReaction reaction, Action defAct) {
        mUnderstandReaction = reaction;
        mDefaultAction = defAct;
    }

    @Override
    public boolean start(Handler handler, Bundle args) {
        if (!super.start(handler, args)) {
            return false;
        }
        initReadyStartListen();
        return true;
    }

    @Override
    public boolean stop() {
        if (!super.stop()) {
            return false;
        }
        mNuwaVoiceManager.stopListen();
        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause()) {
            return false;
        }
        // stop
        mNuwaVoiceManager.stopListen();
        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) {
            return false;
        }
        initReadyStartListen();
        return true;
    }

    @Override
    protected void startListen() {
        // Selects recognition as the listen mode for this subclass.
        startRecognize();
    }

    @Override
    public void onSpeechRecognizeComplete(boolean isError, ResultType resultType, String jsonResult) {
        Debug.logD(TAG, "onSpeechRecognizeComplete:isError = " + isError + ", type = " + resultType + ", text = " + jsonResult);
        Bundle result = new Bundle();
        // The raw JSON goes into the result on both paths; resultType is only logged and is not
        // used to choose the reaction.
        result.putString("json", jsonResult);

        if (!isError) {
            Debug.getInstance().showToast(jsonResult);

            Action nextAction = null;
            if (mUnderstandReaction != null) {
                nextAction = mUnderstandReaction.getReaction(jsonResult);
            }

            if(nextAction != null) {
                setNext(nextAction);
            }else{
                setNext(mDefaultAction);
            }

            // Completion is reported with the default as next when the reaction finds no match.
            onComplete(result);
        } else {
            setNext(mDefaultAction);
            onError(result);
        }
    }
}
