/*
 * Base class for actions that listen for robot events. While running, it registers itself as a
 * RobotEventListener with the NuwaRobotManager singleton, and it unregisters on stop, pause,
 * completion and error. Each lifecycle step defers to Action first and touches the listener only
 * when that call returns true, passing its result back unchanged. Every listener callback has an
 * empty body, so subclasses override only the events they handle.
 */
package com.braririo.lib.action.act.robot;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.manager.NuwaRobotManager;
import com.braririo.service.agent.RobotEventListener;

public abstract class RobotAction extends Action implements RobotEventListener {

	protected NuwaRobotManager mNuwaRobotManager = NuwaRobotManager.getInstance();

	@Override
	public boolean start(Handler handler, Bundle arg) {
		if (super.start(handler, arg)) {
			// The singleton is fetched again here and in resume, rather than relying only on the
			// field's initial value.
			this.mNuwaRobotManager = NuwaRobotManager.getInstance();
			this.mNuwaRobotManager.registerListener(this);
			return true;
		} else
			return false;
	}

	@Override
	public boolean stop() {
		if (super.stop()) {
			mNuwaRobotManager.unregisterListener(this);
			return true;
		} else
			return false;
	}

	@Override
	public boolean pause() {
		if (super.pause()) {
			// Pausing removes this action from the manager's listeners until resume registers it
			// again.
			mNuwaRobotManager.unregisterListener(this);
			return true;
		} else
			return false;
	}

	@Override
	public boolean resume() {
		if (super.resume()) {
			this.mNuwaRobotManager = NuwaRobotManager.getInstance();
			mNuwaRobotManager.registerListener(this);
			return true;
		} else
			return false;
	}

	@Override
	protected void onComplete(Bundle arg) {
		// Unregisters before the base class finishes the action, so a completed action is already
		// off the listener list.
		mNuwaRobotManager.unregisterListener(this);
		super.onComplete(arg);
	}

	@Override
	protected void onError(Bundle arg) {
		// Uses the same order as onComplete, on the failure path.
		mNuwaRobotManager.unregisterListener(this);
		super.onError(arg);
	}

	/********************** RobotEventListener **********************/
	@Override
	public void onWikiServiceStart() {

	}

	/**
	 * This callback and those after it do nothing here; subclasses override the ones they need.
	 */
	@Override
	public void onWikiServiceStop() {

	}

	@Override
	public void onWikiServiceCrash() {

	}

	@Override
	public void onWikiServiceRecovery() {

	}

	@Override
	public void onStartOfMotionPlay(String motion) {
	}

	@Override
	public void onPauseOfMotionPlay(String motion) {
	}

	@Override
	public void onStopOfMotionPlay(String motion) {
	}

	@Override
	public void onCompleteOfMotionPlay(String motion) {
	}

	@Override
	public void onPlayBackOfMotionPlay(String motion) {
	}

	@Override
	public void onErrorOfMotionPlay(int errorcode) {
	}

	@Override
	public void onCameraOfMotionPlay(String motion) {
	}

	@Override
	public void onPrepareMotion(boolean isError, String motion, float duration) {
	}

	@Override
	public void onGetCameraPose(float x, float y, float z, float Xx, float Yx, float Zx, float Xy, float Yy,
			float Zy, float Xz, float Yz, float Zz) {
	}

	@Override
	public void onTouchEvent(int type, int touch) {
	}

	@Override
	public void onPIREvent(int val) {
	}

	@Override
	public void onWindowSurfaceReady() {
	}

	@Override
	public void onWindowSurfaceDestroy() {
	}

	@Override
	public void onTouchEyes(int eyeLR, int type) {
	}

	@Override
	public void onActionEvent(int action, int statuscode) {
	}

	@Override
	public void onDropSensorEvent(int value) {
	}

	@Override
	public void onMotorErrorEvent(int id, int statuscode) {
	}

	@Override
	public void onFaceSpeaker(float direction) {
	}

	@Override
	public void onRawTouch(int type, int x, int y) {
	}

	@Override
	public void onTap(int type) {
	}

	@Override
	public void onLongPress(int type) {

	}
}
