/*
 * No-op implementation of every Script.MotionCallback method, so a subclass overrides only the
 * motion events it cares about.
 */
package com.braririo.service.agent;

public class BaseMotionCallback implements Script.MotionCallback {
	@Override
	public void onPlay(String motion) {}

	@Override
	public void onPause(String motion) {}

	@Override
	public void onStop(String motion) {}

	@Override
	public void onPlayBack(String motion) {}
	
	@Override
	public void onComplete(String motion) {}

	@Override
	public void onCamera(String motion) {}

	@Override
	public void onFail(String motion) {}
}
