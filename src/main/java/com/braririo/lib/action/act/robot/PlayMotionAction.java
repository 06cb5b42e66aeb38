/*
 * Plays a named motion through the manager inherited from RobotAction, optionally from a file path
 * and from a start offset in milliseconds. start halts any current motion, plays this one and
 * seeks to the offset. The action completes only when the manager reports the motion finished, and
 * fails with the error code when the manager reports an error. Times here are in milliseconds and
 * are converted to and from the manager's seconds.
 */
package com.braririo.lib.action.act.robot;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.utils.Debug;

public class PlayMotionAction extends RobotAction {
	private static final String TAG = "PlayMotionAction";

	private String mMotionString = null;
	/**
	 * Offset in milliseconds. Both the default -1 and 0 play from the beginning, because only a
	 * positive value triggers a seek.
	 */
	private long mStartTime = -1;
	private String mPath = null;

	public PlayMotionAction(String motionString) {
		this.mMotionString = motionString;
	}

	public PlayMotionAction(String motionString, long startTime) {
		this.mMotionString = motionString;
		this.mStartTime = startTime;
	}

	public PlayMotionAction(String motionString, String path) {
		this.mMotionString = motionString;
		this.mPath = path;
	}

	public PlayMotionAction(String motionString, String path, long startTime) {
		this.mMotionString = motionString;
		this.mPath = path;
		this.mStartTime = startTime;
	}

	public PlayMotionAction setMotion(String mMotionString) {
		this.mMotionString = mMotionString;
		return this;
	}

	public PlayMotionAction setStartTime(long startTime) {
		this.mStartTime = startTime;
		return this;
	}

	public PlayMotionAction setPath(String mPath) {
		this.mPath = mPath;
		return this;
	}

	public PlayMotionAction seek(long millisecond) {
		// Example: 2500 ms becomes 2.5 seconds.
		float second = millisecond / (float) 1000;
		mNuwaRobotManager.motionSeek(second);
		return this;
	}

	public long getCurrentTime() {
		float second = mNuwaRobotManager.motionCurrentPosition();
		// The cast truncates toward zero, e.g. 1.2345 s gives 1234 ms.
		return (long) (second * 1000);
	}

	public long getTotalDuration() {
		float second = mNuwaRobotManager.motionTotalDuration();
		return (long) (second * 1000);
	}

	/*********************** START ~ STOP ***********************/
	@Override
	public boolean start(Handler handler, Bundle arg) {
		if (!super.start(handler, arg))
			return false;
		// With no motion the action fails through onError, but start still returns true because
		// the base class accepted it.
		if (mMotionString == null) {
			onError(null);
			return true;
		}
		// Stops whatever motion is playing before the new one is started.
		mNuwaRobotManager.motionStop(false);
		
		if (null == mPath)
			mNuwaRobotManager.motionPlay(mMotionString, false);
		else
			mNuwaRobotManager.motionPlay(mMotionString, false, mPath);

		// Seeks only after play has been issued, converting ms to seconds, e.g. 1500 becomes 1.5.
		if (this.mStartTime > 0)
			mNuwaRobotManager.motionSeek((float) mStartTime / 1000);
		Debug.getInstance().showToast("play motion: " + mMotionString);
		return true;
	}

	@Override
	public boolean stop() {
		if (!super.stop())
			return false;
		mNuwaRobotManager.motionStop(false);
		return true;
	}

	@Override
	public boolean pause() {
		if (!super.pause())
			return false;
		mNuwaRobotManager.motionPause();
		return true;
	}

	@Override
	public boolean resume() {
		if (!super.resume())
			return false;
		mNuwaRobotManager.motionResume();
		return true;
	}

	@Override
	public String actionToJson() {

		String id = String.valueOf(getId());
		String actionType = this.getClass().getSimpleName();

		// Only the motion string is serialized; the path and start offset are left out.
		String textInfo = "\"string\":" + "\"" + mMotionString + "\"";

		String nextId = "";
		if (this.getNext() != null)
			nextId = String.valueOf(this.getNext().getId());

		return formatInfoToJson(id, actionType, textInfo, nextId);
	}

	/**
	 * A stop report only logs, so ending playback through stop() does not complete the action.
	 */
	@Override
	public void onStopOfMotionPlay(String playMotion) {
		Debug.logD(TAG, "onStopOfMotionPlay");
	}

	@Override
	public void onCompleteOfMotionPlay(String motion) {
		Debug.logD(TAG, "onCompleteOfMotionPlay");
		// A finished motion is the normal way this action completes.
		onComplete(null);
	}

	@Override
	public void onErrorOfMotionPlay(int errorcode) {
		Debug.logD(TAG, "onErrorOfMotionPlay : " + errorcode);
		Bundle arg = new Bundle();
		// The manager's code is passed on under the key "errorcode".
		arg.putInt("errorcode", errorcode);
		onError(arg);
	}

}
