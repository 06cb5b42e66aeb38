/*
 * Waits for a touch on one chosen eye, then continues with one of two follow-up actions. A
 * matching onTouchEyes report sets the touch action as next. A timer posted on the base class's
 * handler sets the timeout action as next if no touch comes first. start arms the timer, pause
 * saves the time still left, and resume re-posts only that remainder. mIsDetecting is shared by
 * the touch callback and the timer runnable, so whichever clears it first wins and the other
 * returns early.
 */
package com.braririo.lib.action.act.robot;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;
import com.braririo.utils.Debug;

import java.util.ArrayList;

public class TouchEyesAction extends RobotAction{
	private static final String TAG = "TouchEyesAction";
	public enum TouchEyes{
		RIGHT,
		LEFT
	}
	/**
	 * Default eye, used only until the constructor overwrites it with its argument.
	 */
	private TouchEyes mTouchEyes = TouchEyes.LEFT;
	private Action mTouchEyesAction;
	private Action mTimeOutAction;
	
	private volatile boolean mIsDetecting = false;
	/**
	 * A negative value disables the timeout, so only a touch can finish the action.
	 */
	private long mTimeOutTime;
	private long mStartTime = 0;
	/**
	 * Milliseconds still left before timeout; it is reduced on each pause and may reach zero or
	 * below.
	 */
	private volatile long mRemainDuring = 0;
	
	public TouchEyesAction(TouchEyes touchEyes, long timeOutTime, Action touchEyesAction, Action timeOutAction){
		mTouchEyes = touchEyes;
		mTimeOutTime = timeOutTime;
		mTouchEyesAction = touchEyesAction;
		mTimeOutAction = timeOutAction;
	}
	
	public TouchEyesAction setTouchEyes(TouchEyes touchEyes){
		mTouchEyes = touchEyes;
		return this;
	}
	
	public TouchEyesAction setTimeOutTime(long timeOutTime){
		mTimeOutTime = timeOutTime;
		return this;
	}
	
	public TouchEyesAction setTouchAction(Action action){
		mTouchEyesAction = action;
		return this;
	}
	
	public TouchEyesAction setTimeOutAction(Action action){
		mTimeOutAction = action;
		return this;
	}
	
	public Action getTouchEyesAction(){
		return mTouchEyesAction;
	}
	
	@Override
	public boolean start(Handler handler, Bundle lastBundle){
		if(!super.start(handler, lastBundle)){
			return false;
		}
		mIsDetecting = true;
		// Clears any timer from an earlier run so two timeouts are never pending at once.
		mHandler.removeCallbacks(mTimeOutRunnable);
		if(mTimeOutTime >= 0){
			mStartTime = System.currentTimeMillis();
			// A fresh start always uses the full timeout and discards any remainder left from an
			// earlier pause.
			mRemainDuring = mTimeOutTime;
			mHandler.postDelayed(mTimeOutRunnable, mRemainDuring);
		}
		return true;
	}
	
	@Override
	public boolean stop(){
		if(!super.stop()){
			return false;
		}
		mIsDetecting = false;	
		mHandler.removeCallbacks(mTimeOutRunnable);
		return true;
	}
	
	@Override
	public boolean resume(){
		Debug.logD(TAG, "resume");
		if(!super.resume()){
			return false;
		}
		mIsDetecting = true;
		mHandler.removeCallbacks(mTimeOutRunnable);
		if(mTimeOutTime >= 0){
			mStartTime = System.currentTimeMillis();
			Debug.logD(TAG, "resume.mRemainDuring = " + mRemainDuring);
			// Example: a 5000 ms timeout paused after 2000 ms posts the remaining 3000 ms here. A
			// remainder of zero or less posts the timeout to run at once.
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
		
		// The timer is cancelled before the remainder is computed, so the timeout cannot fire
		// while paused.
		mHandler.removeCallbacks(mTimeOutRunnable);
		
		mIsDetecting = false;
		if(mTimeOutTime >= 0){
			// Time since the last start or resume is charged against the remainder. For example,
			// 3000 left, resumed and paused 3500 ms later, gives -500.
			mRemainDuring = mRemainDuring - (System.currentTimeMillis() - mStartTime);
			Debug.logD(TAG, "pause.mRemainDuring = " + mRemainDuring);
		}		
		return true;
	}
	
	@Override
	public void onTouchEyes(int eyeLR, int touch){
		Debug.logD(TAG, "onTouchEyes.eyeLR = " + eyeLR + ", type = " + touch);
		if(!mIsDetecting){
			return;
		}
		Debug.logD(TAG, "onTouchEyes.eyeLR = " + eyeLR + ", type = " + touch);	
		// eye ids reported by the sensor are the enum ordinals plus one
		int touchEyesArea = mTouchEyes.ordinal() + 1;
		// Only a press (touch value 1) on the configured eye counts. RIGHT matches eye id 1 and
		// LEFT matches id 2; anything else is ignored and detection continues.
		if(eyeLR == touchEyesArea && touch == 1){
			// The flag and the timer are cleared before completing, so the timeout runnable cannot
			// also choose a next action.
			mIsDetecting = false;
			mHandler.removeCallbacks(mTimeOutRunnable);
			setNext(mTouchEyesAction);
			onComplete(null);
		}
	}
	
	private Runnable mTimeOutRunnable = new Runnable() {
		@Override
		public void run(){
			Debug.logD(TAG, "mTimeOutRunnable.run()");
			// Skips a timeout already queued when a touch, stop or pause ended detection.
			if(!mIsDetecting){
				return;
			}
			mIsDetecting = false;
			setNext(mTimeOutAction);
			onComplete(null);
		}
	};
	
	@Override
	public String actionToJson() {
		String id = String.valueOf(getId());
		String action = this.getClass().getSimpleName();
		int touchEyesId = -1;
		int timeOutId = -1;
		if(mTouchEyesAction != null)
			touchEyesId = mTouchEyesAction.getId();
		if(mTimeOutAction != null)
			timeOutId = mTimeOutAction.getId();
		// The input records the configured eye and both branch ids, with -1 for a missing branch.
		String input = "\"string\":" + "\"" + mTouchEyes + "\",\"touchEyesActionId Id\":" + "\"" + touchEyesId + "\",\"timeOutAction Id\":" + "\"" + timeOutId + "\"";
		String next = "";
		if(this.getNext() != null){
			next = String.valueOf(this.getNext().getId());
		}
		return formatInfoToJson(id, action, input, next);
	}

	@Override
	public ArrayList<Action> getAllNextActions() {
		ArrayList<Action> allNextActions = new ArrayList<Action>();
		allNextActions.add(mTouchEyesAction);
		allNextActions.add(mTimeOutAction);
		return allNextActions;
	}
}
