package com.braririo.service.agent;

/**
 * Callbacks for service state, motion playback, sensors and Android touch events.
 */
public interface RobotEventListener {
    void onWikiServiceStart();
    void onWikiServiceStop();
    void onWikiServiceCrash();
    void onWikiServiceRecovery();

    /////////simple face motion event//////////////
    void onStartOfMotionPlay(String path);
    void onPauseOfMotionPlay(String path);
    void onStopOfMotionPlay(String path);

    /**
     * motion play complete call back
     * @param fullPath  full path of play motion file
     */
    void onCompleteOfMotionPlay(String fullPath);

    void onPlayBackOfMotionPlay(String path);
    void onPrepareMotion(boolean isError, String motion, float duration);
    void onErrorOfMotionPlay(int errorType);

    /**
     * camera of motion play call back
     * @param motion  motion
     */
    void onCameraOfMotionPlay(String motion);

    /**
     * return current camera position and pose
     * @param x  position x
     * @param y  position y
     * @param z  position z
     * @param Xx rotate x
     * @param Xy rotate y
     * @param Xz rotate z
     * @param Yx rotate x
     * @param Yy rotate y
     * @param Yz rotate z
     * @param Zx rotate x
     * @param Zy rotate y
     * @param Zz rotate z
     */
    void onGetCameraPose(float x, float y, float z, float Xx, float Yx, float Zx, float Xy, float Yy, float Zy, float Xz, float Yz, float Zz);

    /**
    * return current sensor status
    * @param  id sensor id
    *         NUWA_SDK_SENSOR_TYPE_FACE  				= 1
    *         NUWA_SDK_SENSOR_TYPE_CHIN    				= 2
    *         NUWA_SDK_SENSOR_TYPE_SHOULDER   		    = 3
    *         NUWA_SDK_SENSOR_TYPE_BELLY           	= 4
    *         NUWA_SDK_SENSOR_TYPE_BACK    			= 5
    *         NUWA_SDK_SENSOR_TYPE_TEMPERATURE    		= 6
    *         NUWA_SDK_SENSOR_TYPE_VOICE     			= 7
    * @param  status touch state
    *         NUWA_SDK_TOUCH_STATE_DOWN   = 0         点击
    *         NUWA_SDK_TOUCH_STATE_SINGLE = 1         单点
    *         NUWA_SDK_TOUCH_STATE_UP     = 2         抬起
    *         NUWA_SDK_TOUCH_STATE_LONG   = 3         长按
    *         NUWA_SDK_TOUCH_STATE_MUTIL  = 4         多点
    *         NUWA_SDK_TOUCH_STATE_BATTERY= 5         电量
    */
    void onTouchEvent(int id, int status);
    /**
     * Reports a raw PIR status value; its values are not defined here.
     */
    void onPIREvent(int status);
    void onWindowSurfaceReady();
    void onWindowSurfaceDestroy();
    void onTouchEyes(int eyeLR, int status);
    void onFaceSpeaker(float direction);     //person face direction

    /**
    * return current detective fall status
    * @param  action
    *         NUWA_SDK_ACTION_GET_UP     = 0       设备把起
    *         NUWA_SDK_ACTION_FALL_DOWN  = 1       设备掉落
    *         NUWA_SDK_ACTION_POWER_UP   = 2       充电插入
    *         NUWA_SDK_ACTION_POWER_DOWN = 3
    * @param  statuscode
    */
    void onActionEvent(int action, int statuscode);


    /**
     * Reports a single intensity value from the drop sensor.
     */
    void onDropSensorEvent(int intensity);

    /**
    * return current tablet/pad motor error information
    * @param  id
    *         id and action code is different on tablet/pad mainboard

    * @param  statuscode
    */
    void onMotorErrorEvent(int id, int statuscode);

    //android touch event

    /**
    * return android view onTap callback
    * @param  type
    */
    void onTap(int type);
    /**
    * return android view onLongPress callback
    * @param  type
    */
    void onLongPress(int type);
    /**
    * return android view onRawTouch: X, Y
    * @param  type touch type
    * @param  X x position
    * @param  Y y position
    */
    void onRawTouch(int type, int X, int Y);
}
