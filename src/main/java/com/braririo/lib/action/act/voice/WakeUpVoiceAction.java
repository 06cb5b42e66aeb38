/*
 * Waits for the wake-up word and finishes with its score, which goes into the result on both
 * outcomes. An error goes to onError and a success to onComplete, and both unregister the listener
 * through the base class. Start begins wake-up listening with true and resume with false, while
 * stop and pause end listening.
 */
package com.braririo.lib.action.act.voice;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.utils.Debug;

public class WakeUpVoiceAction extends VoiceAction {
    private static final String TAG = "WakeUpVoiceAction";

    @Override
    public boolean start(Handler handler, Bundle args) {
        if (!super.start(handler, args)) {
            return false;
        }

        Debug.logD(TAG, "start()");
        // start
        mNuwaVoiceManager.startWakeUp(true);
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

        mNuwaVoiceManager.stopListen();
        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) {
            return false;
        }

        mNuwaVoiceManager.startWakeUp(false);
        return true;
    }

    @Override
    public void onWakeup(boolean isError, String score, float beam) {
        Bundle result = new Bundle();
        result.putString("score", score);

        if (isError) {
            onError(result);
        } else {
            onComplete(result);
        }
    }
}
