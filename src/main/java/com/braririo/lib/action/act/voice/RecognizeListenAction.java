/*
 * Listens for free speech, turns it into text, and lets a RecognizeReaction choose the next action
 * from that text. Start and resume both call initReadyStartListen, and startListen is overridden
 * here to use speech-to-text. Stop and pause end listening. If there is no reaction, the reaction
 * returns null, or recognition reports an error, the default action becomes next.
 */
package com.braririo.lib.action.act.voice;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.act.RecognizeReaction;
import com.braririo.utils.Debug;

public class RecognizeListenAction extends ListenAction {
    protected static final String TAG = "RecognizeListenAction";

    /**
     * May be null, in which case every successful result goes to the default action.
     */
    protected RecognizeReaction mRecognizeReaction = null;
    protected Action mDefaultAction = null;

    public RecognizeListenAction(RecognizeReaction reaction, Action defAct) {
        mRecognizeReaction = reaction;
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

    /**
     * Selects speech-to-text as the listen mode for this subclass.
     */
    @Override
    protected void startListen() {
        startSpeech2Text();
    }

    @Override
    public void onSpeech2TextComplete(boolean isError, String text) {
        Debug.logD(TAG, "onSpeech2TextComplete:isError = " + isError + ", text = " + text);
        // The text, which may be null, goes into the result on both the success and the error
        // path.
        Bundle result = new Bundle();
        result.putString("text", text);

        if (!isError) {
            Debug.getInstance().showToast(text);

            Action nextAction = null;
            if (mRecognizeReaction != null) {
                nextAction = mRecognizeReaction.getReaction(text);
            }

            if(nextAction != null) {
                setNext(nextAction);
            }else{
                setNext(mDefaultAction);
            }

            onComplete(result);
        } else {
            setNext(mDefaultAction);
            onError(result);
        }
    }
}
