/*
 * Declares only public static final String constants and no methods. Each value is a compile-time
 * constant that Java copies into every class reading it, so a changed value reaches another class
 * only when that class is recompiled. Names follow a pattern: each group has a _CMD value, then
 * _OP_ values and, for most groups, _RS_ values, with Javadoc headers marking the groups. All
 * values are distinct, but many are prefixes of others, even across groups, so keys should be
 * compared with equals rather than startsWith.
 */
package com.braririo.service;

public class CT {

    /**
     * This value is SERVICE_OP_AUTH's value with "_fail" appended, so a startsWith test on the
     * auth op would also match this result.
     */
    public static final String SERVICE_RS_AUTH_FAIL = "sdk_auth_fail";

    /**
     * This is the only value here that starts with a capital letter, so String.equals treats
     * "monitor" as a different key.
     */
    public static final String MONITOR_CMD = "Monitor";

    /**
     * Service Cmd
     **/
    public static final String SERVICE_CMD = "service";
    /**
     * None of these five operation values contains "service", so no prefix test on SERVICE_CMD's
     * value matches them.
     */
    public static final String SERVICE_OP_AUTH = "sdk_auth";
    public static final String SERVICE_OP_IDLE = "idle";
    public static final String SERVICE_OP_ACTIVE = "active";
    public static final String SERVICE_OP_PREDEINIT = "pre_deinit";
    public static final String SERVICE_OP_DESTROY = "force_destroy";

    /**
     * Window Manager CMD
     **/
    public static final String WINDOW_CMD = "window";
    /**
     * Most window values start with "window", WINDOW_CMD's value, so a prefix check on it catches
     * ops and callbacks alike; FADE_IN, FADE_OUT, ON and OFF lack it.
     */
    public static final String WINDOW_OP_GET_SURFACE_STATE = "window_surface_state";
    public static final String WINDOW_OP_FADE_IN = "fade_in";
    public static final String WINDOW_OP_FADE_OUT = "fade_out";

    /**
     * ON and OFF are bare "on" and "off"; AUTO_OP_ON and AUTO_OP_OFF use other values, "auto_on"
     * and "auto_off".
     */
    public static final String WINDOW_OP_ON = "on";
    public static final String WINDOW_OP_LOCK = "window_lock";

    public static final String WINDOW_OP_OFF = "off";
    public static final String WINDOW_OP_UNLOCK= "window_unlock";


    /**
     * Window CallBack
     **/
    public static final String WINDOW_RS_SURFACE_READY = "window_surface_ready";
    /**
     * SURFACE_READY, SURFACE_DESTROY and the WINDOW_OP_GET_SURFACE_STATE op all start with
     * "window_surface_", so a check on that prefix mixes an operation with callbacks.
     */
    public static final String WINDOW_RS_SURFACE_DESTROY = "window_surface_destroy";
    public static final String WINDOW_RS_RAW_TOUCH = "window_raw_touch";

    /**
     * Window Eye Event
     */
    public static final String WINDOW_RS_EYE_LEFT_TOUCH = "window_eye_left_touch";
    public static final String WINDOW_RS_EYE_RIGHT_TOUCH = "window_eye_right_touch";

    /**
     * For Cloud Control cmd
     **/
    public static final String CONTROL_CMD = "control_kiwi";
    /**
     * No CONTROL_OP value starts with CONTROL_CMD's value; MOVE, TURN and STOP_ACTION start with
     * "robot_", which begins with ROBOT_SENSOR_CMD's whole value "robot".
     */
    public static final String CONTROL_OP_FOLLOW_ME = "kiwi_follow_me";
    public static final String CONTROL_OP_BACK_TO_POSITION = "kiwi_back_to_position";
    public static final String CONTROL_OP_SET_CURRENT_POSITION = "kiwi_set_current_position";
    public static final String CONTROL_OP_MOTOR = "kiwi_motor";
    public static final String CONTROL_OP_MOVE = "robot_move_control";
    public static final String CONTROL_OP_TURN = "robot_turn_control";
    /**
     * CONTROL_RS_SOUND_WHERE is this value plus "_result": "sound_from_where" becomes
     * "sound_from_where_result".
     */
    public static final String CONTROL_OP_SOUND_WHERE = "sound_from_where";
    public static final String CONTROL_OP_FACE_WHERE = "face_from_where";
    public static final String CONTROL_OP_STOP_ACTION = "robot_stop_action";
    /**
     * DOA_GET_DIRECTION starts with "get_" and DOA_TURN_TO with "doa_", so the two share no common
     * prefix.
     */
    public static final String CONTROL_OP_DOA_GET_DIRECTION = "get_doa_direction";
    public static final String CONTROL_OP_DOA_TURN_TO = "doa_turn_to";
    /**
     * For Slam Auto Mode
     **/
    public static final String AUTO_CMD = "robot_auto_mode";
    public static final String AUTO_OP_ON = "auto_on";
    public static final String AUTO_OP_OFF = "auto_off";
    /**
     * For Kiwi Slam
     */
    public static final String SLAM_CMD = "kiwi_slam_cmd";
    /**
     * The three SLAM ops all start with SLAM_CMD's value minus its trailing "cmd".
     */
    public static final String SLAM_OP_GOTO_LANDMARK = "kiwi_slam_goto_landmark";
    public static final String SLAM_OP_ADD_LANDMARK = "kiwi_slam_add_landmark";
    public static final String SLAM_OP_ADD_ROUTE_MAP = "kiwi_slam_add_route_map";
    /**
     * Response
     **/
    public static final String CONTROL_RS_BACK_TO_POSITION = "kiwi_back_to_position_result";
    public static final String CONTROL_RS_SOUND_WHERE = "sound_from_where_result";
    public static final String CONTROL_RS_DOA_TURN_TO = "doa_turn_to_status";

    /**
     * For CloudSync Module
     */
    public static final String SYNC_AIDL_CMD = "kiwi_aidl_sync_cmd";

    /**
     * SYNC_CMD's value is SYNC_AIDL_CMD's with the "aidl_" word removed; neither is a prefix of
     * the other.
     */
    public static final String SYNC_CMD = "kiwi_sync_cmd";
    /**
     * The sync op values begin with different words ("aidl_sync_", "test_", "sensor_", "robot_",
     * "motion_"), so only the constant names group them.
     */
    public static final String SYNC_AIDL_OP_GET_SURFACE_STATE = "aidl_sync_cmd_get_surface_state";
    public static final String SYNC_AIDL_OP_TEST_AIDL = "test_aidl_sync";
    /**
     * This value contains a space before "amount", so a key compared without that space will not
     * match.
     */
    public static final String SYNC_AIDL_GET_DROP_SENSOR_NUMBER = "sensor_drop_get_the amount";
    public static final String SYNC_AIDL_GET_DROP_SENSOR_STATE = "aidl_sync_get_drop_sensor_state";
    /**
     * These four values start with "robot", the whole of ROBOT_SENSOR_CMD's value, though their
     * names place them in the sync group.
     */
    public static final String SYNC_AIDL_GET_ROTOT_PRESENT_LOCATION = "robot_get_present_location";
    public static final String SYNC_AIDL_GET_MOTOR_DEGREE = "robot_motor_get_degree";
    public static final String SYNC_AIDL_GET_MOTOR_PRESENT_DEGREE = "robot_motor_get_present_degree";
    public static final String SYNC_AIDL_GET_ROBOT_ERROR_STATE = "robot_mainboard_get_error_flag";

    /**
     * These values start with "motion_", like the MOTION_OP values, so a "motion" prefix test
     * would mix these sync queries with player commands.
     */
    public static final String SYNC_AIDL_MOTION_OP_GET_CURRENT_POSITION = "motion_get_current_position";
    public static final String SYNC_AIDL_MOTION_OP_GET_PREPARE_FACE = "motion_get_prepare_face";
    public static final String SYNC_AIDL_MOTION_OP_GET_DURATION = "motion_get_duration";


    /**
     * All three talk types start with "sync_type_", a prefix no other value here uses.
     */
    public static final String SYNC_2W_TALK_TYPE_SURFACE_STATE = "sync_type_surface_state";
    public static final String SYNC_2W_TALK_TYPE_MOTINOLIST = "sync_type_motionlist";
    public static final String SYNC_2W_TALK_TYPE_SLAME = "sync_type_slam_talk";
    /**
     * For Robot Sensor Manager
     **/
    public static final String ROBOT_SENSOR_CMD = "robot";
    public static final String ROBOT_OP_SET_DROP_SENSOR_TYPE = "robot_set_drop_sensor_type";
    public static final String ROBOT_OP_REQUEST_SENSOR_TYPE = "robot_sensor_type_request";
    public static final String ROBOT_OP_STOP_SENSOR_TYPE = "robot_sensor_type_stop";
    /**
     * The camera-pose pair uses camelCase values, unlike the snake_case sensor ops above it.
     */
    public static final String ROBOT_OP_SET_CAMERA_POSE = "setCameraPose";
    public static final String ROBOT_OP_GET_CAMERA_POSE = "getCameraPose";
    /**
     * Robot CallBack
     **/
    public static final String ROBOT_RS_ONTOUCHEVENT = "onTouchEvent";
    public static final String ROBOT_RS_PIR = "onPirEvent";
    public static final String ROBOT_RS_DROP = "onDropSensorEvent";
    public static final String ROBOT_RS_SYSTEM_ERROR = "onMotorErrorEvent";
    public static final String ROBOT_RS_GET_CAMERA_POSE_RESULT = "value_getCameraPose";


    /**
     * Robot Control cmd : Disable LED, Torque
     */
    public static final String ROBOT_OP_DISABLE_SYSTEM_LED = "led_disable_system_led";
    public static final String ROBOT_OP_ENABLE_SYSTEM_LED = "led_enable_system_led";
    public static final String ROBOT_OP_DISABLE_SYSTEM_ALERT = "ui_disable_system_alert";
    public static final String ROBOT_OP_ENABLE_SYSTEM_ALERT = "ui_enable_system_alert";
    public static final String ROBOT_OP_ENABLE_TORQUE = "motor_enableTorque";

    /**
     * Robot Control cmd : others
     */
    public static final String ROBOT_OP_RESET_MAIN_BOARD = "robot_reset_mainboard";
    public static final String ROBOT_OP_ENABLE_LED = "led_enableLed";
    public static final String ROBOT_OP_ENABLE_LED_BREATH = "led_enableLedBreath";
    public static final String ROBOT_OP_SET_LED_COLOR = "led_setLedColor";
    /**
     * WHEEL_LOCK ("wheel_lock") is distinct from WINDOW_OP_LOCK ("window_lock").
     */
    public static final String ROBOT_OP_WHEEL_LOCK = "wheel_lock";
    public static final String ROBOT_OP_WHEEL_UNLOCK = "wheel_unlock";

    /**
     * For Audio Module
     **/
    public static final String AUDIO_CMD = "audio";
    public static final String AUDIO_OP_MIOT_AUTH = "audio_setup_miot_auth";
    /**
     * "audio_wakeup" is a prefix of WAKEUP_ASYNC, WAKEUP_AND_COMMAND_SYNC and
     * AUDIO_RS_WAKEUP_RESULT with its OK and FAIL values.
     */
    public static final String AUDIO_OP_WAKEUP = "audio_wakeup";
    public static final String AUDIO_OP_WAKEUP_ASYNC = "audio_wakeup_async";
    public static final String AUDIO_OP_WAKEUP_AND_COMMAND_SYNC = "audio_wakeup_and_command_sync";
    public static final String AUDIO_OP_RECOGNIZE_STOP = "audio_recognize_stop";
    public static final String AUDIO_OP_MIX_UNDERSTAND_STOP = "audio_mix_understand_stop";
    public static final String AUDIO_OP_SPEECH2TEXT_STOP = "audio_speech2text_stop";
    public static final String AUDIO_OP_RESET_PARAMETER = "audio_reset_parameter";
    public static final String AUDIO_OP_SETUP_SPEAK_PARAMETER = "audio_setup_speak_parameter";
    public static final String AUDIO_OP_SETUP_LISTEN_PARAMETER = "audio_setup_listen_parameter";

    /**
     * Asr Volume call back
     */
    public static final String AUDIO_RS_ASR_VOLUME_CHANGE = "audio_asr_volume_change";
    /**
     * Listen types start with "asr_listen_type_" and states with "asr_state_"; each set has a
     * "_none" member.
     */
    public static final String AUDIO_RS_ASR_LISTEN_TYPE_WAKE_UP = "asr_listen_type_wakeup";
    public static final String AUDIO_RS_ASR_LISTEN_TYPE_RECOGNIZE = "asr_listen_type_recognize";
    public static final String AUDIO_RS_ASR_LISTEN_TYPE_LOCAL_COMMAND = "asr_listen_type_localcommand";
    public static final String AUDIO_RS_ASR_LISTEN_TYPE_UNDERSTAND = "asr_listen_type_understand";
    public static final String AUDIO_RS_ASR_LISTEN_TYPE_MIX = "asr_listen_type_mix";
    public static final String AUDIO_RS_ASR_LISTEN_TYPE_NONE = "asr_listen_type_none";

    public static final String AUDIO_RS_ASR_STATE_START = "asr_state_start";
    public static final String AUDIO_RS_ASR_STATE_BEGIN_OF_SPEECH = "asr_state_begin_of_speech";
    public static final String AUDIO_RS_ASR_STATE_END_OF_SPEECH = "asr_state_end_of_speech";
    public static final String AUDIO_RS_ASR_STATE_NONE = "asr_state_none";

    /**
     * Audio WakeUp cmd
     */
    public static final String AUDIO_OP_WAKE_RECOGNIZE = "audio_start_wakeup_recognize";
    public static final String AUDIO_OP_WAKE_SPEECH2TEXT = "audio_start_wakeup_speech2text";
    /**
     * Audio without Wakeup cmd
     */
    public static final String AUDIO_OP_NO_WAKEUP_SPEECH2TEXT = "audio_start_no_wakeup_speech2text";
    public static final String AUDIO_OP_NO_WAKEUP_RECOGNIZE = "audio_start_no_wakeup_recognize";
    public static final String AUDIO_OP_NO_WAKEUP_LOCALCOMMAND = "audio_start_no_wakeup_localcommand";
    /**
     * This stop op is its start op's value plus "_stop" and keeps the word "start", unlike stops
     * such as "audio_recognize_stop".
     */
    public static final String AUDIO_OP_NO_WAKEUP_LOCALCOMMAND_STOP = "audio_start_no_wakeup_localcommand_stop";

    public static final String AUDIO_OP_NO_WAKEUP_MIX_UNDERSTAND = "audio_start_no_wakeup_mix_understand";

    /**
     * For Audio CallBack
     **/
    public static final String AUDIO_RS_WAKEUP_RESULT = "audio_wakeup_result";
    /**
     * Each base result value is a prefix of its _OK and _FAIL values, for example
     * "audio_wakeup_result" of "audio_wakeup_result_ok", so compare with equals.
     */
    public static final String AUDIO_RS_WAKEUP_RESULT_OK = "audio_wakeup_result_ok";
    public static final String AUDIO_RS_WAKEUP_RESULT_FAIL = "audio_wakeup_result_fail";
    public static final String AUDIO_RS_SPEECH_RESULT = "audio_speech_result";
    public static final String AUDIO_RS_SPEECH_RESULT_OK = "audio_speech_result_ok";
    public static final String AUDIO_RS_SPEECH_RESULT_FAIL = "audio_speech_result_fail";
    public static final String AUDIO_RS_RECOGNIZE_RESULT = "audio_recognize_result";
    public static final String AUDIO_RS_RECOGNIZE_RESULT_OK = "audio_recognize_result_ok";
    public static final String AUDIO_RS_RECOGNIZE_RESULT_FAIL = "audio_recognize_result_fail";
    public static final String AUDIO_RS_LOCAL_COMMAND_RESULT = "audio_local_command_result";
    public static final String AUDIO_RS_LOCAL_COMMAND_RESULT_OK = "audio_local_command_result_ok";
    public static final String AUDIO_RS_LOCAL_COMMAND_RESULT_FAIL = "audio_local_command_result_fail";
    /**
     * Only FAIL extends this base; CLOUD_OK and LOCAL_OK put "cloud" or "local" before "result",
     * so they do not start with "audio_mix_understand_result".
     */
    public static final String AUDIO_RS_MIX_UNDERSTAND_RESULT = "audio_mix_understand_result";
    public static final String AUDIO_RS_MIX_UNDERSTAND_RESULT_FAIL = "audio_mix_understand_result_fail";
    public static final String AUDIO_RS_MIX_UNDERSTAND_RESULT_CLOUD_OK = "audio_mix_understand_cloud_result_ok";
    public static final String AUDIO_RS_MIX_UNDERSTAND_RESULT_LOCAL_OK = "audio_mix_understand_local_result_ok";
    /**
     * "audio_speech_asr_status" starts with "audio_speech_" like the speech results, but not with
     * "audio_speech_result".
     */
    public static final String AUDIO_RS_ASR_STATUS = "audio_speech_asr_status";



    /**
     * For TTS Module
     **/
    public static final String TTS_CMD = "tts";
    /**
     * "tts", TTS_CMD's value, prefixes every TTS op and callback value.
     */
    public static final String TTS_OP_SPEAK = "tts_speak_start";
    /**
     * "tts_speak_start" and "tts_speak_recognize_start" share only "tts_speak_", so neither is a
     * prefix of the other.
     */
    public static final String TTS_OP_SPEAK_AND_RECOGNIZE = "tts_speak_recognize_start";
    public static final String TTS_OP_SPEAK_STOP = "tts_speak_stop";
    public static final String TTS_OP_SPEAK_PAUSE = "tts_speak_pause";
    public static final String TTS_OP_SPEAK_RESUME = "tts_speak_resume";
    public static final String TTS_OP_SPEAK_AND_RECOGNIZE_STOP = "tts_speak_recognize_stop";
    /**
     * For TTS CallBack
     **/
    public static final String TTS_RS_COMPLETE = "tts_complete";
    /**
     * "tts_complete" is a prefix of its _OK and _FAIL values, as with the audio results.
     */
    public static final String TTS_RS_COMPLETE_OK = "tts_complete_ok";
    public static final String TTS_RS_COMPLETE_FAIL = "tts_complete_fail";
    /**
     * States use "tts_rs_state_" and types "tts_rs_type_", so their two "_none" values stay
     * distinct.
     */
    public static final String TTS_RS_SPEAK_STATUS = "tts_rs_speak_status";
    public static final String TTS_RS_SPEAK_STATE_START = "tts_rs_state_start";
    public static final String TTS_RS_SPEAK_STATE_NONE = "tts_rs_state_none";
    public static final String TTS_RS_SPEAK_STATE_PAUSE = "tts_rs_state_pause";
    public static final String TTS_RS_SPEAK_STATE_SPEAKING = "tts_rs_state_speaking";
    public static final String TTS_RS_SPEAK_TYPE_NONE = "tts_rs_type_none";
    public static final String TTS_RS_SPEAK_TYPE_NORMAL = "tts_rs_type_normal";


    /**
     * For Motion Player
     **/
    public static final String MOTION_CMD = "motion";
    /**
     * "motion_start" is a prefix of five other op values: the fadein, in-path and by-bin variants.
     */
    public static final String MOTION_OP_PLAY = "motion_start";
    public static final String MOTION_OP_PAUSE = "motion_pause";
    public static final String MOTION_OP_RESUME = "motion_resume";
    public static final String MOTION_OP_STOP = "motion_stop";
    public static final String MOTION_OP_RESET = "motion_reset";
    /**
     * LIST is the only motion op not starting with "motion"; PLAY, PAUSE and STOP are the only
     * motion callbacks that start with "play_" instead.
     */
    public static final String MOTION_OP_LIST = "request_motion_list";
    /**
     * "motion_prepare" prefixes PREPARE_PLAY and both prepare results, "motion_prepare_state_ok"
     * and "motion_prepare_state_fail".
     */
    public static final String MOTION_OP_PREPARE = "motion_prepare";
    /**
     * "motion_start_fadein" prefixes FADEIN_IN_PATH and PLAY_FADEIN_BY_BIN, whose value is
     * "motion_start_fadein_in_by_bin".
     */
    public static final String MOTION_OP_PLAY_FADEIN = "motion_start_fadein";
    public static final String MOTION_OP_STOP_FADEOUT = "motion_stop_fadeout";
    public static final String MOTION_OP_SEEK = "motion_seek";
    public static final String MOTION_OP_PREPARE_PLAY = "motion_prepare_play";
    public static final String MOTION_OP_PLAY_FADEIN_IN_PATH = "motion_start_fadein_in_path";
    public static final String MOTION_OP_PLAY_IN_PATH = "motion_start_in_path";
    public static final String MOTION_OP_SET_PREPARE_FACE = "motion_set_prepare_face";
    /**
     * MOTOR_IGNORE and MOTOR_RESET share "motion_motor_"; MOTION_OP_RESET is the separate value
     * "motion_reset".
     */
    public static final String MOTION_OP_MOTOR_IGNORE = "motion_motor_ignore";
    public static final String MOTION_OP_MOTOR_RESET = "motion_motor_reset";
    public static final String MOTION_OP_SET_VOLUME = "motion_mp4_set_volume";

    public static final String MOTION_OP_PLAY_BY_BIN = "motion_start_by_bin";
    public static final String MOTION_OP_PLAY_FADEIN_BY_BIN = "motion_start_fadein_in_by_bin";

    public static final String MOTION_T_MOTIONNAME = "motion_name";

    /**
     * CallBack
     **/
    public static final String MOTION_RS_PREPARE_OK = "motion_prepare_state_ok";
    public static final String MOTION_RS_PREPARE_FAIL = "motion_prepare_state_fail";
    public static final String MOTION_RS_ERROR = "motion_error";
    public static final String MOTION_RS_CAMERA = "motion_camera_take_one";
    public static final String MOTION_RS_PLAYBACK_ERROR = "motion_playback_error";

    /**
     * "motion_playback" is a prefix of MOTION_RS_PLAYBACK_ERROR's value.
     */
    public static final String MOTION_RS_PLAYBACK = "motion_playback";

    public static final String MOTION_RS_LIST = "motion_list";
    /**
     * MOTION_RS_PLAY ("play_start") and MOTION_RS_STOP ("play_stop") differ from MOTION_OP_PLAY
     * ("motion_start") and MOTION_OP_STOP ("motion_stop").
     */
    public static final String MOTION_RS_PLAY = "play_start";
    public static final String MOTION_RS_PAUSE = "play_pause";
    public static final String MOTION_RS_STOP = "play_stop";
    public static final String MOTION_RS_COMPLETE = "motion_complete";


    /**
     * Grammar update cmd
     **/
    public static final String GRAMMAR_CMD = "grammar";
    /**
     * "grammar_add" is a prefix of both its results, "grammar_add_finish" and "grammar_add_fail".
     */
    public static final String GRAMMAR_OP_ADD_CMD = "grammar_add";
    public static final String GRAMMAR_RS_ADD_OK = "grammar_add_finish";
    public static final String GRAMMAR_RS_ADD_FAIL = "grammar_add_fail";

    /**
     * Action cmd and activity result
     **/
    public static final String ACTION_CMD = "action";
    /**
     * This value does not start with "action", ACTION_CMD's value.
     */
    public static final String ACTIVITY_RS_RESULT = "activity_result";

}
