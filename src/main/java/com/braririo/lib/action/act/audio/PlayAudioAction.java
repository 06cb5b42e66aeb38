/*
 * Plays one sound through the shared MediaPlayerManager singleton, and finishes only when that
 * player reports completion or an error. start registers a listener and tries the sources in the
 * order resource, file path, URL. The listener turns player callbacks into this action's
 * onComplete or onError and then unregisters itself. stop, pause and resume forward to the same
 * manager.
 */
package com.braririo.lib.action.act.audio;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.manager.MediaPlayerManager;
import com.braririo.utils.Debug;

public class PlayAudioAction extends Action {
    private static final String TAG = "PlayAudioAction";

    /**
     * The value -1 means no resource is set, and start then skips straight to the path.
     */
    private int mResId = -1;
    private String mUrl;
    private String mPath;

    private MediaPlayerManager mMediaPlayerManager;

    public enum StringType {FILE_PATH, URL}

    public PlayAudioAction(int resId) {
        mResId = resId;
    }

    /**
     * Only one of path or URL is set here; the setters can add the others later.
     */
    public PlayAudioAction(StringType type, String string) {
        switch (type) {
            case FILE_PATH:
                mPath = string;
                break;
            case URL:
                mUrl = string;
                break;
        }

    }

    public PlayAudioAction setResId(int resId) {
        mResId = resId;
        return this;
    }

    public PlayAudioAction setUrl(String url) {
        mUrl = url;
        return this;
    }

    public PlayAudioAction setPath(String path) {
        mPath = path;
        return this;
    }

    @Override
    public boolean start(Handler stateHandler, Bundle data) {
        if (!super.start(stateHandler, data)) return false;

        // The manager is assigned only here, so stop, pause and resume rely on start having run.
        mMediaPlayerManager = MediaPlayerManager.getInstance();
        mMediaPlayerManager.registerListener(mListener);

        // try each source in turn, falling through when one fails to play
        if (mResId != -1 && mMediaPlayerManager.playRes(mResId)) return true;
        if (mPath != null && mMediaPlayerManager.playFile(mPath)) return true;
        if (mUrl != null && mMediaPlayerManager.playUrl(mUrl)) return true;

        // If no source plays, the listener is dropped before reporting the error so a later player
        // callback cannot fire it again. start still returns true because the failure is reported
        // through onError.
        mMediaPlayerManager.unregisterListener(mListener);
        onError(null);

        return true;
    }

    private MediaPlayerManager.OnPlayerUpdateListener mListener = new MediaPlayerManager.OnPlayerUpdateListener() {
        @Override
        public void onComplete() {
            Debug.logD(TAG, "mListener.onComplete");
            // The action's completion is reported first, and the listener is removed afterwards.
            PlayAudioAction.this.onComplete(null);
            mMediaPlayerManager.unregisterListener(mListener);
        }

        @Override
        public void onError(int what, int extra) {
            // The player's what and extra codes travel to the error handler under the keys "what"
            // and "extra".
            Bundle data = new Bundle();
            data.putInt("what", what);
            data.putInt("extra", extra);
            PlayAudioAction.this.onError(data);
            mMediaPlayerManager.unregisterListener(mListener);
        }
    };


    @Override
    public boolean stop() {
        if (!super.stop()) return false;

        mMediaPlayerManager.unregisterListener(mListener);
        mMediaPlayerManager.stop();
        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause()) return false;

        mMediaPlayerManager.pause();
        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) return false;

        mMediaPlayerManager.resume();
        return true;
    }

    @Override
    public String actionToJson() {
        String id = String.valueOf(getId());
        String type = this.getClass().getSimpleName();
        // Only mResId and mUrl go into info, both as quoted strings. A null URL is written as the
        // text null.
        String info = "\"mResId\":\"" + mResId + "\",\"mUrl\":\"" + mUrl + "\"";
        // With no next action, nextId is an empty string.
        String nextId = getNext() != null ? String.valueOf(getNext().getId()) : "";
        return formatInfoToJson(id, type, info, nextId);
    }
}
