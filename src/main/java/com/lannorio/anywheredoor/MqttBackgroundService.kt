/*
 * Runs a foreground Android service that keeps one MQTT connection open, turns incoming call
 * notifications into activity launches, and publishes device status and call replies. Startup goes
 * from onCreate through the DeviceManager.init callback to initMqttClient and then
 * connectAndStartStatusReport. That method connects, and 2 seconds later subscribes to the
 * device's notify topic and starts a status timer that reports every 30 seconds. Incoming messages
 * pass from the client callback to handleIncomingMessage and on to handleCallNotification, which
 * picks a screen from the JSON code and the stored contact's identity. Other components reply by
 * starting the service with an action, which onStartCommand turns into a publish on the report
 * topic; all delayed work shares one main-looper handler, and onDestroy clears it before
 * disconnecting.
 */
package com.lannorio.anywheredoor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log

import androidx.core.app.NotificationCompat

import cn.com.lornenex.devicemanager.DeviceManager
import cn.com.lornenex.mqtt.MqttClientHelper
import cn.com.lornenex.mqtt.MqttMessageCallback
import cn.com.lornenex.storage.PrefsManager

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.util.Timer
import java.util.TimerTask

class MqttBackgroundService : Service() {
    
    companion object {
        private const val TAG = "AWD:MqttBgService"
        private const val NOTIFICATION_ID = 1001

        private const val CHANNEL_ID = "mqtt_service_channel"
        /**
         * Interval between status reports in milliseconds; each new timer sends its first report
         * with no delay.
         */
        private const val STATUS_REPORT_INTERVAL = 30000L
    }
    
    /**
     * Assigned only inside the DeviceManager.init callback, so every other use either checks
     * ::mqttClient.isInitialized or sits inside a try block that catches the access error thrown
     * before then.
     */
    private lateinit var mqttClient: MqttClientHelper

    private val maxRetryCount = 10
    private val retryDelayMs = 5000L
    /**
     * Counts consecutive retries and sets the backoff delay; it returns to 0 once connect()
     * returns without throwing, or when the service is destroyed.
     */
    private var retryCount = 0

    /**
     * Time of the last attempt that reached connect(); any new attempt within 3000 ms of it
     * returns early.
     */
    private var lastConnectTime: Long = 0
    private var statusTimer: Timer? = null
    /**
     * Monitor for statusTimer, because start and stop run on the main thread while the timer body
     * runs on the Timer's own thread.
     */
    private val timerLock = Any()
    // Every delayed step (subscribe, retries, publish retries) goes through it; onDestroy drops them
    private val handler = Handler(Looper.getMainLooper())
    
    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "MqttBackgroundService onCreate")
        
        // 创建通知渠道
        createNotificationChannel()
        
        // 启动前台服务
        startForeground(NOTIFICATION_ID, createNotification())
        
        // 初始化DeviceManager
        
        DeviceManager.init(this) {
            // DeviceManager 初始化完成后再初始化 MQTT
            initMqttClient()
            connectAndStartStatusReport()
        }
    }

    /**
     * Set just before connect() and cleared by the 2-second follow-up or by a thrown exception;
     * while it is set, further connect attempts return at once.
     */
    private var isConnecting = false

    private fun initMqttClient() {
        mqttClient = MqttClientHelper(this)
        mqttClient.setMessageCallback(object : MqttMessageCallback {
            override fun onMessageReceived(topic: String, message: String) {
                Log.d(TAG, "收到MQTT消息 - Topic: $topic, Payload: $message")
                handleIncomingMessage(topic, message)
            }
        })
    }

    /**
     * The gates run in order: busy or too soon, already connected, then no network. Only the
     * network gate schedules a retry; the first two return without scheduling anything.
     */
    private fun connectAndStartStatusReport() {
        val currentTime = System.currentTimeMillis()
        
        // 防止频繁重连：如果正在连接或者距离上次连接时间太短，则跳过
        if (isConnecting || currentTime - lastConnectTime < 3000) {
            Log.w(TAG, "连接操作正在进行中或距离上次连接时间太短，跳过本次连接")
            return
        }

        // 检查客户端状态，如果已经连接则跳过
        if (::mqttClient.isInitialized && mqttClient.isConnected()) {
            Log.d(TAG, "MQTT客户端已连接，跳过连接操作")
            return
        }

        // 检查网络状态
        if (!isNetworkAvailable()) {
            Log.w(TAG, "网络不可用，延迟重试MQTT连接")
            retryMqttConnection()
            return
        }

        // 设置连接状态标志
        isConnecting = true
        lastConnectTime = currentTime

        try {
            Log.d(TAG, "网络可用，尝试连接MQTT服务器")
            // Only an exception thrown synchronously by connect() counts as a failure here; the
            // follow-up below is posted whether or not the connection is ready when it runs.
            mqttClient.connect()

            // 延迟后订阅主题并启动状态上报
            handler.postDelayed({
                subscribeToTopics()
                reportDeviceStatus()
                startStatusReporting()
                isConnecting = false // 连接完成，清除标志
            }, 2000)

            // 重置重试计数
            retryCount = 0

        } catch (e: Exception) {
            Log.e(TAG, "MQTT连接失败", e)
            isConnecting = false // 连接失败，清除标志
            // 重试连接
            retryMqttConnection()
        }
    }

    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities = connectivityManager.getNetworkCapabilities(network) ?: return false

        // Both capabilities are required, so a network that is up but has not passed the system's
        // connectivity validation counts as unavailable.
        return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    /**
     * Retries call back into connectAndStartStatusReport, so they pass through the same gates as
     * the first attempt.
     */
    private fun retryMqttConnection() {
        retryCount++
        val delay = retryDelayMs * (1 shl (retryCount - 1)).coerceAtMost(4) // 指数退避，最大20秒

        Log.d(TAG, "MQTT连接重试 第${retryCount}次，${delay/1000}秒后重试")

        handler.postDelayed({
            connectAndStartStatusReport()
        }, delay)
    }

    private fun subscribeToTopics() {
        try {
            val deviceId = PrefsManager.deviceId
            // The device id is read at subscribe time, so it must already be stored in
            // PrefsManager when the follow-up runs.
            val topic = "devices/${deviceId}/rooms/notify"
            mqttClient.subscribeToTopic(topic)
            Log.d(TAG, "订阅主题: $topic")
        } catch (e: Exception) {
            Log.e(TAG, "订阅主题失败", e)
        }
    }

    private fun handleIncomingMessage(topic: String, payload: String) {
        // This is a substring match, so any topic containing /rooms/notify is treated as a call
        // notification.
        if (topic.contains("/rooms/notify")) {
            Log.d(TAG, "收到呼叫通知: $payload")
            handleCallNotification(payload)
        } else {
            Log.d(TAG, "收到其他消息: $topic - $payload")
        }
    }
    
    private fun handleCallNotification(payload: String) {
        try {
            val gson = com.google.gson.Gson()
            // A payload that is not a JSON object throws here, which sends control to the outer
            // catch and its raw-payload fallback.
            val callData = gson.fromJson(payload, com.google.gson.JsonObject::class.java)

            // A missing code gives null, which matches none of the branches and ends in the
            // unknown-code log.
            val code = callData.get("code")?.asInt
            if (code == 1) {
                // 来访响应：code: 1
                val guestId = callData.getAsJsonObject("guest")?.get("id")?.asInt?.toUInt()

                if (guestId != null) {
                    // 通过guest_id查找联系人信息
                    val contact = findContactByGuestId(guestId)
                    if (contact != null) {
                        // Only these two identity values open a screen; any other identity is
                        // skipped without a log entry.
                        when (contact.identity) {
                            "访客" -> {
                                // 直接启动 CallResponseActivity 显示接听/挂断界面
                                val intent = Intent(this, CallResponseActivity::class.java).apply {
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    putExtra("contact_name", contact.name)
                                    putExtra("contact_avatar", contact.avatarRes)
                                    putExtra("contact_id", guestId.toInt())
                                }
                                startActivity(intent)
                                Log.d(TAG, "启动CallResponseActivity，来访人: ${contact.name}, ID: $guestId")
                            }
                            "家人" -> {
                                // 启动家人回家页面
                                val intent = Intent(this, FamilyHomeActivity::class.java).apply {
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                    putExtra("contact_name", contact.name)
                                    putExtra("contact_avatar", contact.avatarRes)
                                    putExtra("contact_id", guestId.toInt())
                                }
                                startActivity(intent)
                                Log.d(TAG, "启动FamilyHomeActivity，家人回家: ${contact.name}, ID: $guestId")
                            }
                        }
                    } else {
                        Log.e(TAG, "启动CallResponseActivity，未知来访者，ID: $guestId")
                    }
                } else {
                    Log.w(TAG, "无法获取来访人ID")
                }

            } else if(code == 4) {
                // 音视频通话参数：code: 4，根据联系人身份启动通话页面
                try {
                    // app_id, user_id and user_sig are required and room_id is optional. A missing
                    // required field throws into the inner catch, which only logs, so no screen
                    // opens and the raw-payload fallback is not used.
                    val trtcParams = callData.getAsJsonObject("trtc")
                    val appId = trtcParams.get("app_id").asInt
                    val userId = trtcParams.get("user_id").asString
                    val userSig = trtcParams.get("user_sig").asString
                    val roomId = trtcParams.get("room_id")?.asInt

                    val guestId = callData.getAsJsonObject("guest")?.get("id")?.asInt?.toUInt()
                    val contact = if(guestId != null) findContactByGuestId(guestId) else null

                    // The identity is null when the guest id is absent or not found in the stored
                    // contacts; no branch matches, so nothing is launched.
                    when (contact?.identity) {
                        "访客" -> {
                            // 直接启动 RobotControlActivity
                            val intent = Intent(this, RobotControlActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                                // 传递TRTC参数
                                putExtra("app_id", appId)
                                putExtra("user_id", userId)
                                putExtra("user_sig", userSig)
                                putExtra("room_id", roomId)

                                // 传递联系人信息
                                putExtra("contact_name", contact.name)
                                putExtra("contact_avatar", contact.avatarRes)
                                putExtra("contact_id", guestId?.toInt() ?: 0)
                            }

                            startActivity(intent)
                            Log.d(TAG, "启动RobotControlActivity，访客: ${contact.name} - appId: $appId, userId: $userId, roomId: $roomId")
                        }
                        "家人" -> {
                            // 启动家人音频通话页面
                            val intent = Intent(this, FamilyAudioCallActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

                                // 传递TRTC参数
                                putExtra("app_id", appId)
                                putExtra("user_id", userId)
                                putExtra("user_sig", userSig)
                                putExtra("room_id", roomId)

                                // 传递联系人信息
                                putExtra("contact_name", contact.name)
                                putExtra("contact_avatar", contact.avatarRes)
                                putExtra("contact_id", guestId?.toInt())
                            }

                            startActivity(intent)
                            Log.d(TAG, "启动FamilyAudioCallActivity，家人音频通话: ${contact.name}, ID: $guestId")
                        }

                    }


                } catch (e: Exception) {
                    Log.e(TAG, "解析TRTC参数失败: ${e.message}")
                }
            } else if(code == 8){
                // 取消呼叫：code: 8，跳转到ContactsActivity并清理其他页面
                Log.d(TAG, "收到服务端取消呼叫通知，code: $code")
                val intent = Intent(this, ContactsActivity::class.java).apply {
                    // CLEAR_TOP together with SINGLE_TOP reuses an existing ContactsActivity in
                    // the task and finishes the activities above it.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or 
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or 
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
                startActivity(intent)

            } else if (code == 7){
                // 呼叫成功：code: 7，进行中状态（预留）
                Log.d(TAG, "收到服务端通知，code: $code")
            } else {
                // 其他：预留
                Log.e(TAG, "收到未知呼叫通知，code: $code")
            }


        } catch (e: Exception) {
            // Reached for parse errors and for failures in the code 1 and code 8 branches; the
            // whole payload is handed to CallResponseActivity as call_data.
            Log.e(TAG, "处理呼叫通知失败", e)
            // 解析失败时直接启动CallResponseActivity并传递原始数据
            val intent = Intent(this, CallResponseActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                putExtra("call_data", payload)
            }
            startActivity(intent)
        }
    }
    
    /**
     * The full stored contacts JSON is parsed again on each lookup. An empty string or a parse
     * failure gives null, and for duplicate guest ids the first match in the list wins.
     */
    private fun findContactByGuestId(guestId: UInt): Contact? {
        return try {
            val json = PrefsManager.contactsData
            if (json.isNotEmpty()) {
                val gson = Gson()
                val type = object : TypeToken<List<Contact>>() {}.type
                val contacts = gson.fromJson<List<Contact>>(json, type)
                contacts.find { it.guestId == guestId }
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "查找来访人信息失败", e)
            null
        }
    }
    
    private fun startStatusReporting() {
        synchronized(timerLock) {
            // Monitors are reentrant, so calling stop while holding timerLock does not block; this
            // guarantees only one timer exists after each start.
            stopStatusReporting() // 先停止可能存在的Timer

            // A daemon timer thread does not keep the process alive on its own.
            statusTimer = Timer("StatusReportTimer", true).apply { // 设置为守护线程
                schedule(object : TimerTask() {
                    override fun run() {
                        // Runs on the Timer thread, not on the main looper.
                        reportDeviceStatus()
                    }
                }, 0, STATUS_REPORT_INTERVAL)
            }
            Log.d(TAG, "状态上报Timer已启动")
        }
    }

    private fun stopStatusReporting() {
        synchronized(timerLock) {
            statusTimer?.let { timer ->
                try {
                    timer.cancel()
                    timer.purge() // 清理已取消的任务
                    Log.d(TAG, "状态上报Timer已停止")
                } catch (e: Exception) {
                    Log.w(TAG, "停止状态上报Timer时出现异常", e)
                }
            }
            statusTimer = null
        }
    }

    private fun reportDeviceStatus() {
        try {
            val deviceId = PrefsManager.deviceId
            // The payload looks like
            // {"online":true,"version":"...","timestamp":...,"battery_level":90}, with keys in map
            // order.
            val topic = "devices/$deviceId/status"
            val batteryLevel = getBatteryLevel()

            val statusData = mapOf(
                "online" to true,
                "version" to BuildConfig.VERSION_NAME,
                "timestamp" to System.currentTimeMillis(),
                "battery_level" to batteryLevel
            )

            val payload = Gson().toJson(statusData)
            // Each report is a single publish with no resend; if a report fails, the next timer
            // tick is the next attempt.
            mqttClient.publishMessage(topic, payload, 0)

            Log.d(TAG, "上报设备状态: $payload")

        } catch (e: Exception) {
            Log.e(TAG, "上报设备状态失败", e)
        }
    }

    private fun getBatteryLevel(): Int {
        return try {
            // Passing a null receiver returns the last sticky ACTION_BATTERY_CHANGED intent
            // without registering anything.
            val batteryStatus = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
            val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
            // Example: a level of 45 on a scale of 50 gives 4500 / 50.0 = 90; if either extra is
            // missing, the result is -1.
            if (level != -1 && scale != -1) ((level * 100) / scale.toFloat()).toInt() else -1
        } catch (e: Exception) {
            Log.w(TAG, "获取电池电量失败", e)
            -1
        }
    }


    
    private fun createNotificationChannel() {
        // Notification channels exist only on API 26 and above, and the channel must be created
        // before startForeground posts its notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "MQTT服务"
            val description = "保持MQTT连接以接收呼叫消息"
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                this.description = description
                setShowBadge(false)
            }
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }
    
    /**
     * The notification is marked ongoing and low priority so that it stays while the service runs
     * without alerting the user.
     */
    private fun createNotification() = NotificationCompat.Builder(this, CHANNEL_ID)
        .setContentTitle("门铃服务运行中")
        .setContentText("正在监听呼叫消息")
        .setSmallIcon(R.mipmap.ic_launcher)
        .setOngoing(true)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .build()
    
    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Other components send replies here as actions; an intent with an unknown action, or with no
     * action, is ignored.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        intent?.let {
            when (it.action) {
                "CALL_RESPONSE" -> {
                    // Missing extras default to 0 for both the code and the contact id.
                    val responseCode = it.getIntExtra("response_code", 0)
                    val contactId: Int = it.getIntExtra("contact_id", 0)
                    publishCallResponseMessage(responseCode, contactId)
                }
                "STATUS_UPDATE" -> {
                    val responseCode = it.getIntExtra("response_code", 0)
                    publishStatusUpdateMessage(responseCode)
                }
            }
        }

        // When the service is recreated under START_STICKY, the intent may be null, which the
        // intent?.let above skips.
        return START_STICKY // 服务被杀死后自动重启
    }
    
    /**
     * While the client is uninitialized or disconnected, the same call is reposted every 3000 ms
     * with no limit; pending calls stop only when the client connects or onDestroy clears the
     * handler.
     */
    private fun publishCallResponseMessage(responseCode: Int, contactId: Int) {
        try {
            // Until DeviceManager has finished, mqttClient is uninitialized: the message waits too.
            if (!::mqttClient.isInitialized || !mqttClient.isConnected()) {
                Log.w(TAG, "MQTT客户端未连接，延迟发送呼叫响应消息")
                // 延迟重试
                handler.postDelayed({
                    publishCallResponseMessage(responseCode, contactId)
                }, 3000)
                return
            }
            
            val deviceId = PrefsManager.deviceId
            val topic = "devices/$deviceId/rooms/report"
            // Example payload: response code 2 for contact 15 becomes {"code":2,"guest_id":15}.
            val payload = mapOf(
                "code" to responseCode,
                "guest_id" to contactId
            )
            val jsonPayload = Gson().toJson(payload)
            
            Log.d(TAG, "Publishing call response: topic=$topic, payload=$jsonPayload")
            
            mqttClient.publishMessage(topic, jsonPayload)
            // 不立即关闭连接，保持MQTT持续连接
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to publish call response", e)
        }
    }
    
    /**
     * Uses the same deferral rule and report topic as the call response, but the payload carries
     * only the code.
     */
    private fun publishStatusUpdateMessage(responseCode: Int) {
        try {
            if (!::mqttClient.isInitialized || !mqttClient.isConnected()) {
                Log.w(TAG, "MQTT客户端未连接，延迟发送状态更新消息")
                // 延迟重试
                handler.postDelayed({
                    publishStatusUpdateMessage(responseCode)
                }, 3000)
                return
            }
            
            val deviceId = PrefsManager.deviceId
            val topic = "devices/$deviceId/rooms/report"
            val payload = mapOf("code" to responseCode)
            val jsonPayload = Gson().toJson(payload)
            
            Log.d(TAG, "Publishing status update: topic=$topic, payload=$jsonPayload")
            
            mqttClient.publishMessage(topic, jsonPayload)
            // 不立即关闭连接，保持MQTT持续连接
            
        } catch (e: Exception) {
            Log.e(TAG, "Failed to publish status update", e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(TAG, "MqttBackgroundService onDestroy")

        // Stopping the timer first prevents a report from running against a client that is being
        // disconnected; the subscribe, retries and publishes still posted are removed with it.
        handler.removeCallbacksAndMessages(null)
        stopStatusReporting()

        // 重置状态标志
        isConnecting = false
        // Resetting these fields means that if the instance is reused, its first connect attempt
        // is not blocked by leftover state.
        retryCount = 0

        try {
            if (::mqttClient.isInitialized) {
                // The client is disconnected only after the handler and the timer have been
                // cleared.
                mqttClient.disconnect()
            }
        } catch (e: Exception) {
            Log.e(TAG, "断开MQTT连接失败", e)
        }
    }
}
