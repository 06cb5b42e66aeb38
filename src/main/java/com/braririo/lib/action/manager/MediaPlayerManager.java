/*
 * Lazily creates one manager that wraps a single MediaPlayer, which plays audio from a URL, file
 * path, Uri or raw resource and starts on its own once asynchronous preparation ends. init must
 * run before any play, pause, stop or volume call, since those use the player directly. The
 * prepared and pause flags let a play call on a paused, prepared player simply restart it,
 * ignoring the source it was given. A "hidden level" scales playback volume down so other audio,
 * such as speech, can sit on top. Completion and errors are passed to registered listeners from a
 * snapshot of the set.
 */
package com.braririo.lib.action.manager;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.webkit.URLUtil;

import com.braririo.utils.Debug;

import java.io.IOException;
import java.util.HashSet;

public class MediaPlayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = "MediaPlayerManager";


    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile MediaPlayerManager sInstance = null;

    private Context mContext;
    private MediaPlayer mMediaPlayer;
    /**
     * mIsPrepared is set in onPrepared and cleared by stop, completion and error; mIsPause is set
     * only when pause actually pauses a playing player.
     */
    private volatile boolean mIsInit = false;
    private volatile boolean mIsPrepared = false;
    private volatile boolean mIsPause = false;

    /**
     * The last level is kept so setDefaultVolume can apply it again against the new base volume.
     */
    private HiddenLevel mHiddenLevel = HiddenLevel.NONE;
    private float mDefaultVolume = 1.0f;

    public enum HiddenLevel {
        NONE,
        WEAK,
        MEDIUM,
        STRONG
    }

    public static MediaPlayerManager getInstance() {
        if (sInstance == null) {
            synchronized (MediaPlayerManager.class) {
                if (sInstance == null) {
                    sInstance = new MediaPlayerManager();
                }
            }
        }
        return sInstance;
    }

    private MediaPlayerManager() {
        mListenerSet = new HashSet<>();
    }

    public MediaPlayerManager init(final Context context) {
        // Runs once; later calls keep the first context and player until release.
        if (!mIsInit) {
            mContext = context;
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mIsInit = true;
        }
        return this;
    }

    public boolean isInit() {
        return mIsInit;
    }

    public void release() {
        // This is the lock getInstance uses, and clearing sInstance makes the next getInstance
        // build a fresh manager that needs init again and starts with no listeners.
        synchronized (MediaPlayerManager.class) {
            mIsInit = false;
            if (mMediaPlayer != null)
                mMediaPlayer.release();
            mMediaPlayer = null;
            sInstance = null;
            mContext = null;
        }
    }

    public interface OnPlayerUpdateListener {
        void onComplete();

        //what, extra
        void onError(int what, int extra);
    }

    private HashSet<OnPlayerUpdateListener> mListenerSet = null;

    //Register OnPlayerUpdateListener
    //return OK
    public boolean registerListener(OnPlayerUpdateListener listener) {
        boolean isOk;
        synchronized (mListenerSet) {
            // The set makes a second add of the same listener return false, so each listener is
            // told of an event at most once.
            isOk = mListenerSet.add(listener);
        }
        return isOk;
    }

    //Unregister OnPlayerUpdateListener
    //return OK
    public boolean unregisterListener(OnPlayerUpdateListener listener) {
        boolean isOk;
        synchronized (mListenerSet) {
            isOk = mListenerSet.remove(listener);
        }
        return isOk;
    }


    public MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    public void setDefaultVolume(float volume) {
        mDefaultVolume = volume;
        // Applies the current level again at once; a default of 0.8 under MEDIUM gives 0.4 on both
        // channels.
        setHiddenLevel(mHiddenLevel);
    }

    public boolean playUrl(String url) {
        return playUrl(url, false);
    }

    public boolean playFile(String path) {
        return playFile(path, false);
    }

    public boolean playUri(Uri uri) {
        return playUri(uri, false);
    }


    public boolean playRes(int id) {
        return playRes(id, false);
    }

    public boolean playUrl(String url, boolean isLoop) {
        Debug.logD(TAG, "playUrl.url = " + url);
        // Fast path: only a prepared player that pause stopped is restarted here; any other state
        // loads the new source.
        if (mIsPrepared && mIsPause) {
            Debug.logD(TAG, "playUrl.start()");
            mMediaPlayer.start();
            mIsPause = false;
        } else {
            Debug.logD(TAG, "playUrl.re-parpare");
            // reset returns the player to its idle state, where setDataSource is allowed whatever
            // state playback was in.
            mMediaPlayer.reset();
            try {
                if (!URLUtil.isValidUrl(url)) {
                    return false;
                }
                // A source that cannot be set returns false too, before any prepareAsync().
                mMediaPlayer.setDataSource(url);
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }
            mMediaPlayer.setLooping(isLoop);
            // prepareAsync returns at once and onPrepared starts playback, so true means only that
            // preparation was queued.
            mMediaPlayer.prepareAsync();
        }
        return true;
    }

    public boolean playFile(String path, boolean isLoop) {
        Debug.logD(TAG, "playFile = " + path);
        if (mIsPrepared && mIsPause) {
            Debug.logD(TAG, "playFile.start()");
            mMediaPlayer.start();
            mIsPause = false;
        } else {
            Debug.logD(TAG, "playFile.re-parpare");
            mMediaPlayer.reset();
            try {
                mMediaPlayer.setDataSource(path);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            mMediaPlayer.setLooping(isLoop);
            mMediaPlayer.prepareAsync();
        }
        return true;

    }

    public boolean playUri(Uri uri, boolean isLoop) {
        Debug.logD(TAG, "playUri.uri = " + uri);
        if (mIsPrepared && mIsPause) {
            Debug.logD(TAG, "playUrl.start()");
            mMediaPlayer.start();
            mIsPause = false;
        } else {
            Debug.logD(TAG, "playUri.re-prepare");
            mMediaPlayer.reset();
            try {
                mMediaPlayer.setDataSource(mContext, uri);
                // The stream type is set here, before prepareAsync, while the player is still in a
                // state that accepts it.
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }
            mMediaPlayer.setLooping(isLoop);
            mMediaPlayer.prepareAsync();
            // This replaces the manager as prepared listener; it hands on to the manager's
            // onPrepared() below, so mIsPrepared is still kept for every later source.
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    MediaPlayerManager.this.onPrepared(mp);
                }
            });
        }

        return true;
    }

    public boolean playRes(int resId, boolean isLoop) {
        Debug.logD(TAG, "playRes.resId = " + resId);
        if (mIsPrepared && mIsPause) {
            Debug.logD(TAG, "playRes.start()");
            mMediaPlayer.start();
            mIsPause = false;
        } else {
            Debug.logD(TAG, "playRes.re-parpare");
            mMediaPlayer.reset();
            try {
                AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resId);
                // A null descriptor ends the call with false before any source is set.
                if (afd == null) return false;

                mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once setDataSource has been given it.
                afd.close();
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }
            mMediaPlayer.setLooping(isLoop);
            mMediaPlayer.prepareAsync();
        }

        return true;
    }

    public void pause() {
        // pause marks the player paused only when it is actually playing, so pausing during
        // preparation leaves the flag clear.
        Debug.logD(TAG, "pause.isPlaying() = " + mMediaPlayer.isPlaying());
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mIsPause = true;
        }
    }

    public void resume() {
        Debug.logD(TAG, "resume.isPlaying() = " + mMediaPlayer.isPlaying());
        // Calls start whatever the current state, and clears the pause flag.
        mMediaPlayer.start();
        mIsPause = false;
    }

    public void stop() {
        Debug.logD(TAG, "stop.isPlaying() = " + mMediaPlayer.isPlaying());
        if (mMediaPlayer.isPlaying()) {
            mMediaPlayer.stop();
        }
        // Clearing both flags makes the next play call reset and load its source again instead of
        // taking the fast path.
        mIsPrepared = false;
        mIsPause = false;
    }

    public void setHiddenLevel(HiddenLevel level) {
        Debug.logD(TAG, "setHiddenLevel.level = " + level);

        mHiddenLevel = level;
        float vol = mDefaultVolume;
        // Volume is a fraction of mDefaultVolume: NONE 1, WEAK 3/4, MEDIUM 1/2, STRONG 1/4; a
        // default of 1.0 under STRONG sets 0.25 on both channels.
        switch (level) {
            case WEAK:
                vol = vol * 3f / 4f;
                mMediaPlayer.setVolume(vol, vol);
                break;
            case MEDIUM:
                vol = vol * 2f / 4f;
                mMediaPlayer.setVolume(vol, vol);
                break;
            case STRONG:
                vol = vol * 1f / 4f;
                mMediaPlayer.setVolume(vol, vol);
                break;
            case NONE:
            default:
                mMediaPlayer.setVolume(vol, vol);
                break;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        Debug.logD(TAG, "onPrepared");
        // Seeking to the start before start() makes each prepared source play from its beginning.
        mMediaPlayer.seekTo(0);
        mMediaPlayer.start();
        mIsPrepared = true;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        Debug.logD(TAG, "onCompletion");
        // A finished source is no longer prepared, so the next play call loads its source again.
        mIsPrepared = false;
        // Listeners are copied under the lock and called outside it, so a listener may register or
        // unregister from inside its own callback.
        Object[] list = collectListener();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                ((OnPlayerUpdateListener) list[i]).onComplete();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Debug.logD(TAG, "onError: " + what + ", " + extra);
        mIsPrepared = false;
        // reset puts the player back in idle so the next play call can set a source, and returning
        // false reports the error as not handled.
        mMediaPlayer.reset();
        Object[] list = collectListener();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                ((OnPlayerUpdateListener) list[i]).onError(what, extra);
            }
        }
        return false;
    }

    /**
     * Returns null when no listener is registered, and callers then skip notification.
     */
    private Object[] collectListener() {
        Object[] ret = null;
        synchronized (mListenerSet) {
            if (mListenerSet.size() > 0) {
                ret = mListenerSet.toArray();
            }
        }
        return ret;
    }

}
