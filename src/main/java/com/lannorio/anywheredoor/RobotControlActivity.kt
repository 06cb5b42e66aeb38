/*
 * Runs one video call on a robot device: it joins a TRTC room with credentials from the launching
 * Intent, shows the remote and local video, and lets the remote side drive the robot through
 * custom command messages. Start-up goes from onCreate to the permission request and then
 * connectToRoom; the room-entry callback starts the local preview, which reports code 5 to
 * MqttBackgroundService. Incoming messages are decoded in the TRTC listener and sent by cmdId to
 * handlers that move the base, step the neck motors on a main-thread Handler, or play named
 * motions. A hang-up from the local button, from the remote side or from leaving the screen all go
 * through hangUpCall, which leaves the room, reports code 6, brings ContactsActivity forward and
 * finishes. The hang-up button hides after five seconds without a touch and comes back on any
 * touch.
 */
package com.lannorio.anywheredoor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.view.GestureDetector
import android.view.GestureDetector.SimpleOnGestureListener
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.braririo.service.IClientId
import com.braririo.service.agent.NuwaRobotAPI
import com.braririo.service.agent.RobotEventListener
import com.braririo.service.agent.VoiceEventListener
import com.lannorio.anywheredoor.databinding.ActivityRobotControlBinding
import com.tencent.rtmp.ui.TXCloudVideoView
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener
import kotlin.math.abs
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * Owns the TRTC engine, the robot API and the touch handling for the whole call; the fields below
 * are shared by the TRTC callbacks, the command handlers and the view listeners, and each command
 * handler reaches them through runOnUiThread.
 */
class RobotControlActivity : AppCompatActivity(), View.OnClickListener {
    private lateinit var mTRTCCloud: TRTCCloud
    private var isLocalMirrorEnabled = false
    private var isRemoteMirrorEnabled = false
    /**
     * Set when a remote user's video becomes available and cleared when any user's video goes
     * away; while it is null, toggleRemoteMirror only shows a toast.
     */
    private var currentRemoteUserId: String? = null
    /**
     * Room credentials start as 0 and empty, are overwritten in onCreate from Intent extras
     * (keeping these defaults when an extra is absent), and are passed unchanged to enterRoom.
     */
    private var trtcAppId: Int = 0
    private var trtcUserId: String = ""
    private var trtcUserSig: String = ""
    private var trtcRoomId: Int = 0
    private var isFromAudioCall = false
    /**
     * contactId goes out with the call-end report; contactName is spoken in the greeting and the
     * farewell and falls back to a fixed word when the Intent has none.
     */
    private var contactId = 0
    private var contactName = ""
    private val hideButtonHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the single pending hide task so resetHideButtonTimer can cancel it before posting a
     * new one; without the cancel, earlier five-second tasks would still fire and hide the button
     * early.
     */
    private var hideButtonRunnable: Runnable? = null
    private val HIDE_BUTTON_DELAY = 5000L
    /**
     * Lets show and hide change the view and log only when the state really changes, so repeated
     * touches do not set visibility over and over.
     */
    private var isHangUpButtonVisible = true
    private lateinit var binding: ActivityRobotControlBinding
    private lateinit var mRobot: NuwaRobotAPI
    private lateinit var mToast: Toast
    private lateinit var wakeLock: PowerManager.WakeLock
    /**
     * Checked at the start of every neck step; clearing it ends a stepping loop on its next run
     * even if one step is still queued.
     */
    private var isNeckVerticalMoving = false
    private var isNeckHorizontalMoving = false
    /**
     * Last angle sent to each neck motor, tracked here rather than read back from the robot; each
     * starts at 0 and stays within the limits below.
     */
    private var neckPitchAngle = 0f
    private var neckYawAngle = 0f
    private val neckHandler = Handler(Looper.getMainLooper())
    private var neckVerticalRunnable: Runnable? = null
    private var neckHorizontalRunnable: Runnable? = null
    /**
     * Each step adds 1 to the angle every 50 ms, so a sweep from 0 to the pitch limit of 20 takes
     * 20 steps, just under one second because the first step is posted without delay.
     */
    private val neckStepAngle = 1f
    private val neckMoveInterval = 50L
    /**
     * Pitch may range from -20 to 20 and yaw from -40 to 40; a step that would leave its range
     * ends the loop instead of clamping.
     */
    private val neckVerticalMin = -20f
    private val neckVerticalMax = 20f
    private val neckHorizontalMin = -40f
    private val neckHorizontalMax = 40f
    
    // 触摸事件相关
    private lateinit var gestureDetector: GestureDetector
    /**
     * localGestureDetector only sees events from the small local view and gestureDetector only
     * those from the remote view, so a double tap mirrors the view it lands on.
     */
    private lateinit var localGestureDetector: GestureDetector
    /**
     * Where the finger went down; the drag threshold is measured from this point, not from the
     * previous move event.
     */
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    /**
     * Offset from the finger to the view's position, taken at ACTION_DOWN, so the view keeps its
     * grab point while following the finger.
     */
    private var dX = 0f
    private var dY = 0f
    private var isDragging = false

    /**
     * cmdId values and payload strings have to match what the remote side sends; payloads are
     * compared as exact, case-sensitive strings.
     */
    companion object {
        private const val TAG = "AWD:ROBOT"
        /**
         * Each cmdId selects one handler in onRecvCustomCmdMsg; CMD_ID_STOP does not read its
         * payload.
         */
        private const val CMD_ID_DIRECTION = 1
        private const val CMD_ID_STOP = 2
        private const val CMD_ID_NECK = 3
        private const val CMD_ID_CALL = 4
        private const val CMD_ID_MOTION = 5

        /**
         * Payloads for CMD_ID_DIRECTION; handleDirectionCommand matches only UP, DOWN, LEFT and
         * RIGHT, and stopping the base goes through CMD_ID_STOP.
         */
        private const val DIRECTION_UP = "UP"
        private const val DIRECTION_DOWN = "DOWN"
        private const val DIRECTION_LEFT = "LEFT"
        private const val DIRECTION_RIGHT = "RIGHT"
        private const val DIRECTION_STOP = "STOP"

        /**
         * Payloads for CMD_ID_NECK; UP, DOWN, LEFT and RIGHT start continuous stepping that lasts
         * until NECK_STOP, a reset, a hang-up or the angle limit.
         */
        private const val NECK_DOWN = "NECK_DOWN"
        private const val NECK_LEFT = "NECK_LEFT"
        private const val NECK_STOP = "NECK_STOP"
        private const val NECK_UP = "NECK_UP"
        private const val NECK_RESET = "NECK_RESET"
        private const val NECK_RIGHT = "NECK_RIGHT"
        private const val NECK_YAW_RESET = "NECK_YAW_RESET"

        /**
         * Payloads for CMD_ID_CALL; only HANG_UP changes state, and the activity also sends
         * HANG_UP itself on a local hang-up.
         */
        private const val START_VIDEO = "START_VIDEO"
        private const val STOP_VIDEO = "STOP_VIDEO"
        private const val HANG_UP = "HANG_UP"

        /**
         * Payloads for CMD_ID_MOTION, each mapped to one named motion in handleMotionCommand.
         */
        private const val TURN_HEAD = "TURN_HEAD"
        private const val OPERA_FACE = "OPERA_FACE"
        private const val SHAKE_HEAD = "SHAKE_HEAD"
        private const val NOD_HEAD = "NOD_HEAD"
    }

    /**
     * Kept as one instance so onDestroy removes the same object that onCreate added.
     */
    private val mTRTCCloudListener = object : TRTCCloudListener() {
        // Errors are only shown and logged; the call is not ended here.
        override fun onError(errCode: Int, errMsg: String?, extraInfo: Bundle?) {
            super.onError(errCode, errMsg, extraInfo)
            val notification = "Error Code: $errCode, Error Message: $errMsg, extraInfo: $extraInfo"
            showToast(notification)
            Log.e(TAG, notification)
        }

        override fun onEnterRoom(result: Long) {
            super.onEnterRoom(result)
            // A positive result is the time taken to enter the room in ms. A zero or negative
            // value is an error code. Local preview starts only on success.
            if (result > 0) {
                showToast("进房成功！")
                Log.d(TAG, "进房成功，耗时: ${result}ms")
                Log.d(TAG, "准备启动本地视频预览...")
                startLocalPreview()
            } else {
                showToast("进房失败！")
                Log.e(TAG, "进房失败，错误码: $result")
            }
        }

        override fun onUserVideoAvailable(userId: String?, available: Boolean) {
            super.onUserVideoAvailable(userId, available)
            if (available) {
                // Only the most recent user with video is remembered. The render parameters are
                // set before startRemoteView, using the same mirror value that toggleRemoteMirror
                // uses for its off state.
                currentRemoteUserId = userId
                
                // 设置远程视频镜像模式
                val remoteParams = TRTCCloudDef.TRTCRenderParams()
                remoteParams.mirrorType = 2
                mTRTCCloud.setRemoteRenderParams(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteParams)

                val remoteView = findViewById<TXCloudVideoView>(R.id.renderer)
                mTRTCCloud.startRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, remoteView)
                // Hiding the progress view shows remote video is up; the greeting and cheer motion
                // run every time video becomes available, so they repeat if the remote camera goes
                // off and on.
                findViewById<View>(R.id.progress).visibility = View.GONE
                Log.d(TAG, "远端用户 $userId 开启了视频")
                
                //对话及动作
                mRobot.startTTS("${contactName}来了")
                mRobot.motionPlay("666_RE_Cheer", true)
            } else {
                // currentRemoteUserId is cleared whichever user stopped, so the remote mirror
                // toggle is unavailable until some video is available again.
                mTRTCCloud.stopRemoteView(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG)
                currentRemoteUserId = null
                Log.d(TAG, "远端用户 $userId 关闭了视频")
            }
        }

        override fun onUserAudioAvailable(userId: String?, available: Boolean) {
            super.onUserAudioAvailable(userId, available)
            Log.d(TAG, "远端用户 $userId 音频状态: $available")
        }

        override fun onRecvCustomCmdMsg(userId: String?, cmdId: Int, seq: Int, message: ByteArray?) {
            super.onRecvCustomCmdMsg(userId, cmdId, seq, message)
            Log.d(TAG, "收到来自 $userId 的自定义消息, cmdId: $cmdId")
            
            // A null payload is dropped entirely, even for CMD_ID_STOP. Bytes are decoded as UTF-8
            // and passed as they are, so extra whitespace or different case makes a payload
            // unknown to the handlers.
            message?.let {
                val messageStr = String(it, Charsets.UTF_8)
                Log.d(TAG, "消息内容: $messageStr")
                
                // An unknown cmdId is only logged; there is no toast for it.
                when (cmdId) {
                    CMD_ID_DIRECTION -> handleDirectionCommand(messageStr)
                    CMD_ID_STOP -> handleStopCommand()
                    CMD_ID_NECK -> handleNeckCommand(messageStr)
                    CMD_ID_CALL -> handleCallCommand(messageStr)
                    CMD_ID_MOTION -> handleMotionCommand(messageStr)
                    else -> Log.w(TAG, "未知的命令ID: $cmdId")
                }
            }
        }
    }

    override fun onClick(v: View) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Immersive sticky mode hides the status and navigation bars; a swipe shows them for a
        // moment without leaving the mode.
        window.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY)

        binding = ActivityRobotControlBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // 初始化WakeLock
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        // Acquired with no timeout and released only in onDestroy; ACQUIRE_CAUSES_WAKEUP turns the
        // screen on at the moment the lock is acquired.
        wakeLock = pm.newWakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK or
                    PowerManager.ACQUIRE_CAUSES_WAKEUP,
            TAG
        )
        wakeLock.acquire()

        // One Toast is reused by showToast, so a new message replaces the text of the current one
        // instead of queuing another toast.
        mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT)

        // 挂断按钮点击事件
        findViewById<View>(R.id.btn_hang_up).setOnClickListener {
            // A local press notifies the remote side through hangUpCall's default argument.
            hangUpCall()
        }

        // 获取传递过来的参数
        intent?.let { intent ->
            trtcAppId = intent.getIntExtra("app_id", trtcAppId)
            trtcUserId = intent.getStringExtra("user_id") ?: trtcUserId
            trtcUserSig = intent.getStringExtra("user_sig") ?: trtcUserSig
            trtcRoomId = intent.getIntExtra("room_id", trtcRoomId)
            isFromAudioCall = intent.getBooleanExtra("from_audio_call", false)
            contactName = intent.getStringExtra("contact_name") ?: "访客"
            intent.getIntExtra("contact_avatar", 0)
            contactId = intent.getIntExtra("contact_id", 0)
            
            Log.d(TAG, "接收到TRTC参数 - appId: $trtcAppId, userId: $trtcUserId, roomId: $trtcRoomId")
            Log.d(TAG, "从音频通话切换: $isFromAudioCall, 联系人: $contactName")
        }

        // 初始化现有手势检测器（保留用于远程视频双击）
        gestureDetector = GestureDetector(this, object : SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                toggleRemoteMirror()
                return true
            }
        })

        // 初始化本地视频手势检测器
        localGestureDetector = GestureDetector(this, object : SimpleOnGestureListener() {
            override fun onDoubleTap(e: MotionEvent): Boolean {
                toggleLocalMirror()
                return true
            }
        })

        // 为远程视频视图设置触摸事件
        val remoteView = findViewById<TXCloudVideoView>(R.id.renderer)
        // Returning true consumes the gesture so the detector sees every event of a double tap;
        // since this view consumes it, the root listener is not reached, which is why
        // showHangUpButton is called here as well.
        remoteView.setOnTouchListener { _, event ->
            showHangUpButton()
            gestureDetector.onTouchEvent(event)
            true
        }

        // 为本地视频视图设置拖拽和双击事件
        val localView = findViewById<TXCloudVideoView>(R.id.local_camera)
        localView.setOnTouchListener { view, event ->
            showHangUpButton()
            
            // 处理双击事件
            localGestureDetector.onTouchEvent(event)
            
            // Every branch returns true so this view keeps receiving the move and up events of the
            // gesture it began.
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    lastTouchX = event.rawX
                    lastTouchY = event.rawY
                    // Example: view at x=800 and finger down at rawX=850 give dX=-50; a move to
                    // rawX=900 places the view at 850, keeping the 50-pixel grab offset.
                    dX = view.x - event.rawX
                    dY = view.y - event.rawY
                    isDragging = false
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    val moveDistanceX = abs(event.rawX - lastTouchX)
                    val moveDistanceY = abs(event.rawY - lastTouchY)
                    
                    // 如果移动距离超过阈值，认为是拖拽
                    if (moveDistanceX > 10 || moveDistanceY > 10) {
                        isDragging = true
                        // 实时更新视图位置
                        view.animate()
                            .x(event.rawX + dX)
                            .y(event.rawY + dY)
                            .setDuration(0)
                            .start()
                    }
                    true
                }
                MotionEvent.ACTION_UP -> {
                    // Only a drag snaps to a corner; a tap leaves the view where it is.
                    if (isDragging) {
                        // 拖拽结束，移动到最近的角落
                        moveToNearestCorner(view)
                        isDragging = false
                    }
                    true
                }
                else -> true
            }
        }

        // Created before the listeners are registered and before the room is entered, so mRobot is
        // ready by the time any remote command can reach a handler.
        mRobot = NuwaRobotAPI(this, IClientId(packageName))

        // 注册事件监听器
        registerNuwaRobotListener()
        setupVoiceEventListener()

        // 设置全局触摸监听器
        setupGlobalTouchListener()
        
        // 启动5秒自动隐藏倒计时
        resetHideButtonTimer()

        // 初始化舵机角度
        neckPitchAngle = 0f
        neckYawAngle = 0f
        
        // 初始化TRTC引擎
        mTRTCCloud = TRTCCloud.sharedInstance(applicationContext)
        mTRTCCloud.addListener(mTRTCCloudListener)
        
        // 请求必要权限并连接房间
        requestNeededPermissions {
            connectToRoom()
        }
    }

    private fun showToast(message: String) {
        mToast.setText(message)
        mToast.show()
    }

    /**
     * Every touch source calls this; the countdown restarts even when the button is already
     * visible, so it stays as long as touches keep coming less than five seconds apart.
     */
    private fun showHangUpButton() {
        if (!isHangUpButtonVisible) {
            findViewById<View>(R.id.btn_hang_up).visibility = View.VISIBLE
            isHangUpButtonVisible = true
            Log.d(TAG, "显示挂断按钮")
        }
        
        // 重新启动倒计时
        resetHideButtonTimer()
    }

    /**
     * Reached only from the timer task posted by resetHideButtonTimer.
     */
    private fun hideHangUpButton() {
        if (isHangUpButtonVisible) {
            findViewById<View>(R.id.btn_hang_up).visibility = View.GONE
            isHangUpButtonVisible = false
            Log.d(TAG, "隐藏挂断按钮")
        }
    }

    private fun resetHideButtonTimer() {
        // 取消之前的倒计时
        hideButtonRunnable?.let { hideButtonHandler.removeCallbacks(it) }
        
        // 启动新的倒计时
        hideButtonRunnable = Runnable {
            hideHangUpButton()
        }
        // The task runs on the main looper after 5000 ms unless a later reset or
        // stopHideButtonTimer removes it first.
        hideButtonHandler.postDelayed(hideButtonRunnable!!, HIDE_BUTTON_DELAY)
    }

    /**
     * Cancels without posting a new task; onDestroy uses it so no hide runs after the activity is
     * gone.
     */
    private fun stopHideButtonTimer() {
        hideButtonRunnable?.let { hideButtonHandler.removeCallbacks(it) }
        hideButtonRunnable = null
    }

    private fun setupGlobalTouchListener() {
        // 为根视图设置触摸监听器，捕获所有触摸事件
        val rootView = findViewById<View>(android.R.id.content)
        // Runs only for touches that no child view consumed, and only ACTION_DOWN matters;
        // returning false declines the gesture, so this listener gets no further events from it.
        rootView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                showHangUpButton()
            }
            false // 不消费事件，让其他监听器继续处理
        }
    }

    /**
     * Read fresh for every forward or backward command, so plugging in or unplugging takes effect
     * on the next command.
     */
    private fun isDeviceCharging(): Boolean {
        val batteryManager = getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return batteryManager.isCharging
    }

    private fun registerNuwaRobotListener() {
        // Most callbacks only log; hideWindow(false) is called on service start, motion completion
        // and motion error, and service start also resets motions.
        mRobot.registerRobotEventListener(object : RobotEventListener {
            override fun onWikiServiceStart() {
                Log.d(TAG, "onWikiServiceStart")
                mRobot.hideWindow(false)
                mRobot.motionReset()
            }

            override fun onWikiServiceStop() {
                Log.d(TAG, "onWikiServiceStop")
            }

            override fun onWikiServiceCrash() {
                Log.d(TAG, "onWikiServiceCrash")
            }

            override fun onWikiServiceRecovery() {
                Log.d(TAG, "onWikiServiceRecovery")
            }

            override fun onStartOfMotionPlay(motion: String) {
                Log.d(TAG, "onStartOfMotionPlay:$motion")
            }

            override fun onPauseOfMotionPlay(motion: String) {
                Log.d(TAG, "onPauseOfMotionPlay:$motion")
            }

            override fun onStopOfMotionPlay(motion: String) {
                Log.d(TAG, "onStopOfMotionPlay:$motion")
            }

            override fun onCompleteOfMotionPlay(motion: String) {
                Log.d(TAG, "onCompleteOfMotionPlay:$motion")
                mRobot.hideWindow(false)
            }

            override fun onPlayBackOfMotionPlay(motion: String) {
                Log.d(TAG, "onPlayBackOfMotionPlay:$motion")
            }

            override fun onErrorOfMotionPlay(errorcode: Int) {
                Log.d(TAG, "onErrorOfMotionPlay:$errorcode")
                mRobot.hideWindow(false)
            }

            override fun onPrepareMotion(isError: Boolean, motion: String, duration: Float) {}

            override fun onCameraOfMotionPlay(motion: String) {
                Log.d(TAG, "onCameraOfMotionPlay:$motion")
            }

            override fun onGetCameraPose(
                x: Float,
                y: Float,
                z: Float,
                ax: Float,
                ay: Float,
                az: Float,
                bx: Float,
                by: Float,
                bz: Float,
                cx: Float,
                cy: Float,
                cz: Float
            ) {
            }

            override fun onTouchEvent(part: Int, event: Int) {
                Log.d(TAG, "onTouchEvent:$part, touch:$event")
            }

            override fun onPIREvent(part: Int) {
                Log.d(TAG, "onPIREvent:$part")
            }

            override fun onTap(event: Int) {
                Log.d(TAG, "onTap:$event")
            }

            override fun onLongPress(event: Int) {
                Log.d(TAG, "onLongPress:$event")
            }

            override fun onWindowSurfaceReady() {
                Log.d(TAG, "onWindowSurfaceReady")
            }

            override fun onWindowSurfaceDestroy() {
                Log.d(TAG, "onWindowSurfaceDestroy")
            }

            override fun onTouchEyes(part: Int, event: Int) {
                Log.d(TAG, "onTouchEyes:$part, type:$event")
            }

            override fun onRawTouch(type: Int, x: Int, y: Int) {}

            override fun onFaceSpeaker(angle: Float) {
                Log.d(TAG, "onFaceSpeaker:$angle")
            }

            override fun onActionEvent(type: Int, event: Int) {}

            override fun onDropSensorEvent(event: Int) {
                Log.d(TAG, "onDropSensorEvent:$event")
            }

            override fun onMotorErrorEvent(part: Int, error: Int) {
                Log.d(TAG, "onMotorErrorEvent:$part")
            }
        })

    }

    private fun setupVoiceEventListener() {
    // Voice results are only logged and toasted; the logs print !isError, so true there means
    // success.
    mRobot.registerVoiceEventListener(object : VoiceEventListener {
            override fun onWakeup(isError: Boolean, score: String, from_position: Float) {
                Log.d(TAG, "onWakeup:" + (!isError) + ", score:" + score)
                showToast("onWakeup:" + (!isError) + ", score:" + score)
            }

            override fun onTTSComplete(isError: Boolean) {
                Log.d(TAG, "onTTSComplete" + !isError)
            }

            override fun onSpeechRecognizeComplete(
                isError: Boolean,
                type: VoiceEventListener.ResultType,
                json: String
            ) {
                Log.d(TAG, "onSpeechRecognizeComplete:" + (!isError) + ", json:" + json)
                showToast("雲端結果：" + json)
            }

            override fun onSpeech2TextComplete(isError: Boolean, json: String) {
                Log.d(TAG, "onSpeech2TextComplete:" + (!isError) + ", json:" + json)
                showToast("語音轉文字(語音輸入法)：" + json)
            }

            override fun onSpeechState(
                type: VoiceEventListener.ListenType,
                state: VoiceEventListener.SpeechState
            ) {
                Log.d(TAG, "onSpeechState:$type, state:$state")
            }

            override fun onMixUnderstandComplete(
                isError: Boolean,
                type: VoiceEventListener.ResultType,
                json: String
            ) {
                Log.d(TAG, "onMixUnderstandComplete:" + (!isError) + ", json:" + json)
                // A success is labelled local for LOCAL_COMMAND results and cloud for any other
                // type; only a failure makes the robot speak, through startTTS.
                if (!isError) {
                    if (type == VoiceEventListener.ResultType.LOCAL_COMMAND) {
                        showToast("local ASR:" + json)
                    } else {
                        showToast("cloud ASR:" + json)
                    }
                } else {
                    mRobot.startTTS("網路或訊飛不夠力")
                    showToast("網路或訊飛不夠力 " + json)
                }
            }

            override fun onGrammarState(isError: Boolean, json: String) {
                Log.d(TAG, "onGrammarState:" + (!isError) + ", info:" + json)
            }

            override fun onSpeakState(
                type: VoiceEventListener.SpeakType,
                state: VoiceEventListener.SpeakState
            ) {
                Log.d(TAG, "onSpeakState:$type, state:$state")
            }

            override fun onListenVolumeChanged(
                type: VoiceEventListener.ListenType,
                percent: Int
            ) {
            }
        })
    }

    /**
     * Network and encoder parameters are set before enterRoom so they apply from the start of the
     * call. enterRoom returns at once and its outcome arrives in onEnterRoom; an exception here is
     * logged and leaves the activity without a room.
     */
    private fun connectToRoom() {
        try {
            Log.d(TAG, "connectToRoom 开始执行")
            
            // 设置网络质量参数
            val qosParam = TRTCCloudDef.TRTCNetworkQosParam().apply {
                preference = 1
            }
            
            mTRTCCloud.setNetworkQosParam(qosParam)
            Log.d(TAG, "网络QoS参数设置完成")
            
            // 设置视频编码参数
            val videoEncoderParam = TRTCCloudDef.TRTCVideoEncParam().apply {
                enableAdjustRes = true  // 启用动态分辨率
            }
            
            mTRTCCloud.setVideoEncoderParam(videoEncoderParam)
            Log.d(TAG, "视频编码参数设置完成")
            
            // 使用传递过来的参数进入房间
            val trtcParams = TRTCCloudDef.TRTCParams().apply {
                // These four values come straight from the Intent extras read in onCreate.
                sdkAppId = trtcAppId
                userId = trtcUserId
                userSig = trtcUserSig
                roomId = trtcRoomId
            }
            
            Log.d(TAG, "TRTC参数配置完成 - roomId=${trtcParams.roomId}, userId=${trtcParams.userId}, appId=${trtcParams.sdkAppId}")
            Log.d(TAG, "准备进入房间...")
            
            mTRTCCloud.enterRoom(trtcParams, TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL)
            Log.d(TAG, "enterRoom 调用完成，等待回调...")
            
            // 进房回调后启动本地预览 (a call switched from audio too), so code 5 follows a real entry
            Log.d(TAG, "等待进房回调后启动本地预览...")
        } catch (e: Exception) {
            Log.e(TAG, "connectToRoom 执行失败", e)
        }
    }

    /**
     * This is reached from onEnterRoom once the room is entered. On success it
     * reports response_code 5 to MqttBackgroundService. If the view is missing or anything throws,
     * the report is not sent.
     */
    private fun startLocalPreview() {
        try {
            Log.d(TAG, "startLocalPreview 开始执行")
            
            val localRenderView = findViewById<TXCloudVideoView>(R.id.local_camera)
            if (localRenderView == null) {
                Log.e(TAG, "本地摄像头视图为空！")
                return
            }
            
            Log.d(TAG, "本地摄像头视图检查通过，视图: $localRenderView")
            
            // 设置本地渲染参数
            val params = TRTCCloudDef.TRTCRenderParams().apply {
                // toggleLocalMirror rebuilds these same fillMode and rotation values, and its flag
                // starts false to match the mirror value set here.
                fillMode = 0
                rotation = TRTCCloudDef.TRTC_VIDEO_ROTATION_0
                mirrorType = 2
            }
            mTRTCCloud.setLocalRenderParams(params)
            Log.d(TAG, "本地渲染参数已应用")
            
            // The true argument selects the front camera; preview starts only after entering the
            // room, because this runs from onEnterRoom.
            mTRTCCloud.startLocalPreview(true, localRenderView)
            Log.d(TAG, "本地摄像头预览已启动")

            // 开启本地音频采集
            mTRTCCloud.startLocalAudio(2)
            Log.d(TAG, "本地音频采集已启动")
            
            Log.d(TAG, "本地预览完全启动成功")

            // 发送进房成功消息到MqttBackgroundService
            publishTrtcConnectionSuccess()
        } catch (e: Exception) {
            Log.e(TAG, "启动本地预览失败", e)
        }
    }

    /**
     * Reports through a started service Intent: STATUS_UPDATE with code 5 here, while the call end
     * uses CALL_RESPONSE with code 6 and a contact id. A failure to start the service is logged
     * and does not affect the call.
     */
    private fun publishTrtcConnectionSuccess() {
        try {
            val serviceIntent = Intent(this, MqttBackgroundService::class.java).apply {
                action = "STATUS_UPDATE"
                putExtra("response_code", 5) // TRTC连接成功
            }
            startService(serviceIntent)
            Log.d(TAG, "已发送TRTC连接成功状态到MqttBackgroundService: code=5")
        } catch (e: Exception) {
            Log.e(TAG, "发送TRTC连接成功状态失败", e)
        }
    }

    /**
     * Forward and backward are refused while charging, but turns are allowed. The sign selects the
     * direction as the toasts label it: +0.1 forward, -0.1 back, +15 left, -15 right.
     */
    private fun handleDirectionCommand(direction: String) {
        runOnUiThread {
            when (direction) {
                DIRECTION_UP -> {
                    // 检查充电状态
                    if (isDeviceCharging()) {
                        showToast("设备充电中，禁止前进移动")
                        Log.w(TAG, "设备充电中，禁止前进移动")
                    } else {
                        showToast("执行向前移动")
                        Log.d(TAG, "执行向前移动指令")
                        mRobot.move(0.1f)
                    }
                }

                DIRECTION_DOWN -> {
                    // 检查充电状态
                    if (isDeviceCharging()) {
                        showToast("设备充电中，禁止后退移动")
                        Log.w(TAG, "设备充电中，禁止后退移动")
                    } else {
                        showToast("执行向后移动")
                        Log.d(TAG, "执行向后移动指令")
                        mRobot.move(-0.1f)
                    }
                }

                DIRECTION_LEFT -> {
                    showToast("执行向左转")
                    Log.d(TAG, "执行向左转指令")
                    mRobot.turn(15f)
                }

                DIRECTION_RIGHT -> {
                    showToast("执行向右转")
                    Log.d(TAG, "执行向右转指令")
                    mRobot.turn(-15f)
                }

                else -> {
                    Log.w(TAG, "未知的方向指令: $direction")
                    showToast("未知的方向指令: $direction")
                }
            }
        }
    }

    /**
     * Sends zero to both move and turn; neck stepping is not affected and needs NECK_STOP.
     */
    private fun handleStopCommand() {
        runOnUiThread {
            showToast("执行停止移动")
            Log.d(TAG, "执行停止移动指令")
            mRobot.move(0f)
            mRobot.turn(0f)
        }
    }

    /**
     * The pending step of this axis is removed first, so a repeated or reversed command runs one
     * loop, not two at double rate. Example: pitch at 18 with direction 1 sends 19 and 20, then 21
     * exceeds the max and the loop ends with neckPitchAngle left at 20.
     */
    private fun startNeckVerticalMovement(direction: Int) {
        // direction: 1=低头, -1=抬头
        neckVerticalRunnable?.let { neckHandler.removeCallbacks(it) }
        isNeckVerticalMoving = true
        neckVerticalRunnable = object : Runnable {
            override fun run() {
                if (!isNeckVerticalMoving) return
                val newAngle = neckPitchAngle + direction * neckStepAngle
                if (newAngle < neckVerticalMin || newAngle > neckVerticalMax) {
                    Log.d(TAG, "脖子俯仰运动达到限制: ${neckPitchAngle}")
                    isNeckVerticalMoving = false
                    neckVerticalRunnable = null
                    return
                }
                neckPitchAngle = newAngle
                // Pitch always goes to motor id 1 and yaw to motor id 2; every call in this
                // activity passes the same 0 and 30f as the other two arguments.
                mRobot.ctlMotor(1, 0, neckPitchAngle, 30f)
                Log.d(TAG, "脖子俯仰角度: $neckPitchAngle")
                // Reposting this same object keeps it equal to neckVerticalRunnable, so
                // removeCallbacks with that reference cancels the loop.
                neckHandler.postDelayed(this, neckMoveInterval)
            }
        }
        // The first step runs on the next main-loop pass, not after the interval.
        neckHandler.post(neckVerticalRunnable!!)
    }

    /**
     * Same loop as the vertical one over yaw with limits of -40 to 40; +1 comes from NECK_LEFT and
     * -1 from NECK_RIGHT.
     */
    private fun startNeckHorizontalMovement(direction: Int) {
        // direction: 1=左转, -1=右转
        neckHorizontalRunnable?.let { neckHandler.removeCallbacks(it) }
        isNeckHorizontalMoving = true
        neckHorizontalRunnable = object : Runnable {
            override fun run() {
                if (!isNeckHorizontalMoving) return
                val newAngle = neckYawAngle + direction * neckStepAngle
                if (newAngle < neckHorizontalMin || newAngle > neckHorizontalMax) {
                    Log.d(TAG, "脖子偏航运动达到限制: ${neckYawAngle}")
                    isNeckHorizontalMoving = false
                    neckHorizontalRunnable = null
                    return
                }
                neckYawAngle = newAngle
                mRobot.ctlMotor(2, 0, neckYawAngle, 30f)
                Log.d(TAG, "脖子偏航角度: $neckYawAngle")
                neckHandler.postDelayed(this, neckMoveInterval)
            }
        }
        neckHandler.post(neckHorizontalRunnable!!)
    }

    /**
     * Cancels both axes whichever is running; the angles keep their last values, so a later start
     * continues from there. NECK_STOP, both resets and hangUpCall use it.
     */
    private fun stopNeckMovement() {
        // 停止垂直运动
        neckVerticalRunnable?.let {
            neckHandler.removeCallbacks(it)
            neckVerticalRunnable = null
        }
        isNeckVerticalMoving = false
        
        // 停止水平运动
        neckHorizontalRunnable?.let {
            neckHandler.removeCallbacks(it)
            neckHorizontalRunnable = null
        }
        isNeckHorizontalMoving = false
        
        Log.d(TAG, "停止脖子运动")
    }

    private fun handleNeckCommand(neckCommand: String) {
        runOnUiThread {
            when (neckCommand) {
                NECK_UP -> {
                    showToast("开始抬头")
                    Log.d(TAG, "执行抬头指令")
                    startNeckVerticalMovement(-1)
                }
                NECK_DOWN -> {
                    showToast("开始低头")
                    Log.d(TAG, "执行低头指令")
                    startNeckVerticalMovement(1)
                }
                NECK_LEFT -> {
                    showToast("开始左转头")
                    Log.d(TAG, "执行左转头指令")
                    startNeckHorizontalMovement(1)
                }
                NECK_RIGHT -> {
                    showToast("开始右转头")
                    Log.d(TAG, "执行右转头指令")
                    startNeckHorizontalMovement(-1)
                }
                // Stepping is stopped before zeroing, otherwise a queued step would move the neck
                // off 0 right after the reset.
                NECK_RESET -> {
                    showToast("执行脖子复位")
                    Log.d(TAG, "执行脖子复位指令")
                    stopNeckMovement()
                    neckPitchAngle = 0f
                    neckYawAngle = 0f
                    mRobot.ctlMotor(1, 0, 0f, 30f)
                    mRobot.ctlMotor(2, 0, 0f, 30f)
                }
                // Only yaw is zeroed, but stopNeckMovement also halts any pitch stepping.
                NECK_YAW_RESET -> {
                    showToast("执行脖子YAW复位")
                    Log.d(TAG, "执行脖子YAW复位指令")
                    stopNeckMovement()
                    neckYawAngle = 0f
                    mRobot.ctlMotor(2, 0, 0f, 30f)
                }
                NECK_STOP -> {
                    showToast("停止脖子运动")
                    Log.d(TAG, "执行脖子停止指令")
                    stopNeckMovement()
                }
                else -> {
                    Log.w(TAG, "未知的脖子控制指令: $neckCommand")
                    showToast("未知的脖子控制指令: $neckCommand")
                }
            }
        }
    }

    /**
     * Each known payload plays one fixed motion with the same true flag; an unknown one is logged
     * and toasted.
     */
    private fun handleMotionCommand(motionCommand: String) {
        runOnUiThread {
            when (motionCommand) {
                TURN_HEAD -> {
                    showToast("执行转头动作")
                    Log.d(TAG, "执行转头动作指令")
                    mRobot.motionPlay("666_BA_TurnHead", true)
                }
                OPERA_FACE -> {
                    showToast("执行表情动作")
                    Log.d(TAG, "执行表情动作指令")
                    mRobot.motionPlay("666_PE_OperaFaceB", true)
                }
                SHAKE_HEAD -> {
                    showToast("执行摇头动作")
                    Log.d(TAG, "执行摇头动作指令")
                    mRobot.motionPlay("666_BA_Shakehead", true)
                }
                NOD_HEAD -> {
                    showToast("执行点头动作")
                    Log.d(TAG, "执行点头动作指令")
                    mRobot.motionPlay("666_BA_Nodhead", true)
                }
                else -> {
                    Log.w(TAG, "未知的动作控制指令: $motionCommand")
                    showToast("未知的动作控制指令: $motionCommand")
                }
            }
        }
    }

    /**
     * registerForActivityResult has to run before the activity is STARTED, which holds because
     * this is called only from onCreate; calling it later would throw.
     */
    private fun requestNeededPermissions(onHasPermissions: () -> Unit) {
        val requestPermissionLauncher =
            registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
                isRequestingPermissions = false
                var allPermissionsGranted = true
                for (perm in grants.entries) {
                    if (!perm.value) {
                        showToast("Missing permission: ${perm.key}")
                        Log.d(TAG, "requestNeededPermissions: ${perm.key}")
                        allPermissionsGranted = false
                    }
                }
                if (allPermissionsGranted) {
                    onHasPermissions()
                }
            }
        
        // 检查需要的权限
        val neededPermissions = listOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
        ).filter {
            ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_DENIED
        }
        
        Log.d(TAG, "requestNeededPermissions: ${neededPermissions.joinToString(", ")}")
        // The flag is set before launching because the system dialog pauses the activity.
        if (neededPermissions.isNotEmpty()) {
            isRequestingPermissions = true
            requestPermissionLauncher.launch(neededPermissions.toTypedArray())
        } else {
            onHasPermissions()
        }
    }

    /**
     * Used only to send HANG_UP. The isInitialized check guards the lateinit engine and does not
     * check whether the room was entered; errors use fresh Toasts rather than mToast.
     */
    private fun sendCustomMessage(cmdId: Int, message: String) {
        if (::mTRTCCloud.isInitialized) {
            try {
                val messageBytes = message.toByteArray(Charsets.UTF_8)
                mTRTCCloud.sendCustomCmdMsg(cmdId, messageBytes, true, true)
                Log.d(TAG, "Sent custom message: cmdId=$cmdId, message=$message")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to send custom message", e)
                Toast.makeText(this, "发送消息失败: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(this, "请先连接到房间", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only HANG_UP ends the call; START_VIDEO and STOP_VIDEO just show a toast.
     */
    private fun handleCallCommand(callCommand: String) {
        runOnUiThread {
            when (callCommand) {
                START_VIDEO -> {
                    Log.d(TAG, "收到开启视频指令")
                    showToast("开启视频")
                }
                STOP_VIDEO -> {
                    Log.d(TAG, "收到停止视频指令")
                    showToast("停止视频")
                }
                HANG_UP -> {
                    Log.d(TAG, "收到对方的挂断指令")
                    hangUpCall(false) // false表示不需要通知对方
                }
                else -> {
                    Log.w(TAG, "未知的呼叫指令: $callCommand")
                    showToast("未知的呼叫指令: $callCommand")
                }
            }
        }
    }

    /**
     * HANG_UP is sent while still in the room, before exitRoom. The farewell speech and motion
     * start just before the activity finishes, and finish() comes last, after the code 6 report
     * and the move back to ContactsActivity.
     */
    private fun hangUpCall(notifyRemote: Boolean = true) {
        if (notifyRemote) {
            // 如果需要通知对方
            Log.d(TAG, "用户点击挂断按钮，通知对方")
            sendCustomMessage(CMD_ID_CALL, HANG_UP)
        } else {
            // 收到对方的挂断通知，不需要再通知对方
            Log.d(TAG, "收到对方挂断通知，直接挂断")
        }
        
        showToast("通话已挂断")
        
        // 停止脖子运动
        stopNeckMovement()
        
        // 播放告辞动作
        mRobot.startTTS("${contactName}告辞了，再会！")
        mRobot.motionPlay("666_RE_HiR", true) 
        
        // Called after the HANG_UP message so that message is sent before the room is left.
        mTRTCCloud.exitRoom()
        
        // 发送挂断状态到MqttBackgroundService
        publishCallEndStatus()
        
        // 返回到ContactsActivity（主界面）
        returnToMainActivity()
        
        // 关闭RobotControlActivity
        finish()
    }

    /**
     * contactId is 0 here when the launching Intent had no contact_id extra.
     */
    private fun publishCallEndStatus() {
        try {
            val serviceIntent = Intent(this, MqttBackgroundService::class.java).apply {
                action = "CALL_RESPONSE"
                putExtra("response_code", 6) // 通话结束
                putExtra("contact_id", contactId)
            }
            startService(serviceIntent)
            Log.d(TAG, "已发送通话结束状态到MqttBackgroundService: code=6, guest_id=$contactId")
        } catch (e: Exception) {
            Log.e(TAG, "发送通话结束状态失败", e)
        }
    }

    /**
     * CLEAR_TOP removes activities above an existing ContactsActivity, and SINGLE_TOP lets it get
     * the Intent through onNewIntent instead of being recreated; if none exists, a new one is
     * started.
     */
    private fun returnToMainActivity() {
        try {
            val intent = Intent(this, ContactsActivity::class.java).apply {
                // 回到已有的ContactsActivity并清除其上的Activity
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
            startActivity(intent)
            Log.d(TAG, "返回到主界面ContactsActivity")
        } catch (e: Exception) {
            Log.e(TAG, "返回主界面失败", e)
        }
    }
    
    // 镜像切换方法
    private fun toggleRemoteMirror() {
        // The flag flips only when a remote user has video; otherwise nothing changes and a toast
        // explains why.
        currentRemoteUserId?.let { userId ->
            isRemoteMirrorEnabled = !isRemoteMirrorEnabled
            
            val params = TRTCCloudDef.TRTCRenderParams().apply {
                // The off state uses 2, the same value set in onUserVideoAvailable, so the first
                // double tap switches the remote view to 1.
                mirrorType = if (isRemoteMirrorEnabled) 
                    1 
                else 
                    2
            }
            
            mTRTCCloud.setRemoteRenderParams(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, params)
            
            val status = if (isRemoteMirrorEnabled) "开启" else "关闭"
            showToast("远程视频镜像已$status")
            Log.d(TAG, "远程视频镜像状态切换: $status")
        } ?: run {
            showToast("当前没有远程视频")
            Log.w(TAG, "尝试切换镜像但没有远程用户")
        }
    }
    
    /**
     * Builds a full TRTCRenderParams again, repeating the fillMode and rotation from
     * startLocalPreview, so only the mirror changes between taps.
     */
    private fun toggleLocalMirror() {
        isLocalMirrorEnabled = !isLocalMirrorEnabled
        
        val params = TRTCCloudDef.TRTCRenderParams().apply {
            fillMode = 0
            rotation = TRTCCloudDef.TRTC_VIDEO_ROTATION_0
            mirrorType = if (isLocalMirrorEnabled) 
                1 
            else 
                2
        }
        
        mTRTCCloud.setLocalRenderParams(params)
        
        val status = if (isLocalMirrorEnabled) "开启" else "关闭"
        showToast("本地视频镜像已$status")
        Log.d(TAG, "本地视频镜像状态切换: $status")
    }

    /**
     * Example: parent 1080x1920 and a 300x400 view at (700,100) give a center of (850,300); the
     * top-right corner is nearest at about 378, so the target is (1080-300-10, 10) = (770, 10).
     */
    private fun moveToNearestCorner(view: View) {
        val parent = view.parent as View
        val parentWidth = parent.width
        val parentHeight = parent.height
        val viewWidth = view.width
        val viewHeight = view.height
        val margin = 10 // 边距
        
        // 计算当前位置
        val currentX = view.x
        val currentY = view.y
        
        // 计算到四个角的距离
        val centerX = currentX + viewWidth / 2
        // viewWidth / 2 and viewHeight / 2 are integer divisions done before adding to the Float
        // position, so for odd sizes the center sits half a pixel left or up.
        val centerY = currentY + viewHeight / 2
        
        val distanceToTopLeft = sqrt((centerX - 0f).toDouble().pow(2) + (centerY - 0f).toDouble().pow(2))
        val distanceToTopRight = sqrt((centerX - parentWidth).toDouble().pow(2) + (centerY - 0f).toDouble().pow(2))
        val distanceToBottomLeft = sqrt((centerX - 0f).toDouble().pow(2) + (centerY - parentHeight).toDouble().pow(2))
        val distanceToBottomRight = sqrt((centerX - parentWidth).toDouble().pow(2) + (centerY - parentHeight).toDouble().pow(2))
        
        // 找出最近的角落
        val distances = listOf(distanceToTopLeft, distanceToTopRight, distanceToBottomLeft, distanceToBottomRight)
        // The list always has four entries, so minOrNull never yields null. The when compares by
        // equality in order, so on a tie the first listed corner wins: top-left, top-right,
        // bottom-left, then bottom-right.
        val minDistance = distances.minOrNull() ?: 0.0
        
        val (targetX, targetY) = when (minDistance) {
            distanceToTopLeft -> {
                Log.d(TAG, "本地视频移动到左上角")
                // Targets are in the parent's coordinates, like view.x and view.y, with a 10 px
                // margin from each edge.
                margin.toFloat() to margin.toFloat()
            }
            distanceToTopRight -> {
                Log.d(TAG, "本地视频移动到右上角")
                (parentWidth - viewWidth - margin).toFloat() to margin.toFloat()
            }
            distanceToBottomLeft -> {
                Log.d(TAG, "本地视频移动到左下角")
                margin.toFloat() to (parentHeight - viewHeight - margin).toFloat()
            }
            else -> { // distanceToBottomRight
                Log.d(TAG, "本地视频移动到右下角")
                (parentWidth - viewWidth - margin).toFloat() to (parentHeight - viewHeight - margin).toFloat()
            }
        }
        
        // 执行动画移动到目标位置
        view.animate()
            .x(targetX)
            .y(targetY)
            .setDuration(300) // 300ms动画
            .start()
    }
    
    /**
     * True only between launching the permission dialog and receiving its result.
     */
    private var isRequestingPermissions = false

    /**
     * Any pause that is not part of finishing hangs up the call, which covers going to Home, the
     * screen turning off, or another activity coming on top. The isFinishing check stops a second
     * hang-up after hangUpCall itself has called finish(); the system's permission prompt, which
     * pauses the activity before the call is joined, does not hang up.
     */
    override fun onPause() {
        super.onPause()
        Log.d(TAG, "RobotControlActivity onPause - 用户可能按了Home键")
        // 当Activity暂停时，认为用户可能按了Home键
        if (!isFinishing && !isRequestingPermissions) {
            Log.d(TAG, "Activity进入后台但未结束，发送通话结束状态")
            hangUpCall() // 发送通话结束状态
        }
    }

    /**
     * Undoes what onCreate set up: the screen flag, the wake lock acquired once there, the hide
     * timer, the robot API, then the TRTC listener, which is removed before the shared instance is
     * destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        wakeLock.release()
        
        // 清理倒计时
        stopHideButtonTimer()
        mRobot.release()
        
        // 清理TRTC资源
        mTRTCCloud.removeListener(mTRTCCloudListener)
        TRTCCloud.destroySharedInstance()
        
        Log.d(TAG, "RobotControlActivity销毁")
    }
}
