/*
 * Drives the robot's LEDs. start switches either one LED or, when the id is not positive, LEDs 1
 * to 4. It applies the stored colour at full brightness through ApiManager, then completes after a
 * delay that defaults to 1000 ms. The colour is kept both as a "#RRGGBB" string and as separate R,
 * G, B values, and the constructors and setColor keep the two in step. pause and resume carry the
 * remaining delay over, so a pause does not restart the wait.
 */
package com.braririo.lib.action.act.robot;

import android.os.Bundle;
import android.os.Handler;

import com.braririo.lib.action.ApiManager;
import com.braririo.utils.Debug;

public class LightAction extends RobotAction {
	private static final String TAG = "LightAction";

	protected ApiManager mApiManager = ApiManager.getInstance();
	private int mId;
	private int mSwitcher;
	/**
	 * Fixed at 255 with no setter, so every setLedColor call uses full brightness.
	 */
	private int mBrightness = 255;
	private int mR;
	private int mG;
	private int mB;
	private String mColor; // #FF00FF

	/**
	 * Milliseconds still to wait before completing: start sets it to mDelayDuring, pause reduces
	 * it, and stop or the finished delay sets it to 0.
	 */
	private long mRemainDuring = 0;
	private long mDelayDuring = 1000;
	private long mStartTime = 0;

	/**
	 * id = 0 : all Light
	 */
	public LightAction(int id, int switcher, int R, int G, int B) {
		mId = id;
		mSwitcher = switcher;
		mR = R;
		mG = G;
		mB = B;
		// Builds the hex string from the channels, e.g. R=255, G=0, B=128 gives "#FF0080".
		mColor = String.format("#%02X%02X%02X", R, G, B);
	}

	/**
	 * @param id
	 *            : 0 ~ 4
	 * @param color
	 *            : #FF00FF
	 */
	public LightAction(int id, int switcher, String color) {
		mId = id;
		mSwitcher = switcher;
		mColor = color;
		// The channels come only from the string, so if it is not in "#RRGGBB" form they keep
		// their default of 0.
		setRGB();
	}

	public LightAction setId(int id) {
		mId = id;
		return this;
	}

	public LightAction setSwitcher(int switcher) {
		mSwitcher = switcher;
		return this;
	}

	// #FFFFFF
	public LightAction setColor(String color) {
		this.mColor = color;
		setRGB();
		return this;
	}

	public LightAction setRGB() {
		// Only a non-null, 7-character string starting with '#' is parsed, and anything else
		// leaves mR, mG, mB unchanged. The six characters after '#' must be hex digits, or
		// parseInt throws NumberFormatException.
		if (mColor.length() == 7 && mColor.charAt(0) == '#') {
			// For "#FF00FF" this gives 0xFF00FF, which the shifts and masks below split into
			// R=255, G=0, B=255.
			int color = Integer.parseInt(mColor.substring(1, 7), 16);

			// Get red
			mR = (color >> 16) & 0xFF;
			// Get green
			mG = (color >> 8) & 0xFF;
			// Get blue
			mB = color & 0xFF;
			return this;
		}
		return this;
	}

	/**
	 * Takes effect at the next start, which copies it into mRemainDuring.
	 */
	public void setDelayDuring(long mDelayDuring) {
		this.mDelayDuring = mDelayDuring;
	}

	@Override
	public boolean start(Handler handler, Bundle arg) {
		if (!super.start(handler, arg))
			return false;

		// A positive id addresses one LED, while 0 or any negative id loops over LEDs 1 to 4.
		if (mId > 0) {
			mApiManager.enableLed(mId, mSwitcher);
			mApiManager.setLedColor(mId, mBrightness, mR, mG, mB);
		} else {
			for (int i = 1; i <= 4; i++) {
				mApiManager.enableLed(i, mSwitcher);
				mApiManager.setLedColor(i, mBrightness, mR, mG, mB);
			}
		}
		// The timer starts only after the LED commands are issued, and mStartTime lets pause work
		// out how much of the delay has passed.
		mRemainDuring = mDelayDuring;
		mStartTime = System.currentTimeMillis();
		mHandler.postDelayed(mDelayRunnable, mRemainDuring);

		return true;
	}

	@Override
	public boolean stop() {
		if (!super.stop())
			return false;
		mHandler.removeCallbacks(mDelayRunnable);
		mRemainDuring = 0;

		return true;
	}

	@Override
	public boolean pause() {
		if (!super.pause())
			return false;
		mHandler.removeCallbacks(mDelayRunnable);
		// Example: with the 1000 ms default, pausing 400 ms after start leaves 600 ms for resume.
		long runDuring = System.currentTimeMillis() - mStartTime;
		mRemainDuring -= runDuring;
		Debug.logD(TAG, "start.mRemainDuring = " + mRemainDuring);

		return true;
	}

	@Override
	public boolean resume() {
		if (!super.resume())
			return false;

		Debug.logD(TAG, "resume.mRemainDuring = " + mRemainDuring);
		// With nothing left, completion is posted to run at once instead of with a zero or
		// negative delay.
		if (mRemainDuring > 0) {
			mStartTime = System.currentTimeMillis();
			mHandler.postDelayed(mDelayRunnable, mRemainDuring);
		} else
			mHandler.post(mDelayRunnable);

		return true;
	}

	@Override
	protected void onComplete(Bundle arg) {
		super.onComplete(arg);
	}

	@Override
	public String actionToJson() {
		String id = String.valueOf(getId());
		String actionType = this.getClass().getSimpleName();

		String textInfo = "\"id\":" + "\"" + mId + "\"" + ",\"switcher\":" + "\"" + mSwitcher + "\"" + ",\"color\":"
				+ "\"" + mColor + "\"";

		// Stays empty when no next action is linked.
		String nextId = "";
		if (this.getNext() != null)
			nextId = String.valueOf(this.getNext().getId());

		return formatInfoToJson(id, actionType, textInfo, nextId);
	}

	private Runnable mDelayRunnable = new Runnable() {
		public void run() {
			// Clears the remaining time before signalling completion.
			mRemainDuring = 0;
			onComplete(null);
		}
	};

}
