/*
 * A single-step action that touches only the MusicMediaPlayerManager singleton, which it takes
 * once when the action is created.
 */
package com.braririo.lib.action.act.audio;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.manager.MusicMediaPlayerManager;
import com.braririo.utils.Debug;

/**
 * Stops the background music that PlayBgAudioAction plays (MusicMediaPlayerManager) and completes
 * straight away.
 */
public class StopBgAudioAction extends Action {
    private static final String TAG = "StopAudioAction";

    private MusicMediaPlayerManager mMediaPlayerManager = MusicMediaPlayerManager.getInstance();

    public StopBgAudioAction() {
    }

    @Override
    public boolean start(Handler stateHandler, Bundle data) {
        // If the base class refuses the start, nothing is stopped; otherwise the action always
        // completes immediately.
        if (!super.start(stateHandler, data)) return false;
        Debug.logD(TAG, "start");
        mMediaPlayerManager.stop();
        onComplete(null);
        return true;
    }

}
