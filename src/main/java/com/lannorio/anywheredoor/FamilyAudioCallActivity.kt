/*
 * Runs a single audio-only TRTC call. The app id, user, signature and room id all come from the
 * launching Intent. The listener drives the screen: entering the room reports to
 * MqttBackgroundService, and a custom command from the other side either hands the room to
 * RobotControlActivity or ends the call. hangUp leaves the room, reports the end and returns to
 * ContactsActivity. onDestroy leaves the room only when no switch to video happened, because
 * TRTCCloud is the shared instance that the video screen goes on using.
 */
package com.lannorio.anywheredoor

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import com.tencent.trtc.TRTCCloudListener

/**
 * A family member's call (MqttBackgroundService, code 4): an audio-only TRTC call. It reports 5
 * once in the room and 6 on hang-up, as RobotControlActivity does; the caller's START_VIDEO
 * switches the call to RobotControlActivity.
 */
class FamilyAudioCallActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "AWD:FamilyAudioCall"
        /**
         * Custom command id for both START_VIDEO and HANG_UP; messages with any other id are
         * ignored by the listener.
         */
        private const val CMD_ID_CALL = 4
        private const val START_VIDEO = "START_VIDEO"
        private const val HANG_UP = "HANG_UP"
    }

    private lateinit var mTRTCCloud: TRTCCloud
    private lateinit var tvCallStatus: TextView
    private var contactName = ""
    private var contactId = 0
    /**
     * Set before finish() in switchToVideo, so that onDestroy does not stop the audio or exit the
     * room the video screen has taken over.
     */
    private var switchedToVideo = false

    private val listener = object : TRTCCloudListener() {
        override fun onEnterRoom(result: Long) {
            // onEnterRoom gives a positive elapsed time on success and a negative error code on
            // failure; only success reports status 5.
            if (result > 0) {
                tvCallStatus.text = "通话中"
                reportToService("STATUS_UPDATE", 5)
            } else {
                tvCallStatus.text = "连接失败"
                Log.e(TAG, "进房失败，错误码: $result")
            }
        }

        override fun onRecvCustomCmdMsg(userId: String?, cmdId: Int, seq: Int, message: ByteArray?) {
            if (cmdId != CMD_ID_CALL || message == null) return
            // The payload is decoded as UTF-8 and must equal a command exactly; any other text is
            // dropped.
            when (String(message, Charsets.UTF_8)) {
                START_VIDEO -> switchToVideo()
                // The remote side has already hung up, so false keeps HANG_UP from being sent back
                // to it.
                HANG_UP -> hangUp(false)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_family_audio_call)

        // If these extras are missing, the name falls back to a default label and the id to 0, and
        // that id is what reportToService sends.
        contactName = intent.getStringExtra("contact_name") ?: "家人"
        contactId = intent.getIntExtra("contact_id", 0)
        findViewById<TextView>(R.id.tvContactName).text = contactName
        findViewById<ImageView>(R.id.ivContactAvatar)
            .setImageResource(intent.getIntExtra("contact_avatar", R.drawable.avatar_1))
        tvCallStatus = findViewById(R.id.tvCallStatus)
        tvCallStatus.text = "正在连接..."
        findViewById<Button>(R.id.btnHangUp).setOnClickListener { hangUp(true) }

        // The listener is added to the shared instance here and removed in onDestroy, so that a
        // finished screen stops receiving room events.
        mTRTCCloud = TRTCCloud.sharedInstance(applicationContext)
        mTRTCCloud.addListener(listener)
        val params = TRTCCloudDef.TRTCParams().apply {
            sdkAppId = intent.getIntExtra("app_id", 0)
            userId = intent.getStringExtra("user_id")
            userSig = intent.getStringExtra("user_sig")
            roomId = intent.getIntExtra("room_id", 0)
        }
        mTRTCCloud.enterRoom(params, TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL)
        mTRTCCloud.startLocalAudio(2)
    }

    /** The caller turned on video: RobotControlActivity takes over the room with the same parameters. */
    private fun switchToVideo() {
        switchedToVideo = true
        val video = Intent(this, RobotControlActivity::class.java).apply {
            // putExtras copies every extra of this screen's Intent, so RobotControlActivity gets
            // the same app_id, user_id, user_sig and room_id; from_audio_call marks where the call
            // came from.
            putExtras(intent)
            putExtra("from_audio_call", true)
        }
        startActivity(video)
        finish()
    }

    private fun hangUp(notifyRemote: Boolean) {
        if (notifyRemote) {
            // The HANG_UP command is sent reliable and ordered, so the other side receives it.
            mTRTCCloud.sendCustomCmdMsg(CMD_ID_CALL, HANG_UP.toByteArray(), true, true)
        }
        tvCallStatus.text = "通话已结束"
        mTRTCCloud.stopLocalAudio()
        mTRTCCloud.exitRoom()
        // The end of the call goes out with action CALL_RESPONSE, while entering the room goes out
        // as STATUS_UPDATE.
        reportToService("CALL_RESPONSE", 6)
        startActivity(Intent(this, ContactsActivity::class.java).apply {
            // If a ContactsActivity already exists in the task, it is reused and the screens above
            // it are cleared, instead of a new copy being stacked on top.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        })
        finish()
    }

    private fun reportToService(action: String, code: Int) {
        startService(Intent(this, MqttBackgroundService::class.java).apply {
            this.action = action
            putExtra("response_code", code)
            putExtra("contact_id", contactId)
        })
    }

    override fun onDestroy() {
        if (!switchedToVideo) {
            mTRTCCloud.stopLocalAudio()
            mTRTCCloud.exitRoom()
        }
        mTRTCCloud.removeListener(listener)
        super.onDestroy()
    }
}
