/*
 * Applies one speak parameter, such as volume, pitch or speed, to normal speech and then completes
 * at once without waiting for any callback.
 */
package com.braririo.lib.action.act.voice;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.ApiManager;
import com.braririo.lib.action.act.Action;
import com.braririo.service.agent.VoiceEventListener;

public class SetSpeakParamAction extends Action {
    public final static String VOLUME = "volume";
    public final static String PITCH = "pitch";
    public final static String SPEED = "speed";

    private String mKey;
    private String mValue;

    public SetSpeakParamAction(String key, String value) {
        mKey = key;
        mValue = value;
    }

    @Override
    public boolean start(Handler handler, Bundle args) {
        if (!super.start(handler, args)) {
            return false;
        }

        // The key and value are passed without checks, and onComplete follows in the same call.
        ApiManager.getInstance().getNuwaRobotAPI().setSpeakParameter(VoiceEventListener.SpeakType.NORMAL, mKey, mValue);
        onComplete(null);
        return true;
    }
}
