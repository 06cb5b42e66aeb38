/*
 * Wraps the NuwaRobotAPI taken from ApiManager as a process-wide singleton. It passes voice events
 * on to registered listeners and avoids rebuilding a grammar that has not changed. init() requires
 * ApiManager to be initialised first and registers one internal VoiceEventListener with the API;
 * each of its callbacks logs and forwards to a snapshot of mListenerSet. createGrammar() compares
 * the new command set with the last one built. Only when the last build was reported successful
 * and the sets are equal does it skip the API call and send a success grammar-state event instead.
 * The start, stop and TTS methods pass straight through to the API.
 */
package com.braririo.lib.action.manager;

import android.content.Context;

import com.braririo.lib.action.ApiManager;
import com.braririo.service.agent.NuwaRobotAPI;
import com.braririo.service.agent.SimpleBnfData;
import com.braririo.service.agent.VoiceEventListener;
import com.braririo.utils.Debug;

import java.util.HashSet;
import java.util.Set;

/**
 * 提供註冊語音監聽服務及初始化文法的管理者
 */

public class NuwaVoiceManager {
    /**
     * release() sets this back to null, so the next getInstance() returns a fresh, uninitialised
     * manager.
     */
    private static volatile NuwaVoiceManager sInstance = null;

    private static final String TAG = "NuwaVoiceManager";
    /**
     * Set by the first init() that finds ApiManager ready; later calls return this without
     * registering the internal listener a second time.
     */
    private boolean mIsInit = false;
    /**
     * Null before init() and after release(); every pass-through method checks it before calling.
     */
    private NuwaRobotAPI mNuwaRobotAPI;
    /**
     * Guarded by its own monitor; being a HashSet, registering a duplicate returns false and adds
     * nothing.
     */
    private HashSet<VoiceEventListener> mListenerSet = new HashSet<>();
    /**
     * Command驗証
     */
    private Set<String> mLatestCommandSet = null;
    /**
     * Becomes true only when onGrammarState reports no error, and is cleared whenever a new
     * grammar is requested, so createGrammar skips a rebuild only after a confirmed build.
     */
    private boolean mIsLatestCommandOk = false;
    /**
     * 語音指令的前贅詞
     */
    private String mHeadInterjection = null;
    /**
     * 語音指令的後贅詞
     */
    private String mEndInterjection = null;

    private NuwaVoiceManager() {
    }

    /**
     * Double-checked locking: the volatile field makes the unlocked first check see a fully built
     * instance, and the locked second check stops a second instance from being made.
     */
    public static NuwaVoiceManager getInstance() {
        if (sInstance == null) {
            synchronized (NuwaVoiceManager.class) {
                if (sInstance == null) {
                    sInstance = new NuwaVoiceManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns null rather than this when ApiManager is not ready, so a chained call on the result
     * must check for null first.
     */
    public NuwaVoiceManager init(Context context) {
        if (!ApiManager.getInstance().isInit()) {
            // 請先初始化ApiManager
            Debug.logE(TAG, "You need to init ApiManager first.", new Throwable());
            return null;
        }

        if (!mIsInit) {
            // 使用ApiManager來取得NuwaRobotAPI
            mNuwaRobotAPI = ApiManager.getInstance().getNuwaRobotAPI();
            mNuwaRobotAPI.registerVoiceEventListener(mVoiceEventListener);
            mIsInit = true;
        }

        return this;
    }

    public boolean isInit() {
        return mIsInit;
    }

    /**
     * Clears the listener set under its own lock, nested inside the class monitor that
     * getInstance() uses for creation. After this, the pass-through methods return without effect
     * because mNuwaRobotAPI is null.
     */
    public void release() {
        synchronized (NuwaVoiceManager.class) {
            synchronized (mListenerSet) { mListenerSet.clear(); }
            mNuwaRobotAPI = null;
            sInstance = null;
            mIsInit = false;
            mLatestCommandSet = null;
        }
    }

    /**
     * 重置上一次的文法指令及贅詞,讓下一個文法可以重新建置
     */
    public void reload() {
        mLatestCommandSet = null;
        // Clearing the ok flag too makes the next createGrammar() rebuild even if the same command
        // set is passed again.
        mIsLatestCommandOk = false;
        mHeadInterjection = null;
        mEndInterjection = null;
    }

    /**
     * 設定語音指令前贅詞字串,可以為null(空)
     *
     * @param interjection 語音指令前贅詞字串
     */
    public void setHeadInterjection(String interjection) {
        this.mHeadInterjection = interjection;
    }

    /**
     * 設定語音指令後贅詞字串,可以為null(空)
     *
     * @param interjection 語音指令後贅詞字串
     */
    public void setEndInterjection(String interjection) {
        this.mEndInterjection = interjection;
    }

    public String getHeadInterjection() {
        return mHeadInterjection;
    }

    public String getEndInterjection() {
        return mEndInterjection;
    }

    /**
     * Listeners receive every event forwarded by mVoiceEventListener from the next callback on.
     */
    public boolean registerListener(VoiceEventListener listener) {
        synchronized (mListenerSet) {
            return mListenerSet.add(listener);
        }
    }

    public boolean unregisterListener(VoiceEventListener listener) {
        synchronized (mListenerSet) {
            return mListenerSet.remove(listener);
        }
    }

    /**
     * Example: once a build for {"hi", "bye"} has been reported without error, a later call whose
     * getAllCmdSet() equals {"bye", "hi"} skips the API, and listeners get onGrammarState(false,
     * "ok") at once. If either set is null, the earlier build failed or has not been confirmed, or
     * the sets differ, the grammar is built again.
     */
    public void createGrammar(SimpleBnfData simpleBnfData) {
        Debug.logD(TAG, "createGrammar");
        Debug.logD(TAG, "createGrammar.grammar=" + simpleBnfData.grammar);
        Debug.logD(TAG, "createGrammar.content=" + simpleBnfData.body);

        Debug.logD(TAG, "createGrammar.mIsLatestCommandOk=" + mIsLatestCommandOk);
        Debug.logD(TAG, "createGrammar.mLatestCommandSet=" + mLatestCommandSet);
        Debug.logD(TAG, "createGrammar.simpleBnfData.getAllCmdSet()=" + simpleBnfData.getAllCmdSet());
        // Runs only for the log line, and is guarded so equals is never called on a null set.
        if (mLatestCommandSet != null && simpleBnfData.getAllCmdSet() != null) {
            Debug.logD(TAG, "createGrammar.mLatestCommandSet.equals(simpleBnfData.getAllCmdSet())=" + mLatestCommandSet.equals(simpleBnfData.getAllCmdSet()));
        }

        if (!(mIsLatestCommandOk && mLatestCommandSet != null
                && simpleBnfData.getAllCmdSet() != null
                && mLatestCommandSet.equals(simpleBnfData.getAllCmdSet()))) {

            Debug.logD(TAG, "createGrammar: create new grammar");
            // Cleared before the API call, so a repeat request made before onGrammarState arrives
            // rebuilds again instead of trusting an unconfirmed set.
            mIsLatestCommandOk = false;
            mLatestCommandSet = simpleBnfData.getAllCmdSet();
            // mIsLatestCommandOk turns true again only when onGrammarState reports this build
            // without error.
            mNuwaRobotAPI.createCrammer(simpleBnfData.grammar, simpleBnfData.body);

        } else {
            // Calls the internal listener directly, so registered listeners see the same success
            // event as after a real build, and the ok flag stays true.
            mVoiceEventListener.onGrammarState(false, "ok");
            Debug.logD(TAG, "createGrammar: same grammar, skip creating it again");
        }
    }

    /**
     * 取得最後一次建立的文法指令,如果沒有則回傳null
     *
     * @return 文法指令集合
     */
    public Set<String> getLatestCommandSet() {
        if (mLatestCommandSet != null) {
            // Returns a new HashSet so callers cannot change the set that createGrammar compares
            // against.
            return new HashSet<>(mLatestCommandSet);
        } else {
            return null;
        }
    }

    /**
     * 等待喚醒動作
     *
     * @param async 是否非同步
     */
    public void startWakeUp(boolean async) {
        Debug.logD(TAG, "startWakeUp");
        // Like every pass-through below, this does nothing when init() has not run or release()
        // has cleared the API reference.
        if (mNuwaRobotAPI != null) {
            mNuwaRobotAPI.startWakeUp(async);
        }
    }

    public void startWakeUpToCommand() {
        Debug.logD(TAG, "startWakeUpToCommand");
        if (mNuwaRobotAPI != null) {
            mNuwaRobotAPI.startWakeUpToCommand();
        }
    }

    /**
     * 開始語音轉文字
     */
    public void startSpeech2Text() {
        Debug.logD(TAG, "startSpeech2Text");
        if (mNuwaRobotAPI != null) {
            mNuwaRobotAPI.startSpeech2Text(false);
        }
    }

    /**
     * 開始語音辨識
     */
    public void startRecognize() {
        Debug.logD(TAG, "startRecognize");
        if (mNuwaRobotAPI != null) {
            mNuwaRobotAPI.startRecognize(false);
        }
    }

    public void startMixUnderstand() {
        Debug.logD(TAG, "startMixUnderstand");
        if (mNuwaRobotAPI != null) {
            mNuwaRobotAPI.startMixUnderstand();
        }
    }

    public void startLocalCommand() {
        Debug.logD(TAG, "startLocalCommand");
        if (mNuwaRobotAPI != null) {
            mNuwaRobotAPI.startLocalCommand();
        }
    }

    /**
     * 開始說話
     *
     * @param tts String
     */
    public void startTTS(String tts) {
        Debug.logD(TAG, "startTTS: " + tts);
        if (mNuwaRobotAPI != null) {
            mNuwaRobotAPI.startTTS(tts);
        }
    }

    /**
     * 終止聆聽
     */
    public void stopListen() {
        Debug.logD(TAG, "stopListen");
        if (mNuwaRobotAPI != null) {
            mNuwaRobotAPI.stopListen();
        }
    }

    /**
     * 終止說話
     */
    public void stopTTS() {
        Debug.logD(TAG, "stopTTS");
        if (mNuwaRobotAPI != null) {
            mNuwaRobotAPI.stopTTS();
        }
    }

    /**
     * pause TTS
     */
    public void pauseTTS() {
        Debug.logD(TAG, "pauseTTS");
        if (mNuwaRobotAPI != null) {
            mNuwaRobotAPI.pauseTTS();
        }
    }

    /**
     * resume TTS
     */
    public void resumeTTS() {
        Debug.logD(TAG, "resumeTTS");
        if (mNuwaRobotAPI != null) {
            mNuwaRobotAPI.resumeTTS();
        }
    }

    /**
     * The only listener this class registers with the API. Each callback logs, then forwards the
     * same arguments to a snapshot of the registered listeners, outside the set's lock, so a
     * listener may unregister itself during the call. As a field initialiser it exists from
     * construction, before init() registers it.
     */
    private VoiceEventListener mVoiceEventListener = new VoiceEventListener() {
        @Override
        public void onWakeup(boolean isError, String score, float direction) {
            Debug.logD(TAG, "onWakeup: " + isError + ", " + score + ", " + direction);

            Object[] list = collectListener();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    ((VoiceEventListener) list[i]).onWakeup(isError, score, direction);
                }
            }
        }

        @Override
        public void onTTSComplete(boolean isError) {
            Debug.logD(TAG, "onTTSComplete: " + isError);

            Object[] list = collectListener();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    ((VoiceEventListener) list[i]).onTTSComplete(isError);
                }
            }
        }

        @Override
        public void onSpeechState(ListenType type, SpeechState state) {
            Debug.logD(TAG, "onSpeechState: " + state);

            Object[] list = collectListener();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    ((VoiceEventListener) list[i]).onSpeechState(type, state);
                }
            }
        }

        @Override
        public void onSpeechRecognizeComplete(boolean isError, ResultType type, String json) {
            Debug.logD(TAG, "onSpeechRecognizeComplete: " + isError + ", " + json);

            Object[] list = collectListener();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    ((VoiceEventListener) list[i]).onSpeechRecognizeComplete(isError, type, json);
                }
            }
        }

        @Override
        public void onSpeech2TextComplete(boolean isError, String json) {
            Debug.logD(TAG, "onSpeech2TextComplete: " + isError + ", " + json);

            Object[] list = collectListener();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    ((VoiceEventListener) list[i]).onSpeech2TextComplete(isError, json);
                }
            }
        }

        @Override
        public void onMixUnderstandComplete(boolean isError, ResultType type, String json) {
            Debug.logD(TAG, "onMixUnderstandComplete: " + isError + ", " + json);

            Object[] list = collectListener();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    ((VoiceEventListener) list[i]).onMixUnderstandComplete(isError, type, json);
                }
            }
        }

        @Override
        public void onGrammarState(boolean isError, String info) {
            Debug.logD(TAG, "onGrammarState: " + isError + ", " + info);
            // The outcome is recorded before forwarding, so a listener that calls createGrammar()
            // while handling this event already sees the updated state.
            mIsLatestCommandOk = !isError;

            Object[] list = collectListener();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    ((VoiceEventListener) list[i]).onGrammarState(isError, info);
                }
            }
        }

        @Override
        public void onSpeakState(SpeakType type, SpeakState state) {
            Debug.logD(TAG, "onSpeakState: " + type + ", " + state);

            Object[] list = collectListener();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    ((VoiceEventListener) list[i]).onSpeakState(type, state);
                }
            }
        }

        @Override
        public void onListenVolumeChanged(ListenType curType, int volume) {
            Debug.logD(TAG, "onListenVolumeChanged: " + curType + ", " + volume);

            Object[] list = collectListener();
            if (list != null) {
                for (int i = 0; i < list.length; i++) {
                    ((VoiceEventListener) list[i]).onListenVolumeChanged(curType, volume);
                }
            }
        }
    };

    /**
     * 在搜集之前去lock住監聽器的集合,杜絕瞬間集合操作(註冊/取消註冊)帶來的多執行續問題
     *
     * @return null代表沒有監聽者,不須觸發更新
     */
    private Object[] collectListener() {
        synchronized (mListenerSet) {
            Object[] list = null;
            if (mListenerSet.size() > 0) {
                // toArray copies the members, so forwarding loops are not affected by register or
                // unregister calls made during them.
                list = mListenerSet.toArray();
            }
            return list;
        }
    }
}
