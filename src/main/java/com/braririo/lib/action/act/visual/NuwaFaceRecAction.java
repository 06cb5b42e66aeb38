/*
 * Runs a face-recognition step against the camera service. start checks that the service package
 * is installed, registers a face-recognition callback and can arm a timeout on the inherited
 * handler. The callback parses each face result with Gson and completes the action with the
 * recognised name. The timeout runnable instead completes it with a null bundle. pause and resume
 * unregister and re-register the callback, and carry the unspent timeout across the pause in
 * mRemainDuring, measured from mStartTime.
 */
package com.braririo.lib.action.act.visual;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.google.gson.Gson;
import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.util.PackageChecker;
import com.braririo.lib.visual.model.FaceData;
import com.braririo.service.camera.common.Constants;
import com.braririo.service.camera.sdk.CameraSDK;
import com.braririo.service.camera.sdk.OutputData;
import com.braririo.utils.Debug;

import java.util.Map;

/**
 * Nuwa face recognition action logic
 * including timeout event
 */
public class NuwaFaceRecAction extends Action {
    private final String TAG = "NuwaFaceRecAction";
    private final String CAMERA_SERVICE_PACKAGE_NAME = "com.braririo.service.camera";
    private static final float SIMILARITY_THRESHOLD = 0.65f;
    private static final int ACTIVE_THRESHOLD = 1;
    private Context mContext;
    private Gson mGson;
    private long mTimeOutTime = -1;//default disable action timeout
    private long mStartTime = 0;
    /**
     * Milliseconds of timeout still owed. start sets it to the full timeout, pause subtracts the
     * running time, and it can drop to zero or below.
     */
    private volatile long mRemainDuring = 0;
    private CameraSDK mCameraSDK;

    public NuwaFaceRecAction(Context mContext) {
        this.mContext = mContext;
        mCameraSDK = new CameraSDK(mContext);
        mTimeOutTime = -1;
    }

    public NuwaFaceRecAction(Context context, long timeout) {
        this.mContext = context;
        mCameraSDK = new CameraSDK(mContext);
        mTimeOutTime = timeout;
    }

    /**
     * Only start uses this as the new full delay; resume checks just its sign and reuses
     * mRemainDuring, and an already posted timeout keeps its delay.
     */
    public NuwaFaceRecAction setTimeOut(long timeout) {
        mTimeOutTime = timeout;
        return this;
    }

    @Override
    public boolean start(Handler handler, Bundle params) {
        if (!super.start(handler, params)) return false;
        // A missing camera service reports onError yet still returns true, so start counts as
        // accepted.
        if (!PackageChecker.isInstalled(mContext, CAMERA_SERVICE_PACKAGE_NAME)) {
            Debug.getInstance().showToast("CameraService is not installed");
            onError(null);
            return true;
        }
        mGson = new Gson();
        // Every unregister uses this same package-name string. The anonymous classes share this
        // package, so their calls match too.
        mCameraSDK.register(mCameraSDKCallback, Constants.FACE_RECOGNITION, this.getClass().getPackage().getName());
        mHandler.removeCallbacks(mTimeOutRunnable);
        if (mTimeOutTime >= 0) {
            mStartTime = System.currentTimeMillis();
            mRemainDuring = mTimeOutTime;
            mHandler.postDelayed(mTimeOutRunnable, mRemainDuring);
        }
        return true;
    }

    @Override
    public boolean stop() {
        if (!super.stop()) return false;
        mHandler.removeCallbacks(mTimeOutRunnable);
        mCameraSDK.unregister(this.getClass().getPackage().getName());
        return true;
    }

    @Override
    public boolean resume() {
        Debug.logD(TAG, "resume");
        if (!super.resume()) return false;
        mCameraSDK.register(mCameraSDKCallback, Constants.FACE_RECOGNITION, this.getClass().getPackage().getName());
        mHandler.removeCallbacks(mTimeOutRunnable);

        if (mTimeOutTime >= 0) {
            mStartTime = System.currentTimeMillis();
            Debug.logD(TAG, "resume.mRemainDuring = " + mRemainDuring);
            // A zero or negative remainder means the deadline passed while running, so the timeout
            // is posted to run at once.
            if (mRemainDuring > 0) {
                mHandler.postDelayed(mTimeOutRunnable, mRemainDuring);
            } else {
                mHandler.post(mTimeOutRunnable);
            }
        }
        return true;
    }

    @Override
    public boolean pause() {
        Debug.logD(TAG, "pause");
        if (!super.pause()) return false;
        mHandler.removeCallbacks(mTimeOutRunnable);
        mCameraSDK.unregister(this.getClass().getPackage().getName());
        if (mTimeOutTime >= 0) {
            // Example: timeout 10000 ms, started at 1000, paused at 4000 leaves 7000. Resume posts
            // 7000, and a later pause subtracts from that using resume's mStartTime.
            mRemainDuring = mRemainDuring - (System.currentTimeMillis() - mStartTime);
            Debug.logD(TAG, "pause.mRemainDuring = " + mRemainDuring);
        }
        return true;
    }

    /**
     * Timeout finishes the action as completed, not failed, with a null bundle instead of a name.
     */
    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            Debug.logD(TAG, "mTimeOutRunnable.run()");
            mCameraSDK.unregister(this.getClass().getPackage().getName());
            onComplete(null);
        }
    };

    private CameraSDK.CameraSDKCallback mCameraSDKCallback = new CameraSDK.CameraSDKCallback() {
        @Override
        public void onPictureTaken(String imgPath) {
            Debug.logD(TAG, "onPictureTaken:" + imgPath);
        }

        @Override
        public void onConnected(boolean ready) {
            Debug.logD(TAG, "onConnected:" + ready);
            // A failed connection aborts the run. The timeout is cleared and the callback
            // unregistered before onError.
            if (!ready) {
                mHandler.removeCallbacks(mTimeOutRunnable);
                mCameraSDK.unregister(this.getClass().getPackage().getName());
                onError(null);
            }
        }

        @Override
        public void onOutput(Map<Integer, OutputData> outputData) {
            Debug.logD(TAG, "onOutput:" + outputData.toString());
            if (!isProcessing()) return;
            if (!outputData.containsKey(Constants.FACE_RECOGNITION)) {
                return;
            }
            OutputData faceOutput = outputData.get(Constants.FACE_RECOGNITION);
            Debug.logD(TAG, "onOutput.outputData" + faceOutput.toString());
            Debug.logD(TAG, "onOutput.outputData.data" + faceOutput.data);
            Debug.getInstance().showToast(faceOutput.processTime + ", " + faceOutput.data);
            // Both a null field and the literal text null mean no face, so the action keeps
            // waiting for later output.
            if (faceOutput.data == null || "null".equals(faceOutput.data)) return;
            // Any non-null parse completes with the face's name; no similarity score is compared
            // here.
            FaceData returnFace = mGson.fromJson(faceOutput.data, FaceData.class);
            if (returnFace != null) {
                Bundle bundle = new Bundle();
                bundle.putString("name", returnFace.name);
                mHandler.removeCallbacks(mTimeOutRunnable);
                mCameraSDK.unregister(this.getClass().getPackage().getName());
                onComplete(bundle);
            }
        }
    };
}
