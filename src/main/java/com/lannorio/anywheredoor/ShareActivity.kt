/*
 * Shows the share screen for a room. It reads a contact name, room id and password from the
 * launching Intent, builds a link from a base URL chosen by the build environment, and draws that
 * link as a QR code bitmap. start() packs the three extras, and onCreate reads them back into
 * fields before any view work, because generateQRCode and updateContactInfo both read those
 * fields. Views are bound in initViews before the listener, QR and text steps run.
 */
package com.lannorio.anywheredoor

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.TouchDelegate
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import cn.com.lornenex.storage.PrefsManager

import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.lannorio.anywheredoor.analytics.RybbitTracker

import kotlinx.coroutines.launch

class ShareActivity : AppCompatActivity() {
    
    private lateinit var btnBack: Button
    private lateinit var ivQRCode: ImageView
    private lateinit var tvContactName: TextView
    private lateinit var tvInviteTitle: TextView
    private lateinit var shareInstruction: TextView
    
    /**
     * Set once in onCreate from the Intent. A missing contact name becomes a placeholder label,
     * and a missing room id or password becomes an empty string.
     */
    private var contactName: String = ""
    private var roomId: String = ""
    private var password: String = ""

    val tracker = RybbitTracker(this)
    
    companion object {
        private const val EXTRA_CONTACT_NAME = "contact_name"
        private const val EXTRA_ROOM_ID = "room_id"
        private const val EXTRA_PASSWORD = "password"
        
        // With the empty defaults, the screen shows bare labels and the QR link carries empty
        // values, as in "room=&pwd=".
        fun start(context: Context, contactName: String, roomId: String = "", password: String = "") {
            val intent = Intent(context, ShareActivity::class.java)
            intent.putExtra(EXTRA_CONTACT_NAME, contactName)
            intent.putExtra(EXTRA_ROOM_ID, roomId)
            intent.putExtra(EXTRA_PASSWORD, password)
            context.startActivity(intent)
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        lifecycleScope.launch { tracker.trackPageView("/share", "分享页面") }
        
        // 初始化PrefsManager
        PrefsManager.init(this)
        
        // 获取传递的参数
        contactName = intent.getStringExtra(EXTRA_CONTACT_NAME) ?: "未知联系人"
        roomId = intent.getStringExtra(EXTRA_ROOM_ID) ?: ""
        password = intent.getStringExtra(EXTRA_PASSWORD) ?: ""
        
        // 添加调试日志
        Log.d("AWD_SHARE", "接收到的参数 - contactName: $contactName, roomId: $roomId, password: ***")
        
        // The lateinit views must be assigned before the next three calls use them, or those calls
        // throw UninitializedPropertyAccessException.
        initViews()
        setupClickListeners()
        generateQRCode()
        updateContactInfo()
    }
    
    private fun initViews() {
        btnBack = findViewById(R.id.btnBack)
        ivQRCode = findViewById(R.id.ivQRCode)
        tvContactName = findViewById(R.id.tvContactName)
        tvInviteTitle = findViewById(R.id.tvInviteTitle)
        shareInstruction = findViewById(R.id.shareInstruction)
    }
    
    private fun setupClickListeners() {
        btnBack.setOnClickListener {
            lifecycleScope.launch { tracker.trackButtonClick("返回") }
            finish()
        }

        // 扩展返回按钮的点击区域
        btnBack.post {
            val parent = btnBack.parent as View
            val rect = Rect()
            btnBack.getHitRect(rect)
            val extraPx = (20 * resources.displayMetrics.density).toInt()
            rect.top -= extraPx
            rect.bottom += extraPx
            rect.left -= extraPx
            rect.right += extraPx
            parent.touchDelegate = TouchDelegate(rect, btnBack)
        }
    }
    
    private fun generateQRCode() {
        try {
            // 根据环境确定基础URL
            val environment = BuildConfig.AWD_ENVIRONMENT
            var baseUrl = getString(R.string.visit_prod_base_url)
            // Any environment value other than "stage" keeps the production URL.
            if (environment == "stage") {
                baseUrl = getString(R.string.visit_stage_base_url)
            }
            
            // 动态设置访问说明文本
            shareInstruction.text = getString(R.string.share_instruction, baseUrl)
            
            // 生成二维码内容，包含房间号和密码的 query 参数
            val qrContent = "$baseUrl/#/?room=${Uri.encode(roomId)}&pwd=${Uri.encode(password)}"
            
            // 添加调试日志
            Log.d("AWD_SHARE", "生成二维码内容: $baseUrl/#/?room=$roomId&pwd=***")
            
            // 生成二维码
            val writer = QRCodeWriter()
            // 300x300 is the requested size. The matrix's own width and height are read back below
            // rather than assumed.
            val bitMatrix: BitMatrix = writer.encode(qrContent, BarcodeFormat.QR_CODE, 300, 300)
            val width = bitMatrix.width
            val height = bitMatrix.height
            // RGB_565 has no alpha channel and uses half the memory of ARGB_8888, which is enough
            // for pure black and white pixels.
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
            
            for (x in 0 until width) {
                for (y in 0 until height) {
                    bitmap.setPixel(x, y, if (bitMatrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                }
            }
            
            ivQRCode.setImageBitmap(bitmap)
            
        } catch (e: WriterException) {
            e.printStackTrace()
            // 如果生成失败，显示灰色背景
            ivQRCode.setBackgroundColor(android.graphics.Color.LTGRAY)
        }
    }
    
    private fun updateContactInfo() {
        // The contact name, or its placeholder, is placed inside a fixed Chinese invite sentence.
        tvInviteTitle.text = "快邀请${contactName}与你联系吧～"
        
        // 更新房间信息
        val tvRoomNumber = findViewById<TextView>(R.id.tvRoomNumber)
        val tvAccessPassword = findViewById<TextView>(R.id.tvAccessPassword)
        
        // Shows the raw room id and password rather than the encoded forms used in the QR link.
        tvRoomNumber.text = "房间号：$roomId"
        tvAccessPassword.text = "访问密码：$password"
    }
}
