/*
 * Holds one shared robot API instance and wraps its calls, using a readiness flag and a queue of
 * deferred actions. getInstance builds the instance under a lock and attaches two default
 * listeners. The robot listener's service start and stop callbacks switch the readiness flag.
 * playTTSSafely, executeRobotAction and executeWhenReady run work at once when ready and otherwise
 * add it to pendingActions. onWikiServiceStart drains that queue in insertion order, and release
 * clears it.
 */
package com.lannorio.anywheredoor

import android.content.Context
import android.util.Log
import com.braririo.service.IClientId
import com.braririo.service.agent.NuwaRobotAPI
import com.braririo.service.agent.RobotEventListener
import com.braririo.service.agent.VoiceEventListener

object RobotManager {
    private const val TAG = "AWD_RobotManager"

    // 服务是否已启动（由onWikiServiceStart/onWikiServiceStop更新）
    @Volatile
    private var isServiceReady = false
    // 用于保存需要在服务就绪后后续执行的操作
    private val pendingActions = mutableListOf<() -> Unit>()

    // 使用volatile确保多线程环境下的可见性
    @Volatile
    private var robotAPI: NuwaRobotAPI? = null
    
    /**
     * 获取机器人API实例（单例模式）
     * @param context 应用上下文
     * @return NuwaRobotAPI实例
     */
    fun getInstance(context: Context): NuwaRobotAPI {
        // Double-checked locking: the unsynchronized read of the volatile field is the fast path,
        // and the second read inside the lock stops two threads that both saw null from each
        // creating an instance.
        return robotAPI ?: synchronized(this) {
            robotAPI ?: try {
                // The application context is passed instead of the caller's context, so an
                // activity handed in here is not held for the object's lifetime.
                NuwaRobotAPI(context.applicationContext, IClientId(context.packageName)).also {
                    // The field is assigned before the listeners are registered, so callbacks that
                    // read robotAPI already find this instance.
                    robotAPI = it
                    Log.d(TAG, "机器人API实例创建成功")
                    
                    // 注册默认的事件监听器
                    try {
                        it.registerRobotEventListener(createDefaultRobotEventListener())
                        it.registerVoiceEventListener(createDefaultVoiceEventListener(context))
                        Log.d(TAG, "默认监听器已注册")
                    } catch (e: Exception) {
                        // A listener registration failure is only logged; the created instance
                        // stays stored and is still returned.
                        Log.e(TAG, "注册默认监听器失败", e)
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "机器人API实例创建失败", e)
                // A construction failure is rethrown, so the field stays null and a later call
                // tries again.
                throw e
            }
        }
    }
    
    /**
     * 安全地播放TTS文本
     * @param text 要播放的文本
     * @param context 可选的应用上下文（当机器人API未初始化时使用）
     */
    fun playTTSSafely(text: String, context: Context? = null) {
        try {
            // 优先使用已初始化的机器人API，如果没有则尝试通过context获取
            val robot = robotAPI ?: context?.let { getInstance(it) } ?: run {
                Log.w(TAG, "机器人API未初始化且未提供上下文，无法播放TTS: $text")
                // This returns from playTTSSafely itself, not just from the run block.
                return
            }
            
            // When not ready, the call is wrapped in a closure that holds this robot reference and
            // is queued through executeWhenReady.
            if (isServiceReady()) {
                robot.startTTS(text)
                Log.d(TAG, "TTS播放: $text")
            } else {
                executeWhenReady {
                    robot.startTTS(text)
                    Log.d(TAG, "延迟TTS播放: $text")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "TTS播放失败: $text", e)
        }
    }
    
    /**
     * 释放机器人API资源
     */
    fun release() {
        try {
            // The order is release the SDK, drop the reference, clear the flag, then discard
            // queued actions, so nothing queued runs against the released instance.
            robotAPI?.release()
            robotAPI = null
            isServiceReady = false
            synchronized(pendingActions) {
                pendingActions.clear()
            }
            Log.d(TAG, "机器人API资源已释放")
        } catch (e: Exception) {
            Log.e(TAG, "释放机器人API资源失败", e)
        }
    }
    
    /**
     * 检查机器人API是否已初始化
     * @return 是否已初始化
     */
    fun isInitialized(): Boolean {
        return robotAPI != null
    }
    
    /**
     * 检查机器人服务是否准备就绪
     * @return 服务是否就绪
     */
    fun isServiceReady(): Boolean {
        // Both the callback-driven flag and the SDK's own isKiWiServiceReady must be true, so a
        // start callback alone does not make the service count as ready.
        return isServiceReady && robotAPI?.isKiWiServiceReady == true
    }
    
    /**
     * 在服务就绪时执行操作，如果服务未就绪则将操作加入等待队列
     * @param action 要执行的操作
     */
    fun executeWhenReady(action: () -> Unit) {
        // Locking the same list that onWikiServiceStart locks means an action is either run now or
        // queued before a drain, never lost between the two.
        synchronized(pendingActions) {
            if (isServiceReady()) {
                try {
                    // The action runs while the lock is held; the JVM monitor is reentrant, so an
                    // action that calls executeWhenReady again on this thread does not deadlock.
                    action()
                } catch (e: Exception) {
                    Log.e(TAG, "执行API调用失败", e)
                }
            } else {
                pendingActions.add(action)
                Log.d(TAG, "服务未就绪，操作已加入待执行队列")
            }
        }
    }
    
    /**
     * 安全地执行机器人相关操作
     * @param context 应用上下文，用于初始化机器人API（如果需要）
     * @param action 要执行的操作
     */
    fun executeRobotAction(context: Context, action: (NuwaRobotAPI) -> Unit) {
        try {
            // 获取或创建机器人API实例
            val robot = robotAPI ?: getInstance(context)
            
            robot?.let { api ->
                executeWhenReady {
                    // The action receives the instance resolved at call time, even if it runs
                    // later from the queue.
                    action(api)
                }
            } ?: run {
                Log.w(TAG, "机器人API未初始化，无法执行动作")
            }
        } catch (e: Exception) {
            Log.e(TAG, "执行机器人动作失败", e)
        }
    }
    
    /**
     * 创建默认的机器人事件监听器
     */
    private fun createDefaultRobotEventListener(): RobotEventListener {
        return object : RobotEventListener {
            override fun onWikiServiceStart() {
                Log.d(TAG, "onWikiServiceStart")
                // The flag is set before the queue is drained, so queued actions that check
                // readiness can run at once if the SDK also reports ready.
                isServiceReady = true
                
                robotAPI?.let {
                    // 设置窗口不隐藏
                    it.hideWindow(false)
                    // 重置动作
                    it.motionReset()
                }
                
                // 执行所有待处理的操作
                synchronized(pendingActions) {
                    // A snapshot is iterated while the live list is cleared, so actions queued
                    // during the loop wait for the next start instead of changing the list being
                    // iterated.
                    val actionsToExecute = pendingActions.toList()
                    pendingActions.clear()
                    
                    // Each action has its own try, so with three queued and the second throwing,
                    // the first and third still run and the log reports 3.
                    actionsToExecute.forEach { action ->
                        try {
                            action()
                        } catch (e: Exception) {
                            Log.e(TAG, "执行待处理操作失败", e)
                        }
                    }
                    
                    Log.d(TAG, "已执行 ${actionsToExecute.size} 个待处理操作")
                }
            }
            
            override fun onWikiServiceStop() {
                Log.d(TAG, "onWikiServiceStop")
                // Stop only clears the flag; queued actions stay until the next start or release.
                isServiceReady = false
            }
            
            /**
             * A crash or recovery is only logged and does not change the readiness flag.
             */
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
                // When a motion completes, the window is set visible again, as it is on service
                // start.
                robotAPI?.hideWindow(false)
            }
            
            override fun onPlayBackOfMotionPlay(motion: String) {
                Log.d(TAG, "onPlayBackOfMotionPlay:$motion")
            }
            
            override fun onErrorOfMotionPlay(errorcode: Int) {
                Log.d(TAG, "onErrorOfMotionPlay:$errorcode")
                // On a motion error, the window is also set visible again.
                robotAPI?.hideWindow(false)
            }
            
            /**
             * Empty overrides are kept only because the interface requires them.
             */
            override fun onPrepareMotion(isError: Boolean, motion: String, duration: Float) {}
            
            override fun onCameraOfMotionPlay(motion: String) {
                Log.d(TAG, "onCameraOfMotionPlay:$motion")
            }
            
            override fun onGetCameraPose(
                x: Float, y: Float, z: Float,
                Xx: Float, Yx: Float, Zx: Float,
                Xy: Float, Yy: Float, Zy: Float,
                Xz: Float, Yz: Float, Zz: Float
            ) {}
            
            override fun onTouchEvent(type: Int, touch: Int) {
                Log.d(TAG, "onTouchEvent:$type, touch:$touch")
            }
            
            override fun onPIREvent(value: Int) {
                Log.d(TAG, "onPIREvent:$value")
            }
            
            override fun onTap(body: Int) {
                Log.d(TAG, "onTap:$body")
            }
            
            override fun onLongPress(body: Int) {
                Log.d(TAG, "onLongPress:$body")
            }
            
            override fun onWindowSurfaceReady() {
                Log.d(TAG, "onWindowSurfaceReady")
            }
            
            override fun onWindowSurfaceDestroy() {
                Log.d(TAG, "onWindowSurfaceDestroy")
            }
            
            override fun onTouchEyes(eyeLR: Int, type: Int) {
                Log.d(TAG, "onTouchEyes:$eyeLR, type:$type")
            }
            
            override fun onRawTouch(type: Int, x: Int, y: Int) {}
            
            override fun onFaceSpeaker(direction: Float) {
                Log.d(TAG, "onFaceSpeaker:$direction")
            }
            
            override fun onActionEvent(action: Int, statusCode: Int) {}
            
            override fun onDropSensorEvent(intensity: Int) {
                Log.d(TAG, "onDropSensorEvent:$intensity")
            }
            
            override fun onMotorErrorEvent(id: Int, statusCode: Int) {
                Log.d(TAG, "onMotorErrorEvent:$id")
            }
        }
    }
    
    /**
     * 创建默认的语音事件监听器
     */
    private fun createDefaultVoiceEventListener(context: Context): VoiceEventListener {
        return object : VoiceEventListener {
            override fun onWakeup(isError: Boolean, score: String, direction: Float) {
                // The value logged is the inverse of isError, so true means success.
                Log.d(TAG, "onWakeup:${!isError}, score:$score")
            }
            
            override fun onTTSComplete(isError: Boolean) {
                Log.d(TAG, "onTTSComplete${!isError}")
            }

            override fun onSpeechRecognizeComplete(
                isError: Boolean,
                type: VoiceEventListener.ResultType,
                json: String
            ) {
                Log.d(TAG, "onSpeechRecognizeComplete:${!isError}, json:$json")
            }

            override fun onSpeech2TextComplete(isError: Boolean, json: String) {
                Log.d(TAG, "onSpeech2TextComplete:${!isError}, json:$json")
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
                Log.d(TAG, "onMixUnderstandComplete:${!isError}, json:$json")

                if (isError) {
                    // On a failed combined understanding result, a fixed message is spoken
                    // directly through robotAPI without the readiness check.
                    robotAPI?.startTTS("網路或訊飛不夠力")
                }
            }

            override fun onGrammarState(isError: Boolean, info: String) {
                Log.d(TAG, "onGrammarState:${!isError}, info:$info")
            }
            
            override fun onListenVolumeChanged(listenType: VoiceEventListener.ListenType, volume: Int) {}
            
            override fun onSpeakState(
                type: VoiceEventListener.SpeakType,
                state: VoiceEventListener.SpeakState
            ) {
                Log.d(TAG, "onSpeakState:$type, state:$state")
            }
        }
    }
}
