// Stand-in for Tencent TRTC's engine (the real SDK ships only Android native libraries and talks to
// the vendor's cloud: see README). It keeps the room state and the listeners, reports entering and
// leaving the room through them on the main thread, and lets a run play the remote user's side
// (remoteUserEnter, remoteVideoAvailable, remoteAudioAvailable, remoteCustomCmd, remoteUserLeave).
// No audio or video flows.
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TRTCCloud {
    private static TRTCCloud sInstance;

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final List<TRTCCloudListener> mListeners = new CopyOnWriteArrayList<>();
    private TRTCCloudDef.TRTCParams mParams;
    private int mScene = -1;
    private long mEnterTime;
    private boolean mLocalPreview;
    private int mLocalAudioQuality;
    private final Map<String, TXCloudVideoView> mRemoteViews = new ConcurrentHashMap<>();
    /** Custom messages sent to the room, each as "cmdId:text". */
    public final List<String> sentMessages = new CopyOnWriteArrayList<>();

    /**
     * The context is ignored; the SDK's sharedInstance uses it to set up the engine.
     */
    public static synchronized TRTCCloud sharedInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TRTCCloud();
        }
        return sInstance;
    }

    /**
     * Only drops the reference, leaving no room and telling no listener, whereas the SDK releases
     * its engine.
     */
    public static synchronized void destroySharedInstance() {
        sInstance = null;
    }

    public void addListener(TRTCCloudListener listener) {
        if (!mListeners.contains(listener)) mListeners.add(listener);
    }

    public void removeListener(TRTCCloudListener listener) {
        mListeners.remove(listener);
    }

    /**
     * This and the next three setters ignore their arguments, which the SDK applies to the stream.
     */
    public void setNetworkQosParam(TRTCCloudDef.TRTCNetworkQosParam param) {}

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {}

    public void setLocalRenderParams(TRTCCloudDef.TRTCRenderParams params) {}

    public void setRemoteRenderParams(String userId, int streamType, TRTCCloudDef.TRTCRenderParams params) {}

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        mEnterTime = SystemClock.elapsedRealtime();
        if (params == null || params.roomId == 0 || params.userId == null || params.userId.isEmpty()) {
            post(l -> l.onEnterRoom(-3316));
            return;
        }
        mParams = params;
        mScene = scene;
        post(l -> l.onEnterRoom(Math.max(1, SystemClock.elapsedRealtime() - mEnterTime)));
    }

    public void exitRoom() {
        boolean wasIn = mParams != null;
        mParams = null;
        mScene = -1;
        mLocalPreview = false;
        mLocalAudioQuality = 0;
        mRemoteViews.clear();
        if (wasIn) post(l -> l.onExitRoom(0));
    }

    /**
     * Only a flag: no camera opens and the view is left blank, unlike the SDK's preview.
     */
    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        mLocalPreview = true;
    }

    public void stopLocalPreview() {
        mLocalPreview = false;
    }

    public void startLocalAudio(int quality) {
        mLocalAudioQuality = quality;
    }

    public void stopLocalAudio() {
        mLocalAudioQuality = 0;
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        if (userId != null && view != null) mRemoteViews.put(userId, view);
    }

    public void stopRemoteView(String userId, int streamType) {
        if (userId != null) mRemoteViews.remove(userId);
    }

    /** Sends a custom message to the room; false when not in a room. */
    public boolean sendCustomCmdMsg(int cmdId, byte[] data, boolean reliable, boolean ordered) {
        if (mParams == null) return false;
        // Only recorded here, so no remote user receives it as with the SDK.
        sentMessages.add(cmdId + ":" + new String(data));
        return true;
    }

    // ---- the state, for a run to show ----

    public boolean isInRoom() {
        return mParams != null;
    }

    public int getScene() {
        return mScene;
    }

    public TRTCCloudDef.TRTCParams getRoomParams() {
        return mParams;
    }

    public boolean isLocalPreviewStarted() {
        return mLocalPreview;
    }

    public boolean isLocalAudioStarted() {
        return mLocalAudioQuality > 0;
    }

    public List<String> getRemoteViewUsers() {
        return new ArrayList<>(mRemoteViews.keySet());
    }

    // ---- the remote user's side, played by a run or test ----

    public void remoteUserEnter(String userId) {
        post(l -> l.onRemoteUserEnterRoom(userId));
    }

    public void remoteVideoAvailable(String userId, boolean available) {
        post(l -> l.onUserVideoAvailable(userId, available));
    }

    public void remoteAudioAvailable(String userId, boolean available) {
        post(l -> l.onUserAudioAvailable(userId, available));
    }

    private int mSeq;

    public void remoteCustomCmd(String userId, int cmdId, String message) {
        int seq = ++mSeq;
        byte[] bytes = message.getBytes();
        post(l -> l.onRecvCustomCmdMsg(userId, cmdId, seq, bytes));
    }

    public void remoteUserLeave(String userId) {
        post(l -> l.onRemoteUserLeaveRoom(userId, 0));
    }

    private interface Call {
        void on(TRTCCloudListener l);
    }

    private void post(Call call) {
        mMain.post(() -> {
            for (TRTCCloudListener l : mListeners) call.on(l);
        });
    }
}
