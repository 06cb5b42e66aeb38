/*
 * Turns or moves the robot for a time computed from a value and a speed. The type picks the
 * command: 0 and 1 turn with positive or negative speed, 2 and 3 move with positive or negative
 * speed, and any other type issues no command but still waits. Starting issues the command and
 * schedules a completion runnable. Pause halts both axes and keeps the time left, resume reissues
 * the command and reschedules, and completion halts the axis the type used.
 */
package com.braririo.lib.action.act.robot;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.ApiManager;
import com.braririo.utils.Debug;

/**
 * Action class for hardware move and turn
 */
public class DriveAction extends RobotAction {
    private static final String TAG = "DriveAction";
    protected ApiManager mApiManager = ApiManager.getInstance();

    private int mType;
    private int mVal;
    private long mDelayDuring;
    private long mRemainDuring = 0;
    private long mStartTime = 0;
    /**
     * Zero speed sent to turn and move to halt the robot.
     */
    private float mStopDrive = 0;

    private float mSpeedInDegreePerSec = 10;
    /**
     * Whenever a speed is given, the move speed is that speed divided by 100, so 10 gives 0.1.
     */
    private float mSpeedInDistancePerSec = (float) 0.1;
    private int mSecondToMillisecond = 1000;

    /**
     * Constructor
     *
     * @param type
     * @param val
     */
    public DriveAction(int type, int val) {
        super();
        mType = type;
        mVal = val;

        setDuration();
    }

    /**
     * Constructor
     *
     * @param type
     * @param val
     * @param speed
     */
    public DriveAction(int type, int val, float speed) {
        super();
        mType = type;
        mVal = val;
        mSpeedInDegreePerSec = speed;
        mSpeedInDistancePerSec = speed / 100;

        setDuration();
    }

    private void setDuration() {
        // Duration divides val by the degree speed even for move types: val 90 at the default 10
        // gives 9000 ms, and val 50 at speed 20 gives 2500 ms while moving at 0.2.
        mDelayDuring = (long) (mVal / mSpeedInDegreePerSec * mSecondToMillisecond);
    }

    public DriveAction setVal(int val) {
        mVal = val;

        setDuration();

        return this;
    }

    public DriveAction setSpeedInDegreePerSec(float speedInDegreePerSec) {
        mSpeedInDegreePerSec = speedInDegreePerSec;

        setDuration();

        return this;
    }

    public DriveAction setSpeedInDistancePerSec(float speedInDistancePerSec) {
        // The argument is kept raw as the degree speed, which sets the duration, and divided by
        // 100 as the move speed.
        mSpeedInDistancePerSec = speedInDistancePerSec / 100;
        mSpeedInDegreePerSec = speedInDistancePerSec;

        setDuration();

        return this;
    }

    @Override
    public boolean start(Handler handler, Bundle bundle) {
        if (!super.start(handler, bundle)) return false;

        switch (mType) {
            case 0:
                mApiManager.turn(mSpeedInDegreePerSec);
                break;
            case 1:
                mApiManager.turn(mSpeedInDegreePerSec * -1);
                break;
            case 2:
                mApiManager.move(mSpeedInDistancePerSec);
                break;
            case 3:
                mApiManager.move(mSpeedInDistancePerSec * -1);
                break;
        }
        mRemainDuring = mDelayDuring;
        mStartTime = System.currentTimeMillis();
        mHandler.postDelayed(mDelayRunnable, mRemainDuring);

        return true;
    }

    @Override
    public boolean stop() {
        if (!super.stop()) return false;

        // Both axes are halted because stop does not check which one the type used.
        mApiManager.turn(mStopDrive);
        mApiManager.move(mStopDrive);
        mHandler.removeCallbacks(mDelayRunnable);
        mRemainDuring = 0;

        return true;
    }

    @Override
    public boolean pause() {
        if (!super.pause()) return false;

        mApiManager.turn(mStopDrive);
        mApiManager.move(mStopDrive);

        mHandler.removeCallbacks(mDelayRunnable);

        // Time run since the last start or resume is taken off, so a 9000 ms turn paused after
        // 3000 ms resumes with 6000 ms.
        long runDuring = System.currentTimeMillis() - mStartTime;
        mRemainDuring -= runDuring;
        Debug.logD(TAG, "start.mRemainDuring = " + mRemainDuring);

        return true;
    }

    @Override
    public boolean resume() {
        if (!super.resume()) return false;

        Debug.logD(TAG, "resume.mRemainDuring = " + mRemainDuring);

        // The drive command is reissued because pause set both speeds to zero.
        switch (mType) {
            case 0:
                mApiManager.turn(mSpeedInDegreePerSec);
                break;
            case 1:
                mApiManager.turn(mSpeedInDegreePerSec * -1);
                break;
            case 2:
                mApiManager.move(mSpeedInDistancePerSec);
                break;
            case 3:
                mApiManager.move(mSpeedInDistancePerSec * -1);
                break;
        }

        if (mRemainDuring > 0) {
            mStartTime = System.currentTimeMillis();
            mHandler.postDelayed(mDelayRunnable, mRemainDuring);
        } else {
            // With no time left, the action completes when the handler runs the posted runnable
            // instead of driving again.
            mHandler.post(mDelayRunnable);
        }

        return true;
    }

    @Override
    protected void onComplete(Bundle requireForNextAction) {
        // Only the axis matching the type is stopped before handing off; types outside 0 to 3 send
        // nothing.
        switch (mType) {
            case 0:
            case 1:
                mApiManager.turn(mStopDrive);
                break;
            case 2:
            case 3:
                mApiManager.move(mStopDrive);
                break;
        }
        super.onComplete(requireForNextAction);
    }

    private Runnable mDelayRunnable = new Runnable() {
        @Override
        public void run() {
            mRemainDuring = 0;
            onComplete(null);
        }
    };

    @Override
    public String actionToJson() {
        String strId = String.valueOf(getId());
        String strType = this.getClass().getSimpleName();
        String strInputDataJson = "\"" + "mType" + "\":\"" + mType + "\",\"" +
                "mVal" + "\":\"" + mVal + "\",\"" +
                "mSpeedInDegreePerSec" + "\":\"" + mSpeedInDegreePerSec + "\",\"" +
                "mSpeedInDistancePerSec" + "\":\"" + mSpeedInDistancePerSec + "\",\"" +
                "mDelayDuring" + "\":\"" + mDelayDuring + "\"";
        String strNextId = "";
        if (getNext() != null) {
            strNextId = String.valueOf(getNext().getId());
        }

        return formatInfoToJson(strId, strType, strInputDataJson, strNextId);
    }

}
