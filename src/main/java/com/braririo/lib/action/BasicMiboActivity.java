/*
 * Base activity that closes itself after a period without user interaction, showing a toast
 * warning first, and also closes on the Home key. Two delayed runnables on a main-looper handler
 * do the timing: resetTimeoutTimer reposts both on resume and on each interaction, and onPause
 * removes them. The home watcher lives from onCreate to onDestroy, while the panel watcher runs
 * only between onResume and onPause and forwards pull-down and pull-up to the abstract hooks.
 * Status hooks for power, network and errors show toasts, and the error hooks also finish the
 * activity.
 */
package com.braririo.lib.action;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.braririo.lib.action.util.HomeWatcher;
import com.braririo.lib.action.util.PanelWatcher;
import com.braririo.service.sdk.R;
import com.braririo.utils.Debug;

public abstract class BasicMiboActivity extends Activity {
    private static final String TAG = "BasicMiboActivity";

    // @formatter:off
    protected static final long DEFAULT_TIMEOUT_DURATION =          60000; //60 seconds
    /**
     * With both defaults the warning comes 55 seconds after the last interaction and the finish 5
     * seconds later, so the toast reads 5.
     */
    protected static final long DEFAULT_TIMEOUT_WARNING_DURATION =  55000; //55 seconds
    // @formatter:on

    protected Handler mMainHandler;

    /**
     * When false, resetTimeoutTimer posts nothing, so neither the warning nor the finish fires.
     */
    private boolean mIsEnableTimeout = true;
    protected long mTimeoutDuration = DEFAULT_TIMEOUT_DURATION;
    protected long mTimeoutWarningDuration = DEFAULT_TIMEOUT_WARNING_DURATION;

    protected HomeWatcher mHomeWatcher;
    /**
     * Forwards a short Home press to the overridable onHomePressed; a long press is ignored.
     */
    private HomeWatcher.OnHomePressedListener mOnHomePressedListener = new HomeWatcher.OnHomePressedListener() {
        @Override
        public void onHomePressed() {
            BasicMiboActivity.this.onHomePressed();
        }

        @Override
        public void onHomeLongPressed() {
        }
    };

    protected PanelWatcher mPanelWatcher;
    private PanelWatcher.OnPanelListener mOnPanelListener = new PanelWatcher.OnPanelListener() {
        @Override
        public void onPullDown() {
            BasicMiboActivity.this.onPanelPullDown();
        }

        @Override
        public void onPullUp() {
            BasicMiboActivity.this.onPanelPullUp();
        }
    };

    /**
     * By default a Home press closes the activity.
     */
    protected void onHomePressed() {
        Debug.logD(TAG, "onHomePressed");
        finish();
    }

    protected abstract void onPanelPullDown();

    protected abstract void onPanelPullUp();

    /**
     * Needs mMainHandler, which is created in onCreate, so call it only after super.onCreate;
     * disabling cancels both pending runnables immediately.
     */
    protected void enableTimeout(boolean enable) {
        mIsEnableTimeout = enable;
        if (mIsEnableTimeout)
            resetTimeoutTimer();
        else {
            mMainHandler.removeCallbacks(mTimeoutRunnable);
            mMainHandler.removeCallbacks(mTimeoutWarningRunnable);
        }
    }

    /**
     * Zero or negative values are logged and ignored; a new value only applies when
     * resetTimeoutTimer next reposts the runnables.
     */
    protected void setTimeoutDuration(long duration) {
        if (duration > 0)
            mTimeoutDuration = duration;
        else
            Debug.logE(TAG, "duration need to larger than 1");
    }

    protected void setTimeoutWarningDuration(long duration) {
        if (duration > 0)
            mTimeoutWarningDuration = duration;
        else
            Debug.logE(TAG, "duration need to larger than 1");
    }

    private Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };

    protected void onTimeoutWarning() {
        Debug.logD(TAG, "onTimeoutWarning");

        BasicMiboActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String text = getResources().getString(R.string.idle_time_out_text);
                // Fills the placeholder with the seconds left between warning and finish, using
                // integer division: 60000 and 55000 give 5, and 60000 and 50500 give 9.
                text = text.replace("%d", "" + (mTimeoutDuration - mTimeoutWarningDuration) / 1000);
                Debug.logD(TAG, text);
                Toast.makeText(BasicMiboActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    private Runnable mTimeoutWarningRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeoutWarning();
        }
    };

    protected void onTimeout() {
        Debug.logD(TAG, "onTimeout");
        finish();
    }

    /**
     * Only LOW_POWER shows a toast; other power states are ignored.
     */
    protected void onPowerStatusChanged(MiboStatus.Power power) {
        switch (power) {
            case LOW_POWER:
                BasicMiboActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = getResources().getString(R.string.status_low_power);
                        Toast.makeText(BasicMiboActivity.this, text, Toast.LENGTH_LONG).show();
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Only DISCONNECTED shows a toast; a reconnect shows nothing.
     */
    protected void onNetworkStatusChanged(MiboStatus.Network network) {
        switch (network) {
            case DISCONNECTED:
                BasicMiboActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String text = getResources().getString(R.string.status_network_disconnected);
                        Toast.makeText(BasicMiboActivity.this, text, Toast.LENGTH_LONG).show();
                    }
                });
                break;
            default:
                break;
        }
    }

    protected void onSystemFatalError(int fatalErrorCode) {
        // Codes above FATAL_ERROR_NONE post a toast to the UI thread and then finish right away;
        // zero or negative codes are ignored.
        if (fatalErrorCode > MiboStatus.FATAL_ERROR_NONE) {
            BasicMiboActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = getResources().getString(R.string.status_fatal_error);
                    Toast.makeText(BasicMiboActivity.this, text, Toast.LENGTH_LONG).show();
                }
            });
            finish();
        }
    }

    protected void onSystemError(int errorCode) {
        // Any code above ERROR_NONE, such as ERROR_FALL or ERROR_HANG, is treated the same: a
        // toast is posted and the activity finishes.
        if (errorCode > MiboStatus.ERROR_NONE) {
            BasicMiboActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String text = getResources().getString(R.string.status_error);
                    Toast.makeText(BasicMiboActivity.this, text, Toast.LENGTH_LONG).show();
                }
            });
            finish();
        }
    }

    // /////////////////////////////////////////
    // Override Overall activity
    // /////////////////////////////////////////
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Debug.logD(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // Bound to the main looper, so the timeout runnables and hooks they call run on the UI
        // thread whatever thread resets them.
        mMainHandler = new Handler(Looper.getMainLooper());

        mHomeWatcher = new HomeWatcher(this);
        mHomeWatcher.setOnHomePressedListener(mOnHomePressedListener);

        mPanelWatcher = new PanelWatcher(this);
        mPanelWatcher.setOnPanelListener(mOnPanelListener);

        // Home presses are watched for the whole life of the activity, unlike panel events, which
        // are watched only while resumed.
        mHomeWatcher.start();
    }

    @Override
    protected void onResume() {
        Debug.logD(TAG, "onResume");
        super.onResume();

        mPanelWatcher.start();

        // Restarts both timers on every resume, because onPause cancelled them.
        resetTimeoutTimer();
    }

    @Override
    protected void onPause() {
        Debug.logD(TAG, "onPause");
        mPanelWatcher.stop();
        // Removed so a paused activity cannot be finished or warned by a timer started while it
        // was in front.
        mMainHandler.removeCallbacks(mTimeoutRunnable);
        mMainHandler.removeCallbacks(mTimeoutWarningRunnable);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Debug.logD(TAG, "onDestroy");

        mHomeWatcher.stop();
        super.onDestroy();
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        Debug.logD(TAG, "onUserInteraction");
        // Every interaction pushes back both the warning and the finish by their full delays.
        resetTimeoutTimer();
    }

    /**
     * Synchronized because it can be reached from callback threads through onUserInteraction as
     * well as from the UI thread; old runnables are removed before reposting so only one of each
     * is ever pending.
     */
    private synchronized void resetTimeoutTimer() {
        if (mIsEnableTimeout) {
            // Stop timeout task
            mMainHandler.removeCallbacks(mTimeoutRunnable);
            mMainHandler.removeCallbacks(mTimeoutWarningRunnable);

            // Create timeout task
            mMainHandler.postDelayed(mTimeoutRunnable, mTimeoutDuration);
            mMainHandler.postDelayed(mTimeoutWarningRunnable, mTimeoutWarningDuration);
        }
    }

}
