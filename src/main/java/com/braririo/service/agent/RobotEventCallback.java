/*
 * Gives every RobotEventListener callback an empty body, so a subclass overrides only the events
 * it handles and the rest are ignored.
 */
package com.braririo.service.agent;

/**
 * Being abstract, the class is used through a subclass, often an anonymous one. Some parameter
 * names differ from the interface, but the signatures match.
 */
public abstract class RobotEventCallback implements RobotEventListener {
    @Override
    public void onWikiServiceStart() {

    }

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
    public void onPrepareMotion(boolean isError, String motion, float duration) {

    }

    @Override
    public void onErrorOfMotionPlay(int errorcode) {

    }

    @Override
    public void onCameraOfMotionPlay(String motion) {

    }

    /**
     * Ignored by default. The twelve floats arrive in the interface's order: position x, y, z,
     * then nine rotation values.
     */
    @Override
    public void onGetCameraPose(float x, float y, float z, float Xx, float Yx, float Zx, float Xy, float Yy, float Zy, float Xz, float Yz, float Zz) {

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
    public void onFaceSpeaker(float direction) {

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
    public void onTap(int type) {

    }

    @Override
    public void onLongPress(int type) {

    }

    @Override
    public void onRawTouch(int type, int x, int y) {

    }
}
