/*
 * Keeps one process-wide MediaPlayer for background music and steers it with three volatile flags.
 * init() builds the player and registers this object for its prepared, error and completion
 * callbacks. Each play method either resumes a paused, prepared track or resets the player, loads
 * a new source and calls prepareAsync(). onPrepared() then seeks to the start, begins playback and
 * marks the track prepared. pause(), resume() and stop() change the flags the play methods read,
 * and setHiddenLevel() scales the base volume set by setDefaultVolume(); completion and errors
 * clear the prepared flag and go to a snapshot of the registered listeners.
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

public class MusicMediaPlayerManager implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {
    private static final String TAG = MusicMediaPlayerManager.class.getSimpleName();
    /**
     * release() sets this back to null, so the next getInstance() builds a fresh manager that must
     * be init()ed again.
     */
    private static volatile MusicMediaPlayerManager sInstance = null;

    /**
     * 是否已經初始化
     */
    private volatile boolean mIsInit = false;
    /**
     * 是否已經就緒,可以開始播放
     */
    private volatile boolean mIsPrepared = false;
    /**
     * 是否在暫停中
     */
    private volatile boolean mIsPause = false;

    /**
     * Used by playUri() as the data-source context and by playRes() to open raw resources; set
     * only on the first init() and dropped by release().
     */
    private Context mContext;
    private MediaPlayer mMusicMediaPlayer;
    /**
     * Remembered so setDefaultVolume() can apply the current level again against the new base
     * volume.
     */
    private HiddenLevel mHiddenLevel = HiddenLevel.NONE;
    /**
     * Base volume before the hidden-level factor is applied; MediaPlayer.setVolume takes values
     * from 0.0 to 1.0.
     */
    private float mDefaultVolume = 1.0f;
    /**
     * Guarded by its own monitor in register, unregister and collectListener; being a HashSet,
     * registering the same listener twice returns false and adds nothing.
     */
    private HashSet<OnPlayerUpdateListener> mListenerSet = new HashSet<>();

    private MusicMediaPlayerManager() {
    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the second check inside the lock stops two threads from both creating one.
     */
    public static MusicMediaPlayerManager getInstance() {
        if (sInstance == null) {
            synchronized (MusicMediaPlayerManager.class) {
                if (sInstance == null) {
                    sInstance = new MusicMediaPlayerManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Only the first call after construction or release() has any effect; later calls keep the
     * original context and player and just return this for chaining.
     */
    public MusicMediaPlayerManager init(Context context) {
        if (!mIsInit) {
            mContext = context;
            mMusicMediaPlayer = new MediaPlayer();
            mMusicMediaPlayer.setOnCompletionListener(this);
            mMusicMediaPlayer.setOnErrorListener(this);
            mMusicMediaPlayer.setOnPreparedListener(this);
            mIsInit = true;
        }
        return this;
    }

    public boolean isInit() {
        return mIsInit;
    }

    /**
     * Locks the same class monitor that getInstance() uses when it creates the instance. After
     * this, getInstance() returns a new, uninitialised manager.
     */
    public void release() {
        synchronized (MusicMediaPlayerManager.class) {
            mIsInit = false;
            if (mMusicMediaPlayer != null) {
                mMusicMediaPlayer.release();
            }

            mMusicMediaPlayer = null;
            sInstance = null;
            mContext = null;
        }
    }

    public boolean registerListener(OnPlayerUpdateListener listener) {
        synchronized (mListenerSet) {
            return mListenerSet.add(listener);
        }
    }

    public boolean unregisterListener(OnPlayerUpdateListener listener) {
        synchronized (mListenerSet) {
            return mListenerSet.remove(listener);
        }
    }

    /**
     * Returns the live player, which is null before init() and after release().
     */
    public MediaPlayer getMusicMediaPlayer() {
        return mMusicMediaPlayer;
    }

    /**
     * The stored hidden level is applied again so the new base takes effect at once; for example,
     * base 0.8 with MEDIUM gives setVolume(0.4, 0.4). This touches the player, so init() must
     * already have run.
     */
    public void setDefaultVolume(float defaultVolume) {
        mDefaultVolume = defaultVolume;
        setHiddenLevel(mHiddenLevel);
    }

    /**
     * The single-argument overloads pass isLoop as false.
     */
    public boolean playUrl(String url) {
        return playUrl(url, false);
    }

    public boolean playFile(String path) {
        return playFile(path, false);
    }

    public boolean playUri(Uri uri) {
        return playUri(uri, false);
    }

    public boolean playRes(int resId) {
        return playRes(resId, false);
    }

    public boolean playUrl(String url, boolean isLoop) {
        Debug.logD(TAG, "playUrl.url = " + url);

        // The shortcut resumes only when a track is prepared and paused, as in every play method.
        if (mIsPrepared && mIsPause) {
            // 已經暫停中時直接開始播放
            Debug.logD(TAG, "playUrl.start()");
            mMusicMediaPlayer.start();
            mIsPause = false;

        } else {
            // 未暫停時重新設定播放檔
            Debug.logD(TAG, "playUrl.re-parpare");

            // reset() returns the player to the idle state, which setDataSource requires, and
            // drops the previous track.
            mMusicMediaPlayer.reset();
            try {
                // A string that URLUtil does not accept as a URL gives false, and the player is
                // left reset and idle.
                if (URLUtil.isValidUrl(url)) {
                    mMusicMediaPlayer.setDataSource(url);
                } else {
                    return false;
                }
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }
            mMusicMediaPlayer.setLooping(isLoop);
            // prepareAsync() returns at once and playback starts later in onPrepared(). A true
            // result only means loading began; a bad stream shows up later through onError().
            mMusicMediaPlayer.prepareAsync();
        }
        return true;
    }

    /**
     * Only IOException is caught here, so other exceptions from setDataSource reach the caller.
     */
    public boolean playFile(String path, boolean isLoop) {
        Debug.logD(TAG, "playFile = " + path);

        // Like playUrl and playRes, this resumes only when prepared and paused; otherwise the
        // player is reset and loads the new path.
        if (mIsPrepared && mIsPause) {
            // 已經暫停中時直接開始播放
            Debug.logD(TAG, "playFile.start()");
            mMusicMediaPlayer.start();
            mIsPause = false;

        } else {
            Debug.logD(TAG, "playFile.re-parpare");

            mMusicMediaPlayer.reset();
            try {
                mMusicMediaPlayer.setDataSource(path);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            mMusicMediaPlayer.setLooping(isLoop);
            mMusicMediaPlayer.prepareAsync();
        }
        return true;
    }

    public boolean playUri(Uri uri, boolean isLoop) {
        Debug.logD(TAG, "playUri.uri = " + uri);
        Debug.logD(TAG, "playUri.uri.IsPrepared = " + mIsPrepared);
        Debug.logD(TAG, "playUri.uri.IsPause = " + mIsPause);

        if (mIsPrepared && mIsPause) {
            // 已經暫停中時直接開始播放
            Debug.logD(TAG, "playUrl.start()");
            mMusicMediaPlayer.start();
            mIsPause = false;

        } else {
            Debug.logD(TAG, "playUri.re-prepare");

            mMusicMediaPlayer.reset();
            try {
                mMusicMediaPlayer.setDataSource(mContext, uri);
                // Only playUri sets the music stream type. It does so inside the try, like
                // setLooping and prepareAsync, so a failure at any of these steps also returns
                // false.
                mMusicMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mMusicMediaPlayer.setLooping(isLoop);
                mMusicMediaPlayer.prepareAsync();
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }

            // This replaces the class-level onPrepared listener for the rest of the player's life;
            // it hands on to that onPrepared(), so mIsPrepared is still kept for every play method.
            mMusicMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    MusicMediaPlayerManager.this.onPrepared(mp);
                }
            });
        }
        return true;
    }

    public boolean playRes(int resId, boolean isLoop) {
        Debug.logD(TAG, "playRes.resId = " + resId);

        if (mIsPrepared && mIsPause) {
            // 已經暫停中時直接開始播放
            Debug.logD(TAG, "playRes.start()");
            mMusicMediaPlayer.start();
            mIsPause = false;

        } else {
            // 未暫停時重新設定播放檔
            Debug.logD(TAG, "playRes.re-parpare");

            mMusicMediaPlayer.reset();
            try {
                AssetFileDescriptor afd = mContext.getResources().openRawResourceFd(resId);
                // A null descriptor ends the call with false and leaves the player reset.
                if (afd == null) return false;
                // The offset and length pick the resource's bytes out of the package file the
                // descriptor refers to.
                mMusicMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The player no longer needs the descriptor once setDataSource has returned.
                afd.close();
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                e.printStackTrace();
                return false;
            }
            mMusicMediaPlayer.setLooping(isLoop);
            mMusicMediaPlayer.prepareAsync();
        }
        return true;
    }

    /**
     * mIsPause is set only if something was actually playing. A pause during async preparation
     * therefore leaves it false, and the next play call reloads instead of resuming.
     */
    public void pause() {
        Debug.logD(TAG, "pause.isPlaying() = " + mMusicMediaPlayer.isPlaying());
        if (mMusicMediaPlayer.isPlaying()) {
            mMusicMediaPlayer.pause();
            mIsPause = true;
        }
    }

    /**
     * Calls start() without checking mIsPrepared, so callers should use it only on a prepared,
     * paused track.
     */
    public void resume() {
        Debug.logD(TAG, "resume.isPlaying() = " + mMusicMediaPlayer.isPlaying());
        mMusicMediaPlayer.start();
        mIsPause = false;
    }

    /**
     * Clearing mIsPrepared makes the next play call always reload its source, even if the track
     * had been paused.
     */
    public void stop() {
        Debug.logD(TAG, "stop.isPlaying() = " + mMusicMediaPlayer.isPlaying());
        if (mMusicMediaPlayer.isPlaying()) {
            mMusicMediaPlayer.stop();
        }

        mIsPrepared = false;
        mIsPause = false;
    }

    /**
     * Each level multiplies the base volume: NONE by 1.0, WEAK by 0.75, MEDIUM by 0.5 and STRONG
     * by 0.1. With a base of 1.0, STRONG gives 0.1 on both channels. The level is stored before
     * the switch so setDefaultVolume() can reuse it.
     */
    public void setHiddenLevel(HiddenLevel level) {
        Debug.logD(TAG, "setHiddenLevel.level = " + level);

        mHiddenLevel = level;
        float volume = mDefaultVolume;
        switch (level) {
            case WEAK:
                volume *= 0.75f;
                mMusicMediaPlayer.setVolume(volume, volume);
                break;
            case MEDIUM:
                volume *= 0.5f;
                mMusicMediaPlayer.setVolume(volume, volume);
                break;
            case STRONG:
                volume *= 0.1f;
                mMusicMediaPlayer.setVolume(volume, volume);
                break;
            case NONE:
                volume *= 1.0f;
                mMusicMediaPlayer.setVolume(volume, volume);
                break;
        }
    }

    /**
     * Starts playback itself, so every prepareAsync() from a play method ends with playing from
     * position 0. mIsPrepared is set only after start().
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        Debug.logD(TAG, "onPrepared");
        mp.seekTo(0);
        mp.start();

        mIsPrepared = true;
    }

    /**
     * Clearing mIsPrepared makes the next play call reload instead of resume. Listeners are called
     * from a snapshot outside the set's lock, so one may unregister itself inside onComplete().
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Debug.logD(TAG, "onCompletion");
        mIsPrepared = false;

        Object[] list = collectListener();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                ((OnPlayerUpdateListener) list[i]).onComplete();
            }
        }
    }

    /**
     * reset() puts the player back to idle so a later play call can set a new data source.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Debug.logD(TAG, "onError: " + what + ", " + extra);
        mIsPrepared = false;
        mMusicMediaPlayer.reset();

        Object[] list = collectListener();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                ((OnPlayerUpdateListener) list[i]).onError(what, extra);
            }
        }
        // Returning false marks the error as unhandled, and by MediaPlayer's contract it then also
        // calls onCompletion(), so listeners get onError followed by onComplete.
        return false;
    }

    /**
     * 在搜集之前去lock住監聽器的集合,杜絕瞬間集合操作(註冊/取消註冊)帶來的多執行續問題
     *
     * @return null代表沒有監聽者,不須觸發更新
     */
    private Object[] collectListener() {
        synchronized (mListenerSet) {
            Object[] list = null;
            if (mListenerSet.size() > 0) {
                // toArray copies the members, so callers loop over a snapshot that later register
                // or unregister calls cannot change.
                list = mListenerSet.toArray();
            }
            return list;
        }
    }

    /**
     * Ordered from no attenuation to the strongest; setHiddenLevel maps each one to a volume
     * factor.
     */
    public enum HiddenLevel {
        NONE,
        WEAK,
        MEDIUM,
        STRONG
    }

    /**
     * onError receives MediaPlayer's what and extra codes unchanged.
     */
    public interface OnPlayerUpdateListener {
        void onError(int what, int extra);

        void onComplete();
    }
}
