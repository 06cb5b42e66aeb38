/*
 * Shared string constants for intent actions, bundle keys and values, package and service class
 * names and a broadcast action, plus a request code and result key used for a help request.
 */
package com.braririo.lib.action.util;

/**
 * Mibo constants class.
 */
public class MiboConstants {
    public static final String HOME_INTENT = "com.braririo.action.HOME";
    public static final String HOME_INTENT_BUNDLE_KEY = "KEY";
    public static final String HOME_INTENT_BUNDLE_VALUE = "VALUE";
    public static final String HOME_INTENT_BUNDLE_KEY_HELP_CMD = "HELP_CMD";
    public static final String HOME_INTENT_BUNDLE_KEY_CHANGE_VIEW = "CHANGE_VIEW";
    public static final String HOME_INTENT_BUNDLE_VALUE_CHANGE_VIEW_GOD = "GOD";
    public static final String HOME_INTENT_BUNDLE_VALUE_CHANGE_VIEW_ACHI = "ACHI";
    public static final String HOME_INTENT_BUNDLE_VALUE_CHANGE_VIEW_DECO = "DECO";
    public static final String HOME_INTENT_BUNDLE_VALUE_CHANG_ROLE_TO_ABBY = "ROLE_ABBY";
    public static final String HOME_INTENT_BUNDLE_VALUE_CHANG_ROLE_TO_BONGO = "ROLE_BONGO";
    public static final String HELP_INTENT = "com.braririo.HELP";
    public static final String APPS_LIST_INTENT = "com.braririo.APPS_LIST";
    public static final String CAMERA_SERVICE_PACKAGE = "com.braririo.service.camera";
    /**
     * CAMERA_SERVICE_CLASS is a full class name inside CAMERA_SERVICE_PACKAGE, and CALL_CLASS
     * likewise sits inside CALL_PACKAGE, so each pair can name one component.
     */
    public static final String CAMERA_SERVICE_CLASS = "com.braririo.service.camera.service.CameraService";
    public static final String QUIZ_PACKAGE = "com.braririo.game.quiz";
    public static final String THEATER_PACKAGE = "com.braririo.app.robottheater";
    public static final String SYSTEM_SLEEP_BROADCAST = "com.nuwa.globalaction_sleep";
    public static final String CALL_CLASS = "com.braririo.app.videocall.SignalingService";
    public static final String CALL_PACKAGE = "com.braririo.app.videocall";
    /**
     * These two are not final, so any code can reassign them at run time and every later reader
     * sees the new value.
     */
    public static int HELP_REQUEST_CODE = 0x1105;
    public static String HELP_RESULT_KEY = "key";
}
