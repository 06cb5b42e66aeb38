/*
 * Waits for a press on one touch area of the robot or for a timeout, and chooses the next action
 * by whichever happens first. start requests the touch sensor, sets mIsDetecting and, when the
 * limit is zero or more, posts a timeout runnable. A matching press sets mTouchAction as next, the
 * runnable sets mTimeOutAction instead, and each then completes the action. Pause stops the
 * sensor, clears the flag and records the time left, and resume turns both back on and reposts
 * only that remaining time. The volatile flag keeps the two outcomes exclusive.
 */
package com.braririo.lib.action.act.robot;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.ApiManager;
import com.braririo.lib.action.act.Action;
import com.braririo.utils.Debug;

import java.util.ArrayList;

public class TouchAction extends RobotAction {
	private static final String TAG = "TouchAction";

	protected ApiManager mApiManager = ApiManager.getInstance();
	protected TouchArea mTouchArea = TouchArea.HEAD;
	/**
	 * Milliseconds allowed for a touch. A negative value means no timeout, so only a touch can end
	 * the action.
	 */
	protected long mTimeOutTime;
	protected Action mTouchAction;
	protected Action mTimeOutAction;

	protected volatile boolean mIsDetecting = false;

	private long mStartTime = 0;
	/**
	 * Time left on the timeout, reduced by each pause and reused by resume.
	 */
	private volatile long mRemainDuring = 0;

	public enum TouchArea {
		HEAD, BELLY, RIGHT_ARM, LEFT_ARM
	}

	/**
	 * @param mTouchArea
	 *            HEAD/BELLY/RIGHT_ARM/LEFT_ARM
	 * @param mTimeOutTime
	 *            time limit.
	 * @param mTouchAction
	 *            touch action.
	 * @param mTimeOutAction
	 *            time out action.
	 */
	public TouchAction(TouchArea mTouchArea, long mTimeOutTime, Action mTouchAction, Action mTimeOutAction) {
		this.mTouchArea = mTouchArea;
		this.mTimeOutTime = mTimeOutTime;
		this.mTouchAction = mTouchAction;
		this.mTimeOutAction = mTimeOutAction;
	}

	public TouchAction setTouchArea(TouchArea mTouchArea) {
		this.mTouchArea = mTouchArea;
		return this;
	}

	public TouchAction setTimeOut(long mTimeOutTime) {
		this.mTimeOutTime = mTimeOutTime;
		return this;
	}

	public TouchAction setTouchAction(Action mTouchAction) {
		this.mTouchAction = mTouchAction;
		return this;
	}

	public TouchAction setTimeOutAction(Action mTimeOutAction) {
		this.mTimeOutAction = mTimeOutAction;
		return this;
	}

	public Action getTouchAction() {
		return mTouchAction;
	}

	/*********************** START ~ STOP ***********************/
	@Override
	public boolean start(Handler handler, Bundle arg) {
		Debug.logD(TAG, "start");
		if (!super.start(handler, arg))
			return false;

		mApiManager = ApiManager.getInstance();
		mApiManager.requestSensor(ApiManager.SensorType.TOUCH);
		mIsDetecting = true;
		// Drops a timeout still queued from an earlier run, so only one is pending.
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
		if (!super.stop())
			return false;

		mApiManager.stopSensor(ApiManager.SensorType.TOUCH);
		mHandler.removeCallbacks(mTimeOutRunnable);
		mIsDetecting = false;
		return true;
	}

	@Override
	public boolean resume() {
		Debug.logD(TAG, "resume");
		if (!super.resume())
			return false;

		mApiManager = ApiManager.getInstance();
		mApiManager.requestSensor(ApiManager.SensorType.TOUCH);
		// Detection is re-enabled because pause cleared the flag; without this, touches and the
		// reposted timeout would both be ignored.
		mIsDetecting = true;
		mHandler.removeCallbacks(mTimeOutRunnable);
		if (mTimeOutTime >= 0) {
			mStartTime = System.currentTimeMillis();
			Debug.logD(TAG, "resume.mRemainDuring = " + mRemainDuring);

			// Example: a 10000 ms limit paused after 7500 ms resumes with 2500 ms. If the pause
			// came after the limit had passed, the value is zero or negative and the timeout fires
			// at once.
			if (mRemainDuring > 0)
				mHandler.postDelayed(mTimeOutRunnable, mRemainDuring);
			else
				// time out
				mHandler.post(mTimeOutRunnable);
		}

		return true;
	}

	@Override
	public boolean pause() {
		Debug.logD(TAG, "pause");
		if (!super.pause())
			return false;

		// Unlike PIRAction, pausing also stops the sensor and clears mIsDetecting, so a touch
		// event or timeout that runs while paused returns without acting.
		mApiManager.stopSensor(ApiManager.SensorType.TOUCH);
		mHandler.removeCallbacks(mTimeOutRunnable);
		mIsDetecting = false;
		if (mTimeOutTime >= 0) {
			long runDuring = System.currentTimeMillis() - mStartTime;
			mRemainDuring -= runDuring;
			Debug.logD(TAG, "pause.mRemainDuring = " + mRemainDuring);
		}

		return true;
	}

	/*********************** onTouchEvent ***********************/
	@Override
	public void onTouchEvent(final int type, final int touch) {
		Debug.logD(TAG, "onTouchEvent.type = " + type + ", touch = " + touch);
		if (!mIsDetecting)
			return;
		// The reported type is the area's ordinal plus one: HEAD 1, BELLY 2, RIGHT_ARM 3, LEFT_ARM
		// 4.
		int detect = mTouchArea.ordinal() + 1;
		if (type == detect) {
			// Only a press (touch 1) counts; releases and touches on other areas are ignored, and
			// the wait goes on.
			if (touch == 1) {
				// Clearing the flag first means a timeout that runs afterwards returns without
				// choosing the second branch.
				mIsDetecting = false;
				mHandler.removeCallbacks(mTimeOutRunnable);
				mApiManager.stopSensor(ApiManager.SensorType.TOUCH);
				setNext(mTouchAction);
				onComplete(null);
			}
		}
	}

	@Override
	public String actionToJson() {
		String id = String.valueOf(getId());
		String actionType = this.getClass().getSimpleName();

		int touchAId = -1;
		int timeOutAId = -1;
		if (mTouchAction != null)
			touchAId = mTouchAction.getId();
		if (mTimeOutAction != null)
			timeOutAId = mTimeOutAction.getId();

		// The area is written by its enum name, e.g. "HEAD", and a missing branch action is
		// written as -1.
		String textInfo = "\"string\":" + "\"" + mTouchArea + "\"" + ",\"touchAction Id\":" + "\"" + touchAId + "\""
				+ ",\"timeOutAction Id\":" + "\"" + timeOutAId + "\"";

		String nextId = "";
		if (this.getNext() != null)
			nextId = String.valueOf(this.getNext().getId());

		return formatInfoToJson(id, actionType, textInfo, nextId);
	}

	@Override
	public ArrayList<Action> getAllNextActions() {
		ArrayList<Action> list = new ArrayList<Action>();
		// Both branches are returned in order, touch first, even when one is null.
		list.add(mTouchAction);
		list.add(mTimeOutAction);
		return list;
	}

	protected Runnable mTimeOutRunnable = new Runnable() {
		public void run() {
			Debug.logD(TAG, "mTimeOutRunnable.run()");
			// Exits if a touch, stop or pause has already ended detection.
			if (!mIsDetecting)
				return;
			mIsDetecting = false;
			mApiManager.stopSensor(ApiManager.SensorType.TOUCH);
			setNext(mTimeOutAction);
			onComplete(null);
		}
	};

}
