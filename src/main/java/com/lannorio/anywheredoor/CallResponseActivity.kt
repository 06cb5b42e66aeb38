/*
 * Shows an incoming-call screen for one contact and returns the user's accept or decline choice to
 * MqttBackgroundService as a response code. The companion's start packs the contact name, avatar
 * and id into extras, and onCreate reads them back with the same keys. onCreate briefly wakes the
 * display, records a page view, fills in the views and starts the default ringtone in a loop. A
 * text-to-speech message repeats every five seconds, but only once the ringtone is playing. The
 * ringtone and the speech loop share one stop path, which runs from either button and again from
 * onDestroy.
 */
package com.lannorio.anywheredoor

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.lannorio.anywheredoor.analytics.RybbitTracker

import kotlinx.coroutines.launch

class CallResponseActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "AWD:CallResponse"
        private const val EXTRA_CONTACT_NAME = "contact_name"
        private const val EXTRA_CONTACT_AVATAR = "contact_avatar"
        private const val EXTRA_CONTACT_ID = "contact_id"

        /**
         * 启动 CallResponseActivity 的便捷方法
         */
        fun start(context: Context, contactName: String, avatarRes: Int, contactId: Int = 0) {
            val intent = Intent(context, CallResponseActivity::class.java).apply {
                putExtra(EXTRA_CONTACT_NAME, contactName)
                putExtra(EXTRA_CONTACT_AVATAR, avatarRes)
                putExtra(EXTRA_CONTACT_ID, contactId)
            }
            context.startActivity(intent)
        }
    }

    /**
     * This lock is acquired with a timeout and never released explicitly, so it lapses by itself
     * after three seconds.
     */
    private lateinit var wakeLock: PowerManager.WakeLock

    private lateinit var ivContactAvatar: ImageView
    private lateinit var tvContactName: TextView
    private lateinit var btnAccept: ImageButton
    private lateinit var btnDecline: ImageButton

    private var contactName: String = ""
    private var avatarRes: Int = 0
    private var contactId: Int = 0
    private var mediaPlayer: MediaPlayer? = null  // 来电铃声播放器
    private val ttsHandler = Handler(Looper.getMainLooper())
    private var ttsRunnable: Runnable? = null
    /**
     * The runnable checks this flag, so a post that is already queued stops rescheduling itself
     * once stopTtsLoop clears it.
     */
    private var isTtsLooping = false
    // 埋点相关
    private var callStartTime: Long = 0
    private val tracker = RybbitTracker(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_response)

        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager

        // The screen-dim level combined with ACQUIRE_CAUSES_WAKEUP turns the screen on when the
        // call screen opens.
        @Suppress("DEPRECATION")
        wakeLock = powerManager.newWakeLock(
            PowerManager.SCREEN_DIM_WAKE_LOCK
                    or PowerManager.ACQUIRE_CAUSES_WAKEUP,
            "AWD:CallResponse"
        )

        wakeLock.acquire(3_000L)

        // Tracking runs as a coroutine tied to the activity's lifecycle, so it is cancelled when
        // the activity is destroyed.
        lifecycleScope.launch {
            tracker.trackPageView("/ringing", "来电")
        }
        // 获取联系人信息
        contactName = intent.getStringExtra(EXTRA_CONTACT_NAME) ?: "未知联系人"
        // With missing extras the screen still renders, using avatar_1 and contact id 0.
        avatarRes = intent.getIntExtra(EXTRA_CONTACT_AVATAR, R.drawable.avatar_1)
        contactId = intent.getIntExtra(EXTRA_CONTACT_ID, 0)

        Log.d(TAG, "CallResponseActivity started - contactName: $contactName, contactId: $contactId")

        // initViews must run before the other two calls, because both touch lateinit views that
        // would otherwise throw when read.
        initViews()
        setupClickListeners()
        updateContactInfo()

        // 记录通话开始时间
        callStartTime = System.currentTimeMillis()

        // 开始播放来电铃声
        playIncomingCallSound()
    }

    private fun initViews() {
        ivContactAvatar = findViewById(R.id.ivContactAvatar)
        tvContactName = findViewById(R.id.tvContactName)
        btnAccept = findViewById(R.id.btnAccept)
        btnDecline = findViewById(R.id.btnDecline)
    }

    private fun setupClickListeners() {
        // The sound stops before finish so the ringtone and speech end immediately. The later call
        // from onDestroy is harmless, because mediaPlayer is then null and the loop flag is
        // already off.
        btnAccept.setOnClickListener {
            lifecycleScope.launch {
                tracker.trackButtonClick("接听")
            }
            // 停止播放来电铃声
            stopIncomingCallSound()
            Toast.makeText(this, "接听来自 $contactName 的电话", Toast.LENGTH_SHORT).show()
            publishCallResponse(2) // accept
            finish()
        }

        btnDecline.setOnClickListener {
            lifecycleScope.launch {
                tracker.trackButtonClick("拒接")
            }
            // 停止播放来电铃声
            stopIncomingCallSound()
            Toast.makeText(this, "拒绝来自 $contactName 的电话", Toast.LENGTH_SHORT).show()
            publishCallResponse(3) // decline
            finish()
        }
    }

    /**
     * If startService throws, the error is only logged and the screen still closes, so no response
     * reaches the service.
     */
    private fun publishCallResponse(responseCode: Int) {
        try {
            // 通过Intent通知MQTT后台服务发布通话响应
            val intent = Intent(this, MqttBackgroundService::class.java).apply {
                action = "CALL_RESPONSE"
                putExtra("response_code", responseCode)
                putExtra("contact_id", contactId)
            }

            startService(intent)

            Log.d(TAG, "Sent call response to MqttBackgroundService: code=$responseCode, contactId=$contactId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send call response to service", e)
        }
    }

    private fun updateContactInfo() {
        tvContactName.text = contactName
        ivContactAvatar.setImageResource(avatarRes)
    }

    /**
     * 播放来电铃声
     */
    private fun playIncomingCallSound() {
        // Any failure in setDataSource or prepare lands in the catch, and in that case the speech
        // loop never starts.
        try {
            // 获取默认铃声
            val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

            if (ringtoneUri != null) {
                mediaPlayer = MediaPlayer().apply {
                    setDataSource(this@CallResponseActivity, ringtoneUri)
                    isLooping = true  // 循环播放
                    prepare()
                    start()
                }
                Log.d(TAG, "开始播放来电铃声")

                // 开始循环TTS播报
                startTtsLoop()
            } else {
                Log.w(TAG, "无法获取系统铃声")
            }
        } catch (e: Exception) {
            Log.e(TAG, "播放来电铃声失败", e)
        }
    }

    /**
     * 停止播放来电铃声
     */
    private fun stopIncomingCallSound() {
        try {
            // Nulling the player after release keeps the second call from onDestroy from releasing
            // it twice.
            mediaPlayer?.apply {
                if (isPlaying) {
                    stop()
                }
                release()
            }
            mediaPlayer = null
            Log.d(TAG, "停止播放来电铃声")
            // 停止循环TTS播报
            stopTtsLoop()
        } catch (e: Exception) {
            Log.e(TAG, "停止来电铃声失败", e)
        }
    }

    /**
     * 开始循环TTS播报
     */
    private fun startTtsLoop() {
        // This guard stops a second runnable from being posted alongside the first, which would
        // double the announcement rate.
        if (isTtsLooping) return
        isTtsLooping = true

        // The message is built once from the contact name and reused on every repeat.
        val ttsMessage = RobotConfig.getKnockMessage(contactName)

        ttsRunnable = object : Runnable {
            override fun run() {
                if (isTtsLooping) {
                    Log.d(TAG, "循环TTS播报: $ttsMessage")
                    RobotManager.playTTSSafely(ttsMessage, this@CallResponseActivity)
                    ttsHandler.postDelayed(this, 5_000L)  // 每5秒重复一次
                }
            }
        }
        // Calling run directly speaks the first announcement immediately, rather than after the
        // first five-second delay.
        ttsRunnable?.run()
    }

    /**
     * 停止循环TTS播报
     */
    private fun stopTtsLoop() {
        isTtsLooping = false
        // removeCallbacks drops the pending post. The cleared flag covers a run that is already in
        // progress.
        ttsRunnable?.let { ttsHandler.removeCallbacks(it) }
        ttsRunnable = null
        Log.d(TAG, "停止TTS循环播放")
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 禁止按返回键关闭，强制用户选择接听或拒绝
        // 不调用 super.onBackPressed()，阻止默认行为
    }

    override fun onDestroy() {
        super.onDestroy()

        // 确保停止播放铃声
        stopIncomingCallSound()
        // Called separately so the loop still stops if releasing the player throws before
        // stopIncomingCallSound reaches its own stopTtsLoop call.
        stopTtsLoop()

        Log.d(TAG, "CallResponseActivity已销毁")
    }
}
