/*
 * Extends the timed base activity with the robot service lifecycle: onCreate initialises the
 * shared ApiManager, and onResume shows or hides the SA surface as defaultShowWindow asks and
 * registers robot and voice callbacks, which onPause removes. Service and surface callbacks set
 * the readiness flags and turn events into one of four statuses, which setApiStatus delivers on
 * the UI thread to the onApiStart, onApiStop, onApiCrash and onApiRecovery hooks. onApiStart fires
 * at most once per resume, and with the window shown it waits until the surface is ready. A static
 * count of live instances lets the last one destroyed release the ApiManager.
 */
package com.braririo.lib.action;

import android.os.Bundle;

import com.braririo.service.agent.RobotEventCallback;
import com.braririo.service.agent.VoiceEventCallback;
import com.braririo.service.agent.VoiceEventListener;
import com.braririo.utils.Debug;

/**
 * MiboActivity is a basic Activity.
 * Auto show SA surface, surface recovery.
 */
public abstract class MiboActivity extends BasicMiboActivity {
    private final static String TAG = "MiboActivity";

    /**
     * Internal codes passed to setApiStatus, each mapped to one subclass hook.
     */
    private final static int STATUS_START = 1;
    private final static int STATUS_STOP = 2;
    private final static int STATUS_CRASH = 3;
    private final static int STATUS_RECOVERY = 4;

    /**
     * ApiManager is a singleton shared by all MiboActivity instances; the last one destroyed
     * releases it.
     */
    private static int sLiveCount = 0;
    private ApiManager mApiManager;
    private ActionPlayer mActionPlayer;

    /**
     * Cleared on every resume so that onApiStart runs once after each resume, however many start
     * statuses arrive.
     */
    private boolean mIsFirstReadyDone = false;
    /**
     * Set true by the service start and recovery callbacks and false by stop and crash; it is
     * never set in onCreate, so it stays false until such a callback arrives.
     */
    private boolean mIsServiceReady = false;
    /**
     * Marks a recovery that had to show the surface first, so the later surface-ready event
     * reports recovery rather than start.
     */
    private boolean mIsRecovery = false;
    protected boolean mWindowWithAnimation = false;

    /**
     * Override this for SA Surface show.
     *
     * @return true: show SA Surface when onResume, false: hide SA surface
     */
    protected abstract boolean defaultShowWindow();

    /**
     * Override this for initialization.
     */
    protected abstract void onApiStart();

    /**
     * Override this for recovery.
     */
    protected abstract void onApiRecovery();

    /**
     * Override this for client ID.
     *
     * @return CLIENT_ID
     */
    protected abstract String clientId();

    protected ApiManager getApiManager() {
        return mApiManager;
    }

    protected ActionPlayer getActionPlayer() {
        return mActionPlayer;
    }

    /**
     * Check API is ready or not.
     * Default is false.
     *
     * @return true: ready, false: not ready.
     */
    protected boolean isApiReady() {
        // Without the window the service flag alone decides; with it, the surface must also be
        // showing.
        if (!defaultShowWindow()) {
            return mIsServiceReady;
        }

        if (mIsServiceReady) {
            return mApiManager.getSurfaceState();
        } else {
            return false;
        }
    }

    /**
     * Override this for onApiStop.
     */
    protected void onApiStop() {
        // Default reaction to a service stop is to stop the current action; a subclass that
        // overrides this should call super to keep that.
        mActionPlayer.stop();
    }

    /**
     * Override this for onApiCrash.
     */
    protected void onApiCrash() {
        mActionPlayer.stop();
    }

    @Override
    protected void onPanelPullDown() {
        Debug.logD(TAG, "onPanelPullDown");
        // Pulling the panel down pauses the action and pulling it up resumes it.
        mActionPlayer.pause();
    }

    @Override
    protected void onPanelPullUp() {
        Debug.logD(TAG, "onPanelPullUp");
        mActionPlayer.resume();
    }

    // ///////////////////////////////////////////
    // Override Overall activity
    // ///////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debug.logD(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Only the first activity created passes its clientId on, because init ignores later calls
        // while the manager is initialised.
        mApiManager = ApiManager.getInstance().init(this, clientId());
        mActionPlayer = ActionPlayer.getInstance();
        // Counted after init, so onDestroy can tell when the last instance goes away.
        sLiveCount++;
    }

    @Override
    protected void onResume() {
        Debug.logD(TAG, "onResume");
        super.onResume();

        mIsFirstReadyDone = false;

        if (defaultShowWindow()) {
            // If the service is already ready and the surface already shows, start is dispatched
            // now; otherwise showWindow is called and onWindowSurfaceReady reports start later. If
            // the service is not ready yet, onWikiServiceStart handles it.
            if (mIsServiceReady) {
                // Check surface is shown or not
                if (!mApiManager.getSurfaceState())
                    mApiManager.showWindow(mWindowWithAnimation);
                else
                    setApiStatus(STATUS_START);
            }
        } else {
            if (mIsServiceReady) {
                mApiManager.hideWindow(mWindowWithAnimation);
                setApiStatus(STATUS_START);
            }
        }

        // Callbacks are registered after the window calls above, so events raised before this
        // point do not reach this activity.
        mApiManager.registerRobotCallback(mRobotEventCallback);
        mApiManager.registerVoiceCallback(mVoiceEventCallback);

        getApiManager().reload();
    }

    @Override
    protected void onPause() {
        Debug.logD(TAG, "onPause");
        // Stops actions and hides the surface before dropping the callbacks, so a paused activity
        // gets no further service or voice events.
        mActionPlayer.stop();

        mApiManager.hideWindow(mWindowWithAnimation);
        mApiManager.unregisterRobotCallback(mRobotEventCallback);
        mApiManager.unregisterVoiceCallback(mVoiceEventCallback);

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Debug.logD(TAG, "onDestroy");

        // The last live activity clears the shared singleton; an activity created afterwards must
        // init it again in its own onCreate.
        if (--sLiveCount == 0)
            mApiManager.release();
        super.onDestroy();
    }

    /**
     * Handle basic wiki callback.
     */
    private RobotEventCallback mRobotEventCallback = new RobotEventCallback() {
        @Override
        public void onWindowSurfaceReady() {
            // A surface becoming ready ends a pending recovery as well as a normal start, and the
            // flag is cleared either way.
            Debug.logD(TAG, "onWindowSurfaceReady()");
            if (mIsRecovery)
                setApiStatus(STATUS_RECOVERY);
            else
                setApiStatus(STATUS_START);

            mIsRecovery = false;
        }

        @Override
        public void onWikiServiceStop() {
            Debug.logD(TAG, "onWikiServiceStop");
            // Marks the service unusable before the stop hook runs, so isApiReady already returns
            // false inside onApiStop.
            mIsServiceReady = false;
            setApiStatus(STATUS_STOP);
        }

        @Override
        public void onWikiServiceStart() {
            Debug.logD(TAG, "onWikiServiceStart");
            mIsServiceReady = true;

            // Same choice as in onResume: with the window wanted and already shown, start is
            // reported now; otherwise it waits for the surface-ready event.
            if (defaultShowWindow()) {
                if (mApiManager.getSurfaceState())
                    setApiStatus(STATUS_START);
                else
                    mApiManager.showWindow(mWindowWithAnimation);
            } else {
                mApiManager.hideWindow(mWindowWithAnimation);
                setApiStatus(STATUS_START);
            }
        }

        @Override
        public void onWikiServiceCrash() {
            Debug.logD(TAG, "onWikiServiceCrash");
            // Like a stop, but dispatched to onApiCrash so subclasses can handle a crash on its
            // own.
            mIsServiceReady = false;
            setApiStatus(STATUS_CRASH);
        }

        @Override
        public void onWikiServiceRecovery() {
            Debug.logD(TAG, "onWikiServiceRecovery");
            mIsServiceReady = true;

            if (defaultShowWindow()) {
                if (mApiManager.getSurfaceState())
                    setApiStatus(STATUS_RECOVERY);
                else {
                    // Recovery is reported only once the surface is ready, via
                    // onWindowSurfaceReady.
                    mIsRecovery = true;
                    mApiManager.showWindow(mWindowWithAnimation);
                }
            } else {
                mApiManager.hideWindow(mWindowWithAnimation);
                setApiStatus(STATUS_RECOVERY);
            }
        }

        @Override
        public void onTouchEyes(final int eyeLR, final int touchStyle) {
            // Eye touches, body touches and speech states all count as user interaction and
            // restart the idle timeout.
            MiboActivity.this.onUserInteraction();
        }

        @Override
        public void onTouchEvent(final int part, final int status) {
            MiboActivity.this.onUserInteraction();
        }
    };

    /**
     * Handler voice callback
     */
    private VoiceEventCallback mVoiceEventCallback = new VoiceEventCallback() {
        @Override
        public void onSpeechState(VoiceEventListener.ListenType type, VoiceEventListener.SpeechState state) {
            MiboActivity.this.onUserInteraction();
        }
    };

    /**
     * Dispatch the API status on the UI thread.
     *
     * @param status ApiManager's status
     */
    private void setApiStatus(final int status) {
        Debug.logD(TAG, "setApiStatus: " + status);

        // Callbacks can arrive off the UI thread, so the hooks are always run on it; the
        // first-start flag is only read and written there and in onResume.
        MiboActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switch (status) {
                    case STATUS_START:
                        // Repeated start statuses within one resume are dropped, so onApiStart
                        // runs once until onResume clears the flag again.
                        if (!mIsFirstReadyDone) {
                            mIsFirstReadyDone = true;
                            onApiStart();
                        }
                        break;
                    case STATUS_STOP:
                        onApiStop();
                        break;
                    case STATUS_CRASH:
                        onApiCrash();
                        break;
                    case STATUS_RECOVERY:
                        onApiRecovery();
                        break;
                    default:
                        break;
                }
            }
        });
    }
}
