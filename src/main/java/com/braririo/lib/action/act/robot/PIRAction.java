/*
 * Waits for the robot's PIR sensor to report motion or for a timeout, and picks the next action by
 * whichever comes first. start requests the PIR sensor, raises mIsDetecting and, when the timeout
 * is zero or more, posts a timeout runnable. A PIR value of 1 sets mPIREventAction as next, the
 * runnable sets mTimeOutAction instead, and each then completes the action. mIsDetecting is the
 * shared guard that lets only the first of the two paths finish.
 */
package com.braririo.lib.action.act.robot;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.ApiManager;
import com.braririo.lib.action.act.Action;
import com.braririo.utils.Debug;

import java.util.ArrayList;

public class PIRAction extends RobotAction {
	private static final String TAG = "PIRAction";

	protected ApiManager mApiManager = ApiManager.getInstance();
	/**
	 * Milliseconds before the timeout branch is taken. A negative value disables the timer, so
	 * only a PIR event can end the action.
	 */
	private long mTimeOutTime;
	private Action mPIREventAction;
	private Action mTimeOutAction;

	/**
	 * Volatile because both the PIR callback and the timeout runnable read and clear it, and
	 * whichever clears it first decides the branch.
	 */
	private volatile boolean mIsDetecting = false;
	private long mStartTime = 0;
	private volatile long mRemainDuring = 0;

	public PIRAction(long timeOutTime, Action PIREventAction, Action timeOutAction) {
		mTimeOutTime = timeOutTime;
		mPIREventAction = PIREventAction;
		mTimeOutAction = timeOutAction;
	}

	public void setTimeOutTime(long mTimeOutTime) {
		this.mTimeOutTime = mTimeOutTime;
	}

	public Action getPIREventAction() {
		return mPIREventAction;
	}

	public void setPIREventAction(Action mPIREventAction) {
		this.mPIREventAction = mPIREventAction;
	}

	public Action getTimeOutAction() {
		return mTimeOutAction;
	}

	public void setTimeOutAction(Action mTimeOutAction) {
		this.mTimeOutAction = mTimeOutAction;
	}

	/*********************** START ~ STOP ***********************/
	@Override
	public boolean start(Handler handler, Bundle arg) {
		if (!super.start(handler, arg))
			return false;
		Debug.logD(TAG, TAG);
		mApiManager = ApiManager.getInstance();
		mApiManager.requestSensor(ApiManager.SensorType.PIR);
		mIsDetecting = true;
		// Removes any timeout left from an earlier run before a new one is posted.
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
		if (!super.stop())
			return false;

		mApiManager.stopSensor(ApiManager.SensorType.PIR);
		mHandler.removeCallbacks(mTimeOutRunnable);
		mIsDetecting = false;
		return true;
	}

	/** The timer stops while paused; resume posts only the time still left. */
	@Override
	public boolean pause() {
		if (!super.pause())
			return false;

		mHandler.removeCallbacks(mTimeOutRunnable);
		if (mTimeOutTime >= 0)
			mRemainDuring -= System.currentTimeMillis() - mStartTime;
		return true;
	}

	@Override
	public boolean resume() {
		if (!super.resume())
			return false;

		if (mTimeOutTime >= 0) {
			mStartTime = System.currentTimeMillis();
			// A remaining time of zero or less means the timeout was already due, so it is posted
			// to run at once.
			if (mRemainDuring > 0)
				mHandler.postDelayed(mTimeOutRunnable, mRemainDuring);
			else
				mHandler.post(mTimeOutRunnable);
		}
		return true;
	}

	/*********************** onPIREvent ***********************/
	@Override
	public void onPIREvent(int val) {
		Debug.logD(TAG, "onPIREvent val = " + val);
		if (!mIsDetecting)
			return;
		// Only val 1 ends the wait; other values are logged and ignored.
		if (val == 1) {
			// The flag is cleared before the timer is removed, so a timeout runnable that still
			// runs returns without picking the other branch.
			mIsDetecting = false;
			mHandler.removeCallbacks(mTimeOutRunnable);
			mApiManager.stopSensor(ApiManager.SensorType.PIR);
			setNext(mPIREventAction);
			onComplete(null);
		}
	}

	@Override
	public String actionToJson() {
		String id = String.valueOf(getId());
		String actionType = this.getClass().getSimpleName();

		// -1 marks a branch with no action set.
		int PIRId = -1;
		int timeOutId = -1;
		if (mPIREventAction != null)
			PIRId = mPIREventAction.getId();
		if (mTimeOutAction != null)
			timeOutId = mTimeOutAction.getId();

		String textInfo = "\"mPIREventAction\":" + "\"" + PIRId + "\"" + ",\"mTimeOutAction\":" + "\"" + timeOutId
				+ "\"";

		String nextId = "";
		if (this.getNext() != null)
			nextId = String.valueOf(this.getNext().getId());

		return formatInfoToJson(id, actionType, textInfo, nextId);
	}

	@Override
	public ArrayList<Action> getAllNextActions() {
		ArrayList<Action> list = new ArrayList<Action>();
		// Both branches are listed in fixed order, PIR first, including null entries when a branch
		// was never set.
		list.add(mPIREventAction);
		list.add(mTimeOutAction);
		return list;
	}

	private Runnable mTimeOutRunnable = new Runnable() {
		public void run() {
			Debug.logD(TAG, "mTimeOutRunnable.run()");
			if (!mIsDetecting)
				return;
			mIsDetecting = false;
			mApiManager.stopSensor(ApiManager.SensorType.PIR);
			setNext(mTimeOutAction);
			onComplete(null);
		}
	};

}
