/*
 * Keeps a single process-wide entry point to the robot service: init builds the NuwaRobotAPI from
 * the application context and client id, then starts the shared managers and listens for service
 * start and recovery so reload can reset audio and the managers. Most public methods either hand
 * back a manager singleton or forward to NuwaRobotAPI, and those forwards do nothing while the API
 * is null, that is before init or after release. Sensor requests are reference-counted per
 * SensorType under one lock, so the service sees only the first request and the last stop for each
 * type. release drops the singleton, so the next getInstance returns a fresh, uninitialised object
 * that needs init again.
 */
package com.braririo.lib.action;

import android.content.Context;

import com.braririo.lib.action.manager.BtnCmdManager;
import com.braririo.lib.action.manager.MediaPlayerManager;
import com.braririo.lib.action.manager.MusicMediaPlayerManager;
import com.braririo.lib.action.manager.NuwaRobotManager;
import com.braririo.lib.action.manager.NuwaVoiceManager;
import com.braririo.lib.action.manager.SoundEffectPlayer;
import com.braririo.lib.action.manager.UnivCmdManager;
import com.braririo.lib.action.manager.VoiceSDKManager;
import com.braririo.lib.action.util.PackageChecker;
import com.braririo.lib.voice.mi.MiJsonParser;
import com.braririo.service.IClientId;
import com.braririo.service.agent.NuwaRobotAPI;
import com.braririo.service.agent.RobotEventCallback;
import com.braririo.service.agent.VoiceEventCallback;
import com.braririo.utils.Debug;

/**
 * Manage nuwa robot related api.
 * 1. Provide common API.
 * 2. Reload on service start and recovery.
 */
public class ApiManager {
    private static final String TAG = "ApiManager";

    /**
     * Each constant's ordinal is the index of its request counter in mSensorStatus, so adding a
     * constant also adds a counter.
     */
    public enum SensorType {
        TOUCH,
        PIR,
        DROP,
        RAW_TOUCH
    }

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference whose
     * construction another thread cannot yet see.
     */
    private static volatile ApiManager sInstance = null;
    private NuwaRobotAPI mNuwaRobotAPI;
    private String mClientId = null;
    /**
     * Guards init so a second call changes nothing; cleared again by release.
     */
    private boolean mIsInit = false;

    /**
     * Per-type count of outstanding requestSensor calls not yet matched by stopSensor, sized to
     * the enum; all start at zero.
     */
    private int[] mSensorStatus = new int[ApiManager.SensorType.values().length];
    /**
     * Serialises the check-and-change of a counter with the service call that goes with it.
     */
    private Object mSensorLock = new Object();

    private ApiManager() {
    }

    /**
     * The first null check skips locking once the instance exists; the second, inside the lock,
     * stops two racing callers from each creating one.
     */
    public static ApiManager getInstance() {
        if (sInstance == null) {
            synchronized (ApiManager.class) {
                if (sInstance == null) {
                    sInstance = new ApiManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * Init ApiManager
     */
    public ApiManager init(Context context, String clientId) {
        // Only the first call uses its arguments; later calls ignore the context and client id and
        // return the existing instance.
        if (!mIsInit) {
            mClientId = clientId;

            // The application context, not the caller's, is what the API and every manager below
            // receive.
            Context appCtx = context.getApplicationContext();

            IClientId iClientId = new IClientId(mClientId);
            mNuwaRobotAPI = new NuwaRobotAPI(appCtx, iClientId);
            // Set before the managers start, so isInit already reports true while their init calls
            // run.
            mIsInit = true;

            // Init all managers
            ActionPlayer.getInstance().init();
            NuwaRobotManager.getInstance().init(appCtx);
            NuwaVoiceManager.getInstance().init(appCtx);
            MediaPlayerManager.getInstance().init(appCtx);
            MusicMediaPlayerManager.getInstance().init(appCtx);
            SoundEffectPlayer.getInstance().init(appCtx);
            UnivCmdManager.getInstance().init(appCtx);
            VoiceSDKManager.getInstance().init(appCtx);
            BtnCmdManager.getInstance();

            // Observer Robot Callback
            NuwaRobotManager.getInstance().registerListener(mRobotEventCallback);
        }
        return this;
    }

    /**
     * Check ApiManager init or not.
     * Default is false.
     */
    public boolean isInit() {
        return mIsInit;
    }

    /**
     * Release ApiManager
     */
    public void release() {
        // Runs under the same class lock as getInstance, so a concurrent getInstance either sees
        // this instance before it is cleared or creates a new one after.
        synchronized (ApiManager.class) {
            sInstance = null;
            mIsInit = false;

            // The wiki callback is removed first, so a service event arriving during teardown does
            // not call reload on managers being released.
            NuwaRobotManager.getInstance().unregisterListener(mRobotEventCallback);

            // Release all managers
            ActionPlayer.getInstance().release();
            SoundEffectPlayer.getInstance().release();
            NuwaVoiceManager.getInstance().release();
            NuwaRobotManager.getInstance().release();
            MediaPlayerManager.getInstance().release();
            MusicMediaPlayerManager.getInstance().release();
            BtnCmdManager.getInstance().release();
            VoiceSDKManager.getInstance().release();
            MiJsonParser.release();

            // The API may still be null here if release runs on an instance that was never
            // initialised.
            if (mNuwaRobotAPI != null)
                mNuwaRobotAPI.release();
            mNuwaRobotAPI = null;
        }
    }

    /**
     * Reset audio parameters and reload managers.
     */
    public ApiManager reload() {
        // Called from the wiki start and recovery callbacks and from MiboActivity.onResume; the
        // audio reset is skipped when no API exists, but the manager reloads and the
        // PackageChecker reset still run.
        Debug.logD(TAG, "reload");
        if (getNuwaRobotAPI() != null)
            getNuwaRobotAPI().resetAudioParameter();
        UnivCmdManager.getInstance().reload();
        NuwaVoiceManager.getInstance().reload();
        PackageChecker.reset();
        return this;
    }

    /**
     * Get NuwaRobotAPI instance.
     *
     * @return NuwaRobotAPI
     */
    public NuwaRobotAPI getNuwaRobotAPI() {
        return mNuwaRobotAPI;
    }

    /**
     * Get Client ID
     */
    public String getClientId() {
        // Returns a new String with the same text, or null before init.
        if (mClientId != null) {
            return new String(mClientId);
        }
        return null;
    }

    /**
     * Get NuwaRobotManager.
     *
     * @return NuwaRobotManager
     */
    public NuwaRobotManager getNuwaRobotManager() {
        return NuwaRobotManager.getInstance();
    }

    /**
     * Get NuwaVoiceManager
     *
     * @return NuwaVoiceManager
     */
    public NuwaVoiceManager getNuwaVoiceManager() {
        return NuwaVoiceManager.getInstance();
    }

    /**
     * Register robot callback.
     */
    public boolean registerRobotCallback(RobotEventCallback callback) {
        return NuwaRobotManager.getInstance().registerListener(callback);
    }

    /**
     * Unregister robot callback
     */
    public boolean unregisterRobotCallback(RobotEventCallback callback) {
        return NuwaRobotManager.getInstance().unregisterListener(callback);
    }

    /**
     * Register voice callback
     */
    public boolean registerVoiceCallback(VoiceEventCallback callback) {
        return NuwaVoiceManager.getInstance().registerListener(callback);
    }

    /**
     * Unregister voice callback
     */
    public boolean unregisterVoiceCallback(VoiceEventCallback callback) {
        return NuwaVoiceManager.getInstance().unregisterListener(callback);
    }

    /**
     * Get SA surface is showed or not. (Default is false)
     *
     * @return true: show, false: hide
     */
    public boolean getSurfaceState() {
        // Reports hidden when there is no API, so callers checking readiness get false instead of
        // an exception.
        if (mNuwaRobotAPI == null) {
            return false;
        }
        return mNuwaRobotAPI.getSurfaceState();
    }

    /**
     * Show SA surface.
     *
     * @param anim with animation
     */
    public void showWindow(boolean anim) {
        // Like the LED, motion and motor wrappers below, this silently does nothing when init has
        // not run or release has cleared the API.
        if (mNuwaRobotAPI == null) {
            return;
        }
        mNuwaRobotAPI.showWindow(anim);
    }

    /**
     * Hide SA surface.
     *
     * @param anim with animation
     */
    public void hideWindow(boolean anim) {
        if (mNuwaRobotAPI == null) {
            return;
        }
        mNuwaRobotAPI.hideWindow(anim);
    }

    /**
     * Face to speaker.
     */
    public void faceSpeaker() {
        if (mNuwaRobotAPI == null) {
            return;
        }
        mNuwaRobotAPI.faceSpeaker();
    }

    /**
     * Request Sensor
     *
     * @param type TOUCH, PIR, DROP, RAW_TOUCH
     */
    public void requestSensor(SensorType type) {
        // Without an API the call returns before counting, so nothing is recorded to be stopped
        // later.
        if (mNuwaRobotAPI == null) {
            return;
        }

        synchronized (mSensorLock) {
            // Example: two clients request TOUCH; the counter goes 0 to 1 and the service request
            // is sent, then 1 to 2 and nothing more is sent.
            int idx = type.ordinal();
            mSensorStatus[idx]++;

            // The service ids are distinct single bits, one per type.
            if (mSensorStatus[idx] == 1) {
                switch (type) {
                    case TOUCH:
                        mNuwaRobotAPI.requestSensor(NuwaRobotAPI.SENSOR_TOUCH);
                        break;
                    case PIR:
                        mNuwaRobotAPI.requestSensor(NuwaRobotAPI.SENSOR_PIR);
                        break;
                    case DROP:
                        mNuwaRobotAPI.requestSensor(NuwaRobotAPI.SENSOR_DROP);
                        break;
                    case RAW_TOUCH:
                        mNuwaRobotAPI.requestSensor(NuwaRobotAPI.SENSOR_RAW_TOUCH);
                        break;
                    default:
                        break;
                }
            }

            Debug.logD(TAG, "requestSensor.type = " + type + ", status = " + mSensorStatus[idx]);
        }
    }

    /**
     * Stop Sensor
     *
     * @param type TOUCH, PIR, DROP, RAW_TOUCH
     */
    public void stopSensor(SensorType type) {
        if (mNuwaRobotAPI == null) {
            return;
        }

        synchronized (mSensorLock) {
            int idx = type.ordinal();
            // An unmatched stop is only logged, so the counter never goes below zero.
            if (mSensorStatus[idx] == 0) {
                Debug.logD(TAG, "stopSensor.type = " + type + ", status = " + mSensorStatus[idx]);
                return;
            }

            // Continuing the TOUCH example, the first stop takes 2 to 1 and keeps the sensor on;
            // the second takes 1 to 0 and sends the stop.
            mSensorStatus[idx]--;
            if (mSensorStatus[idx] <= 0) {
                switch (type) {
                    case TOUCH:
                        mNuwaRobotAPI.stopSensor(NuwaRobotAPI.SENSOR_TOUCH);
                        break;
                    case PIR:
                        mNuwaRobotAPI.stopSensor(NuwaRobotAPI.SENSOR_PIR);
                        break;
                    case DROP:
                        mNuwaRobotAPI.stopSensor(NuwaRobotAPI.SENSOR_DROP);
                        break;
                    case RAW_TOUCH:
                        mNuwaRobotAPI.stopSensor(NuwaRobotAPI.SENSOR_RAW_TOUCH);
                        break;
                    default:
                        break;
                }
            }
            Debug.logD(TAG, "stopSensor.type = " + type + ", status = " + mSensorStatus[idx]);
        }
    }

    /**
     * Hands the values to the service unchanged; no range is checked here.
     */
    public void enableLed(int id, int onOff) {
        if (mNuwaRobotAPI == null) {
            return;
        }
        mNuwaRobotAPI.enableLed(id, onOff);
    }

    public void setLedColor(int id, int brightness, int r, int g, int b) {
        if (mNuwaRobotAPI == null) {
            return;
        }
        mNuwaRobotAPI.setLedColor(id, brightness, r, g, b);
    }

    public void enableLedBreath(int id, int interval, int ratio) {
        if (mNuwaRobotAPI == null) {
            return;
        }
        mNuwaRobotAPI.enableLedBreath(id, interval, ratio);
    }

    /**
     * Move Mibo forward/backward
     */
    public void move(float val) {
        if (mNuwaRobotAPI == null) {
            return;
        }
        mNuwaRobotAPI.move(val);
    }

    /**
     * Control a single motor.
     */
    public void ctlMotor(int motorid, int speed, float setPositionInDegree, float setSpeedInDegreePerSec) {
        if (mNuwaRobotAPI == null) {
            return;
        }
        mNuwaRobotAPI.ctlMotor(motorid, speed, setPositionInDegree, setSpeedInDegreePerSec);
    }

    /**
     * Turn left/right
     */
    public void turn(float val) {
        if (mNuwaRobotAPI == null) {
            return;
        }
        mNuwaRobotAPI.turn(val);
    }

    /**
     * Reset motion.
     */
    public void motionReset() {
        if (mNuwaRobotAPI == null) {
            return;
        }
        mNuwaRobotAPI.motionReset();
    }

    /**
     * Handle basic wiki callback.
     */
    private RobotEventCallback mRobotEventCallback = new RobotEventCallback() {
        @Override
        public void onWikiServiceStart() {
            Debug.logD(TAG, "onWikiServiceStart");
            // Both service start and recovery lead to the same reload, because either may follow a
            // service restart that dropped its audio settings.
            reload();
        }

        @Override
        public void onWikiServiceRecovery() {
            Debug.logD(TAG, "onWikiServiceRecovery");
            reload();
        }
    };
}
