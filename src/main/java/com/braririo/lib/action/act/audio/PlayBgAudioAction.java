/*
 * Starts background music through the MusicMediaPlayerManager singleton and completes as soon as
 * playback begins, not when the music ends. This lets the chain move on while the music keeps
 * playing. start first stops any current music, then tries the sources in the order resource, file
 * path, URL, URI. The first source that plays wins.
 */
package com.braririo.lib.action.act.audio;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.manager.MusicMediaPlayerManager;

public class PlayBgAudioAction extends Action {
    private static final String TAG = "PlayAudioAction";

    private int mResId = -1;
    private String mUrl;
    private String mPath;
    private Uri mUri;

    private MusicMediaPlayerManager mMusicMediaPlayerManager;

    /**
     * The URI type is parsed into an android.net.Uri when the action is built, not when it starts.
     */
    public enum StringType {FILE_PATH, URL, URI}

    public PlayBgAudioAction(int resId) {
        mResId = resId;
    }

    public PlayBgAudioAction(StringType type, String string) {
        switch (type) {
            case FILE_PATH:
                mPath = string;
                break;
            case URL:
                mUrl = string;
                break;
            case URI:
                // Only one source is set by this constructor; the setters can fill in the rest.
                mUri = Uri.parse(string);
                break;
        }

    }

    public PlayBgAudioAction setResId(int resId) {
        mResId = resId;
        return this;
    }

    public PlayBgAudioAction setUrl(String url) {
        mUrl = url;
        return this;
    }

    public PlayBgAudioAction setPath(String path) {
        mPath = path;
        return this;
    }

    public PlayBgAudioAction setUri(String stringUri) {
        mUri = Uri.parse(stringUri);
        return this;
    }

    @Override
    public boolean start(Handler stateHandler, Bundle data) {
        if (!super.start(stateHandler, data)) return false;

        mMusicMediaPlayerManager = MusicMediaPlayerManager.getInstance();
        // Stopping first makes the new track replace the current one instead of overlapping it.
        mMusicMediaPlayerManager.stop();

        // try each source in turn, falling through when one fails to play
        if (mResId != -1 && mMusicMediaPlayerManager.playRes(mResId)) {
            // Completion is reported right away, so the next action starts while the music
            // continues in the manager.
            onComplete(null);
            return true;
        }
        if (mPath != null && mMusicMediaPlayerManager.playFile(mPath)) {
            onComplete(null);
            return true;
        }
        if (mUrl != null && mMusicMediaPlayerManager.playUrl(mUrl)) {
            onComplete(null);
            return true;
        }
        if (mUri != null && mMusicMediaPlayerManager.playUri(mUri)) {
            onComplete(null);
            return true;
        }


        // No source started, so the error is reported, yet start still returns true as in the
        // other audio actions.
        onError(null);
        return true;
    }
}
