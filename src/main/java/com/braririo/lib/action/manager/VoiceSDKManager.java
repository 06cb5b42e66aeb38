/*
 * Holds one process-wide VoiceSDK for the voice service and lets many clients share its callbacks.
 * The constructor lists engine class names. If the voice service package is installed, init
 * creates the SDK, hands it this class's listen, text and speak callbacks, and registers. When the
 * connection comes up, onConnected adds every listed engine by name. Speak events are relayed to
 * each client callback added with addSpeakCallBack, while listen and text events are only logged
 * here. release unregisters, so a later init can build a new SDK.
 */
package com.braririo.lib.action.manager;

import android.content.Context;

import com.braririo.lib.action.util.PackageChecker;
import com.braririo.lib.voice.interfaces.VoiceEnum;
import com.braririo.service.voice.sdk.VoiceSDK;
import com.braririo.service.voice.sdk.callback.VoiceConnectCallBack;
import com.braririo.service.voice.sdk.callback.VoiceListenCallBack;
import com.braririo.service.voice.sdk.callback.VoiceSpeakCallBack;
import com.braririo.service.voice.sdk.callback.VoiceTextCallBack;
import com.braririo.utils.Debug;

import java.util.ArrayList;
import java.util.HashSet;

public class VoiceSDKManager {
    private static final String TAG = "VoiceSDKManager";

    /**
     * Created when the class loads, so the engine lists are filled before any init.
     */
    private static final VoiceSDKManager ourInstance = new VoiceSDKManager();

    /**
     * Changed only inside the synchronized init and release; it stays false when the voice service
     * is absent, so release then only logs.
     */
    private volatile boolean mIsInit = false;
    /**
     * Null until the first successful init; release does not clear it, so getVoiceSDK still
     * returns the unregistered instance afterwards.
     */
    private VoiceSDK mVoiceSDK;
    /**
     * Fully qualified engine class names, passed to the SDK in list order on each connection.
     */
    private ArrayList<String> mListenEngineList = new ArrayList<>();
    private ArrayList<String> mTextEngineList = new ArrayList<>();
    private ArrayList<String> mSpeakEngineList = new ArrayList<>();

    /**
     * Client callback sets; each set is also the lock for its own add, remove and collect methods,
     * and the sets are kept across release.
     */
    private HashSet<VoiceListenCallBack> mListenCBSet = new HashSet<>();
    private HashSet<VoiceTextCallBack> mTextCBSet = new HashSet<>();
    private HashSet<VoiceSpeakCallBack> mSpeakCBSet = new HashSet<>();

    /**
     * Engines are added on every onConnected, so a reconnect adds the same names again.
     */
    private VoiceConnectCallBack mConnectCallback = new VoiceConnectCallBack() {
        @Override
        public void onConnected() {
            Debug.logD(TAG, "++ onConnected");
            for (String engineName : mListenEngineList) {
                mVoiceSDK.addListenEngine(engineName, null);
            }

            for (String engineName : mTextEngineList) {
                mVoiceSDK.addTextEngine(engineName, null);
            }

            for (String engineName : mSpeakEngineList) {
                mVoiceSDK.addSpeakEngine(engineName, null);
            }
            Debug.logD(TAG, "-- onConnected");

        }

        @Override
        public void onDisconnected() {
            Debug.logD(TAG, "onDisconnected");
        }
    };

    /**
     * Listen and text events are only logged; clients added with addListenCallBack or
     * addTextCallBack receive nothing from these two callbacks.
     */
    private VoiceListenCallBack mListenCallBack = new VoiceListenCallBack() {
        @Override
        public void onStateChanged(String uuId, VoiceEnum.ListenState listenState) {
            Debug.logD(TAG, "onStateChanged: " + uuId + ", " + listenState);

        }

        @Override
        public void onResult(String uuId, VoiceEnum.ListenType listenType, String result) {
            Debug.logD(TAG, "onResult: " + uuId + ", " + listenType + ", " + result);
        }

        @Override
        public void onError(String uuId, String error) {
            Debug.logD(TAG, "onError: " + uuId + ", " + error);
        }

        @Override
        public void onCompleted(String uuId) {
            Debug.logD(TAG, "onCompleted: " + uuId);

        }

        @Override
        public void onEvent(String listenEngine, String eventType, String eventData) {
            Debug.logD(TAG, "onEvent " + listenEngine + ", " + eventType + ", " + eventData);

        }

        @Override
        public void onCancel() {
            Debug.logD(TAG, "onCancel");
        }
    };

    private VoiceTextCallBack mTextCallBack = new VoiceTextCallBack() {
        @Override
        public void onStateChanged(String uuId, VoiceEnum.TextState textState) {
            Debug.logD(TAG, "onStateChanged: " + uuId + ", " + textState);

        }

        @Override
        public void onResult(String uuId, VoiceEnum.TextType textType, String result) {
            Debug.logD(TAG, "onResult: " + uuId + ", " + textType + ", " + result);

        }

        @Override
        public void onError(String uuId, String error) {
            Debug.logD(TAG, "onError: " + uuId + ", " + error);

        }

        @Override
        public void onCompleted(String uuId) {
            Debug.logD(TAG, "onCompleted: " + uuId);

        }

        @Override
        public void onEvent(String textEngine, String eventType, String eventData) {
            Debug.logD(TAG, "onEvent " + textEngine + ", " + eventType + ", " + eventData);

        }

        @Override
        public void onCancel() {
            Debug.logD(TAG, "onCancel");

        }
    };

    /**
     * Each event takes a snapshot array under the set's lock and calls clients outside it. A
     * client may therefore add or remove callbacks inside its handler without disturbing the loop,
     * and such a change applies from the next event. Order among clients follows HashSet iteration
     * and is not fixed.
     */
    private VoiceSpeakCallBack mSpeakCallBack = new VoiceSpeakCallBack() {
        @Override
        public void onStateChanged(String uuId, VoiceEnum.SpeakState speakState) {
            Debug.logD(TAG, "onStateChanged: " + uuId + ", " + speakState);
            // A null snapshot means no client is registered, so the event goes no further.
            VoiceSpeakCallBack[] callbackList = collectSpeakCallback();
            if (callbackList != null) {
                for (int i = 0; i < callbackList.length; i++) {
                    callbackList[i].onStateChanged(uuId, speakState);
                }
            }
        }

        @Override
        public void onResult(String uuId, VoiceEnum.SpeakType speakType, String result) {
            Debug.logD(TAG, "onResult: " + uuId + ", " + speakType + ", " + result);
            VoiceSpeakCallBack[] callbackList = collectSpeakCallback();
            if (callbackList != null) {
                for (int i = 0; i < callbackList.length; i++) {
                    callbackList[i].onResult(uuId, speakType, result);
                }
            }
        }

        @Override
        public void onError(String uuId, String error) {
            Debug.logD(TAG, "onError: " + uuId + ", " + error);
            VoiceSpeakCallBack[] callbackList = collectSpeakCallback();
            if (callbackList != null) {
                for (int i = 0; i < callbackList.length; i++) {
                    callbackList[i].onError(uuId, error);
                }
            }
        }

        @Override
        public void onCompleted(String uuId) {
            Debug.logD(TAG, "onCompleted: " + uuId);
            VoiceSpeakCallBack[] callbackList = collectSpeakCallback();
            if (callbackList != null) {
                for (int i = 0; i < callbackList.length; i++) {
                    callbackList[i].onCompleted(uuId);
                }
            }
        }

        @Override
        public void onEvent(String speakEngine, String eventType, String eventData) {
            Debug.logD(TAG, "onEvent " + speakEngine + ", " + eventType + ", " + eventData);
            VoiceSpeakCallBack[] callbackList = collectSpeakCallback();
            if (callbackList != null) {
                for (int i = 0; i < callbackList.length; i++) {
                    callbackList[i].onEvent(speakEngine, eventType, eventData);
                }
            }
        }

        @Override
        public void onCancel() {
            Debug.logD(TAG, "onCancel");
            VoiceSpeakCallBack[] callbackList = collectSpeakCallback();
            if (callbackList != null) {
                for (int i = 0; i < callbackList.length; i++) {
                    callbackList[i].onCancel();
                }
            }
        }
    };

    public static VoiceSDKManager getInstance() {
        return ourInstance;
    }

    private VoiceSDKManager() {
        // Listen
        mListenEngineList.add("com.braririo.lib.voice.ifly.engine.IFlyIvwEngine");
        mListenEngineList.add("com.braririo.lib.voice.ifly.engine.IFlyAsrEngine");
        mListenEngineList.add("com.braririo.lib.voice.ifly.engine.IFlyLocalAsrEngine");
        mListenEngineList.add("com.braririo.lib.voice.ifly.engine.IFlyMixEngine");
        mListenEngineList.add("com.braririo.lib.voice.mi.engine.MiAsrEngine");
        mListenEngineList.add("com.braririo.lib.voice.mi.engine.MiMixEngine");
        mListenEngineList.add("com.braririo.lib.voice.cyberon.engine.CyberonIvwEngine");

        // TEXT
        mTextEngineList.add("com.braririo.lib.voice.mi.engine.MiNlpEngine");

        // Speak
        mSpeakEngineList.add("com.braririo.lib.voice.sino.engine.SinoTtsEngine");
        mSpeakEngineList.add("com.braririo.lib.voice.mi.engine.MiTtsEngine");
    }

    /**
     * Synchronized with release, so two threads cannot both create an SDK. A second init while
     * initialised only logs, and the first call's context stays in use.
     */
    public synchronized VoiceSDKManager init(Context context) {
        if (PackageChecker.isInstalled(context, "com.braririo.service.voice")) {
            if (!mIsInit) {
                // mVoiceSDK is assigned before register hands over mConnectCallback, because
                // onConnected calls methods on it.
                mVoiceSDK = new VoiceSDK(context);
                mVoiceSDK.setListenCallBack(mListenCallBack);
                mVoiceSDK.setTextCallBack(mTextCallBack);
                mVoiceSDK.setSpeakCallBack(mSpeakCallBack);
                mVoiceSDK.register(mConnectCallback);
                mIsInit = true;
            } else {
                Debug.logE(TAG, "VoiceSDKManager already initial");
            }
        } else {
            Debug.logE(TAG, "VoiceService is not installed.");
        }

        return this;
    }

    /**
     * mIsInit is lowered before unregister is called, so the next init builds a fresh VoiceSDK.
     */
    public synchronized void release() {
        if (mIsInit) {
            mIsInit = false;
            mVoiceSDK.unregister();
        } else {
            Debug.logE(TAG, "VoiceSDKManager not initial");
        }
    }

    public VoiceSDK getVoiceSDK() {
        return mVoiceSDK;
    }

    /**
     * The HashSet ignores a callback that is already added. Add and remove lock the set, as the
     * collect methods do.
     */
    public void addListenCallBack(VoiceListenCallBack callBack) {
        synchronized (mListenCBSet) {
            mListenCBSet.add(callBack);
        }
    }

    public void removeListenCallBack(VoiceListenCallBack callBack) {
        synchronized (mListenCBSet) {
            mListenCBSet.remove(callBack);
        }
    }

    public void addTextCallBack(VoiceTextCallBack callBack) {
        synchronized (mTextCBSet) {
            mTextCBSet.add(callBack);
        }
    }

    public void removeTextCallBack(VoiceTextCallBack callBack) {
        synchronized (mTextCBSet) {
            mTextCBSet.remove(callBack);
        }
    }

    public void addSpeakCallBack(VoiceSpeakCallBack callBack) {
        synchronized (mSpeakCBSet) {
            mSpeakCBSet.add(callBack);
        }
    }

    public void removeSpeakCallBack(VoiceSpeakCallBack callBack) {
        synchronized (mSpeakCBSet) {
            mSpeakCBSet.remove(callBack);
        }
    }

    /**
     * Returns null rather than an empty array when no callback is registered, so callers must
     * check for null; the array is a copy taken under the set's lock.
     */
    private VoiceListenCallBack[] collectListenCallback() {
        synchronized (mListenCBSet) {
            VoiceListenCallBack[] array = null;
            if (mListenCBSet.size() > 0) {
                array = mListenCBSet.toArray(new VoiceListenCallBack[0]);
            }
            return array;
        }
    }

    private VoiceTextCallBack[] collectTextCallback() {
        synchronized (mTextCBSet) {
            VoiceTextCallBack[] array = null;
            if (mTextCBSet.size() > 0) {
                array = mTextCBSet.toArray(new VoiceTextCallBack[0]);
            }
            return array;
        }
    }

    private VoiceSpeakCallBack[] collectSpeakCallback() {
        synchronized (mSpeakCBSet) {
            VoiceSpeakCallBack[] array = null;
            if (mSpeakCBSet.size() > 0) {
                array = mSpeakCBSet.toArray(new VoiceSpeakCallBack[0]);
            }
            return array;
        }
    }

}
