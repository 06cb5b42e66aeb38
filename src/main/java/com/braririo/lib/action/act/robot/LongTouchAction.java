package com.braririo.lib.action.act.robot;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.ApiManager;
import com.braririo.utils.Debug;

/**
 * Completes once the chosen sensor has stayed touched for at least mTouchTime ms without release.
 */
public class LongTouchAction extends RobotAction {
	private static final String TAG = "LongTouchAction";

	private Handler mHandler;
	protected TouchArea mTouchArea = TouchArea.HEAD;
	/**
	 * The min touching time (ms).
	 */
	protected long mTouchTime = 150;

	public static enum TouchArea {

		/**
		 * The touch sensor on top of robot's head.
		 */
		HEAD,

		/**
		 * The touch sensor on robot's belly.
		 */
		BELLY,

		/**
		 * The touch sensor on right arm of robot.
		 */
		RIGHT_ARM,

		/**
		 * The touch sensor on left arm of robot.
		 */
		LEFT_ARM
	}

	/**
	 * @param touchArea
	 *            The area to detect touch, see {@link TouchArea} TouchArea.
	 */
	public LongTouchAction(TouchArea touchArea) {
		this.mTouchArea = touchArea;
	}

	@Override
	public boolean start(Handler handler, Bundle arg) {
		if (!super.start(handler, arg))
			return false;
		// The handler is kept so that endAction can cancel the pending check. endAction on a
		// never-started action would hit a null handler.
		this.mHandler = handler;
		ApiManager.getInstance().requestSensor(ApiManager.SensorType.TOUCH);
		return true;
	}

	@Override
	public boolean stop() {
		if (!super.stop())
			return false;
		endAction();
		return true;
	}

	@Override
	public boolean pause() {
		if (!super.pause())
			return false;
		endAction();
		return true;
	}

	@Override
	public boolean resume() {
		if (!super.resume())
			return false;
		ApiManager.getInstance().requestSensor(ApiManager.SensorType.TOUCH);
		return true;
	}

	private void endAction() {
		mHandler.removeCallbacks(mTouchRunnable);
		ApiManager.getInstance().stopSensor(ApiManager.SensorType.TOUCH);
	}

	@Override
	public void onTouchEvent(final int type, final int touch) {
		Debug.logD(TAG, "onTouchEvent.type = " + type + ", touch = " + touch);
		// Sensor type codes are taken as the enum order plus one: HEAD=1, BELLY=2, RIGHT_ARM=3,
		// LEFT_ARM=4. Reordering TouchArea changes which sensor is watched.
		int detect = mTouchArea.ordinal() + 1;
		if (type == detect) {
			if (touch == 1) {
				// Each new press restarts the hold timer. Any non-1 touch value counts as a
				// release and cancels it.
				mHandler.removeCallbacks(mTouchRunnable);
				mHandler.postDelayed(mTouchRunnable, mTouchTime);
			} else
				mHandler.removeCallbacks(mTouchRunnable);
		}
	}

	private Runnable mTouchRunnable = new Runnable() {
		public void run() {
			Debug.logD(TAG, "mTouchRunnable");
			// The sensor is stopped before completion so that no further touches reschedule the
			// runnable.
			endAction();
			onComplete(null);
		}
	};
}
