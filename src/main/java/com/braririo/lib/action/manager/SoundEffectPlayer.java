/*
 * Preloads three short cues into a SoundPool and plays them on demand by enum value. init() builds
 * the pool, registers this object for load callbacks and queues each raw resource, storing its
 * sample id at the enum's ordinal. onLoadComplete() marks an entry ready only when its load
 * succeeded, and playSound() refuses any cue that is not ready yet. Sound, sSoundRawId,
 * mSoundIdArray and mIsReadyArray are all indexed by ordinal, so they must keep the same order and
 * length.
 */
package com.braririo.lib.action.manager;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

import com.braririo.service.sdk.R;
import com.braririo.utils.Debug;

/**
 * 專門用來播放音效的類別
 */
public class SoundEffectPlayer implements SoundPool.OnLoadCompleteListener{

    private static final String TAG = "SoundEffectPlayer";

    private static volatile SoundEffectPlayer sInstance = null;
    /**
     * Raw resource for each Sound, listed in enum order.
     */
    private static int[] sSoundRawId = new int[]{
            R.raw.listen_start,
            R.raw.listen_done,
            R.raw.listen_error
    };
    private static String mSoundPath;
    private SoundPool mSoundPool;
    /**
     * Sample id that load() returned for each ordinal; onLoadComplete matches against these.
     */
    private int[] mSoundIdArray = new int[Sound.values().length];
    /**
     * All false until onLoadComplete reports a successful load.
     */
    private boolean[] mIsReadyArray = new boolean[Sound.values().length];

    public enum Sound {
        LISTEN_START,
        LISTEN_DONE,
        LISTEN_ERROR
    }

    public static SoundEffectPlayer getInstance() {
        if (sInstance == null) {
            synchronized (SoundEffectPlayer.class) {
                if (sInstance == null) {
                    sInstance = new SoundEffectPlayer();
                }
            }
        }
        return sInstance;
    }

    public boolean playSound(Sound sound) {
        if (mSoundPool == null) {
            Debug.logE(TAG, "You must call initSoundPool(Context) first.");
            return false;
        }
        if (!mIsReadyArray[sound.ordinal()]) {
            return false;
        }

        // Plays at volume 1 on both channels with priority 1, no loop and normal rate 1f; the
        // returned stream id is not kept.
        mSoundPool.play(mSoundIdArray[sound.ordinal()], 1, 1, 1, 0, 1f);
        return true;
    }

    public void init(Context context) {
        createNewSoundPool();

        // The listener is set before any load() call so no completion is missed.
        mSoundPool.setOnLoadCompleteListener(this);

        for(int i=0; i<Sound.values().length; i++) {
            // load() returns at once, and a sample becomes playable only after its onLoadComplete.
            mSoundIdArray[i] = mSoundPool.load(context, sSoundRawId[i], 1);
        }
    }

    public void release() {
        // Throws if init() never ran. The ready flags are cleared, so a sound plays again only
        // once a new init() has loaded it.
        mSoundPool.release();
        mIsReadyArray = new boolean[Sound.values().length];
    }

    protected void createNewSoundPool() {
        AudioAttributes attr = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        mSoundPool = new SoundPool.Builder()
                .setAudioAttributes(attr)
                .build();
    }

    @SuppressWarnings("deprecation")
    protected void createOldSoundPool() {
        mSoundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
    }

    @Override
    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
        // status為0代表載入成功
        if (status != 0) {
            return;
        }

        // Finds the ordinal by a linear search over the stored sample ids; an id that matches none
        // changes nothing.
        for(int i=0; i<mSoundIdArray.length; i++) {
            if (mSoundIdArray[i] ==  sampleId) {
                mIsReadyArray[i] = true;
                break;
            }
        }
    }
}
