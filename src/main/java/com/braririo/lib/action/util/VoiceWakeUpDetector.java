/*
 * Keeps voice wake-up detection running for one activity and reports each wake-up to a listener.
 * The constructor initializes the API with the client id and waits for the robot service's start
 * event, which marks the service ready and calls start(). start() turns wake-up on and registers
 * the voice callback and lifecycle callbacks; a pause of the watched activity stops listening and
 * its resume starts it again. A wake-up stops detection before the listener runs, and release()
 * undoes every registration.
 */
package com.braririo.lib.action.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.braririo.lib.action.ApiManager;
import com.braririo.lib.action.manager.NuwaRobotManager;
import com.braririo.lib.action.manager.NuwaVoiceManager;
import com.braririo.service.agent.RobotEventCallback;
import com.braririo.service.agent.VoiceEventCallback;

public class VoiceWakeUpDetector {
    private Activity mActivity = null;
    private boolean mIsServiceReady = false;
    private VoiceWakeUpListener mVoiceWakeUpListener = null;
    private NuwaVoiceManager mNuwaVoiceManager = null;
    private NuwaRobotManager mNuwaRobotManager = null;

    public VoiceWakeUpDetector(Activity activity, String clientId) {
        mActivity = activity;
        ApiManager.getInstance().init(mActivity.getApplicationContext(), clientId);
        mNuwaVoiceManager = NuwaVoiceManager.getInstance();
        mNuwaRobotManager = NuwaRobotManager.getInstance();
        // Without this registration mIsServiceReady never becomes true and start() keeps returning
        // false.
        mNuwaRobotManager.registerListener(mKiwiServiceCallback);
    }

    public void release() {
        mNuwaRobotManager.unregisterListener(mKiwiServiceCallback);
        mNuwaVoiceManager.unregisterListener(mVoiceEventCallback);
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        // After release the managers and activity are null, so no other method may be called on
        // this detector.
        mActivity = null;
        mNuwaVoiceManager = null;
        mNuwaRobotManager = null;
        mIsServiceReady = false;
    }

    public void setListener(VoiceWakeUpListener listener) {
        mVoiceWakeUpListener = listener;
    }

    public boolean isServerReady() {
        return mIsServiceReady;
    }

    /**
     * Returns false and does nothing until the service has reported it has started. A second call
     * keeps a single registration of the voice listener and lifecycle callbacks.
     */
    public boolean start() {

        if (mIsServiceReady == false) {
            return false;
        }

        mNuwaVoiceManager.startWakeUp(true);
        mNuwaVoiceManager.registerListener(mVoiceEventCallback);
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        mActivity.getApplication().registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
        return true;
    }

    public void stop() {
        // The lifecycle callbacks are removed as well, so a later resume no longer restarts
        // listening; mIsServiceReady keeps its value.
        mNuwaVoiceManager.stopListen();
        mNuwaVoiceManager.unregisterListener(mVoiceEventCallback);
        mActivity.getApplication().unregisterActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
    }

    public void restart() {
        stop();
        // If the service is not ready, start() returns false here and detection stays stopped.
        start();
    }


    private VoiceEventCallback mVoiceEventCallback = new VoiceEventCallback() {
        @Override
        public void onWakeup(boolean isError, String score, float direction) {
            if (isError) {
                return;
            }

            // Detection stops before the listener runs, so the listener must call start() or
            // restart() to hear the next wake-up; with no listener the wake-up is ignored and
            // listening goes on.
            if (mVoiceWakeUpListener != null) {
                stop();
                mVoiceWakeUpListener.onWakeup();
            }
        }


    };


    private RobotEventCallback mKiwiServiceCallback = new RobotEventCallback() {
        @Override
        public void onWikiServiceStop() {
            // Only the flag changes here; listening is not stopped, and a later start() returns
            // false until the service starts again.
            mIsServiceReady = false;
        }

        @Override
        public void onWikiServiceStart() {
            mIsServiceReady = true;
            start();
        }
    };

    private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            if (isServerReady()) {
                // Only the activity given to the constructor counts; resumes of other activities
                // in the application are ignored.
                if (activity == mActivity) {
                    start();
                }
            }
        }

        @Override
        public void onActivityPaused(Activity activity) {
            // Listening stops; the lifecycle callbacks stay, so the resume starts it again.
            if (activity == mActivity) {
                mNuwaVoiceManager.stopListen();
                mNuwaVoiceManager.unregisterListener(mVoiceEventCallback);
            }
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    };

    public interface VoiceWakeUpListener {
        public void onWakeup();
    }

}
