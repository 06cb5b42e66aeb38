/*
 * Base for actions that listen through the shared NuwaVoiceManager. Start stops any running
 * listening, registers a private callback and sets the media hidden level to STRONG; stop, pause,
 * onComplete and onError reset the speech state and level, with stop and pause also halting
 * listening and every path but pause unregistering the callback. The callback forwards recognition
 * results to overridable handlers, after an end sound and a delay when HINT_END is set. A subclass
 * calls initReadyStartListen when ready, which plays the start sound and later calls the abstract
 * startListen if the action is still running and not paused. A change of speech state back to NONE
 * completes the action.
 */
package com.braririo.lib.action.act.voice;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.manager.MediaPlayerManager;
import com.braririo.lib.action.manager.NuwaVoiceManager;
import com.braririo.lib.action.manager.SoundEffectPlayer;
import com.braririo.service.agent.SimpleBnfData;
import com.braririo.service.agent.VoiceEventCallback;
import com.braririo.service.agent.VoiceEventListener;
import com.braririo.utils.Debug;

public abstract class ListenAction extends Action implements VoiceEventListener {
    private static final String TAG = "ListenAction";

    /**
     * Bit flags for mHintState: HINT_HEAD enables the start sound and delay, HINT_END the end
     * sound and delay; HINT_ALL is 3, both, and HINT_NONE turns both off.
     */
    public final static int HINT_NONE = 0x0;
    public final static int HINT_HEAD = 0x1;
    public final static int HINT_END = 0x2;
    public final static int HINT_ALL = HINT_HEAD | HINT_END;

    private final int HINT_LED_INDEX = 1;
    /**
     * Milliseconds from the start sound to startListen, and from the end sound to delivery of a
     * result.
     */
    protected final long START_HINT_DURING = 400;
    protected final long END_HINT_DURING = 400;
    /** Tags the delayed result deliveries, so stop, pause and the end of the action drop them. */
    private final Object mEndHintToken = new Object();

    /**
     * Set in start; the delayed hint steps post to it, and stop, pause, onComplete and onError
     * remove their pending posts from it.
     */
    protected Handler mHandler;

    protected NuwaVoiceManager mNuwaVoiceManager = NuwaVoiceManager.getInstance();

    protected MediaPlayerManager mMediaPlayerManager = MediaPlayerManager.getInstance();

    /**
     * Last reported speech state; resetting it to NONE when the action ends or pauses keeps a
     * later NONE report from completing the action again.
     */
    protected VoiceEventListener.SpeechState mSpeechState = VoiceEventListener.SpeechState.NONE;

    public ListenAction() {
    }

    @Override
    public boolean start(Handler handler, Bundle extra) {
        if (!super.start(handler, extra))
            return false;
        mHandler = handler;
        mNuwaVoiceManager.stopListen();
        mNuwaVoiceManager.registerListener(mVoiceEventCallback);
        mMediaPlayerManager.setHiddenLevel(MediaPlayerManager.HiddenLevel.STRONG);
        return true;
    }

    @Override
    public boolean stop() {
        if (!super.stop()) {
            Debug.logD(TAG, "stop() = false");
            return false;
        }
        // Drops a pending startListen and any delayed result, so neither runs after stop.
        mHandler.removeCallbacks(mStartHintRunnable);
        mHandler.removeCallbacksAndMessages(mEndHintToken);
        mNuwaVoiceManager.stopListen();
        mNuwaVoiceManager.unregisterListener(mVoiceEventCallback);
        mSpeechState = VoiceEventListener.SpeechState.NONE;
        mMediaPlayerManager.setHiddenLevel(MediaPlayerManager.HiddenLevel.NONE);
        Debug.logD(TAG, "stop().mSpeechState = " + mSpeechState);
        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume())
            return false;
        // The callback stays registered across pause and resume; resume only stops listening, and
        // the subclass must start listening again itself.
        mNuwaVoiceManager.stopListen();
        mMediaPlayerManager.setHiddenLevel(MediaPlayerManager.HiddenLevel.STRONG);
        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause())
            return false;
        // Unlike stop, the callback stays registered so results after resume still arrive.
        mHandler.removeCallbacks(mStartHintRunnable);
        mHandler.removeCallbacksAndMessages(mEndHintToken);
        mNuwaVoiceManager.stopListen();
        mSpeechState = VoiceEventListener.SpeechState.NONE;
        mMediaPlayerManager.setHiddenLevel(MediaPlayerManager.HiddenLevel.NONE);
        Debug.logD(TAG, "pause().mSpeechState = " + mSpeechState);
        return true;
    }

    @Override
    protected void onComplete(Bundle extra) {
        // Pending delayed results are dropped so a second completion cannot follow this one;
        // listening itself is not stopped here.
        mHandler.removeCallbacksAndMessages(mEndHintToken);
        mNuwaVoiceManager.unregisterListener(mVoiceEventCallback);
        mSpeechState = VoiceEventListener.SpeechState.NONE;
        mMediaPlayerManager.setHiddenLevel(MediaPlayerManager.HiddenLevel.NONE);
        super.onComplete(extra);
    }


    @Override
    protected void onError(Bundle extra) {
        mHandler.removeCallbacksAndMessages(mEndHintToken);
        mNuwaVoiceManager.unregisterListener(mVoiceEventCallback);
        mSpeechState = VoiceEventListener.SpeechState.NONE;
        mMediaPlayerManager.setHiddenLevel(MediaPlayerManager.HiddenLevel.NONE);
        super.onError(extra);
    }

    /**
     * Read at each event, so changing it mid-action affects the next hint only.
     */
    protected int mHintState = HINT_ALL;

    public int getHintState() {
        return mHintState;
    }

    public void setHintState(int hintState) {
        mHintState = hintState;
    }

    protected Runnable mStartHintRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-checked because the action may have ended or paused during the start delay.
            if (isProcessing() && !isPause()) {
                startListen();
            }
        }
    };

    protected abstract void startListen();

    /**
     * Example: HINT_ALL gives 3 & 1 = 1, so the sound plays and startListen follows 400 ms later;
     * HINT_END gives 2 & 1 = 0, so listening starts at once if the action is running and not
     * paused.
     */
    protected void initReadyStartListen() {
        if ((mHintState & HINT_HEAD) > 0) {
            SoundEffectPlayer.getInstance().playSound(SoundEffectPlayer.Sound.LISTEN_START);
            mHandler.postDelayed(mStartHintRunnable, START_HINT_DURING);
        } else {
            if (isProcessing() && !isPause()) {
                startListen();
            }
        }
    }

    public void createGrammar(SimpleBnfData grammar) {
        mNuwaVoiceManager.createGrammar(grammar);
    }

    public void startSpeech2Text() {
        mNuwaVoiceManager.startSpeech2Text();
    }

    public void startRecognize() {
        mNuwaVoiceManager.startRecognize();
    }

    public void startMixUnderstand() {
        mNuwaVoiceManager.startMixUnderstand();
    }

    public void startTTS(String text) {
        mNuwaVoiceManager.startTTS(text);
    }

    public void startLocalCommand() {
        mNuwaVoiceManager.startLocalCommand();
    }

    /**
     * Empty defaults; subclasses override the ones they need, and the callback routes every event
     * through them.
     */
    @Override
    public void onWakeup(boolean isError, String result, float angle) {
    }

    @Override
    public void onTTSComplete(boolean isError) {
    }

    @Override
    public void onSpeechRecognizeComplete(boolean isError, ResultType type, String result) {
    }

    @Override
    public void onSpeech2TextComplete(boolean isError, String result) {
    }

    @Override
    public void onMixUnderstandComplete(boolean isError, ResultType type, String result) {
    }

    @Override
    public void onGrammarState(boolean isError, String sid) {
    }

    @Override
    public void onListenVolumeChanged(ListenType type, int volume) {
    }

    @Override
    public void onSpeechState(ListenType type, SpeechState state) {
        Debug.logD(TAG, "onSpeechState(): type = " + type + ", state = " + state);
        Debug.logD(TAG, "onSpeechState().mSpeechState = " + mSpeechState);
        // Example: a change from any other state to NONE calls onComplete(null); NONE followed by
        // NONE does nothing. The next action is whatever was set before.
        if (mSpeechState != VoiceEventListener.SpeechState.NONE && state == VoiceEventListener.SpeechState.NONE) {
            Debug.logD(TAG, "onSpeechState() call onComplete()");
            onComplete(null);
        }
        mSpeechState = state;
    }

    @Override
    public void onSpeakState(SpeakType type, SpeakState state) {
    }

    protected void playEndEffect(boolean isError) {
        if (isError)
            SoundEffectPlayer.getInstance().playSound(SoundEffectPlayer.Sound.LISTEN_ERROR);
        else
            SoundEffectPlayer.getInstance().playSound(SoundEffectPlayer.Sound.LISTEN_DONE);
    }

    /**
     * The object registered with the voice manager. The four completion events follow one pattern:
     * with HINT_END set they play the end or error sound and deliver the result 400 ms later on
     * mHandler, otherwise at once.
     */
    private VoiceEventCallback mVoiceEventCallback = new VoiceEventCallback() {

        @Override
        public void onTTSComplete(final boolean isError) {
            if ((mHintState & HINT_END) > 0) {
                playEndEffect(isError);
                // Posted with mEndHintToken so removeCallbacksAndMessages can cancel it; a post at
                // uptime 10000 runs at 10400.
                mHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        ListenAction.this.onTTSComplete(isError);
                    }
                }, mEndHintToken, SystemClock.uptimeMillis() + END_HINT_DURING);
            } else {
                ListenAction.this.onTTSComplete(isError);
            }
        }

        @Override
        public void onSpeechRecognizeComplete(final boolean isError, final ResultType type, final String result) {
            if ((mHintState & HINT_END) > 0) {
                playEndEffect(isError);
                mHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        ListenAction.this.onSpeechRecognizeComplete(isError, type, result);
                    }
                }, mEndHintToken, SystemClock.uptimeMillis() + END_HINT_DURING);
            } else {
                ListenAction.this.onSpeechRecognizeComplete(isError, type, result);
            }
        }

        @Override
        public void onSpeech2TextComplete(final boolean isError, final String result) {
            if ((mHintState & HINT_END) > 0) {
                playEndEffect(isError);
                mHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        ListenAction.this.onSpeech2TextComplete(isError, result);
                    }
                }, mEndHintToken, SystemClock.uptimeMillis() + END_HINT_DURING);
            } else {
                ListenAction.this.onSpeech2TextComplete(isError, result);
            }
        }

        @Override
        public void onMixUnderstandComplete(final boolean isError, final ResultType type, final String result) {
            if ((mHintState & HINT_END) > 0) {
                playEndEffect(isError);
                mHandler.postAtTime(new Runnable() {
                    @Override
                    public void run() {
                        ListenAction.this.onMixUnderstandComplete(isError, type, result);
                    }
                }, mEndHintToken, SystemClock.uptimeMillis() + END_HINT_DURING);
            } else {
                ListenAction.this.onMixUnderstandComplete(isError, type, result);
            }
        }

        @Override
        public void onSpeechState(ListenType type, SpeechState state) {
            ListenAction.this.onSpeechState(type, state);
        }

        @Override
        public void onGrammarState(boolean isError, String sid) {
            // Grammar replies are never delayed; only a failure plays the error sound.
            if (isError) {
                playEndEffect(isError);
            }
            ListenAction.this.onGrammarState(isError, sid);
        }

        @Override
        public void onSpeakState(SpeakType type, SpeakState state) {
            ListenAction.this.onSpeakState(type, state);
        }
    };

}
