package com.braririo.service.agent;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

import com.braririo.service.IClientId;
import com.braririo.utils.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * <b>機器人服務的API。</b><br/>
 */
@SuppressWarnings("ALL")
public final class NuwaRobotAPI extends BaseAgent {
    /**
     * Shared log tag, used by instance code and by the static helpers buildScript and
     * SpeakStringfilter_TW.result alike.
     */
    final static String TAG = "xxx_KiwiAgent";

    /**
     * Counts constructed instances that have not yet been released: each constructor increments it
     * and deinit decrements it, so Script.deinit and clearing gRobot happen only when the count
     * returns to zero.
     */
    static int mRef = 0;
    /**
     * Holds the most recently constructed instance, not the first; each constructor overwrites it,
     * and ttsPlayAsync speaks through it rather than through the receiving object.
     */
    static NuwaRobotAPI gRobot;


    /**
     * @return 取得API版本
     */
    public static String getVersion() {
        return "1.0.0.34";
    }

    /**
     * API物件
     */
    public static NuwaRobotAPI getInst() {
        // Returns null before any construction or after the last release has run deinit;
        // buildScript checks for that case before using the instance.
        return gRobot;
    }

    /**
     * 移動用Handler
     */
    MyMoveHandler mMoveHandler;
    /**
     * 移動用背景執行緒
     */
    HandlerThread mMoveWorker;
    /**
     * 接收AIDL事件用執行緒
     */
    HandlerThread mReceiveAIDLWorker;
    /**
     * 接收AIDL事件用Handler
     */
    Handler mReceiveAIDLHandler;
    /**
     * 發送AIDL事件用執行緒
     */
    BkWorker mSendAIDLWorker;
    /**
     * 發送AIDL事件用Handler
     */
    Handler mSendAIDLHandler;

    /**
     * 點擊判定時間(毫秒)
     */
    public static int ON_TAP_TIMEOUT = 150;
    /**
     * 長按判定時間(毫秒)
     */
    public static int ON_LONG_PRESS_TIMEOUT = 1000;

    /**
     * 觸摸訊息代號
     */
    private static final int DOWN = 1;
    /**
     * 觸摸訊息代號
     */
    private static final int UP = 2;
    /**
     * 觸摸訊息代號:點擊
     */
    private static final int TAP = 3;
    /**
     * 觸摸訊息代號:長按
     */
    private static final int LONG_PRESS = 4;
    /**
     * 觸摸手勢判定,這裡簡單封裝一下
     */
    TouchHandler mTouchHandler1, mTouchHandler2, mTouchHandler3, mTouchHandler4;

    /**
     * @param context
     * @param mClientId
     */
    public NuwaRobotAPI(Context context, IClientId mClientId) {
        // Field initialisers run after super() returns, so mUserCallback is already non-null when
        // it is handed to setCallback below. Events that arrive before init has created the
        // receive worker find mReceiveAIDLHandler null and are dropped by internalHandleEvent.
        super(context, mClientId);
        setCallback(mUserCallback);
        init();
        // Published only after init, so getInst never returns an instance whose worker handlers
        // are still null.
        gRobot = this;
        mRef++;
    }

    /**
     * @param context
     * @param mClientId
     * @param nuwaCloudClientId 雲端服務的client id
     * @param nuwaCloudAppId    雲端服務的app id
     */
    public NuwaRobotAPI(Context context, IClientId mClientId, String nuwaCloudClientId, String nuwaCloudAppId) {
        // Same setup as the two-argument constructor, plus the cloud ids for the base class and a
        // lifecycle hook on the application.
        super(context, mClientId, nuwaCloudClientId, nuwaCloudAppId);
        setCallback(mUserCallback);
        init();
        monitorActivityLifecycle();
        gRobot = this;
        mRef++;
    }

    /**
     * 可以做一些簡單的hook式監聽,無需對用存續期進行處理
     */
    public void monitorActivityLifecycle() {
        // When the application context is not an Application instance, nothing is registered;
        // otherwise every lifecycle callback below only writes the activity's simple class name to
        // the log. Each call registers one more callback object.
        Context appCtx = mCx.getApplicationContext();
        if (appCtx instanceof Application) {
            Application app = (Application) appCtx;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityStopped(Activity activity) {
                    Log.d(TAG, "hook: onActivityStopped:" + activity.getClass().getSimpleName());
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    Log.d(TAG, "hook: onActivityStarted:" + activity.getClass().getSimpleName());
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    Log.d(TAG, "hook: onActivitySaveInstanceState:" + activity.getClass().getSimpleName());
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    Log.d(TAG, "hook: onActivityResumed:" + activity.getClass().getSimpleName());
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    Log.d(TAG, "hook: onActivityPaused:" + activity.getClass().getSimpleName());
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    Log.d(TAG, "hook: onActivityDestroyed:" + activity.getClass().getSimpleName());
                }

                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    Log.d(TAG, "hook: onActivityCreated:" + activity.getClass().getSimpleName());
                }
            });
        }
    }

    /**
     * 解除繫結，釋放所有資源
     */
    @Override
    public void release() {
        // Order matters: the base connection is released first, then the three worker threads are
        // stopped, and only then is the instance count decremented, so Script.deinit runs after no
        // more events can be posted here.
        Log.d(TAG, "+release");
        super.release();
        releaseHandler();
        deinit();
        Log.d(TAG, "-release");
    }

    /**
     * 初始化
     */
    synchronized void init() {
        // Synchronized and guarded per worker, so a second call creates no extra threads. The
        // BkWorker creates its handler on its own thread after start, so the caller polls every
        // 100 ms until getHandler returns non-null; every send command depends on mSendAIDLHandler
        // being set.
        if (mSendAIDLWorker == null) {
            mSendAIDLWorker = new BkWorker(TAG + "_send_worker");
            mSendAIDLWorker.start();
            while ((mSendAIDLHandler = mSendAIDLWorker.getHandler()) == null) {
                Log.d(TAG, TAG + "_worker wait sleep(100)");
                SystemClock.sleep(100);
            }
        }
        if (mReceiveAIDLWorker == null) {
            // HandlerThread.getLooper blocks until the thread's looper exists, so unlike the send
            // worker no polling loop is needed here.
            mReceiveAIDLWorker = new HandlerThread(TAG + "_receive_worker");
            mReceiveAIDLWorker.start();
            mReceiveAIDLHandler =
                    new Handler(mReceiveAIDLWorker.getLooper());
        }
        if (mMoveWorker == null) {
            mMoveWorker = new HandlerThread(TAG + "_move_worker");
            mMoveWorker.start();
            mMoveHandler =
                    new MyMoveHandler(mMoveWorker.getLooper());
        }
        // All four touch detectors share the move thread's looper, so their delayed long-press
        // messages run on that thread; they are recreated on every init call.
        mTouchHandler1
                = new TouchHandler(1, mMoveHandler);
        mTouchHandler2
                = new TouchHandler(2, mMoveHandler);
        mTouchHandler3
                = new TouchHandler(3, mMoveHandler);
        mTouchHandler4
                = new TouchHandler(4, mMoveHandler);
    }

    /**
     * 反初始化
     */
    synchronized void deinit() {
        // Only the release that brings the count to zero tears down the shared Script state and
        // clears the static instance.
        mRef--;
        if (mRef == 0) {
            Script.deinit();
            gRobot = null;
        }
    }

    /**
     * 釋放Hanlder
     */
    void releaseHandler() {
        // After this runs the handler fields are null: internalHandleEvent then drops incoming
        // events and parseList returns early, while methods that post to mSendAIDLHandler must not
        // be called any more.
        if (mSendAIDLWorker != null) {
            mSendAIDLWorker.exit();
            mSendAIDLWorker = null;
            mSendAIDLHandler = null;
        }
        if (mReceiveAIDLWorker != null) {
            // quit stops the looper and removeCallbacksAndMessages(null) discards anything still
            // queued for that handler, so no late event handling runs after release.
            mReceiveAIDLWorker.quit();
            mReceiveAIDLWorker.interrupt();
            mReceiveAIDLHandler.removeCallbacksAndMessages(null);
            mReceiveAIDLWorker = null;
            mReceiveAIDLHandler = null;
        }
        if (mMoveWorker != null) {
            mMoveWorker.quit();
            mMoveWorker.interrupt();
            mMoveHandler.removeCallbacksAndMessages(null);
            mMoveWorker = null;
            mMoveHandler = null;
        }
    }

    /**
     * 等待池
     */
    Map<String, ArrayList<CountDownLatch>> mWaitPools = new HashMap<String, ArrayList<CountDownLatch>>();
    /**
     * 等待池同步鎖
     */
    Object _lock = new Object();

    /**
     * 通知等待池
     *
     * @param key 等待池id
     */
    void notifyWaitPools(String key) {
        // Counts down and removes every latch registered under the key, releasing all threads
        // blocked in sync helpers started from the thread with that key. An unknown key does
        // nothing; the whole pass holds _lock.
        synchronized (_lock) {
            Log.d("xxx_CDL", "notifyPools:" + key);
            if (mWaitPools.containsKey(key)) {
                ArrayList<CountDownLatch> wts = mWaitPools.get(key);
                Iterator<CountDownLatch> it = wts.iterator();
                while (it.hasNext()) {
                    CountDownLatch cdl = it.next();
                    Log.d("xxx_CDL", "countDown >>> " + cdl);
                    cdl.countDown();
                    it.remove();
                }
            }
        }
    }

    /**
     * 清理等待池
     *
     * @param key 等待池id
     */
    void cleanUnusedWaitPools(String key) {
        // Removes only latches that have already reached zero, leaving waits that are still
        // pending in place; an unknown key does nothing.
        Log.d("xxx_CDL", "cleanUnusedWaitPools:" + key);
        if (mWaitPools.containsKey(key)) {
            ArrayList<CountDownLatch> wts = mWaitPools.get(key);
            Iterator<CountDownLatch> it = wts.iterator();
            while (it.hasNext()) {
                CountDownLatch cdl = it.next();
                Log.d("xxx_CDL", "cdl >>> " + cdl);
                if (cdl.getCount() == 0) {
                    it.remove();
                }
            }
        }
    }

    /**
     * 新增一個等待點
     *
     * @param cdl
     */
    void addCDL(CountDownLatch cdl) {
        // 以執行緒名稱與id作為等待池id
        String key = Thread.currentThread().getName() + ":" + Thread.currentThread().getId();
        // The key is the calling thread's name and id, for example "main:1", so latches group by
        // the thread that will block on them. Each sync helper calls this before sending its
        // command, which lets notifyWaitPools release that thread's waits.
        Log.d("xxx_CDL", "addCDL:" + cdl + " in \"" + key + "\"");
        // Latches are only appended here; ones that count down normally stay in the list until
        // cleanUnusedWaitPools or notifyWaitPools removes them.
        if (mWaitPools.containsKey(key)) {
            ArrayList<CountDownLatch> wts = mWaitPools.get(key);
            wts.add(cdl);
        } else {
            ArrayList<CountDownLatch> wts = new ArrayList<CountDownLatch>();
            wts.add(cdl);
            mWaitPools.put(key, wts);
        }
    }

    /**
     * 是否在UI 執行緒
     *
     * @return
     */
    public boolean inUIthread() {
        // True only on the thread that owns the main looper; the receive and send workers both
        // return false.
        return Thread.currentThread() == Looper.getMainLooper().getThread();
    }

    /**
     * 回報機器人服務是否初始化成功,必須確認服務准好後,才允許操作機器人
     *
     * @return
     */
    public boolean isKiWiServiceReady() {
        // Set when the service reports "service active", cleared on "service idle" and immediately
        // in handleServiceCrash; recovery alone does not set it again.
        return bInitReady;
    }

    /**
     * 通知機器人服務已啟動,若已啟動則立即通知,如需判斷是否可操作機器人,請呼叫isKiWiServiceReady()
     *
     * @param cb
     */
    public void notifyKiWiServiceReady(Runnable cb) {
        // A null cb is ignored. When the service is already ready, cb is posted to the send worker
        // rather than run on the caller thread. Otherwise it takes the single ready slot,
        // replacing any earlier one, and onWikiServiceStart runs it once on the receive worker and
        // clears the slot.
        if (cb != null) {
            // bInitReady is read without a lock, so readiness set by the receive worker just now
            // may still route cb into the slot, where it waits for the next active event.
            if (bInitReady) {
                mSendAIDLHandler.post(cb);
            } else {
                mNotifyServiceReady = cb;
            }
        }
    }

    /**
     * 通知機器人服務已當掉,當服務異常時,將不能操作機器人,如要得知機器人是否可以操作,請呼叫isKiWiServiceReady()
     *
     * @param cb
     */
    public void notifyKiWiServiceCrash(Runnable cb) {
        // Unlike the ready callback, the crash callback is kept and run on every crash; a null cb
        // leaves the current one in place.
        if (cb != null) {
            mNotifyServiceCrash = cb;
        }
    }

    /**
     * 通知機器人服務已恢復,如要得知機器人是否可以操作,請呼叫isKiWiServiceReady()
     *
     * @param cb
     */
    public void notifyKiWiServiceRecovery(Runnable cb) {
        // Kept after use and run on every recovery, on the send worker; a null cb leaves the
        // current one in place.
        if (cb != null) {
            mNotifyServiceRecovery = cb;
        }
    }

    /**
     * 註冊機器人事件的通知,只能註冊一個Listener
     *
     * @param listener
     * @return old listener
     */
    public RobotEventListener registerRobotEventListener(RobotEventListener listener) {
        // Swaps the primary listener slot and returns the previous occupant; passing null clears
        // the slot. Every dispatch method checks for null before calling.
        RobotEventListener old = mRobotEventListener;
        mRobotEventListener = listener;
        return old;
    }

    /**
     * 註冊語音事件的通知,只能註冊一個Listener
     *
     * @param listener
     * @return old listener
     */
    public VoiceEventListener registerVoiceEventListener(VoiceEventListener listener) {
        VoiceEventListener old = mVoiceEventListener;
        mVoiceEventListener = listener;
        return old;
    }

    /**
     * 額外註冊機器人事件的通知,只能註冊一個Listener
     *
     * @param exlistener
     * @return old exlistener
     */
    public RobotEventListener extraRobotEventListener(RobotEventListener exlistener) {
        // The Ex slot is a second, independent listener; each dispatch in this class notifies it
        // before the primary listener.
        RobotEventListener old = mRobotEventListenerEx;
        mRobotEventListenerEx = exlistener;
        return old;
    }

    /**
     * 額外註冊語音事件的通知,只能註冊一個Listener
     *
     * @param exlistener
     * @return old exlistener
     */
    public VoiceEventListener extraVoiceEventListener(VoiceEventListener exlistener) {
        VoiceEventListener old = mVoiceEventListenerEx;
        mVoiceEventListenerEx = exlistener;
        return old;
    }

    /**
     * 內部用
     *
     * @param listener
     */
    void registerActivityResultListener(ActivityResultListener listener) {
        // Single slot used by send2User; a later call replaces the earlier listener, and null
        // disables forwarding.
        mActivityResultListener = listener;
    }

    RobotEventListener mRobotEventListener;
    RobotEventListener mRobotEventListenerEx;

    VoiceEventListener mVoiceEventListener;
    VoiceEventListener mVoiceEventListenerEx;
    ActivityResultListener mActivityResultListener;

    @Override
    protected void send2User(int requestCode, int resultCode, Intent data) {
        // Activity results from the base class are dropped when no result listener is registered.
        if (mActivityResultListener != null) {
            mActivityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    //內部系統也會傳資料進來
    Callback mUserCallback = new Callback() {
        // Every event from the service, including internal ones, enters here on the base class's
        // delivery thread and is handed straight to internalHandleEvent.
        @Override
        public void handleEvent(String[] tv, byte[] data) {
            internalHandleEvent(tv, data);
        }
    };

    /**
     * 將進來的資料打向worker
     *
     * @param tv
     * @param data
     */
    private void internalHandleEvent(String[] tv, byte[] data) {
        // A null receive handler means init has not run yet or release has run, so the event is
        // discarded.
        if (mReceiveAIDLHandler == null) {
            Log.d(TAG, "App had call release()!!!");
            return;
        }
        // Posting to the single receive worker keeps events in arrival order and processes them
        // one at a time. The catch keeps a malformed event, such as a missing token or a
        // NumberFormatException, from escaping the Runnable and ending that worker's looper.
        mReceiveAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    _internalHandleEvent(tv, data);
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    Log.d(TAG, ex.getMessage());
                }
            }
        });
    }

    /**
     * 將API內部的資料做處理
     *
     * @param tv
     * @param data
     */
    private void _internalHandleEvent(String[] tv, byte[] data) {
        // tv[0] selects the category and tv[1] the event; later tokens are read by position.
        // Unknown categories or events fall through and do nothing, and a missing token throws an
        // exception that the caller's Runnable catches.
        Log.d(TAG, "internalHandleEvent:" + Arrays.toString(tv));
        if (tv[0].equals("service")) {
            if (tv[1].equals("active")) {
                requestMoitonList();
                onWikiServiceStart();
            } else if (tv[1].equals("idle")) {
                onWikiServiceStop();
            }
        } else if (tv[0].equals("motion")) {
            // The motion name is the third token when present, otherwise the empty string.
            String motion = tv.length >= 3 ? tv[2] : "";
            if (tv[1].equals("motion_complete")) {//正常播放完成
                onCompleteOfMotionPlay(motion);
            } else if (tv[1].equals("motion_playback")) {//回放
                onPlayBackOfMotionPlay(motion);
            } else if (tv[1].equals("motion_error")) {//有例外的播放完成
                // motion_error always reports 9999 through the two-argument overload, which also
                // fails the motion callback and releases a waiting motion sync;
                // motion_playback_error below takes its code from tv[3] and only informs the
                // listeners.
                onErrorOfMotionPlay(9999, motion);
            } else if (tv[1].equals("motion_list")) {//動作列表
                String list = tv.length >= 3 ? tv[2] : null;
                parseList(list);
            } else if (tv[1].equals("play_start")) {//動作開始
                onStartOfMotionPlay(motion);
            } else if (tv[1].equals("play_stop")) {//動作中斷
                onStopOfMotionPlay(motion);
            } else if (tv[1].equals("play_pause")) {//動作暫停
                onPauseOfMotionPlay(motion);
            } else if (tv[1].equals("motion_camera_take_one")) {//拍照
                String value = tv.length >= 4 ? tv[3] : "";
                onCameraOfMotionPlay(motion, value);
            } else if (tv[1].equals("motion_prepare_state_ok")) {//動作資料讀取成功
                // The duration comes from the fourth token; when it is missing or not numeric, the
                // exception ends handling of this event before onPrepareMotion runs.
                float duration = Float.valueOf(tv[3]);
                onPrepareMotion(false, motion, duration);
            } else if (tv[1].equals("motion_prepare_state_fail")) {//動作資料讀取失敗
                onPrepareMotion(true, motion, 0.0f);
            } else if (tv[1].equals("motion_playback_error")) {//播放錯誤
                onErrorOfMotionPlay(Integer.valueOf(tv[3]));
            }
        } else if (tv[0].equals("audio")) {
            if (tv[1].equals("audio_recognize_result")) {
                //語音理解
                if (tv[2].equals("audio_recognize_result_ok")) {
                    // A result counts as success only when tv[2] is exactly the ok string; any
                    // other value is reported as an error with a null result type and tv[3] as the
                    // text.
                    String speech2Txt = tv[3];
                    Log.d(TAG, "(語意理解):" + speech2Txt);
                    onSpeechRecognizeComplete(false, VoiceEventListener.ResultType.RECOGNIZE, speech2Txt);
                } else {
                    String speech2Recognize = tv[3];
                    Log.d(TAG, "(語意理解):" + speech2Recognize);
                    onSpeechRecognizeComplete(true, null, speech2Recognize);
                }
            } else if (tv[1].equals("audio_mix_understand_result")) {
                //混合模式
                if (tv[2].equals("audio_mix_understand_cloud_result_ok")) {
                    // Cloud and local successes map to UNDERSTAND and LOCAL_COMMAND; any other
                    // status counts as an error with type NONE. All three paths go through
                    // onMixUnderstandComplete, which releases askUser and askUser2.
                    String json = tv[3];
                    Log.d(TAG, "mix (cloud):" + json);
                    onMixUnderstandComplete(false, VoiceEventListener.ResultType.UNDERSTAND, json);
                } else if (tv[2].equals("audio_mix_understand_local_result_ok")) {
                    String json = tv[3];
                    Log.d(TAG, "mix (local):" + json);
                    onMixUnderstandComplete(false, VoiceEventListener.ResultType.LOCAL_COMMAND, json);
                } else {
                    String json = tv[3];
                    Log.d(TAG, "mix (fail):" + json);
                    onMixUnderstandComplete(true, VoiceEventListener.ResultType.NONE, json);
                }
            } else if (tv[1].equals("audio_local_command_result")) {
                if (tv[2].equals("audio_local_command_result_ok")) {
                    String json = tv[3];
                    Log.d(TAG, "local:" + json);
                    onMixUnderstandComplete(false, VoiceEventListener.ResultType.LOCAL_COMMAND, json);
                } else {
                    String json = tv[3];
                    Log.d(TAG, "local (fail):" + json);
                    onMixUnderstandComplete(true, VoiceEventListener.ResultType.NONE, json);
                }
            } else if (tv[1].equals("audio_wakeup_result")) {
                // Score and direction are read before the status is checked, so both ok and fail
                // events need at least five tokens; a status other than ok or fail reads them and
                // then does nothing.
                String score = tv[3];
                float direction = Float.valueOf(tv[4]);
                if (tv[2].equals("audio_wakeup_result_ok")) {
                    onWakeup(false, score, direction);
                } else if (tv[2].equals("audio_wakeup_result_fail")) {
                    onWakeup(true, score, direction);
                }
            } else if (tv[1].equals("audio_speech_result")) {
                //語音轉文字
                if (tv[2].equals("audio_speech_result_ok")) {
                    String speech2Txt = tv[3];
                    Log.d(TAG, "(語音轉文字):" + speech2Txt);
                    onSpeech2TextComplete(false, speech2Txt);
                } else if (tv[2].equals("audio_speech_result_fail")) {
                    // A failure without a fourth token reports the text "error"; both outcomes go
                    // through onSpeech2TextComplete, which releases askUser with a prompt.
                    String error = "error";
                    if (tv.length >= 4) {
                        error = tv[3];
                    }
                    onSpeech2TextComplete(true, error);
                }
            } else if (tv[1].equals("audio_speech_asr_status")) {
                String type = tv[2];
                // An unrecognised listen type string stays NONE, while an unrecognised state
                // string in tv[3] produces no callback at all.
                VoiceEventListener.ListenType lt = VoiceEventListener.ListenType.NONE;
                if (type.equals("asr_listen_type_none")) {
                    lt = VoiceEventListener.ListenType.NONE;
                } else if (type.equals("asr_listen_type_wakeup")) {
                    lt = VoiceEventListener.ListenType.WAKE_UP;
                } else if (type.equals("asr_listen_type_understand")) {
                    lt = VoiceEventListener.ListenType.UNDERSTAND;
                } else if (type.equals("asr_listen_type_recognize")) {
                    lt = VoiceEventListener.ListenType.RECOGNIZE;
                } else if (type.equals("asr_listen_type_localcommand")) {
                    lt = VoiceEventListener.ListenType.LOCAL_COMMAND;
                } else if (type.equals("asr_listen_type_mix")) {
                    lt = VoiceEventListener.ListenType.MIX;
                }
                if (tv[3].equals("asr_state_begin_of_speech")) {
                    onSpeechState(lt, VoiceEventListener.SpeechState.BEGIN_OF_SPEECH);
                } else if (tv[3].equals("asr_state_end_of_speech")) {
                    onSpeechState(lt, VoiceEventListener.SpeechState.END_OF_SPEECH);
                } else if (tv[3].equals("asr_state_none")) {
                    onSpeechState(lt, VoiceEventListener.SpeechState.NONE);
                } else if (tv[3].equals("asr_state_start")) {
                    onSpeechState(lt, VoiceEventListener.SpeechState.START);
                }
            } else if (tv[1].equals("audio_asr_volume_change")) {
                // tv[2] is used as an ordinal into ListenType, so "0" selects the first constant;
                // an out-of-range or non-numeric value throws and the event is dropped.
                onListenVolumeChanged(VoiceEventListener.ListenType.values()[Integer.valueOf(tv[2])], Integer.valueOf(tv[3]));
            }
        } else if (tv[0].equals("tts")) {
            if (tv[1].equals("tts_complete")) {
                //說話完成
                if (tv[2].equals("tts_complete_ok")) {
                    Log.d(TAG, "TTS: 說話完畢");
                    // Any status other than the ok string is treated as a failed utterance.
                    onTTSComplete(false);
                } else {
                    Log.d(TAG, "TTS: 有問題，沒有說話");
                    onTTSComplete(true);
                }
            } else if (tv[1].equals("tts_rs_speak_status")) {
                String type = tv[2];
                VoiceEventListener.SpeakType st = VoiceEventListener.SpeakType.NONE;
                if (type.equals("tts_rs_type_none")) {
                    st = VoiceEventListener.SpeakType.NONE;
                } else if (type.equals("tts_rs_type_normal")) {
                    st = VoiceEventListener.SpeakType.NORMAL;
                }
                if (tv[3].equals("tts_rs_state_none")) {
                    onSpeakState(st, VoiceEventListener.SpeakState.NONE);
                } else if (tv[3].equals("tts_rs_state_start")) {
                    onSpeakState(st, VoiceEventListener.SpeakState.START);
                } else if (tv[3].equals("tts_rs_state_pause")) {
                    onSpeakState(st, VoiceEventListener.SpeakState.PAUSE);
                } else if (tv[3].equals("tts_rs_state_speaking")) {
                    // Clearing the replacing flag under the same lock that ttsNext uses marks the
                    // point where a completion belongs to the new speech, so the next tts_complete
                    // may run mNotifyTTS_.
                    synchronized (mLockTTS) {
                        mTTSReplacing = false;
                    }
                    onSpeakState(st, VoiceEventListener.SpeakState.SPEAKING);
                }
            }
        } else if (tv[0].equals("robot")) {
            if (tv[1].equals("onTouchEvent")) {
                try {
                    // Touch events carry a position in tv[2] and a state in tv[3], where 1 means
                    // pressed. The raw event reaches callbacks and listeners first; touchDetector
                    // then derives tap or long press.
                    int type = Integer.parseInt(tv[2]);
                    int touch = Integer.parseInt(tv[3]);
                    onTouchEvent(type, touch);
                    touchDetector(type, touch);
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e(TAG, e.getMessage());
                }
            } else if (tv[1].equals("value_getCameraPose")) {
                onGetCameraPose(tv[2]);
            } else if (tv[1].equals("onPirEvent")) {
                // A PIR event needs exactly three tokens and a drop sensor event exactly four,
                // although only tv[2] is read for it; events of any other length are ignored.
                if (tv.length == 3) {
                    int type = Integer.valueOf(tv[2]);
                    onPIREvent(type);
                }
            } else if (tv[1].equals("onDropSensorEvent")) {
                if (tv.length == 4) {
                    int type = Integer.valueOf(tv[2]);
                    onDropSensorEvent(type);
                }
            } else if (tv[1].equals("onMotorErrorEvent")) {
                // Motor errors need exactly four tokens: motor id in tv[2] and status code in
                // tv[3].
                if (tv.length == 4) {
                    int id = Integer.valueOf(tv[2]);
                    int statuscode = Integer.valueOf(tv[3]);
                    onMotorErrorEvent(id, statuscode);
                }
            }
        } else if (tv[0].equals("grammar")) {
            if (tv[1].equals("grammar_add_finish")) {
                onGrammarStatue(false, "ok");
            } else if (tv[1].equals("grammar_add_fail")) {
                onGrammarStatue(true, tv[2]);
            }
        } else if (tv[0].equals("kiwi_sync_cmd")) {
            // Replies to syncTalkAsync carry the sync type in tv[1] and the response text in
            // tv[2]; onSyncTalk stores them and wakes the thread waiting in syncTalk.
            onSyncTalk(tv[1], tv[2]);
        } else if (tv[0].equals("window")) {
            if (tv[1].equals("window_surface_ready")) {
                onWindowChange(true);
            } else if (tv[1].equals("window_surface_destroy")) {
                onWindowChange(false);
            } else if (tv[1].equals("window_eye_left_touch")) {
                // Eye ids follow the onTouchEyes convention of 1 for the left eye and 2 for the
                // right, with the touch type parsed from tv[2].
                onTouchEyes(1, Integer.valueOf(tv[2]));
            } else if (tv[1].equals("window_eye_right_touch")) {
                onTouchEyes(2, Integer.valueOf(tv[2]));
            } else if (tv[1].equals("window_raw_touch")) {
                onRawTouch(Integer.valueOf(tv[2]), Integer.valueOf(tv[3]), Integer.valueOf(tv[4]));
            }
        } else if (tv[0].equals("control_kiwi")) {
            // A sound direction result carries the angle in tv[2]; a back-to-position result is
            // reported to listeners as action 99 with status 1, which is the code
            // robotBackToPosition callers receive.
            if (tv[1].equals("sound_from_where_result")) {
                float dir = Float.valueOf(tv[2]);
                // 成功找到聲源
                onFaceSpeaker(dir);
            } else if (tv[1].equals("kiwi_back_to_position_result")) {
                // 成功回到位置
                onActionEvent(99, 1);
            }
        }
    }

    /**
     * 動作事件回報
     *
     * @param action     動作代號, 例 99
     * @param statuscode 返回結果
     */
    void onActionEvent(int action, int statuscode) {
        // Pure fan-out to the two listener slots, Ex first; no callback or waiter state is
        // touched.
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onActionEvent(action, statuscode);
        if (mRobotEventListener != null) mRobotEventListener.onActionEvent(action, statuscode);
    }

    /**
     * callback 眼睛點觸的資訊回報
     *
     * @param id   左右眼 1:左眼, 2:右眼
     * @param type 觸碰型態
     */
    void onTouchEyes(int id, int type) {
        // The id only comes from the window eye events, so it is 1 or 2 here; the type is passed
        // through unparsed beyond Integer.valueOf.
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onTouchEyes(id, type);
        if (mRobotEventListener != null) mRobotEventListener.onTouchEyes(id, type);
    }

    /**
     * 視窗原始觸碰資訊回報
     *
     * @param type 觸碰型態
     * @param x    x軸位置
     * @param y    y軸位置
     */
    void onRawTouch(int type, int x, int y) {
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onRawTouch(type, x, y);
        if (mRobotEventListener != null) mRobotEventListener.onRawTouch(type, x, y);
    }

    /**
     * Face Speaker
     *
     * @param direction 聲源方位資訊(角度)
     */
    void onFaceSpeaker(float direction) {
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onFaceSpeaker(direction);
        if (mRobotEventListener != null) mRobotEventListener.onFaceSpeaker(direction);
    }

    /**
     * 視窗Surface已就緒或已銷毀
     *
     * @param ready
     */
    void onWindowChange(boolean ready) {
        // One flag selects between the two surface callbacks, so both listeners see either ready
        // or destroy for the same event.
        if (mRobotEventListenerEx != null) {
            if (ready) {
                mRobotEventListenerEx.onWindowSurfaceReady();
            } else {
                mRobotEventListenerEx.onWindowSurfaceDestroy();
            }
        }
        if (mRobotEventListener != null) {
            if (ready) {
                mRobotEventListener.onWindowSurfaceReady();
            } else {
                mRobotEventListener.onWindowSurfaceDestroy();
            }
        }
    }

    /**
     * Starts as "0", so a syncTalk for the surface state that times out before any reply returns
     * "0" and getSurfaceState reads false.
     */
    String mSync_SURFACE_STATE = "0";
    /**
     * Starts null and keeps the last SLAM reply; a timed-out syncTalk returns whatever earlier
     * reply is stored here.
     */
    String mSync_SLAM;

    /**
     * callback 同步通訊的回應
     *
     * @param type 資訊種類 sync_type_slam_talk 或 sync_type_surface_state
     * @param resp
     */
    void onSyncTalk(String type, String resp) {
        // Responses are stored only while a syncTalk waiter is installed; without one the reply is
        // dropped. The waiter clears itself when run, so a second reply for the same request is
        // also dropped.
        if (mNotifyTalk_ != null) {
            if (type.equals("sync_type_slam_talk")) {
                mSync_SLAM = resp;
            } else if (type.equals("sync_type_surface_state")) {
                mSync_SURFACE_STATE = resp;
            }
            mNotifyTalk_.run();
        }
    }

    /**
     * 同步取得結果
     *
     * @param type 資訊種類 sync_type_slam_talk 或 sync_type_surface_state
     * @return 同步結果
     */
    String getSyncResult(String type) {
        // Unsupported types return "none" instead of null.
        if (type.equals("sync_type_slam_talk")) {
            return mSync_SLAM;
        } else if (type.equals("sync_type_surface_state")) {
            return mSync_SURFACE_STATE;
        }
        return "none";
    }

    /**
     * callback 說話器狀態資訊
     *
     * @param type
     * @param state
     */
    void onSpeakState(VoiceEventListener.SpeakType type, VoiceEventListener.SpeakState state) {
        // Only the SPEAKING state reaches the Script TTS callback, as onBeginOfSpeech; that
        // callback is not cleared here but in onTTSComplete.
        if (mTtsCallback != null) {
            if (state == VoiceEventListener.SpeakState.SPEAKING) {
                mTtsCallback.onBeginOfSpeech();
            }
        }
        if (mVoiceEventListenerEx != null) mVoiceEventListenerEx.onSpeakState(type, state);
        if (mVoiceEventListener != null) mVoiceEventListener.onSpeakState(type, state);
    }

    /**
     * callback 紅外線感測資訊回報
     *
     * @param type
     */
    void onPIREvent(int type) {
        // The continuous PIR callback runs before the one-shot waiter, so pirOnce's callback sees
        // the first event before the waiter clears mPIRCallback and releases the waiting thread.
        if (mPIRCallback != null) {
            mPIRCallback.onPIR(type);
        }
        // The once-waiter is cleared after running, so only the first PIR event after pirOnce
        // releases it.
        if (mNotifyPIROnce_ != null) {
            mNotifyPIROnce_.run();
            mNotifyPIROnce_ = null;
        }
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onPIREvent(type);
        if (mRobotEventListener != null) mRobotEventListener.onPIREvent(type);
    }

    /**
     * callback 掉落感測資訊回報
     *
     * @param value
     */
    void onDropSensorEvent(int value) {
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onDropSensorEvent(value);
        if (mRobotEventListener != null) mRobotEventListener.onDropSensorEvent(value);
    }

    /**
     * callback 機器人馬達異常資訊回報<br/>
     *
     * @param id         馬達ID
     * @param statuscode 異常code
     */
    void onMotorErrorEvent(int id, int statuscode) {
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onMotorErrorEvent(id, statuscode);
        if (mRobotEventListener != null) mRobotEventListener.onMotorErrorEvent(id, statuscode);
    }

    /**
     * callback 觸摸資訊回報
     *
     * @param type  觸摸位置
     * @param touch 1:觸摸 其他:釋放
     */
    void onTouchEvent(int type, int touch) {
        // Same ordering as the PIR path: the callback runs first, then touchOnce's waiter clears
        // it and releases the blocked thread.
        if (mTouchCallback != null) {
            mTouchCallback.onTouch(type, touch);
        }
        if (mNotifyTouchOnce_ != null) {
            mNotifyTouchOnce_.run();
            mNotifyTouchOnce_ = null;
        }
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onTouchEvent(type, touch);
        if (mRobotEventListener != null) mRobotEventListener.onTouchEvent(type, touch);
    }

    /**
     * 將觸摸事件轉成點擊與長按判定
     *
     * @param type
     * @param touch
     */
    void touchDetector(int type, int touch) {
        // Positions 1 to 4 each have their own detector; touch value 1 means press and anything
        // else means release, and other positions are ignored.
        switch (type) {
            case 1:
                if (touch == 1) {
                    mTouchHandler1.down();
                } else {
                    mTouchHandler1.up();
                }
                break;
            case 2:
                if (touch == 1) {
                    mTouchHandler2.down();
                } else {
                    mTouchHandler2.up();
                }
                break;
            case 3:
                if (touch == 1) {
                    mTouchHandler3.down();
                } else {
                    mTouchHandler3.up();
                }
                break;
            case 4:
                if (touch == 1) {
                    mTouchHandler4.down();
                } else {
                    mTouchHandler4.up();
                }
                break;
        }
    }

    /**
     * callback 語意文法狀態
     *
     * @param isError 是否錯誤
     * @param info    ok代表新增完成 否則為失敗資訊
     */
    void onGrammarStatue(boolean isError, String info) {
        // The Script grammar callback and buildGrammarSync's waiter are resolved before the
        // listeners are told, so a blocked caller may resume while listeners are still running.
        notifyBuildGrammarComplete(isError, info);

        if (mVoiceEventListenerEx != null) mVoiceEventListenerEx.onGrammarState(isError, info);
        if (mVoiceEventListener != null) mVoiceEventListener.onGrammarState(isError, info);
    }

    /**
     * 內部用
     */
    String mPose;
    /**
     * Serialises getCameraPoseSync callers so only one pose request and listener are outstanding
     * at a time.
     */
    Object mLockCameraPose = new Object();

    /**
     * 同步取得頭部姿態,最多等待3秒
     *
     * @return 姿態內容
     */
    public String getCameraPoseSync() {
        // Installs a one-shot listener, sends the asynchronous pose request, then waits up to 3
        // seconds. Whether the wait times out or not, it returns whatever mPose holds, which can
        // be a pose from an earlier request or null.
        synchronized (mLockCameraPose) {
            Log.d(TAG, "+getCameraPoseSync");
            final CountDownLatch ct = new CountDownLatch(1);
            setListenerOfCameraPose(new Runnable() {
                @Override
                public void run() {
                    mNotifyCameraPose_ = null;
                    ct.countDown();
                }
            });
            getCameraPoseAsync();
            try {
                // onGetCameraPose runs on the receive worker, so calling this method on that
                // worker makes it wait the full 3 seconds before the reply can be handled.
                ct.await(3, TimeUnit.SECONDS);
            } catch (Exception e) {
                e.printStackTrace();
                mPose = null;
                Log.e(TAG, "error! " + e.getMessage());
            }
            Log.d(TAG, "-getCameraPoseSync");
            return mPose;
        }
    }

    /**
     * 內部用
     */
    Object mLockTalk = new Object();

    /**
     * 通訊給WikiService,並等待WikiService的回應(最多3秒)
     *
     * @param type    資訊種類 sync_type_slam_talk 或 sync_type_surface_state
     * @param content 訊息內容
     * @return 回應內容,不支援的種類回傳 "none"
     */
    public String syncTalk(String type, String content) {
        // mLockTalk lets only one request be outstanding, because mNotifyTalk_ and the stored
        // responses are single slots shared by all types.
        synchronized (mLockTalk) {
            Log.d(TAG, "+syncTalk:" + type + ":" + content);
            String ret = "";
            final CountDownLatch ct = new CountDownLatch(1);
            // The waiter clears itself before counting down, so onSyncTalk stores only the first
            // reply that arrives for this request.
            mNotifyTalk_ = new Runnable() {
                @Override
                public void run() {
                    mNotifyTalk_ = null;
                    ct.countDown();
                }
            };
            syncTalkAsync(type, content);
            try {
                // await returns false on timeout, which is only logged; the stored result is
                // returned either way.
                boolean noExpir = ct.await(3, TimeUnit.SECONDS);
                if (noExpir == false) {
                    Log.d(TAG, "syncTalk expired!!!");
                    Log.d(TAG, "syncTalk expired!!!");
                    Log.d(TAG, "syncTalk expired!!!");
                }
                // Reads the value onSyncTalk stored for this type, or the previous one after a
                // timeout; unsupported types give "none".
                ret = getSyncResult(type);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "error! " + e.getMessage());
            }
            Log.d(TAG, "-syncTalk:" + type + ":" + ret);
            return ret;
        }
    }

    /**
     * 內部用
     */
    Runnable mNotifyTalk_;

    /**
     * 內部用
     */
    Runnable mNotifyCameraPose_;

    /**
     * 內部用
     */
    private void setListenerOfCameraPose(Runnable cb) {
        mNotifyCameraPose_ = cb;
    }

    /**
     * callback 頭部姿態
     *
     * @param def 姿態內容
     */
    private void onGetCameraPose(String def) {
        // The pose string is stored before the waiter runs, so getCameraPoseSync reads the new
        // value once it wakes.
        Log.e(TAG, "onGetCameraPose(): listener:" + mNotifyCameraPose_);
        mPose = def;
        if (mNotifyCameraPose_ != null) {
            mNotifyCameraPose_.run();
        }
        // Listeners receive twelve zero values rather than a parsed pose; the pose text itself is
        // available only through mPose and getCameraPoseSync.
        if (mRobotEventListenerEx != null)
            mRobotEventListenerEx.onGetCameraPose(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        if (mRobotEventListener != null)
            mRobotEventListener.onGetCameraPose(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    /**
     * 初始化完成
     */
    boolean bInitReady;
    /**
     * 初始化完成的通知
     */
    Runnable mNotifyServiceReady;
    /**
     * 服務掛掉的通知
     */
    Runnable mNotifyServiceCrash;
    /**
     * 服務掛掉後恢復的通知
     */
    Runnable mNotifyServiceRecovery;
    //WikiService初始化訊號 >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    private void onWikiServiceStart() {
        // bInitReady is set before the ready callback runs, so the callback sees
        // isKiWiServiceReady as true; the callback is cleared after one run. This runs on the
        // receive worker, after the dispatcher has already posted a motion list request.
        bInitReady = true;
        if (mNotifyServiceReady != null) {
            mNotifyServiceReady.run();
            mNotifyServiceReady = null;
        }
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onWikiServiceStart();
        if (mRobotEventListener != null) mRobotEventListener.onWikiServiceStart();
    }

    /**
     * callback WikiService停止服務
     */
    private void onWikiServiceStop() {
        // Only clears readiness and informs listeners; the ready, crash and recovery callbacks are
        // left in place.
        bInitReady = false;
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onWikiServiceStop();
        if (mRobotEventListener != null) mRobotEventListener.onWikiServiceStop();
    }

    /**
     * 動作是否載入
     */
    boolean bMotionLoading = false;
    /**
     * motionPrepare sets loading without success, this handler sets both flags from the result,
     * and motionPlay() plays only when both are true.
     */
    boolean bMotionLoadingOk = false;

    /**
     * callback 機器人動作檔案載入資訊回報
     *
     * @param isError  是否錯誤
     * @param motion   動作檔案名稱
     * @param duration 動作播放長度
     */
    private void onPrepareMotion(boolean isError, String motion, float duration) {
        // A failed preparation clears both flags, so a following motionPlay() returns false until
        // another motionPrepare succeeds.
        Log.d(TAG, "onPrepareMotion:" + !isError + ", motion:" + motion + ", duration:" + duration);
        if (isError) {
            bMotionLoading = false;
            bMotionLoadingOk = false;
        } else {
            bMotionLoading = true;
            bMotionLoadingOk = true;
        }
        if (mRobotEventListenerEx != null)
            mRobotEventListenerEx.onPrepareMotion(isError, motion, duration);
        if (mRobotEventListener != null)
            mRobotEventListener.onPrepareMotion(isError, motion, duration);
    }

    //BEGIN MOTION REPLY >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    long mPlayTime;

    /**
     * callback 機器人動作播放開始資訊回報
     *
     * @param motion 動作檔案名稱
     */
    private void onStartOfMotionPlay(String motion) {
        // The start time is kept so the stop handler can log how many milliseconds the motion ran.
        mPlayTime = System.currentTimeMillis();
        Log.d(TAG, ">>>");
        Log.d(TAG, ">>>");
        Log.d(TAG, ">>>   " + motion);
        Log.d(TAG, ">>>");
        Log.d(TAG, ">>>");
        if (mMotionCallback != null) {
            mMotionCallback.onPlay(motion);
        }
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onStartOfMotionPlay(motion);
        if (mRobotEventListener != null) mRobotEventListener.onStartOfMotionPlay(motion);
    }

    /**
     * callback 機器人動作播放錯誤資訊回報<br/>
     *
     * @param error 錯誤碼
     */
    private void onErrorOfMotionPlay(int error) {
        // Listener-only path for motion_playback_error; unlike the two-argument overload it leaves
        // the motion callback, the playing flag and any motion waiter as they are.
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onErrorOfMotionPlay(error);
        if (mRobotEventListener != null) mRobotEventListener.onErrorOfMotionPlay(error);
    }

    /**
     * callback 機器人動作播放拍照資訊回報<br/>
     *
     * @param motion 動作檔案名稱
     * @param value  timecode for mp4
     */
    private void onCameraOfMotionPlay(String motion, String value) {
        // The timecode value is accepted but passed to neither the callback nor the listeners.
        if (mMotionCallback != null) {
            mMotionCallback.onCamera(motion);
        }
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onCameraOfMotionPlay(motion);
        if (mRobotEventListener != null) mRobotEventListener.onCameraOfMotionPlay(motion);
    }

    /**
     * callback 機器人動作播放暫停資訊回報<br/>
     *
     * @param motion 動作檔案名稱
     */
    private void onPauseOfMotionPlay(String motion) {
        if (mMotionCallback != null) {
            mMotionCallback.onPause(motion);
        }
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onPauseOfMotionPlay(motion);
        if (mRobotEventListener != null) mRobotEventListener.onPauseOfMotionPlay(motion);
    }

    /**
     * callback 機器人動作播放中斷資訊回報<br/>
     *
     * @param motion 動作檔案名稱
     */
    private void onStopOfMotionPlay(String motion) {
        // The Script motion callback gets onStop and then onComplete, and is cleared, so it fires
        // once per play.
        bMotionPlaying = false;
        Log.d(TAG, "<<< " + (System.currentTimeMillis() - mPlayTime));
        Log.d(TAG, "<<<");
        Log.d(TAG, "<<<   " + motion);
        Log.d(TAG, "<<<");
        Log.d(TAG, "<<<");
        if (mMotionCallback != null) {
            mMotionCallback.onStop(motion);
            mMotionCallback.onComplete(motion);
            mMotionCallback = null;
        }
        // The stop of a motion that a new play replaced is not the new motion's end.
        if (mNotifyMotionName == null || mNotifyMotionName.equals(motion)) notifyMotionComplete();
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onStopOfMotionPlay(motion);
        if (mRobotEventListener != null) mRobotEventListener.onStopOfMotionPlay(motion);
    }

    /**
     * callback 機器人動作播放完成資訊回報<br/>
     *
     * @param motion 動作檔案名稱
     */
    private void onCompleteOfMotionPlay(String motion) {
        // Completion only informs listeners; Script callbacks and sync waiters are resolved by the
        // stop and error events instead.
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onCompleteOfMotionPlay(motion);
        if (mRobotEventListener != null) mRobotEventListener.onCompleteOfMotionPlay(motion);
    }

    /**
     * callback 回放資訊回報<br/>
     *
     * @param motion 動作檔案名稱
     */
    private void onPlayBackOfMotionPlay(String motion) {
        if (mMotionCallback != null) {
            mMotionCallback.onPlayBack(motion);
        }
        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onPlayBackOfMotionPlay(motion);
        if (mRobotEventListener != null) mRobotEventListener.onPlayBackOfMotionPlay(motion);
    }

    /**
     * callback 機器人動作播放錯誤資訊回報,一律以9999回報<br/>
     *
     * @param errorcode 錯誤碼
     */
    private void onErrorOfMotionPlay(int errorcode, String motion) {
        // The playing flag is cleared and the motion callback failed and cleared before any waiter
        // is released.
        bMotionPlaying = false;
        Log.d(TAG, "!!!");
        Log.d(TAG, "!!!");
        Log.d(TAG, "!!!   " + motion);
        Log.d(TAG, "!!!");
        Log.d(TAG, "!!!");
        if (mMotionCallback != null) {
            mMotionCallback.onFail(motion);
            mMotionCallback = null;
        }
        // Unlike the stop path, no motion-name check is made here, so an error releases the
        // current motion waiter whichever motion it named.
        notifyMotionComplete();
        if (mRobotEventListenerEx != null)
            mRobotEventListenerEx.onErrorOfMotionPlay(9999);
        if (mRobotEventListener != null)
            mRobotEventListener.onErrorOfMotionPlay(9999);
    }

    //BEGIN VOICE REPLY >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    private void onTTSComplete(boolean isError) {
        // The playing flag is cleared first, so a ttsNext that runs after this sees no speech to
        // stop.
        bTTSPlaying = false;
        if (mTtsCallback != null) {
            if (isError) {
                mTtsCallback.onFail("TTS error!");
            } else {
                mTtsCallback.onFinishOfSpeech();
            }
            mTtsCallback = null;
        }
        // notifyTTSComplete skips the waiter while a replaced speech's stop may still be reported,
        // so this completion can pass without releasing ttsPlaySync.
        notifyTTSComplete();
        if (mVoiceEventListenerEx != null) mVoiceEventListenerEx.onTTSComplete(false);
        if (mVoiceEventListener != null) mVoiceEventListener.onTTSComplete(false);
    }

    /**
     * Listener-only; no Script callback or waiter is tied to the recognize result.
     */
    private void onSpeechRecognizeComplete(boolean isError, VoiceEventListener.ResultType type, String json) {
        if (mVoiceEventListenerEx != null)
            mVoiceEventListenerEx.onSpeechRecognizeComplete(isError, type, json);
        if (mVoiceEventListener != null)
            mVoiceEventListener.onSpeechRecognizeComplete(isError, type, json);
    }

    private void onMixUnderstandComplete(boolean isError, VoiceEventListener.ResultType type, String json) {
        // The Script mix callback and the askUser waiter are resolved before the listeners hear
        // the result.
        notifyMixResultComplete(isError, type, json);

        if (mVoiceEventListenerEx != null)
            mVoiceEventListenerEx.onMixUnderstandComplete(isError, type, json);
        if (mVoiceEventListener != null)
            mVoiceEventListener.onMixUnderstandComplete(isError, type, json);
    }

    private void onSpeech2TextComplete(boolean isError, String speech2Txt) {
        // Resolves the recognize callback and the waiter of askUser with a prompt before notifying
        // listeners.
        notifyRecognizeComplete(isError, speech2Txt);

        if (mVoiceEventListenerEx != null)
            mVoiceEventListenerEx.onSpeech2TextComplete(isError, speech2Txt);
        if (mVoiceEventListener != null)
            mVoiceEventListener.onSpeech2TextComplete(isError, speech2Txt);
    }

    private void onWakeup(boolean isError, String json, float direction) {
        // The Script wake-up callback and askWakeUpSync's waiter get the score text; the direction
        // goes only to the listeners.
        notifyWakeUp(isError, json);

        if (mVoiceEventListenerEx != null)
            mVoiceEventListenerEx.onWakeup(isError, json, direction);
        if (mVoiceEventListener != null)
            mVoiceEventListener.onWakeup(isError, json, direction);
    }

    /**
     * Pure listener fan-out with the listen type decoded from the event's ordinal.
     */
    private void onListenVolumeChanged(VoiceEventListener.ListenType curType, int volume) {
        if (mVoiceEventListenerEx != null)
            mVoiceEventListenerEx.onListenVolumeChanged(curType, volume);
        if (mVoiceEventListener != null)
            mVoiceEventListener.onListenVolumeChanged(curType, volume);
    }

    private void onSpeechState(VoiceEventListener.ListenType type, VoiceEventListener.SpeechState state) {
        if (mVoiceEventListenerEx != null) mVoiceEventListenerEx.onSpeechState(type, state);
        if (mVoiceEventListener != null) mVoiceEventListener.onSpeechState(type, state);
    }

    /**
     * 構造腳本助手用來構造腳本串鍊呼叫
     *
     * @return
     */
    public static Script buildScript() {
        // Returns null when no instance exists, when the service has not reported ready, or when
        // Script construction throws; callers must check for null before chaining.
        Script op = null;
        if (getInst() == null) {
            Log.e(TAG, "KiwiAgent.getInst() == null");
            Log.e(TAG, "KiwiAgent.getInst() == null");
            Log.e(TAG, "KiwiAgent.getInst() == null");
            return null;
        }
        if (getInst().isKiWiServiceReady() == false) {
            Log.e(TAG, "KiwiAgent is not ready!");
            Log.e(TAG, "KiwiAgent is not ready!");
            Log.e(TAG, "KiwiAgent is not ready!");
            return null;
        }
        // Any construction failure is printed and swallowed, leaving op null.
        try {
            op = new Script(getInst().getContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return op;
    }

    /**
     * Clears only the motion and touch callbacks; TTS, PIR, grammar and voice callbacks and all
     * one-shot waiters are left as they are.
     */
    void clearAllCallback() {
        Log.d(TAG, "clearAllCallback()");
        mMotionCallback = null;
        mTouchCallback = null;
    }

    /**
     * 移動Handler事件
     */
    enum MOVE {
        /**
         * 停止移動
         */
        STOP,
        /**
         * 前進
         */
        FORWARD,
        /**
         * 後退
         */
        BACKWARD,
        /**
         * 停止轉向
         */
        STOP_TURN,
        /**
         * 右轉
         */
        TURN_RIGHT,
        /**
         * 左轉
         */
        TURN_LEFT
    }

    /**
     * 動態回調剖面
     */
    abstract static public class MotionRunable implements Runnable {
        /**
         * When bHaseNext is true, notifyMotionComplete keeps the runnable installed after running
         * it, so it also fires for following completions; when false it is cleared after one run.
         * mTag is only logged.
         */
        public Object mTag;
        public boolean bHaseNext;

        public MotionRunable(Object tag, boolean bHaseNext) {
            mTag = tag;
            this.bHaseNext = bHaseNext;
        }
    }

    /**
     * 動作的等待回調同步
     */
    abstract static public class MotionScpHelper implements Runnable {
        /**
         * Holds the latch that motionPlaySync waits on; notifyMotionComplete handles it through
         * the counting branch because it is not a MotionRunable.
         */
        public boolean bHaseNext;
        CountDownLatch cdl;

        public MotionScpHelper(CountDownLatch cd) {
            this.cdl = cd;
        }
    }

    /**
     * 動態回調剖面
     */
    Runnable mNotifyMotion_;
    /** The motion mNotifyMotion_ waits for. */
    String mNotifyMotionName;
    /**
     * 動態同步池
     */
    Object mLockNotifyMotion = new Object();
    /**
     * 設定動態回調
     *
     * @param cb
     */
    void setNotifyMotion(Runnable cb) {
        // Replaces the current motion waiter under mLockNotifyMotion, the same lock the counting
        // branch of notifyMotionComplete holds while it runs.
        synchronized (mLockNotifyMotion) {
            mNotifyMotion_ = cb;
        }
    }

    /**
     * Set as soon as a play is requested and cleared on stop or error events or motionStop;
     * motionNext uses it to decide whether to stop first.
     */
    boolean bMotionPlaying = false;
    /**
     * 動態回調計數
     */
    int mNumOfCallback;

    /**
     * 回報動態回調
     */
    private void notifyMotionComplete() {
        // MotionRunable waiters run outside the lock and stay installed while bHaseNext is true.
        // Other waiters run under the lock and are cleared when the callback count reaches zero;
        // for example, one motionNext with a callback raises mNumOfCallback from 0 to 1, and the
        // first completion runs the waiter, brings the count to 0 and clears it.
        Log.d(TAG, "notifyMotionComplete:" + mNotifyMotion_);
        if (mNotifyMotion_ != null) {
            if (mNotifyMotion_ instanceof MotionRunable) {
                MotionRunable r = (MotionRunable) mNotifyMotion_;
                Log.d(TAG, "mTag:" + r.mTag + ", hasNext:" + r.bHaseNext);
                mNotifyMotion_.run();
                if (r.bHaseNext == false) {
                    mNotifyMotion_ = null;
                }
            } else {
                synchronized (mLockNotifyMotion) {
                    mNotifyMotion_.run();
                    if ((--mNumOfCallback) == 0) {
                        mNotifyMotion_ = null;
                    }
                }
            }
        }
    }

    /**
     * Set by startTTS and cleared by stopTTS or a completion event; ttsNext uses it to decide
     * whether the new speech replaces a running one.
     */
    boolean bTTSPlaying = false;

    /**
     * 動態回調剖面
     */
    Runnable mNotifyTTS_;
    Runnable mNotifyTts_;
    /** Set while a replaced speech's completion may still come, until the new speech is speaking. */
    boolean mTTSReplacing;
    /**
     * TTS同步池
     */
    Object mLockTTS = new Object();

    /**
     * tts完成回調通知
     */
    private void notifyTTSComplete() {
        // The waiter runs only when one is installed and no replaced speech is pending, and it is
        // cleared after one run; holding mLockTTS keeps the check consistent with ttsNext and the
        // speaking event.
        synchronized (mLockTTS) {
            Log.d(TAG, "+notifyTTSComplete:" + mNotifyTTS_);
            if (mNotifyTTS_ != null && !mTTSReplacing) {
                mNotifyTTS_.run();
                mNotifyTTS_ = null;
            }
            Log.d(TAG, "-notifyTTSComplete:" + mNotifyTTS_);
        }
    }

    /**
     * Holds the latch that ttsPlaySync waits on; notifyTTSComplete runs it once and then clears
     * it.
     */
    public static abstract class TtsScpHelper implements Runnable {
        public boolean bHaseNext;
        CountDownLatch cdl;

        public TtsScpHelper(CountDownLatch cd) {
            this.cdl = cd;
        }
    }

    /**
     * 動態回調剖面
     */
    Runnable mNotifyPIROnce_;
    /**
     * 動態回調剖面
     */
    Runnable mNotifyTouchOnce_;
    /**
     * 動態回調剖面
     */
    Runnable mNotifyWakeUp_;

    /**
     * 語意資料回報剖面
     */
    Runnable mNotifyMixResult_;


    /**
     * 回調剖面
     */
    Runnable mNotifyGrammer_;
    /**
     * 回調剖面
     */
    Runnable mNotifyRecognize_;
    /**
     * 回調剖面
     */
    Script.GrammarBuildCallback mGrammarBuildCallback;
    /**
     * 回調剖面
     */
    Script.MotionCallback mMotionCallback;
    /**
     * 回調剖面
     */
    Script.RecognizeCallback mRecognizeCallback;
    /**
     * 回調剖面
     */
    Script.TtsCallback mTtsCallback;
    /**
     * 回調剖面
     */
    Script.PIRCallback mPIRCallback;
    /**
     * 回調剖面
     */
    Script.TouchCallback mTouchCallback;
    /**
     * 回調剖面
     */
    Script.CameraPoseCallback mCameraPoseCallback;
    /**
     * 回調剖面
     */
    Script.WakeUpCallback mWakeUpCallback;
    /**
     * 回調剖面
     */
    Script.MixResultCallback mMixResultCallback;

    //模組封裝 >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    void pir(Script.PIRCallback cb) {
        // The sensor request is posted before the callback is set, but it reaches the service only
        // later on the send worker, so the callback is in place before any PIR event can arrive.
        requestSensor(SENSOR_PIR);
        mPIRCallback = cb;
    }

    /**
     * The callback is cleared before reporting stops, so events still in flight are ignored.
     */
    void pirEnd() {
        mPIRCallback = null;
        requestSensor(SENSOR_NONE);
    }

    void pirOnce(Script.PIRCallback cb) {
        // Blocks the caller with no timeout until the first PIR event, then turns sensor reports
        // off; on the receive worker the event could never be handled, so it would never return.
        requestSensor(SENSOR_PIR);
        mPIRCallback = cb;
        final CountDownLatch ct;
        addCDL(ct = new CountDownLatch(1));
        // The once-waiter clears the continuous callback itself, so later PIR events after this
        // call returns no longer reach cb.
        mNotifyPIROnce_ = new Runnable() {
            @Override
            public void run() {
                mPIRCallback = null;
                ct.countDown();
            }
        };
        try {
            ct.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
           Log.e(TAG, "error! " + e.getMessage());
        }
        requestSensor(SENSOR_NONE);
    }

    /**
     * Installs a continuous touch callback that stays until touchEnd or clearAllCallback.
     */
    void touch(Script.TouchCallback cb) {
        requestSensor(SENSOR_TOUCH);
        mTouchCallback = cb;
    }

    void touchEnd() {
        mTouchCallback = null;
        requestSensor(SENSOR_NONE);
    }

    /**
     * Same pattern as pirOnce with touch reporting: blocks without a timeout until the first touch
     * event, then requests SENSOR_NONE.
     */
    void touchOnce(Script.TouchCallback cb) {
        requestSensor(SENSOR_TOUCH);
        mTouchCallback = cb;
        final CountDownLatch ct;
        addCDL(ct = new CountDownLatch(1));
        mNotifyTouchOnce_ = new Runnable() {
            @Override
            public void run() {
                mTouchCallback = null;
                ct.countDown();
            }
        };
        try {
            ct.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
           Log.e(TAG, "error! " + e.getMessage());
        }
        requestSensor(SENSOR_NONE);
    }

    /**
     * The Script callback is set before the command is sent, and the grammar event resolves both
     * it and the waiter; the caller blocks with no timeout until a grammar_add_finish or
     * grammar_add_fail event arrives.
     */
    void buildGrammarSync(String grammarName, String grammarString, Script.GrammarBuildCallback cb) {
        final CountDownLatch ct;
        addCDL(ct = new CountDownLatch(1));
        mGrammarBuildCallback = cb;
        buildGrammarNext(grammarName, grammarString, new Runnable() {
            @Override
            public void run() {
                ct.countDown();
            }
        });
        try {
            ct.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
           Log.e(TAG, "error! " + e.getMessage());
        }
    }

    /**
     * With a null cb nothing is sent at all; otherwise the single grammar waiter slot is replaced
     * before createCrammer posts the command.
     */
    void buildGrammarNext(String grammarName, String grammarString, Runnable cb) {
        if (cb != null) {
            mNotifyGrammer_ = cb;
            createCrammer(grammarName, grammarString);
        }
    }

    /**
     * Any non-null cb raises mNumOfCallback. The new waiter and the expected motion name are
     * installed before the stop, so the stop event for the replaced motion is recognised as not
     * belonging to this play.
     */
    void motionNext(String toPlay, Runnable cb) {
        Log.d(TAG, "+motionNext:" + toPlay + ", bMotionPlaying:" + bMotionPlaying + ", cb:" + cb);
        if (cb != null) {//有動態
            if (cb instanceof Runnable) {
                mNumOfCallback++;
            }
        }
        //清除之前的 >>>>>>>>>
        setNotifyMotion(cb);
        // onStopOfMotionPlay compares this name with the stopped motion before releasing the
        // waiter.
        mNotifyMotionName = toPlay;
        // Stop and play are both posted to the same send worker, so the service receives the stop
        // before the new start.
        if (bMotionPlaying) {
            motionStop(false);
        }
        //<<<<<<<<<<<<<<<<<<<
        //繼續新增 >>>>>>>>>
        motionPlay(toPlay, false);
        //<<<<<<<<<<<<<<<<<<<
        Log.d(TAG, "-motionNext:" + toPlay);
    }

    void ttsNext(String toPlay, Runnable cb) {
        // The waiter and the replacing flag change together under mLockTTS, so notifyTTSComplete
        // never sees the new waiter without also seeing that a replaced speech may still report
        // completion.
        synchronized (mLockTTS) {
            Log.d(TAG, "+ttsNext:" + toPlay + ", mNotifyTTS_:" + cb);
            //清除之前的 >>>>>>>>>
            mNotifyTTS_ = cb;
            // Copies the playing flag: true only when a speech is running now and its stop is
            // about to be sent.
            mTTSReplacing = bTTSPlaying;
        }
        // The new TTS callback is installed before stopTTS; the stop's completion event is not
        // taken for it, as it comes before the new speech reports speaking.
        if (bTTSPlaying) {
            stopTTS();
        }
        //<<<<<<<<<<<<<<<<<<<
        //繼續新增 >>>>>>>>>
        startTTS(toPlay);
        //<<<<<<<<<<<<<<<<<<<
        Log.d(TAG, "-ttsNext:" + toPlay + ", mNotifyTTS_:" + cb);
    }

    void ttsPlaySync(String tts, final Script.TtsCallback cb) {
        // The Script TTS callback is installed before the blocking play, so onSpeakState and
        // onTTSComplete can report to it.
        mTtsCallback = cb;
        ttsPlaySync(tts);
    }

    void ttsPlayAsync(String tts, final Script.TtsCallback cb) {
        mTtsCallback = cb;
        // Sends through the static instance rather than this object and does not wait; the
        // callback is resolved later by the TTS events.
        gRobot.startTTS(tts);
    }

    /**
     * Blocks without a timeout until the TTS completion for this speech runs the helper; the latch
     * is registered under the calling thread's key before sending.
     */
    void ttsPlaySync(String tts) {
        final CountDownLatch ct;
        addCDL(ct = new CountDownLatch(1));
        // ttsNext installs the helper as the TTS waiter, so the completion of a speech it replaced
        // is not taken as this speech's end.
        ttsNext(tts, new TtsScpHelper(ct) {
            @Override
            public void run() {
                Log.d(TAG, "free:" + cdl);
                cdl.countDown();
            }
        });
        try {
            Log.d(TAG, "wait:" + ct);
            ct.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
           Log.e(TAG, "error! " + e.getMessage());
        }
    }

    void motionPlaySync(String name, final Script.MotionCallback cb) {
        mMotionCallback = cb;
        motionPlaySync(name);
    }

    /**
     * Blocks the caller without a timeout until a stop of this motion or any motion error releases
     * the latch.
     */
    void motionPlaySync(String name) {
        final CountDownLatch ct;
        addCDL(ct = new CountDownLatch(1));
        // motionNext counts this callback and records the motion name before any stop or play is
        // sent.
        motionNext(name, new MotionScpHelper(ct) {
            @Override
            public void run() {
                Log.d(TAG, "free:" + cdl);
                cdl.countDown();
            }
        });
        try {
           Log.d(TAG, "wait:" + ct);
            ct.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(TAG, "error! " + e.getMessage());
        }
    }
    //<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

    void askUser(final Script.MixResultCallback cb) {
        // Sets the mix callback and waiter, starts mix understanding, and blocks without a timeout
        // until any mix or local-command result arrives.
        Log.d(TAG, "+askUser");
        final CountDownLatch ct;
        addCDL(ct = new CountDownLatch(1));
        mMixResultCallback = cb;
        mNotifyMixResult_ = new Runnable() {
            @Override
            public void run() {
                ct.countDown();
            }
        };
        // The waiter is installed before the command is posted, so even an immediate result finds
        // it.
        startMixUnderstand();
        try {
            Log.d(TAG, "await-" + ct);
            ct.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(TAG, "error! " + e.getMessage());
        }
        Log.d(TAG, "-askUser");
    }

    /**
     * Blocks the caller twice: first while the prompt is spoken, then until speech-to-text reports
     * success or failure.
     */
    void askUser(String ask, final Script.RecognizeCallback cb) {
        final CountDownLatch ct;
        addCDL(ct = new CountDownLatch(1));
        mRecognizeCallback = cb;
        mNotifyRecognize_ = new Runnable() {
            @Override
            public void run() {
                ct.countDown();
            }
        };
        // Recognition starts only after the prompt's TTS completes, so the robot does not listen
        // to its own speech.
        ttsPlaySync(ask);
        // False selects the no-wake-up speech-to-text command, so listening begins without a wake
        // word.
        startSpeech2Text(false);
        try {
            ct.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
           Log.e(TAG, "error! " + e.getMessage());
        }
    }

    /**
     * Speaks the prompt synchronously, then starts mix understanding and blocks until a mix or
     * local-command result arrives.
     */
    void askUser2(String ask, final Script.MixResultCallback cb) {
        Log.d(TAG, "+askUser2");
        final CountDownLatch ct;
        addCDL(ct = new CountDownLatch(1));
        // Setting both fields under mLockMixmode matches notifyMixResultComplete, so a result
        // never sees the callback without its waiter.
        synchronized (mLockMixmode) {
            mMixResultCallback = cb;
            mNotifyMixResult_ = new Runnable() {
                @Override
                public void run() {
                    ct.countDown();
                }
            };
        }
        ttsPlaySync(ask);
        startMixUnderstand();
        try {
            Log.d(TAG, "await-" + ct);
            ct.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(TAG, "error! " + e.getMessage());
        }
        Log.d(TAG, "-askUser2");
    }

    /**
     * Uses the asynchronous wake-up command and blocks without a timeout until an ok or fail
     * wake-up event arrives.
     */
    void askWakeUpSync(final Script.WakeUpCallback cb) {
        final CountDownLatch ct;
        addCDL(ct = new CountDownLatch(1));
        mWakeUpCallback = cb;
        mNotifyWakeUp_ = new Runnable() {
            @Override
            public void run() {
                ct.countDown();
            }
        };
        startWakeUp(true);
        try {
            ct.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Log.e(TAG, "error! " + e.getMessage());
        }
    }

    /**
     * 回報構造語意的資料回報
     */
    private void notifyBuildGrammarComplete(boolean isError, String info) {
        // The Script callback gets success or failure once and is cleared, then the waiter runs
        // once and is cleared.
        if (mGrammarBuildCallback != null) {
            if (isError) {
                mGrammarBuildCallback.onFail(info);
            } else {
                mGrammarBuildCallback.onSuccess();
            }
            mGrammarBuildCallback = null;
        }
        if (mNotifyGrammer_ != null) {
            mNotifyGrammer_.run();
            mNotifyGrammer_ = null;
        }
    }

    /**
     * 回報語音轉文字資料回報
     */
    private void notifyRecognizeComplete(boolean isError, String speech2Txt) {
        if (mRecognizeCallback != null) {
            if (isError) {
                // Failures always use code 999 with the recognizer's text as the message.
                mRecognizeCallback.onFail(999, speech2Txt);
            } else {
                mRecognizeCallback.onResult(speech2Txt);
            }
            mRecognizeCallback = null;
        }
        if (mNotifyRecognize_ != null) {
            mNotifyRecognize_.run();
            mNotifyRecognize_ = null;
        }
    }

    Object mLockMixmode = new Object();

    /**
     * 回報混合模式識別資料回報
     */
    private void notifyMixResultComplete(boolean isError, VoiceEventListener.ResultType type, String result) {
        // The callback and waiter are each resolved at most once and cleared; the whole step holds
        // mLockMixmode, matching askUser2.
        synchronized (mLockMixmode) {
            Log.d(TAG, "notifyMixResultComplete1");
            if (mMixResultCallback != null) {
                if (isError) {
                    mMixResultCallback.onFail(999, result);
                } else {
                    mMixResultCallback.onResult(type, result);
                }
                mMixResultCallback = null;
            }
            Log.d(TAG, "notifyMixResultComplete2");
            if (mNotifyMixResult_ != null) {
                Log.d(TAG, "notifyMixResultComplete3");
                mNotifyMixResult_.run();
                mNotifyMixResult_ = null;
            }
        }
    }


    /**
     * 回報喚醒資料回報
     */
    private void notifyWakeUp(boolean isError, String json) {
        // Failures use code 999 with the score text; success passes the same text to onWakeUp.
        if (mWakeUpCallback != null) {
            if (isError) {
                mWakeUpCallback.onFail(999, json);
            } else {
                mWakeUpCallback.onWakeUp(json);
            }
            mWakeUpCallback = null;
        }
        if (mNotifyWakeUp_ != null) {
            mNotifyWakeUp_.run();
            mNotifyWakeUp_ = null;
        }
    }


    /**
     * 啟動新的intent活動
     *
     * @param intent
     * @param requestCode
     */
    void startActivity(final Intent intent, final int requestCode) {
        // The request code is written into the caller's intent on the send worker, so the intent
        // is modified after this method returns.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                intent.putExtra("requestCode", requestCode);
                send2Svr(intent);
            }
        });
    }


    /**
     * <b>顯示視窗</b><br/>
     *
     * @param anim true:淡入   false:無效果
     */
    public void showWindow(final boolean anim) {
        Log.d(TAG, "!!! showWindow:" + anim);
        // Like the other command methods, the work is posted to the single send worker, so
        // commands reach the service in call order and the caller never blocks.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                if (anim) {
                    send2Svr(new String[]{"window", "fade_in"}, null, 1);
                } else {
                    send2Svr(new String[]{"window", "on"}, null, 1);
                }
            }
        });
    }

    /**
     * <b>隱藏視窗</b><br/>
     *
     * @param anim true:淡出   false:無效果
     */
    public void hideWindow(final boolean anim) {
        Log.d(TAG, "!!! hideWindow:" + anim);
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                if (anim) {
                    send2Svr(new String[]{"window", "fade_out"}, null, 1);
                } else {
                    send2Svr(new String[]{"window", "off"}, null, 1);
                }
            }
        });
    }

    /**
     * 鎖定視窗
     *
     * @param iflock 是否鎖定
     */
    public void lockWindow(final boolean iflock) {
        Log.d(TAG, "!!! lockWindow:" + iflock);
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                if (iflock) {
                    send2Svr(new String[]{"window", "window_lock"}, null, 1);
                } else {
                    send2Svr(new String[]{"window", "window_unlock"}, null, 1);
                }
            }
        });
    }

    /**
     * 準備動作檔案資料
     * <p>
     * 必須先等待 notifyKiWiServiceReady 完成後,再呼叫此函數
     * </p>
     *
     * @param name 定義中的命令名稱
     */
    public void motionPrepare(final String name) {
        // Flags are set on the caller's thread before the command is sent, so motionPlay() refuses
        // to play until onPrepareMotion reports success.
        bMotionLoading = true;
        bMotionLoadingOk = false;
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"motion", "motion_prepare", "motion_name", name}, 1);
            }
        });
    }

    /**
     * 播放準備好動作緩存
     */
    public boolean motionPlay() {
        // Plays the cached motion only after a successful prepare; otherwise nothing is sent and
        // false is returned.
        if (bMotionLoading && bMotionLoadingOk) {
            mSendAIDLHandler.post(new Runnable() {
                @Override
                public void run() {
                    send2Svr(new String[]{"motion", "motion_prepare_play"}, 1);
                }
            });
            return true;
        } else {
            Log.d(TAG, "must call motionPrepare(\"xxx\") api first!");
            return false;
        }
    }

    /**
     * 播放內建的動作檔案
     * <p>
     * 必須先等待 notifyKiWiServiceReady 完成後,再呼叫此函數
     * </p>
     *
     * @param name        定義中的命令名稱
     * @param auto_fadein 是否以淡入方式開始
     */
    public void motionPlay(final String name, final boolean auto_fadein) {
        // The playing flag is set immediately, before the service acknowledges, so a motionNext
        // right after this sends a stop first.
        bMotionPlaying = true;
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                if (auto_fadein) {
                    send2Svr(new String[]{"motion", "motion_start_fadein", "motion_name", name}, 1);
                } else {
                    send2Svr(new String[]{"motion", "motion_start", "motion_name", name}, 1);
                }
            }
        });
    }

    /**
     * 播放指定路徑的動作檔案
     *
     * @param name        定義中的命令名稱
     * @param auto_fadein fadein
     * @param path        絕對路徑
     */
    public void motionPlay(final String name, final boolean auto_fadein, final String path) {
        // Same as the two-argument motionPlay, but the service loads the motion from the given
        // absolute path, sent as an extra token.
        bMotionPlaying = true;
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                if (auto_fadein) {
                    send2Svr(new String[]{"motion", "motion_start_fadein_in_path", "motion_name", name, path}, 1);
                } else {
                    send2Svr(new String[]{"motion", "motion_start_in_path", "motion_name", name, path}, 1);
                }
            }
        });
    }

    /**
     * <b>播放外部的動作檔案</b><br/>
     * 名稱含路徑分隔符時從檔案讀取,否則從assets讀取
     *
     * @param name_in_assets_folder assets中的檔案名稱
     * @param mp4_path              mp4全路徑檔名
     * @param auto_fadein           是否以淡入方式開始
     */
    public boolean motionPlayLocal(final String name_in_assets_folder, String mp4_path, final boolean auto_fadein) {
        // A name containing File.separator, such as "/sdcard/a.motion", is read as a file; a bare
        // name such as "a.motion" is read from the app's assets.
        byte[] bytes = null;
        if (name_in_assets_folder.contains(java.io.File.separator)) {
            bytes = read(new java.io.File(name_in_assets_folder));
        } else {
            bytes = getAssetsBytes(name_in_assets_folder);
        }
        // A null or empty byte array means loading failed: nothing is sent, bMotionPlaying stays
        // unchanged, and false is returned.
        if (bytes == null || (bytes != null && bytes.length == 0)) {
            Log.d(TAG, "motionPlayLocal: can not load " + name_in_assets_folder);
            return false;
        }
        final byte[] bs = bytes;
        bMotionPlaying = true;
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                if (auto_fadein) {
                    send2Svr(new String[]{"motion", "motion_start_fadein_in_by_bin", "motion_name", name_in_assets_folder, mp4_path}, bs, 1);
                } else {
                    send2Svr(new String[]{"motion", "motion_start_by_bin", "motion_name", name_in_assets_folder, mp4_path}, bs, 1);
                }
            }
        });
        return true;
    }

    /**
     * Copies the asset in 8192-byte chunks; any failure is logged and null is returned, which
     * motionPlayLocal treats as a failed load.
     */
    byte[] getAssetsBytes(String name_in_assets_folder) {
        byte[] bytes = null;
        try {
            InputStream inputStream = mCx.getAssets().open(name_in_assets_folder);

            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int bytesRead;

            while ((bytesRead = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, bytesRead);
            }

            bytes = output.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "error! " + e.getMessage());
        }
        return bytes;
    }

    /**
     * The output buffer exists before the file is opened, so on a read error this returns the
     * bytes read so far, possibly none, rather than null.
     */
    public byte[] read(java.io.File file) {
        // 需要記得close file
        ByteArrayOutputStream ous = null;
        java.io.InputStream ios = null;
        try {
            byte[] buffer = new byte[4096];
            ous = new ByteArrayOutputStream();
            ios = new java.io.FileInputStream(file);
            int read = 0;
            while ((read = ios.read(buffer)) != -1) {
                ous.write(buffer, 0, read);
            }
        } catch (Exception middleException) {
            middleException.printStackTrace();
        } finally {
            try {
                if (ous != null)
                    ous.close();
            } catch (IOException e) {
            }
            try {
                if (ios != null)
                    ios.close();
            } catch (IOException e) {
            }
        }
        // Closing a ByteArrayOutputStream has no effect on its contents, so the bytes are still
        // available here.
        return ous.toByteArray();
    }

    /**
     * Copies the bundled clip to the external storage root under the same name, overwriting any
     * existing file; failures are only logged.
     */
    private void copyFile() {
        android.content.res.AssetManager assets = mCx.getAssets();
        try {
            InputStream in = assets.open("demo_clip.mp4");//硬编码文件名
            String newFileName = Environment.getExternalStorageDirectory() + "/demo_clip.mp4";
            OutputStream out = new FileOutputStream(newFileName);
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * 外部取得動作列表
     */
    List<String> mMotionList = new ArrayList<String>();

    /**
     * <b>停止機器人動作播放</b><br/>
     * <p>
     * 必須先等待 notifyKiWiServiceReady 完成後,再呼叫此函數
     * </p>
     */
    public void motionStop(final boolean auto_fadeout) {
        // Cleared before the service confirms the stop; the stop event also clears it and resolves
        // callbacks.
        bMotionPlaying = false;
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                if (auto_fadeout) {
                    send2Svr(new String[]{"motion", "motion_stop_fadeout"}, 1);
                } else {
                    send2Svr(new String[]{"motion", "motion_stop"}, 1);
                }
            }
        });
    }

    /**
     * 移動動作的播放時間點
     *
     * @param time 播放的時間點,範圍請由motionTotalDuration取得
     */
    public boolean motionSeek(final float time) {
        // Always returns true; the time is sent as its decimal string without a range check.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"motion", "motion_seek", String.valueOf(time)}, 1);
            }
        });
        return true;
    }

    /**
     * 暫停播放
     */
    public boolean motionPause() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"motion", "motion_pause"}, 1);
            }
        });
        return true;
    }

    /**
     * 恢復播放
     */
    public boolean motionResume() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"motion", "motion_resume"}, 1);
            }
        });
        return true;
    }

    /**
     * 取得目前播放時間
     */
    public float motionCurrentPosition() {
        // Blocks the caller on a synchronous service call; a null reply gives 0, while non-numeric
        // text throws NumberFormatException to the caller.
        String ret = send2SvrSync(new String[]{"kiwi_aidl_sync_cmd", "motion_get_current_position"}, 1);
        if (ret == null) {
            Log.d(TAG, "motionCurrentPosition: error !");
            return 0;
        }
        return Float.valueOf(ret);
    }

    /**
     * 取得動作的總播放時間
     */
    public float motionTotalDuration() {
        String ret = send2SvrSync(new String[]{"kiwi_aidl_sync_cmd", "motion_get_duration"}, 1);
        if (ret == null) {
            Log.d(TAG, "motionTotalDuration: error !");
            return 0;
        }
        return Float.valueOf(ret);
    }

    /**
     * <b>設定播放的音量</b><br/>
     */
    public void setMediaVolume(final float l, final float r) {
        // Left and right volumes are sent as their decimal strings without clamping.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"motion", "motion_mp4_set_volume", String.valueOf(l), String.valueOf(r)}, 1);
            }
        });
    }

    /**
     * 向遠端請求內建動作列表
     */
    public void requestMoitonList() {
        // Also sent automatically on each "service active" event, and the reply is appended by
        // parseList.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"motion", "request_motion_list"}, 1);
            }
        });
    }

    /**
     * 取得動作列表
     */
    public List<String> getMotionList() {
        // Returns the live list, which parseList appends to on the send worker, so each new active
        // event adds another copy of the list.
        return mMotionList;
    }

    /**
     * 將逗號分隔的動作列表加入
     */
    void parseList(final String s) {
        // A null list or a released instance is ignored; the append runs on the send worker.
        if (s == null) return;
        if (mSendAIDLHandler == null) return;
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                // Splits on commas without trimming, so "wave,nod" adds "wave" and "nod", and
                // "wave, nod" keeps the leading space.
                String[] list = s.split(",");
                mMotionList.addAll(Arrays.asList(list));
            }
        });
    }

    /**
     * <b>開啟喚醒監聽</b><br/>
     * <p>
     * 當喚醒監聽開始後,請監聽onWakeup事件來確認喚醒動作
     * </p>
     *
     * @param async 是否以非同步方式開啟
     */
    public void startWakeUp(final boolean async) {
        // The flag chooses between the asynchronous and blocking wake-up commands of the service;
        // askWakeUpSync uses the asynchronous one.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                if (async) {
                    send2Svr(new String[]{"audio", "audio_wakeup_async"}, 1);
                } else {
                    send2Svr(new String[]{"audio", "audio_wakeup"}, 1);
                }
            }
        });
    }

    /**
     * <b>開啟喚醒後的自動命令識別</b><br/>
     */
    public void startWakeUpToCommand() {
        // Single command that asks the service to listen for the wake word and then recognise a
        // command.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"audio", "audio_wakeup_and_command_sync"}, 1);
            }
        });
    }

    /**
     * <b>開啟語音轉文字</b><br/>
     * <p>
     * 必須先等待 notifyKiWiServiceReady 完成後,再呼叫此函數<br/>
     * </p>
     *
     * @param wakup 是否以喚醒的形式開啟
     */
    public void startSpeech2Text(final boolean wakup) {
        // The flag chooses whether speech-to-text waits for the wake word first; askUser with a
        // prompt passes false.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                if (wakup) {
                    send2Svr(new String[]{"audio", "audio_start_wakeup_speech2text"}, 1);
                } else {
                    send2Svr(new String[]{"audio", "audio_start_no_wakeup_speech2text"}, 1);
                }
            }
        });
    }

    /**
     * <b>開啟語音理解</b><br/>
     * <p>
     * 必須先等待 notifyKiWiServiceReady 完成後,再呼叫此函數<br/>
     * </p>
     *
     * @param wakup 是否以喚醒的形式開啟
     */
    public void startRecognize(final boolean wakup) {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                if (wakup) {
                    send2Svr(new String[]{"audio", "audio_start_wakeup_recognize"}, 1);
                } else {
                    send2Svr(new String[]{"audio", "audio_start_no_wakeup_recognize"}, 1);
                }
            }
        });
    }

    /**
     * <b>開啟語音理解與本地命令的混合模式</b><br/>
     * <p>
     * 必須先等待 notifyKiWiServiceReady 完成後,再呼叫此函數<br/>
     * </p>
     */
    public void startMixUnderstand() {
        // Used by both askUser variants; the result arrives as a mix understand event.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"audio", "audio_start_no_wakeup_mix_understand"}, 1);
            }
        });
    }

    /**
     * <b>開啟本地命令識別</b><br/>
     * <p>
     * 必須先等待 notifyKiWiServiceReady 完成後,再呼叫此函數<br/>
     * </p>
     */
    public void startLocalCommand() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"audio", "audio_start_no_wakeup_localcommand"}, 1);
            }
        });
    }

    /**
     * <b>立即開口說話</b><br/>
     * <p>
     * 必須先等待 notifyKiWiServiceReady 完成後,再呼叫此函數<br/>
     * </p>
     */
    public void startTTS(String tts) {
        // bTTSPlaying is set on the caller thread before the speak command is sent, so a ttsNext
        // made right after this treats the speech as running.
        Log.d(TAG, "startTTS_1:" + tts);
        bTTSPlaying = true;
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "startTTS_2:" + tts);
                send2Svr(new String[]{"tts", "tts_speak_start", tts}, 1);
            }
        });
    }

    /**
     * <b>暫停說話</b><br/>
     * <p>
     * 必須先等待 notifyKiWiServiceReady 完成後,再呼叫此函數<br/>
     * </p>
     */
    public void pauseTTS() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"tts", "tts_speak_pause"}, 1);
            }
        });
    }

    /**
     * <b>恢復說話</b><br/>
     * <p>
     * 必須先等待 notifyKiWiServiceReady 完成後,再呼叫此函數<br/>
     * </p>
     */
    public void resumeTTS() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"tts", "tts_speak_resume"}, 1);
            }
        });
    }

    /**
     * <b>立即開口說話並進入語意識別</b><br/>
     * <p>
     * 必須先等待 notifyKiWiServiceReady 完成後,再呼叫此函數<br/>
     * </p>
     */
    public void startTTSandRecognize(String tts) {
        // Unlike startTTS, this does not set bTTSPlaying.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"tts", "tts_speak_recognize_start", tts}, 1);
            }
        });
    }

    /**
     * <b>停止聆聽使用者</b><br/>
     * <p>
     * 必須先等待 notifyKiWiServiceReady 完成後,再呼叫此函數<br/>
     * </p>
     */
    public void stopListen() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"audio", "audio_recognize_stop"}, 1);
            }
        });
    }

    /**
     * <b>停止說話</b><br/>
     * <p>
     * 必須先等待 notifyKiWiServiceReady 完成後,再呼叫此函數<br/>
     * </p>
     */
    public void stopTTS() {
        // Cleared before the stop is sent, so a completion event that follows does not mark
        // anything as still playing.
        bTTSPlaying = false;
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"tts", "tts_speak_stop"}, 1);
            }
        });
    }

    /**
     * <b>停止說話與語意識別</b><br/>
     * <p>
     * 必須先等待 notifyKiWiServiceReady 完成後,再呼叫此函數<br/>
     * </p>
     */
    public void stopTTSandRecognize() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"tts", "tts_speak_recognize_stop"}, 1);
            }
        });
    }

    /**
     * 開啟自動模式
     */
    void startAutoMode() {
        // Package-private toggle sent as a "robot_auto_mode" command; no reply is handled.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot_auto_mode", "auto_on"}, 1);
            }
        });
    }

    /**
     * 停止自動模式
     */
    void stopAutoMode() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot_auto_mode", "auto_off"}, 1);
            }
        });
    }

    /**
     * <b>開啟機器人自動動作</b><br/>
     * <p>
     * 等待 notifyKiWiServiceReady 完成後,再呼叫此函數<br/>
     * </p>
     *
     * @param action 機器人動作代號
     */
    public void startAction(final String action) {
        // The action code is passed through as the second token without checks.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "startAction(" + action + ")");
                send2Svr(new String[]{"action", action}, 1);
            }
        });
    }

    /**
     * 內部異常回報
     */
    @Override
    protected void handleServiceCrash() {
        // Readiness is cleared at once on the calling thread, while the crash callback and
        // listeners run later on the send worker.
        bInitReady = false;
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mNotifyServiceCrash != null) {
                    mNotifyServiceCrash.run();
                }
                if (mRobotEventListenerEx != null) mRobotEventListenerEx.onWikiServiceCrash();
                if (mRobotEventListener != null) mRobotEventListener.onWikiServiceCrash();
            }
        });
    }

    /**
     * 內部恢復回報
     */
    @Override
    protected void handleServiceRcovery() {
        // Recovery does not restore bInitReady; readiness returns only when the service reports
        // "service active" again.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mNotifyServiceRecovery != null) {
                    mNotifyServiceRecovery.run();
                }
                if (mRobotEventListenerEx != null) mRobotEventListenerEx.onWikiServiceRecovery();
                if (mRobotEventListener != null) mRobotEventListener.onWikiServiceRecovery();
            }
        });
    }

    /**
     * 內部用,背景發送執行緒
     */
    private class BkWorker extends WorkerThread {
        /**
         * Send worker backing mSendAIDLHandler; init polls getHandler until the thread has created
         * its handler.
         */
        public static final int MSGBASE = 2200;

        public BkWorker(String name) {
            super(name);
        }

        @Override
        protected void handleMessage(Message msg) {
            // Messages are handed to the base class after logging.
            Log.d(TAG, "handleMessage what=" + msg.what);
            super.handleMessage(msg);
            switch (msg.what) {
            }
        }
    }

    /**
     * 觸摸手勢判定(點擊/長按)
     */
    private class TouchHandler extends Handler {
        /**
         * mStillPressed records whether the last event was a press; the timestamps are taken with
         * System.currentTimeMillis.
         */
        boolean mStillPressed;
        long timeOfTouchDown;
        long timeOfTouchUp;
        int type;

        TouchHandler() {
        }

        /**
         * Shares the looper of the given handler, so the delayed messages run on the move thread.
         */
        TouchHandler(int type, Handler handler) {
            super(handler.getLooper());
            this.type = type;
        }

        /**
         * Schedules a long-press check ON_LONG_PRESS_TIMEOUT ms ahead; it fires only if no release
         * arrives before then.
         */
        void down() {
            Log.d("xxx_touch", "down");
            mStillPressed = true;
            timeOfTouchUp = 0;
            timeOfTouchDown = System.currentTimeMillis();
            sendEmptyMessageDelayed(LONG_PRESS, ON_LONG_PRESS_TIMEOUT);
        }

        /**
         * With ON_LONG_PRESS_TIMEOUT at 1000, a press at t=0 released at t=300 gives 300, not
         * above 1000, so a tap is reported; released at t=1500, the long press already fired at
         * t=1000 and nothing more is reported.
         */
        void up() {
            Log.d("xxx_touch", "up");
            mStillPressed = false;
            timeOfTouchUp = System.currentTimeMillis();
            if (timeOfTouchUp - timeOfTouchDown > ON_LONG_PRESS_TIMEOUT) {
                Log.d("xxx_touch", "long press event");
            } else {
                Log.d("xxx_touch", "quick tap event");
                removeMessages(TAP);
                removeMessages(LONG_PRESS);
                // The tap message is handled synchronously on the caller's thread, which is the
                // receive worker, after the pending messages are removed so the queued long press
                // cannot also fire.
                handleMessage(obtainMessage(TAP));
            }
            Log.d("xxx_touch", "\n\n");
        }

        @Override
        public void handleMessage(Message msg) {
            // The state checks make each message count only in the matching state: a tap needs the
            // finger lifted, a long press needs it still down.
            switch (msg.what) {
                case TAP:
                    if (!mStillPressed) {
                        Log.d("xxx_touch", "onTap:" + type);
                        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onTap(type);
                        if (mRobotEventListener != null) mRobotEventListener.onTap(type);
                    }
                    break;
                case LONG_PRESS:
                    if (mStillPressed) {
                        Log.d("xxx_touch", "onLongPress:" + type);
                        if (mRobotEventListenerEx != null) mRobotEventListenerEx.onLongPress(type);
                        if (mRobotEventListener != null) mRobotEventListener.onLongPress(type);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /*------------------------RobotAgent---*/

    /**
     * <b>控制機器人單一馬達</b><br/>
     *
     * @param motorid                馬達id
     * @param speed                  未使用
     * @param setPositionInDegree    目標角度
     * @param setSpeedInDegreePerSec 速度(度/秒)
     */
    @Deprecated
    public void ctlMotor(int motorid, int speed, float setPositionInDegree, float setSpeedInDegreePerSec) {
        // Deprecated overload: the speed argument is dropped and the three-argument version is
        // called.
        ctlMotor(motorid, setPositionInDegree, setSpeedInDegreePerSec);
    }

    /**
     * <b>控制機器人單一馬達</b><br/>
     *
     * @param motorid                馬達id
     * @param setPositionInDegree    目標角度
     * @param setSpeedInDegreePerSec 速度(度/秒)
     */
    public void ctlMotor(final int motorid, final float setPositionInDegree, final float setSpeedInDegreePerSec) {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                // -1 fills the slot where the old speed value went, so the service receives six
                // tokens.
                send2Svr(new String[]{"control_kiwi", "kiwi_motor", String.valueOf(motorid),
                        String.valueOf(-1),
                        String.valueOf(setPositionInDegree),
                        String.valueOf(setSpeedInDegreePerSec)}, 1);
            }
        });
    }

    /**
     * <b>控制機器人面向說話者</b><br/>
     */
    public void faceSpeaker() {
        // The resulting angle comes back as a sound_from_where_result event and reaches listeners
        // through onFaceSpeaker.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"control_kiwi", "sound_from_where"}, 1);
            }
        });
    }

    /**
     * <b>控制機器人頭部面對人臉</b><br/>
     *
     * @param x 人臉位置 x
     * @param y 人臉位置 y
     */
    public void faceCameraUser(final int x, final int y) {
        // Face coordinates are sent as decimal strings; no reply is handled.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"control_kiwi", "face_from_where", String.valueOf(x), String.valueOf(y)}, 1);
            }
        });
    }

    /**
     * 跟隨模式:開始
     */
    public static final int FOLLOW_START = 1;
    /**
     * 跟隨模式:更新
     */
    public static final int FOLLOW_UPDATE = 2;
    /**
     * 跟隨模式:停止
     */
    public static final int FOLLOW_STOP = 4;

    /**
     * <b>控制機器人跟隨模式</b><br/>
     *
     * @param x    目標位置 x
     * @param y    目標位置 y
     * @param type FOLLOW_START, FOLLOW_UPDATE 或 FOLLOW_STOP
     */
    public void followMe(final int x, final int y, final int type) {
        // The type is expected to be FOLLOW_START, FOLLOW_UPDATE or FOLLOW_STOP, but any int is
        // passed through.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"control_kiwi", "kiwi_follow_me", String.valueOf(x),
                        String.valueOf(y),
                        String.valueOf(type)}, 1);
            }
        });
    }

    /**
     * <b>控制機器人指定Led開關</b><br/>
     *
     * @param id    Led id
     * @param onOff 開關
     */
    public void enableLed(final int id, final int onOff) {
        // Id and state are sent as decimal strings.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "led_enableLed", String.valueOf(id),
                        String.valueOf(onOff)}, 1);
            }
        });
    }

    /**
     * <b>控制機器人指定Led顏色</b><br/>
     *
     * @param id         Led id
     * @param brightness 亮度
     */
    public void setLedColor(final int id, final int brightness, final int r, final int g, final int b) {
        // Brightness and the three colour components are sent in that order, unvalidated.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "led_setLedColor", String.valueOf(id),
                        String.valueOf(brightness), String.valueOf(r), String.valueOf(g), String.valueOf(b)}, 1);
            }
        });
    }

    /**
     * <b>控制機器人指定Led呼吸</b><br/>
     *
     * @param id       Led id
     * @param interval 間隔
     * @param ratio    比例
     */
    public void enableLedBreath(final int id, final int interval, final int ratio) {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "led_enableLedBreath", String.valueOf(id),
                        String.valueOf(interval), String.valueOf(ratio)}, 1);
            }
        });
    }

    /**
     * 請求取得頭部姿態,結果可以在onGetCameraPose找到<br/>
     */
    public void getCameraPoseAsync() {
        // The reply arrives as a value_getCameraPose event and is stored by onGetCameraPose.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "getCameraPose"}, 1);
            }
        });
    }

    /**
     * <b>設定頭部姿態</b><br/>
     */
    public void setCameraPose(String def) {
        // A null def throws here on the caller's thread, before anything is posted.
        final String def2 = new String(def);
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "setCameraPose", def2}, 1);
            }
        });
    }

    /**
     * 感應器類型
     */
    public static final int SENSOR_NONE = 0;
    /**
     * The sensor codes are distinct powers of two; pir, touch and the once variants request
     * SENSOR_PIR or SENSOR_TOUCH and then SENSOR_NONE.
     */
    public static final int SENSOR_TOUCH = 1;
    public static final int SENSOR_PIR = 2;
    public static final int SENSOR_DROP = 4;
    public static final int SENSOR_SYSTEM_ERROR = 8;
    public static final int SENSOR_RAW_TOUCH = 16;

    /**
     * <b>請求機器人感應器資訊回報</b><br/>
     *
     * @param op 感應器類型
     */
    public void requestSensor(final int op) {
        // Sends the code as a decimal string, for example SENSOR_TOUCH becomes "1".
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "robot_sensor_type_request", String.valueOf(op)}, 1);
            }
        });
    }

    /**
     * <b>停止機器人感應器資訊回報</b><br/>
     *
     * @param op 感應器類型
     */
    public void stopSensor(final int op) {
        // Counterpart of requestSensor with a stop command for the same code.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "robot_sensor_type_stop", String.valueOf(op)}, 1);
            }
        });
    }

    /**
     * <b>鎖定輪子馬達的控制</b><br/>
     */
    public void lockWheel() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                // The third token is an empty string.
                send2Svr(new String[]{"robot", "wheel_lock", ""}, 1);
            }
        });
    }

    /**
     * <b>解鎖輪子馬達的控制</b><br/>
     */
    public void unlockWheel() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "wheel_unlock", ""}, 1);
            }
        });
    }

    /*----------------------------- REL GRAMMAR API -------------------------------------------------*/
    /**
     * <b>產生語意文法到系統</b><br/>
     * 結果由onGrammarState回報
     *
     * @param grammarName   文法語句的檔名
     * @param grammarString 文法語句
     */
    public void createCrammer(final String grammarName, final String grammarString) {
        // The result returns as a grammar event, which resolves buildGrammarSync's callback and
        // waiter.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"grammar", "grammar_add", grammarName, grammarString}, 1);
            }
        });
    }

    /*----------------------------- SLAM API -------------------------------------------------------*/

    public static final int SLAM_ROUTE_MAP = 8;
    public static final int SLAM_GOTO_GO = 9;
    public static final int SLAM_GOTO_STOP = 10;

    /**
     * <b>產生巡航路線</b><br/>
     *
     * @param def 定義內容
     */
    public void buildRouteMap(String def) {
        // A null def throws on the caller's thread, as in setCameraPose.
        final String def2 = new String(def);
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"kiwi_slam_cmd", "kiwi_slam_add_route_map", def2}, 1);
            }
        });
    }

    /**
     * <b>設定導航標記</b><br/>
     *
     * @param def 定義內容
     */
    public void addLandMark(String def) {
        final String def2 = new String(def);
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"kiwi_slam_cmd", "kiwi_slam_add_landmark", def2}, 1);
            }
        });
    }

    /**
     * <b>前往導航標記</b><br/>
     *
     * @param lk 標記字串
     */
    public void goLandMarkPlace(final String lk) {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                // The landmark string is forwarded as the third token.
                send2Svr(new String[]{"kiwi_slam_cmd", "kiwi_slam_goto_landmark", lk}, 1);
            }
        });
    }

    /**
     * The reply returns as a kiwi_sync_cmd event handled by onSyncTalk.
     */
    void syncTalkAsync(final String type, final String body) {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"kiwi_sync_cmd", type, body}, 1);
            }
        });
    }

    /**
     * <b>停止機器人當前動作</b><br/>
     *
     */
    public void stopRobotAction() {
        // Sent as a control_kiwi command; no reply is handled.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"control_kiwi", "robot_stop_action"}, 1);
            }
        });
    }

    /**
     * <b>設定動作重置</b><br/>
     */
    public void motionReset() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"motion", "motion_reset"}, 1);
            }
        });
    }

    /**
     * <b>設定動作播放時忽略指定馬達</b><br/>
     */
    public void addIgnoreMotor(final int val) {
        // The motor value is sent as a decimal string; clearIgnoreMotor resets the whole ignore
        // list.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"motion", "motion_motor_ignore", String.valueOf(val)}, 1);
            }
        });
    }


    /**
     * <b>設定準備的臉</b><br/>
     */
    public void setPrepareFace(final int role) {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"motion", "motion_set_prepare_face", String.valueOf(role)}, 1);
            }
        });
    }

    /**
     * <b>取得準備的臉</b><br/>
     */
    public int getPrepareFace() {
        // A null or non-numeric reply throws NumberFormatException to the caller.
        String ret = send2SvrSync(new String[]{"kiwi_aidl_sync_cmd", "motion_get_prepare_face"}, 1);
        return Integer.valueOf(ret);
    }

    /**
     * <b>取消所有忽略的馬達</b><br/>
     */
    public void clearIgnoreMotor() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"motion", "motion_motor_reset"}, 1);
            }
        });
    }

    /*---------------------------ACCELERATION-----------------------*/

    /**
     * <b>移動機器人速度控管</b><br/>
     *
     * @param val 速度
     */
    public void move(final float val) {
        // Sends the speed as a decimal string; the animators call this on every changed value.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"control_kiwi", "robot_move_control", String.valueOf(val)}, 1);
            }
        });
    }

    /**
     * <b>轉變機器人方向控管</b><br/>
     *
     * @param val 角度
     */
    public void turn(final float val) {
        // The turn commands below pass angles such as 10 or -28, and 0 stops turning.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"control_kiwi", "robot_turn_control", String.valueOf(val)}, 1);
            }
        });
    }

    /**
     * 目前速度
     */
    float mSpeedValue = 0;

    /**
     * <b>取得機器人速度</b><br/>
     */
    public float getSpeedValue() {
        // Updated by the speed animators on the send worker, and set to 0 by resetMoveEx or an
        // instant stop.
        return mSpeedValue;
    }

    /**
     * <b>移動機器人速度並加速度前進</b><br/>
     */
    public void forwardInAcceleration() {
        // Ramps from 0.01 to 0.3 over 2000 ms without waiting; because the magnitude rises,
        // moveInSpeed picks the accelerating interpolator.
        moveInSpeed(2000, 0.01f, 0.3f, MOVE.FORWARD, false);
    }

    /**
     * <b>移動機器人速度並加速度後退</b><br/>
     */
    public void backInAcceleration() {
        // Mirror of forwardInAcceleration with negative speeds; magnitude still rises, so it also
        // accelerates.
        moveInSpeed(2000, -0.01f, -0.3f, MOVE.BACKWARD, false);
    }

    /**
     * <b>移動機器人速度並減速度暫停</b><br/>
     */
    public void stopInAcceleration(boolean acceleration) {
        // Stops with MOVE.STOP as the ramp state.
        stopInAcceleration(acceleration, MOVE.STOP);
    }

    /**
     * The current ramp; replaced by each moveInSpeed call and cancelled through _cancelMove or
     * stopInAcceleration.
     */
    MyValueAnimator mAnimSpeed;

    /**
     * <b>重置機器人移動</b><br/>
     */
    public void resetMoveEx() {
        // Cancels the current ramp and resets state and speed locally without sending any move
        // command.
        Log.d("ooxx", "resetMoveEx");
        _cancelMove();
        mMoveState = MOVE.STOP;
        mSpeedValue = 0f;
    }

    /**
     * <b>移動機器人往前走</b><br/>
     */
    public void forwardInAccelerationEx() {
        Log.d("ooxx", "forwardInAccelerationEx");
        // A repeated forward request is ignored. When another movement is active, the current ramp
        // is cancelled first so the move thread, possibly blocked in a sync ramp, can proceed to
        // the queued STOP before FORWARD.
        if (mMoveState == MOVE.FORWARD) return;//ignore
        // mMoveState is updated on the move thread, so two quick calls can both queue messages;
        // MyMoveHandler checks the state again when it handles them.
        if (mMoveState != MOVE.STOP) {
            _cancelMove();
            Message msg = Message.obtain();
            msg.what = MOVE.STOP.ordinal();
            mMoveHandler.sendMessage(msg);
        }
        // The move thread handles messages in order, so FORWARD runs only after any STOP queued
        // above has finished its deceleration.
        Message msg = Message.obtain();
        msg.what = MOVE.FORWARD.ordinal();
        mMoveHandler.sendMessage(msg);


    }

    /**
     * <b>移動機器人往後退</b><br/>
     */
    public void backInAccelerationEx() {
        Log.d("ooxx", "backInAccelerationEx");
        // Same sequence as forwardInAccelerationEx with BACKWARD.
        if (mMoveState == MOVE.BACKWARD) return;//ignore
        if (mMoveState != MOVE.STOP) {
            _cancelMove();
            Message msg = Message.obtain();
            msg.what = MOVE.STOP.ordinal();
            mMoveHandler.sendMessage(msg);
        }
        Message msg = Message.obtain();
        msg.what = MOVE.BACKWARD.ordinal();
        mMoveHandler.sendMessage(msg);
    }

    /**
     * <b>移動機器人半徑左轉</b><br/>
     */

    public void turnLeftEx() {
        // Tighter turns at low speed: |speed| above 0.25 gives 10, above 0.2 gives 15, above 0.15
        // gives 20, above 0.1 gives 25, otherwise 28; for example a speed of 0.18 turns by 20. A
        // repeated left request is ignored.
        if (mTurnState == MOVE.TURN_LEFT) return;//ignore
        mTurnState = MOVE.TURN_LEFT;
        Log.d("ooxx", "    <<<<<<<<<<<<<<<");
        if (Math.abs(mSpeedValue) > 0.25f) {
            turn(10);
        } else if (Math.abs(mSpeedValue) > 0.2f) {
            turn(15);
        } else if (Math.abs(mSpeedValue) > 0.15f) {
            turn(20);
        } else if (Math.abs(mSpeedValue) > 0.1f) {
            turn(25);
        } else {
            turn(28);
        }
    }

    /**
     * <b>移動機器人半徑右轉</b><br/>
     */
    public void turnRightEx() {
        // Same speed bands as turnLeftEx with negated angles, so a speed of 0.05 sends -28.
        if (mTurnState == MOVE.TURN_RIGHT) return;//ignore
        mTurnState = MOVE.TURN_RIGHT;
        Log.d("ooxx", "    >>>>>>>>>>>>>>>");
        if (Math.abs(mSpeedValue) > 0.25f) {
            turn(-10);
        } else if (Math.abs(mSpeedValue) > 0.2f) {
            turn(-15);
        } else if (Math.abs(mSpeedValue) > 0.15f) {
            turn(-20);
        } else if (Math.abs(mSpeedValue) > 0.1f) {
            turn(-25);
        } else {
            turn(-28);
        }
    }

    /**
     * <b>暫停機器人半徑轉向</b><br/>
     */
    public void stopTurnEx() {
        // Sends a zero turn once; repeated stop-turn requests are ignored until another turn
        // starts.
        if (mTurnState == MOVE.STOP_TURN) return;//ignore
        mTurnState = MOVE.STOP_TURN;
        Log.d("ooxx", "    ---------------");
        turn(0);
    }

    /**
     * Written by the move thread and resetMoveEx, read by the Ex movement methods on the caller's
     * thread.
     */
    MOVE mMoveState = MOVE.STOP;
    /**
     * Starts at STOP_TURN, so the first stopTurnEx call sends nothing.
     */
    MOVE mTurnState = MOVE.STOP_TURN;

    /**
     * The ramp runs on the send worker and ValueAnimator must be cancelled on its own thread, so
     * the cancel is posted there and the caller waits for it. With no ramp this returns at once;
     * called on the send worker itself, the wait could never end.
     */
    private void _cancelMove() {
        CountDownLatch cd = new CountDownLatch(1);
        if (mAnimSpeed != null) {
            mSendAIDLHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAnimSpeed.cancel();
                    cd.countDown();
                }
            });
            try {
                cd.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * <b>移動機器人減速停止</b><br/>
     */
    public void stopInAccelerationEx() {
        // Pending move messages are discarded first, so a queued FORWARD or BACKWARD cannot start
        // after this stop.
        mMoveHandler.removeCallbacksAndMessages(null);
        // Already stopped means nothing is sent.
        if (mMoveState != MOVE.STOP) {
            mMoveState = MOVE.STOP;
            _cancelMove();
            Message msg = Message.obtain();
            msg.what = MOVE.STOP.ordinal();
            mMoveHandler.sendMessage(msg);
        }
    }

    /**
     * <b>會等待動畫完成後回收的同步停止</b><br/>
     */
    public void stopInAccelerationExSync() {
        // Cancels the current ramp, then blocks until the speed has decelerated to zero.
        _cancelMove();
        _stopInAccelerationExSync();
    }

    /**
     * <b>同步減速至停止</b><br/>
     */
    private void _stopInAccelerationExSync() {
        // At zero speed there is nothing to ramp and it returns at once; otherwise it decelerates
        // from the current speed to 0 over 2200 ms and blocks until the ramp ends.
        Log.d("ooxx", "+_stopInAccelerationExSync " + mSpeedValue);
        if (mSpeedValue == 0.0f) {
            Log.d("ooxx", "-_stopInAccelerationExSync");
            return;
        }
        // A local sync animator, not stored in mAnimSpeed, so _cancelMove does not reach it; the
        // caller waits on its own latch.
        final MyValueAnimator anim = new MyValueAnimator(MOVE.STOP, true/*同步型態*/);
        anim.setFloatValues(mSpeedValue, 0f);
        anim.setDuration(2200);
        anim.setRepeatCount(0);
        anim.setInterpolator(new DecelerateInterpolator(1.5f));

        // Sends move only when the value changes and ignores bMoving, so a stop ramp always drives
        // the speed to 0.
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                if (mSpeedValue != value) {
                    mSpeedValue = value;
                    move(value);
                }
                String speed = ".";
                // The log bar has one mark per hundredth of speed, truncated: 0.057 gives 5 marks.
                for (int i = Math.abs((int) (value * 100)); i > 0; i--) {
                    speed += "▬";
                }
                Log.d("ooxx", speed);
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                anim.free();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        // Started on the send worker because ValueAnimator needs a looper thread; the caller then
        // waits on the latch, which onAnimationEnd releases.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                anim.start();
            }
        });

        // Blocks until the animation ends; a cancel also ends it, since Animator.cancel calls
        // onAnimationEnd after onAnimationCancel.
        try {
            anim.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Log.d("ooxx", "-_stopInAccelerationExSync");
    }

    /**
     * 移動狀態
     */
    boolean bMoving;

    /**
     * <b>停止機器人移動</b><br/>
     *
     * @param acceleration 是否依當前速度減速至0
     * @param state        減速時帶入的狀態,null時為MOVE.STOP
     */
    public void stopInAcceleration(final boolean acceleration, final MOVE state) {
        // Ignored while the current ramp is already a STOP ramp. Otherwise bMoving is cleared at
        // once so a running ramp stops sending move, and the send worker either snaps to 0 or
        // ramps down over 2000 ms.
        Log.d("ooxx", "stopInAcceleration:" + mSpeedValue);
        // This check relies on the _state stored when the ramp was built.
        if (null != mAnimSpeed) {
            if (mAnimSpeed._state == MOVE.STOP) {
                Log.d("ooxx", "T ignore:" + mAnimSpeed._state);
                return;
            }
        }
        bMoving = false;
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAnimSpeed != null) {
                    mAnimSpeed.cancel();
                    // Without acceleration the speed is zeroed and a single move(0) is sent.
                    if (acceleration == false) {
                        mSpeedValue = 0;
                        move(0);
                    } else {
                        // Runs on the send worker with sync false, so moveInSpeed returns without
                        // waiting on a ramp that this same thread still has to start.
                        moveInSpeed(2000, mSpeedValue, 0.0f, state == null ? MOVE.STOP : state, false);
                    }
                }
            }
        });
    }


    /**
     * <b>移動機器人開始直線加減速</b><br/>
     *
     * @param duration 時間(毫秒)
     * @param start    起始速度
     * @param end      結束速度
     * @param state    MOVE.XXX
     * @param sync     是否等待動畫完成
     */
    public void moveInSpeed(long duration, float start, float end, MOVE state, boolean sync) {
        // Cancels any running ramp, then builds a new one from start to end over duration ms and
        // posts its start to the send worker; with sync true the caller blocks until the ramp
        // ends, so a sync call made on the send worker would wait forever.
        Log.d("ooxx", "moveInSpeed:" + state);
        if (null != mAnimSpeed)
            if (true == mAnimSpeed.isRunning()) {
                Log.d("ooxx", "" + mAnimSpeed.isStarted() + ":" + mAnimSpeed.isRunning() + " !!!!!!");
                mAnimSpeed.cancel();
            }
        // Set before the ramp exists so its first updates are sent; stopInAcceleration clears it.
        bMoving = true;
        mAnimSpeed = new MyValueAnimator(state, sync);
        mAnimSpeed.setFloatValues(start, end);//速度
        mAnimSpeed.setDuration(duration);
        mAnimSpeed.setRepeatCount(0);
        // A rising magnitude accelerates, for example 0.01 to 0.1, and a falling one decelerates,
        // for example 0.3 to 0.
        if (Math.abs(end) > Math.abs(start)) {
            mAnimSpeed.setInterpolator(new AccelerateInterpolator(1.1f));
        } else {
            mAnimSpeed.setInterpolator(new DecelerateInterpolator(1.5f));
        }

        mAnimSpeed.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // Equal consecutive values are skipped, so each move command carries a new speed.
                if (mSpeedValue != value) {
                    mSpeedValue = value;
                    if (bMoving) {
                        // 停止後不再送出移動命令
                        move(value);
                    }
                }
                String speed = ".";
                for (int i = Math.abs((int) (value * 100)); i > 0; i--) {
                    speed += "▬";
                }
                Log.d("ooxx", speed);
            }
        });
        mAnimSpeed.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                Log.d("ooxx", "onAnimationStart >> " + mAnimSpeed._state);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("ooxx", "onAnimationEnd >> " + mAnimSpeed._state);
                // Releases a sync caller; for async animators free does nothing.
                mAnimSpeed.free();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                Log.d("ooxx", "onAnimationCancel >> " + mAnimSpeed._state);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                Log.d("ooxx", "onAnimationRepeat");
            }
        });
        // Started on the send worker, where cancel calls are also posted.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                mAnimSpeed.start();
            }
        });
        // Returns at once for async ramps, because await waits only when sync was requested.
        try {
            mAnimSpeed.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ramp with its own latch: await blocks and free releases only when built as sync, so each
     * sync ramp releases its waiter once.
     */
    class MyValueAnimator extends ValueAnimator {
        final CountDownLatch cd = new CountDownLatch(1);
        public boolean _sync;
        public MOVE _state;

        public MyValueAnimator(MOVE state, boolean sync) {
            super();
            _sync = sync;
            _state = state;
        }

        /**
         * Async instances return immediately, so the same call site serves both modes.
         */
        public void await() throws InterruptedException {
            if (_sync) {
                cd.await();
            }
            return;
        }

        /**
         * Counting down an already released latch has no effect, so a second free is harmless.
         */
        public void free() {
            if (_sync) {
                cd.countDown();
            }
        }
    }


    /**
     * 移動Handler
     */
    class MyMoveHandler extends Handler {

        /**
         * Runs on the move thread, where sync ramps block this thread only; one movement request
         * therefore finishes before the next message is handled.
         */
        public MyMoveHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void dispatchMessage(Message msg) {
            // Message.what holds a MOVE ordinal; the Ex methods send only STOP, FORWARD or
            // BACKWARD, and the other values match no case here.
            MOVE m = MOVE.values()[msg.what];
            Log.d("ooxx", "msg:" + m + ", pre:" + mMoveState);
            switch (m) {
                // A repeated FORWARD is ignored; any other active movement is first decelerated to
                // zero synchronously.
                case FORWARD:
                    if (mMoveState == MOVE.FORWARD) return;//igonre
                    if (mMoveState != MOVE.STOP) {
                        _stopInAccelerationExSync();
                    }
                    mMoveState = MOVE.FORWARD;
                    // Ramps from 0.01 to 0.1 over 2000 ms in sync mode, so this thread waits until
                    // the ramp ends or is cancelled.
                    moveInSpeed(2000, 0.01f, 0.1f, MOVE.FORWARD, true);
                    break;
                case BACKWARD:
                    if (mMoveState == MOVE.BACKWARD) return;//igonre
                    if (mMoveState != MOVE.STOP) {
                        _stopInAccelerationExSync();
                    }
                    mMoveState = MOVE.BACKWARD;
                    moveInSpeed(2000, -0.01f, -0.1f, MOVE.BACKWARD, true);
                    break;
                // The state is set to STOP before the blocking deceleration, so Ex calls made
                // meanwhile see STOP.
                case STOP:
                    mMoveState = MOVE.STOP;
                    _stopInAccelerationExSync();
                    break;
            }
        }
    }

    /**
     * 目前是否在AIDL接收執行緒
     *
     * @return
     */
    boolean inAIDL_receiveThread() {
        // Compares thread ids, so this is true only on the receive worker.
        if (Thread.currentThread().getId() == mReceiveAIDLWorker.getId()) {
            Log.d(TAG, "Warrning!!! Call API in AIDL receive thread!!!!");
            Log.d(TAG, "Warrning!!! Call API in AIDL receive thread!!!!");
            Log.d(TAG, "Warrning!!! Call API in AIDL receive thread!!!!");
            return true;
        } else {
            return false;
        }
    }

    /**
     * <b>取得Window Surface狀態</b><br/>
     *
     * @return 回傳狀態
     */
    public boolean getSurfaceState() {
        // Returns false without asking the service until it has reported ready.
        if (isKiWiServiceReady() == false) return false;
        // On the receive worker, syncTalk would wait for a reply that this same thread must
        // deliver, so a direct synchronous call is used instead.
        if (inAIDL_receiveThread()) {//同步回傳
            String ret = send2SvrSync(new String[]{"kiwi_aidl_sync_cmd", "aidl_sync_cmd_get_surface_state"}, 1);
            return ret.equals("1");
        } else {//同步回傳
            // Elsewhere, the reply comes through syncTalk; a timeout returns the last stored
            // state, initially "0". Only the exact reply "1" yields true.
            String resp = syncTalk("sync_type_surface_state", "surface_state");
            return resp.equals("1");
        }
    }

    /**
     * <b>取得AIDL資訊接口</b><br/>
     *
     * @return 同步回傳機器人方位狀態
     */
    public String getDirection() {
        return send2SvrSync(new String[]{"kiwi_aidl_sync_cmd", "test_aidl_sync"}, 1);
    }

    /**
     * <b>取得DOA資訊接口</b><br/>
     *
     * @return 同步回傳聲源方位角度
     */
    public float getDirectionOfDOA() {
        // A null or non-numeric reply throws NumberFormatException to the caller.
        String ret = send2SvrSync(new String[]{"kiwi_aidl_sync_cmd", "get_doa_direction"}, 1);
        return Float.valueOf(ret);
    }

    /**
     * <b>指定方位轉換命令</b><br/>
     *
     * @param val 指定方位
     */
    public void turnToDOA(float val) {
        // The angle is sent as a decimal string without range checks.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"control_kiwi", "doa_turn_to", String.valueOf(val)}, 1);
            }
        });
    }

    /**
     * <b>設定機器人目前位置來作原點</b><br/>
     *
     */
    public void setRobotCurrentPositon() {
        // Records the current position as the point robotBackToPosition returns to.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"control_kiwi", "kiwi_set_current_position"}, 1);
            }
        });
    }

    /**
     * <b>請機器人走回設定的位置</b><br/>
     * 完成時以onActionEvent回報
     */
    public void robotBackToPosition() {
        // Completion returns as a kiwi_back_to_position_result event, reported to listeners as
        // action 99 with status 1.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"control_kiwi", "kiwi_back_to_position"}, 1);
            }
        });
    }

    /**
     * <b>重設語音參數</b><br/>
     *
     */
    public void resetAudioParameter() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"audio", "audio_reset_parameter"}, 1);
            }
        });
    }

    /**
     * <b>設定聆聽模式參數</b><br/>
     */
    public void setListenParameter(final VoiceEventListener.ListenType type, String key, String value) {
        // The type is sent by its enum name, for example "MIX"; key and value pass through
        // unchanged.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"audio", "audio_setup_listen_parameter", type.name(), key, value}, 1);
            }
        });
    }

    /**
     * <b>設定說話模式參數</b><br/>
     */
    public void setSpeakParameter(final VoiceEventListener.SpeakType type, String key, String value) {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"audio", "audio_setup_speak_parameter", type.name(), key, value}, 1);
            }
        });
    }

    /**
     * <b>設定掉落感測型態</b><br/>
     */
    public void setDropSensorState(final int val) {
        // The value is sent as a decimal string; getDropSensorState reads it back.
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "robot_set_drop_sensor_type", String.valueOf(val)}, 1);
            }
        });
    }

    /**
     * <b>取得掉落感測型態</b><br/>
     */
    public int getDropSensorState() {
        // A null or non-numeric reply throws NumberFormatException to the caller.
        String ret = send2SvrSync(new String[]{"kiwi_aidl_sync_cmd", "aidl_sync_get_drop_sensor_state"}, 1);
        return Integer.valueOf(ret);
    }

    /**
     * <b>取得掉落感測的數量</b><br/>
     */
    public int getDropSensorOfNumber() {
        String ret = send2SvrSync(new String[]{"kiwi_aidl_sync_cmd", "sensor_drop_get_the amount"}, 1);
        return Integer.valueOf(ret);
    }

    /**
     * 開啟系統LED
     */
    public void enableSystemLED() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "led_enable_system_led", "1"}, 1);
            }
        });
    }

    /**
     * 關閉系統LED
     */
    public void disableSystemLED() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "led_disable_system_led", "1"}, 1);
            }
        });
    }

    /**
     * 開啟系統警示UI
     */
    public void enableSystemAlertUI() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "ui_enable_system_alert", "1"}, 1);
            }
        });
    }

    /**
     * 關閉系統警示UI
     */
    public void disableSystemAlertUI() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "ui_disable_system_alert", "1"}, 1);
            }
        });
    }

    /**
     * 主板重置
     */
    public void resetMainboard() {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "robot_reset_mainboard"}, 1);
            }
        });
    }

    /**
     * 取得馬達位置
     * @param mortorid
     * @return degree
     */
    public float getMotorPositionInDegree(int mortorid) {
        // Blocks on a synchronous call; a null or non-numeric reply throws NumberFormatException.
        String ret = send2SvrSync(new String[]{"kiwi_aidl_sync_cmd", "robot_motor_get_degree", String.valueOf(mortorid)}, 1);
        return Float.valueOf(ret);
    }

    /**
     * 取得馬達當前位置
     * @param mortorid
     * @return degree
     */
    public float getMotorPresentPositionInDegree(int mortorid) {
        String ret = send2SvrSync(new String[]{"kiwi_aidl_sync_cmd", "robot_motor_get_present_degree", String.valueOf(mortorid)}, 1);
        return Float.valueOf(ret);
    }

    /**
     * 取得機器人座標
     * @return float[]
     */
    public float[] getRobotPresentLocation() {
        // The reply is parsed by toFloatArray, so "[1.0, 2.5, 0]" becomes three floats.
        String ret = send2SvrSync(new String[]{"kiwi_aidl_sync_cmd", "robot_get_present_location"}, 1);
        return toFloatArray(ret);
    }

    /**
     * 開啟或關閉馬達扭力
     * @param enable
     */
    public void enableTorque(final boolean enable) {
        // The flag is sent as "true" or "false".
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"robot", "motor_enableTorque", String.valueOf(enable)}, 1);
            }
        });
    }

    /**
     * 取得主板錯誤旗標
     *
     * @return 無法解析時回傳 -1
     */
    public int getRobotErrorFlag() {
        // Returns -1 when the reply is null or not an integer, because every parse exception is
        // swallowed.
        int error = -1;
        String ret = send2SvrSync(new String[]{"kiwi_aidl_sync_cmd", "robot_mainboard_get_error_flag"}, 1);
        try {
            error = Integer.valueOf(ret);
        } catch (Exception e) {
        }
        return error;
    }

    /**
     * Forwards the three strings unchanged as an audio setup command; nothing is stored locally.
     */
    public void updateMIOTAuth(final String xiaomiId, final String token, final String session) {
        mSendAIDLHandler.post(new Runnable() {
            @Override
            public void run() {
                send2Svr(new String[]{"audio", "audio_setup_miot_auth", xiaomiId, token, session}, 1);
            }
        });
    }

    /**
     * internal
     */
    static float[] toFloatArray(String arrayString) {
        // Removes every bracket and splits on commas, so "[1, 2]" gives "1" and " 2", which are
        // trimmed before parsing.
        String[] items = arrayString.replaceAll("\\[", "").replaceAll("\\]", "").split(",");
        // An empty reply or "[]" still yields one empty item, which Float.parseFloat rejects with
        // NumberFormatException.
        float[] results = new float[items.length];
        for (int i = 0; i < items.length; i++) {
            results[i] = Float.parseFloat(items[i].trim());
        }
        return results;
    }

    /**
     * Pair of parallel tables: result replaces each entry of the first table with the entry at the
     * same index in the second.
     */
    public static class SpeakStringfilter_TW {// 說話用字替換表
        /**
         * Replacements run in array order on the running result, so text produced by an earlier
         * pair can be matched by a later one; some entries span more than one character.
         */
        public static String[] filiterCN = {"\u651c", "\u5ec8", "\u67cf", "\u89d2", "\u6db2", "\u6bbb", "\u5824",
                "\u9684", "\u633e", "\u66b4\u9732", "\u66dd", "\u6cd5\u570b", "\u8e0f", "\u52dd\u4efb", "\u6492\u5b0c",
                "\u5353", "\u6cca", "\u8499", "\u8840", "\u6252", "\u508d", "\u7bc9", "\u9817", "\u8fb1", "\u5339",
                "\u64c1", "\u831c", "\u4fc4", "\u62b9\u5e03", "\u7247", "\u58d1", "\u8778", "\u6dc6", "\u66ab",
                "\u9175", "\u8cdc", "\u5824", "\u5783", "\u573e", "\u9a5f", "\u8b14", "\u64f7", "\u87c4", "\u548b",
                "\u64be", "\u8cea", "\u5d34", "\u7ddd", "\u6215", "\u9bae", "\u53e3\u5403", "\u7e3e", "\u8e5f",
                "\u8de1", "\u5d4c", "\u6846", "\u671f", "\u5fae", "\u7a81", "\u5e06", "\u85e9", "\u64ca", "\u593e",
                "\u97a0", "\u62c8", "\u5915", "\u6614", "\u60dc", "\u7184", "\u606f", "\u5371", "\u6930", "\u62d9",
                "\u53d4", "\u6dd1", "\u8dcc", "\u5bc2", "\u5be7", "\u99b4", "\u7a76", "\u8e6c", "\u527d", "\u83cc",
                "\u5678", "\u7a74", "\u8b58", "\u4f01", "\u8af7", "\u8e48", "\u507d", "\u6a38", "\u5132", "\u9aee",
                "\u6084", "\u574a", "\u7e1b", "\u6582", "\u77fd", "\u7d9c", "\u59e3", "\u6a94", "\u9ebc",
                "\u6559\u5b78", "\u8457", "\u9192", "\u4e8b\u60c5", "\u62cd\u62cd", "\u5594", "\u4f86", "\u6a21",
                "\u9577\u6309", "\u51f1", "\u62c9", "\u8258", "\u8aaa\u670d", "\u5361", "\u7736", "\u62ec", "\u993e",
                "\u808b", "\u8c41", "\u7576", "\u6a9c", "\u528a", "\u5484", "\u8e31", "\u986b", "\u6328", "\u5df7",
                "\u6688", "\u5dee", "\u62c8", "\u61fe", "\u56e0\u61c9"};
        /**
         * Indexed in step with filiterCN, so it must have at least as many entries or result
         * throws ArrayIndexOutOfBoundsException.
         */
        public static String[] filiterTW = {"\u7199", "\u4e0b", "\u535a", "\u8173", "\u6613", "\u54b3", "\u984c",
                "\u984c", "\u4fe0", "\u8216\u8def", "\u8216", "\u743a\u570b", "\u69bb", "\u8072\u4efb", "\u7051\u5b0c",
                "\u8301", "\u535a", "\u76df", "\u5beb", "\u722c", "\u5e6b", "\u7af9", "\u53f5", "\u5165", "\u6279",
                "\u6c38", "\u6b20", "\u9c77", "\u61e1\u5e03", "\u9a19", "\u8ca8", "\u74dc", "\u6416", "\u7ad9",
                "\u7b11", "\u56db", "\u984c", "\u53fb", "\u8272", "\u594f", "\u8650", "\u7bc0", "\u690d", "\u5247",
                "\u6293", "\u690d", "\u5a01", "\u6c23", "\u7246", "\u5148", "\u53e3\u6025", "\u6a5f", "\u6a5f",
                "\u6a5f", "\u5343", "\u5321", "\u9a0e", "\u7dad", "\u5716", "\u7169", "\u7169", "\u53ca", "\u9830",
                "\u5c40", "\u6cbe", "\u7d30", "\u7fd2", "\u7fd2", "\u7fd2", "\u7fd2", "\u7dad", "\u723a", "\u5353",
                "\u587e", "\u587e", "\u758a", "\u6025", "\u51dd", "\u5de1", "\u5c31", "\u9127", "\u7968", "\u5cfb",
                "\u9813", "\u5ca4", "\u662f", "\u6c23", "\u9cf3", "\u5230", "\u672a", "\u8461", "\u9664", "\u6cd5",
                "\u6572", "\u623f", "\u798f", "\u7df4", "\u7d30", "\u7cbd", "\u8173", "\u9ee8", "\u4e48",
                "\u4ea4\u5b78", "\u7740", "\u64e4", "\u4e8b\u64ce", "\u62cd~\u62cd", "\u54e6", "\u840a", "\u9b54",
                "\u5e38\u6309", "\u6137", "\u5566", "\u9a37", "\u7761\u670d", "\u80e9", "\u5321", "\u522e", "\u516d",
                "\u53fb", "\u8ca8", "\u5679", "\u5feb", "\u5feb", "\u8235", "\u8e31", "\u7ad9", "\u57c3", "\u50cf",
                "\u6c33", "\u63d2", "\u78be", "\u54f2", "\u56e0\u6620"};
        /**
         * Stored by the constructor but not read by result, which takes its own argument.
         */
        String mTarget;

        public SpeakStringfilter_TW(String target) {
            mTarget = target;
        }

        /**
         * Static and stateless: applies every pair in turn to the given string and returns the
         * result; a null target throws NullPointerException.
         */
        public static String result(String target) {
            String rnsFilter = target;

            for (int filiterCount = 0; filiterCount < filiterCN.length; filiterCount++) {
                rnsFilter = rnsFilter.replace(filiterCN[filiterCount], filiterTW[filiterCount]);
            }
            Log.d(TAG, "rns filter string = " + rnsFilter);
            return rnsFilter;
        }
    }
}
