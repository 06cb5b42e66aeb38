/*
 * Drives a single motor to a target angle for a time derived from the angle and the speed.
 * Starting posts a runnable that resends the motor command every mMoveDuring ms and a delayed
 * runnable that completes the action when the time runs out. Pause cancels both and keeps the time
 * left, resume reposts them, and completion cancels the repeating command.
 */
package com.braririo.lib.action.act.robot;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.ApiManager;
import com.braririo.utils.Debug;

/**
 * Action class for hardware body control
 */
public class BodyAction extends RobotAction {
    private static final String TAG = "BodyAction";
    protected ApiManager mApiManager = ApiManager.getInstance();

    private int mMotorId;
    private float mTargetDegree;
    private long mDelayDuring;
    /**
     * Interval in ms between repeated motor commands while the action runs.
     */
    private long mMoveDuring = 100;
    /**
     * Milliseconds still owed before completion; pause lowers it, and stop and the delay runnable
     * clear it.
     */
    private long mRemainDuring = 0;
    private long mStartTime = 0;
    private int mDefaultZero = 0;
    private float mResumeBody = 0;

    private float mSpeedInDegreePerSec = 45;
    private int mSecondToMillisecond = 1000;

    /**
     * Constructor
     *
     * @param motorId
     * @param degree
     */
    public BodyAction(int motorId, int degree) {
        super();
        mMotorId = motorId;
        mTargetDegree = degree;

        setDuration();
    }

    /**
     * Constructor
     *
     * @param motorId
     * @param degree
     * @param speed
     */
    public BodyAction(int motorId, int degree, int speed) {
        super();
        mMotorId = motorId;
        mTargetDegree = degree;
        mSpeedInDegreePerSec = speed;

        setDuration();
    }

    private void setDuration() {
        // Duration in ms is the absolute value of degree / speed * 1000, so 90 degrees at the
        // default 45 degrees per second gives 2000 ms; the sign of the angle does not matter.
        mDelayDuring = Math.abs((long) (mTargetDegree / mSpeedInDegreePerSec * mSecondToMillisecond));
    }

    public BodyAction setTargetDegree(float targetDegree) {
        mTargetDegree = targetDegree;

        setDuration();

        return this;
    }

    public BodyAction setSpeedInDegreePerSec(float speedInDegreePerSec) {
        mSpeedInDegreePerSec = speedInDegreePerSec;

        setDuration();

        return this;
    }

    @Override
    public boolean start(Handler handler, Bundle bundle) {
        if (!super.start(handler, bundle)) return false;

        // Motor id 0 sends motors 1 to 10 to the resume position and completes at once.
        if (mMotorId == 0) {
            for (int id = 1; id <= 10; id++) {
                mApiManager.ctlMotor(id, mDefaultZero, mResumeBody, mSpeedInDegreePerSec);
            }
            onComplete(null);
            return true;
        }
        mRemainDuring = mDelayDuring;
        mStartTime = System.currentTimeMillis();

        Debug.logD(TAG, "mRemainDuring:" + mRemainDuring);

        // The motor command goes out at once and keeps repeating, while completion is scheduled
        // separately after mRemainDuring.
        mHandler.post(mMoveRunnable);
        mHandler.postDelayed(mDelayRunnable, mRemainDuring);

        return true;

    }

    @Override
    public boolean stop() {
        if (!super.stop()) return false;

        mHandler.removeCallbacks(mMoveRunnable);
        mHandler.removeCallbacks(mDelayRunnable);
        mRemainDuring = 0;

        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause()) return false;

        mHandler.removeCallbacks(mMoveRunnable);
        mHandler.removeCallbacks(mDelayRunnable);
        // Time elapsed since the last start or resume is subtracted, so a 2000 ms move paused
        // after 500 ms keeps 1500 ms for resume.
        long runDuring = System.currentTimeMillis() - mStartTime;
        mRemainDuring -= runDuring;
        Debug.logD(TAG, "start.mRemainDuring = " + mRemainDuring);

        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) return false;

        Debug.logD(TAG, "resume.mRemainDuring = " + mRemainDuring);

        // When no time remains, the action completes right away through the delay runnable rather
        // than moving again.
        if (mRemainDuring > 0) {
            mStartTime = System.currentTimeMillis();
            mHandler.post(mMoveRunnable);
            mHandler.postDelayed(mDelayRunnable, mRemainDuring);
        } else {
            mHandler.post(mDelayRunnable);
        }

        return true;
    }

    @Override
    protected void onComplete(Bundle requireForNextAction) {
        // The move runnable reposts itself, so it must be removed here or it would keep commanding
        // the motor after completion.
        mHandler.removeCallbacks(mMoveRunnable);
        super.onComplete(requireForNextAction);
    }

    private Runnable mDelayRunnable = new Runnable() {
        @Override
        public void run() {
            mRemainDuring = 0;
            onComplete(null);

        }
    };

    private Runnable mMoveRunnable = new Runnable() {
        @Override
        public void run() {
            // The same target is resent on each tick until onComplete, stop or pause removes this
            // runnable.
            mApiManager.ctlMotor(mMotorId, mDefaultZero, mTargetDegree, mSpeedInDegreePerSec);
            //repeat moving
            mHandler.postDelayed(mMoveRunnable, mMoveDuring);
        }
    };

    @Override
    public String actionToJson() {
        String strId = String.valueOf(getId());
        String strType = this.getClass().getSimpleName();
        // Serializes the motor inputs and the computed duration; the next id is empty when no
        // successor is set.
        String strInputDataJson = "\"" + "mMotorId" + "\":\"" + mMotorId + "\",\"" +
                "mTargetDegree" + "\":\"" + mTargetDegree + "\",\"" +
                "mSpeedInDegreePerSec" + "\":\"" + mSpeedInDegreePerSec + "\",\"" +
                "mDelayDuring" + "\":\"" + mDelayDuring + "\"";
        String strNextId = "";
        if (getNext() != null) {
            strNextId = String.valueOf(getNext().getId());
        }

        return formatInfoToJson(strId, strType, strInputDataJson, strNextId);
    }
}
