/*
 * Runs an object-recognition step against the camera service. start verifies the service package,
 * registers an object-recognition callback and can arm a timeout on the inherited handler. Each
 * output frame's JSON is read with Jackson into a list of recognitions, and the highest-confidence
 * entry is picked. If it beats mConfidence, the action completes with its title and confidence;
 * the timeout instead completes it with no bundle. pause and resume unregister and re-register the
 * callback, and carry the unspent timeout in mRemainDuring, measured from mStartTime.
 */
package com.braririo.lib.action.act.visual;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.util.PackageChecker;
import com.braririo.lib.visual.model.Recognition;
import com.braririo.service.camera.common.Constants;
import com.braririo.service.camera.sdk.CameraSDK;
import com.braririo.service.camera.sdk.OutputData;
import com.braririo.utils.Debug;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Object recognition action logic
 * including timeout event
 */
public class ObjectRecognitionAction extends Action {
    private final String TAG = "ObjectRecognitionAction";
    private final String CAMERA_SERVICE_PACKAGE_NAME = "com.braririo.service.camera";
    private Context mContext;
    /**
     * Created once and reused for every output frame.
     */
    private ObjectMapper mMapper = new ObjectMapper();
    private long mTimeOutTime = -1;//default disable action timeout
    /**
     * Strict lower bound on the best recognition's confidence; a best score exactly equal to it
     * does not complete the action.
     */
    private float mConfidence = 0.5f;
    private long mStartTime = 0;
    /**
     * Unspent timeout in milliseconds. start sets it to mTimeOutTime, pause subtracts the time run
     * since mStartTime, and resume reposts what is left.
     */
    private volatile long mRemainDuring = 0;
    private CameraSDK mCameraSDK;

    public ObjectRecognitionAction(Context context) {
        this.mContext = context;
        mCameraSDK = new CameraSDK(mContext);
        mTimeOutTime = -1;
    }

    /**
     * A negative timeout disables it. confidence is compared directly against
     * Recognition.confidence values.
     */
    public ObjectRecognitionAction(Context context, long timeout, float confidence) {
        this.mContext = context;
        mCameraSDK = new CameraSDK(mContext);
        mTimeOutTime = timeout;
        mConfidence = confidence;
    }

    public ObjectRecognitionAction setTimeOut(long timeout) {
        mTimeOutTime = timeout;
        return this;
    }

    public ObjectRecognitionAction setConfidence(float confidence) {
        mConfidence = confidence;
        return this;
    }

    @Override
    public boolean start(Handler handler, Bundle params) {
        Debug.logD(TAG, "start");
        if (!super.start(handler, params)) return false;
        
        if (!PackageChecker.isInstalled(mContext, CAMERA_SERVICE_PACKAGE_NAME)) {
            Debug.getInstance().showToast("CameraService is not installed");
            onError(null);
            // The error is reported, but start still returns true because the base start already
            // succeeded.
            return true;
        }
        // The class's package name keys the registration, and every unregister below passes the
        // same string.
        mCameraSDK.register(mCameraSDKCallback, Constants.OBJ_RECOGNITION, this.getClass().getPackage().getName());
        // Clearing first keeps a timeout left over from an earlier run from firing during this
        // one.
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
        Debug.logD(TAG, "stop");
        if (!super.stop()) return false;
        mHandler.removeCallbacks(mTimeOutRunnable);
        mCameraSDK.unregister(this.getClass().getPackage().getName());
        return true;
    }

    @Override
    public boolean resume() {
        Debug.logD(TAG, "resume");
        if (!super.resume()) return false;
        mCameraSDK.register(mCameraSDKCallback, Constants.OBJ_RECOGNITION, this.getClass().getPackage().getName());
        mHandler.removeCallbacks(mTimeOutRunnable);

        if (mTimeOutTime >= 0) {
            mStartTime = System.currentTimeMillis();
            Debug.logD(TAG, "resume.mRemainDuring = " + mRemainDuring);
            // A remainder of zero or less means the deadline passed before the pause, so the
            // timeout runs immediately.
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
            // Example: timeout 5000 ms, started at 2000, paused at 3500 leaves 3500 for resume to
            // post.
            mRemainDuring = mRemainDuring - (System.currentTimeMillis() - mStartTime);
            Debug.logD(TAG, "pause.mRemainDuring = " + mRemainDuring);
        }
        return true;
    }

    private Runnable mTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            Debug.logD(TAG, "mTimeOutRunnable.run()");
            // The anonymous runnable sits in the same package, so this name matches the one used
            // to register.
            mCameraSDK.unregister(this.getClass().getPackage().getName());
            // Timeout counts as completion with a null bundle, not as an error.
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
            if (!ready) {
                // A failed connection aborts the run before any result, clearing the timeout and
                // registration before onError.
                mHandler.removeCallbacks(mTimeOutRunnable);
                mCameraSDK.unregister(this.getClass().getPackage().getName());
                onError(null);
            }
        }

        @Override
        public void onOutput(Map<Integer, OutputData> outputData) {
            Debug.logD(TAG, "onOutput:" + outputData);
            // Frames are dropped both when the action is not processing and while it is paused.
            if (!isProcessing() || isPause()) return;
            if (outputData.containsKey(Constants.OBJ_RECOGNITION)) {
                OutputData objectOutput = outputData.get(Constants.OBJ_RECOGNITION);
                Debug.logD(TAG, "onOutput.outputData.data" + ":" + objectOutput.data);
                List<Recognition> list = null;
                try {
                    // A parse failure is only printed, which leaves list null. That frame is
                    // skipped and the action waits for later output.
                    list = mMapper.readValue(
                            objectOutput.data, new TypeReference<List<Recognition>>() {
                            });
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Debug.logD(TAG, "onOutput.list = " + list);

                if (list == null || list.isEmpty()) {
                    // Skip if list is not valid
                    return;
                }

                // Starting at 0 means recognitions with confidence 0 or less are never chosen.
                // Because of the strict comparison, the first of equal top scores wins: cat 0.4,
                // dog 0.7, bird 0.7 picks dog at 0.7.
                double max_confidence = 0;
                String max_title = null;
                for (Recognition recognition : list) {
                    Debug.logD(TAG, "onOutput:" + recognition.title + ", confidence = " + recognition.confidence);
                    if (recognition.confidence > max_confidence) {
                        max_confidence = recognition.confidence;
                        max_title = recognition.title;
                    }
                }

                // With mConfidence 0.5, dog at 0.7 completes with title dog and confidence 0.7. A
                // best of 0.5 or lower leaves the action running until a later frame or the
                // timeout.
                if (max_confidence > mConfidence) {
                    Bundle bundle = new Bundle();
                    bundle.putString("title", max_title);
                    bundle.putDouble("confidence", max_confidence);
                    // The timeout is removed and the callback unregistered before onComplete, so
                    // neither can report again for this run.
                    mHandler.removeCallbacks(mTimeOutRunnable);
                    mCameraSDK.unregister(this.getClass().getPackage().getName());
                    onComplete(bundle);
                }
            }
        }
    };
}
