/*
 * Waits for a touch on either of two body areas, then hands control to a touch action, or to a
 * timeout action if the timer ends first. It requests the touch sensor from ApiManager on start
 * and resume. It stops the sensor on pause, stop, a matching touch and the timeout, so the sensor
 * runs only while detecting. The timer keeps its remaining time across pause and resume.
 * mIsDetecting decides whether the touch callback or the timeout runnable picks the next action.
 */
package com.braririo.lib.action.act.robot;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.ApiManager;
import com.braririo.lib.action.ApiManager.SensorType;
import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.act.robot.TouchAction.TouchArea;
import com.braririo.utils.Debug;

import java.util.ArrayList;

public class TouchOrAction extends RobotAction{
	private static final String TAG = "TouchOrAction";
	/**
	 * Fetched again on start and resume, so the sensor is requested from the current singleton.
	 */
	protected ApiManager mApiManager = ApiManager.getInstance();
	protected Action mTouchAction;
	protected Action mTimeOutAction;
	protected TouchArea mTouchArea1 = TouchArea.LEFT_ARM;
	protected TouchArea mTouchArea2 = TouchArea.RIGHT_ARM;

	protected volatile boolean mIsDetecting = false;
	/**
	 * A negative value means no timeout is scheduled.
	 */
	protected long mTimeOutTime;
	private long mStartTime = 0;
	/**
	 * Remaining timeout in milliseconds, carried across pause and resume.
	 */
	private volatile long mRemainDuring = 0;
	
	public TouchOrAction(TouchArea area1, TouchArea area2, long timeOutTime, Action touchAction, Action timeOutAction){
		mTouchArea1 = area1;
		mTouchArea2 = area2;
		mTimeOutTime = timeOutTime;
		mTouchAction = touchAction;
		mTimeOutAction = timeOutAction;
	}
	
	public TouchOrAction setTouchArea(TouchArea area1, TouchArea  area2){
		mTouchArea1 = area1;
		mTouchArea2 = area2;
		return this;
	}
	
	public TouchOrAction setTimeOut(long timeOutTime){
		mTimeOutTime = timeOutTime;
		return this;
	}
	
	public TouchOrAction setTouchAction(Action action){
		mTouchAction = action;
		return this;
	}
	
	public TouchOrAction setTimeOutAction(Action action){
		mTimeOutAction = action;
		return this;
	}
	
	public Action getTouchAction(){
		return mTouchAction;
	}
	
	@Override
	public boolean start(Handler handler, Bundle lastBundle){
		Debug.logD(TAG, "start");
		if(!super.start(handler, lastBundle)){
			return false;
		}
		mApiManager = ApiManager.getInstance();
		// Requests touch sensor data for the length of detection; each exit path below stops it
		// again.
		mApiManager.requestSensor(SensorType.TOUCH);
		mIsDetecting = true;
		mHandler.removeCallbacks(mTimeOutRunnable);
		if(mTimeOutTime >= 0){
			mStartTime = System.currentTimeMillis();
			// Start always resets to the full timeout rather than any paused remainder.
			mRemainDuring = mTimeOutTime;
			mHandler.postDelayed(mTimeOutRunnable, mRemainDuring);
		}
		return true;
	}
	
	@Override
	public boolean stop(){
		Debug.logD(TAG, "stop");
		if(!super.stop()){
			return false;
		}
		// Stops the sensor and the timer so no late event or timeout completes an action that has
		// already stopped.
		mApiManager.stopSensor(SensorType.TOUCH);
		mHandler.removeCallbacks(mTimeOutRunnable);
		mIsDetecting = false;
		return true;
	}
	
	@Override
	public boolean resume(){
		Debug.logD(TAG, "resume");
		if(!super.resume()){
			return false;
		}
		mApiManager = ApiManager.getInstance();
		mApiManager.requestSensor(SensorType.TOUCH);
		mIsDetecting = true;
		mHandler.removeCallbacks(mTimeOutRunnable);
		if(mTimeOutTime >= 0){
			mStartTime = System.currentTimeMillis();
			Debug.logD(TAG, "resume.mRemainDuring = " + mRemainDuring);
			// Resumes with the time left at pause. For example, a 4000 ms timeout paused after
			// 1500 ms posts 2500 ms here; a remainder of zero or less posts the timeout to run at
			// once.
			if(mRemainDuring > 0)
				mHandler.postDelayed(mTimeOutRunnable, mRemainDuring);
			else
				mHandler.post(mTimeOutRunnable);
		}
		return true;
	}
	
	@Override
	public boolean pause(){
		Debug.logD(TAG, "pause");
		if(!super.pause()){
			return false;
		}
		mApiManager.stopSensor(SensorType.TOUCH);
		mHandler.removeCallbacks(mTimeOutRunnable);
		mIsDetecting = false;	
		if(mTimeOutTime >= 0){
			// Time since the last start or resume is charged against the remainder, so repeated
			// pause and resume never extend the total wait.
			mRemainDuring = mRemainDuring - (System.currentTimeMillis() - mStartTime);
			Debug.logD(TAG, "pause.mRemainDuring = " + mRemainDuring);
		}
		return true;
	}
	
	@Override
	public void onTouchEvent(int type, int touch){
		Debug.logD(TAG, "onTouchEvent.type = " + type + ", touch = " + touch);
		if(!mIsDetecting){
			return;
		}
		// area ids reported by the sensor are the enum ordinals plus one
		int touchArea1 = mTouchArea1.ordinal() + 1;
		int touchArea2 = mTouchArea2.ordinal() + 1;
		// Either area matches as long as touch equals 1. When both areas are the same, this is a
		// single-area check.
		if((type == touchArea1 || type == touchArea2) && touch == 1){
			// The flag, timer and sensor are all cleared before completing, so the timeout cannot
			// pick a second next action.
			mIsDetecting = false;
			mHandler.removeCallbacks(mTimeOutRunnable);
			mApiManager.stopSensor(ApiManager.SensorType.TOUCH);
			setNext(mTouchAction);
			onComplete(null);
		}
	}
	
	protected Runnable mTimeOutRunnable = new Runnable() {
		@Override
		public void run(){
			Debug.logD(TAG, "mTimeOutRunnable.run()");
			// Skips a timeout already queued when a touch, pause or stop ended detection.
			if(!mIsDetecting){
				return;
			}
			mIsDetecting = false;
			mApiManager.stopSensor(SensorType.TOUCH);
			setNext(mTimeOutAction);
			onComplete(null);
		}
	};
	
	@Override
	public String actionToJson() {
		String id = String.valueOf(getId());
		String action = this.getClass().getSimpleName();
		int touchNextId = -1;
		int timeOutId = -1;
		if(mTouchAction != null)
			touchNextId = mTouchAction.getId();
		if(mTimeOutAction != null)
			timeOutId = mTimeOutAction.getId();
		// The input records the first area and both branch ids, with -1 for a missing branch.
		String input = "\"string\":" + "\"" + mTouchArea1 + "\",\"touchAction Id\":" + "\"" + touchNextId + "\",\"timeOutAction Id\":" + "\"" + timeOutId + "\"";
		String next = "";
		if(this.getNext() != null){
			next = String.valueOf(this.getNext().getId());
		}
		return formatInfoToJson(id, action, input, next);
	}

	@Override
	public ArrayList<Action> getAllNextActions() {
		ArrayList<Action> allNextActions = new ArrayList<Action>();
		allNextActions.add(mTouchAction);
		allNextActions.add(mTimeOutAction);
		return allNextActions;
	}
}
