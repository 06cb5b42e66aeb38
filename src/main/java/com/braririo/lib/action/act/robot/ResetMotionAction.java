/*
 * Wraps a single call that asks the robot API from ApiManager to reset motion.
 */
package com.braririo.lib.action.act.robot;

import com.braririo.lib.action.ApiManager;
import com.braririo.lib.action.act.other.FunctionAction;

public class ResetMotionAction extends FunctionAction {

	@Override
	public void callFunction() {
		ApiManager.getInstance().getNuwaRobotAPI().motionReset();
	}

}
