/*
 * Opens straight into an update check. Every outcome except a running download returns the screen
 * to idle: check enabled, progress and cancel hidden. checkAndDownloadUpdate is a suspend call run
 * in lifecycleScope, so its string result is handled only while the activity exists. Progress and
 * errors during a download arrive through the listener that is registered before the first check.
 */
package com.lannorio.anywheredoor.ota

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lannorio.anywheredoor.R
import kotlinx.coroutines.launch

/**
 * The upgrade screen (Settings -> 升级): checks the server for an update through SimpleOTAManager,
 * shows the download's progress and lets it be cancelled; SimpleOTAManager installs it when done.
 */
class OTAActivity : AppCompatActivity() {

    private lateinit var otaManager: SimpleOTAManager
    private lateinit var btnCheckUpdate: Button
    private lateinit var btnCancelDownload: Button
    private lateinit var progressBar: ProgressBar
    private lateinit var tvStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ota)
        btnCheckUpdate = findViewById(R.id.btnCheckUpdate)
        btnCancelDownload = findViewById(R.id.btnCancelDownload)
        progressBar = findViewById(R.id.progressBar)
        tvStatus = findViewById(R.id.tvStatus)
        findViewById<Button>(R.id.btnBack).setOnClickListener { finish() }

        otaManager = SimpleOTAManager(this)
        otaManager.setDownloadProgressListener(object : SimpleOTAManager.DownloadProgressListener {
            override fun onProgressUpdate(progress: Int, downloadedBytes: Long, totalBytes: Long) {
                // The percentage drives the progress bar directly; the byte counts are not used.
                progressBar.progress = progress
                tvStatus.text = "正在下载更新: $progress%"
            }

            override fun onDownloadError(errorMessage: String) {
                showIdle("下载失败: $errorMessage")
            }
        })
        btnCheckUpdate.setOnClickListener { checkUpdate() }
        btnCancelDownload.setOnClickListener {
            otaManager.cancelDownload()
            showIdle("已取消下载")
        }
        showIdle("")
        checkUpdate()
    }

    private fun checkUpdate() {
        // Disabled so that a second check cannot start while one is running; showIdle enables it
        // again.
        btnCheckUpdate.isEnabled = false
        tvStatus.text = "正在检查更新..."
        lifecycleScope.launch {
            val result = otaManager.checkAndDownloadUpdate()
            when {
                // "downloading" is the only result that leaves the screen busy; the progress bar
                // and the cancel button stay shown until an error or a cancel calls showIdle.
                result == "downloading" -> {
                    tvStatus.text = "正在下载更新..."
                    progressBar.visibility = View.VISIBLE
                    btnCancelDownload.visibility = View.VISIBLE
                }
                result == "installing" -> showIdle("正在安装更新...")
                result == "no_update" -> showIdle("已是最新版本")
                // For example, "error:timeout" is shown as "timeout"; any unknown result is shown
                // as it is.
                result.startsWith("error:") -> showIdle(result.removePrefix("error:"))
                else -> showIdle(result)
            }
        }
    }

    private fun showIdle(status: String) {
        tvStatus.text = status
        progressBar.visibility = View.GONE
        btnCancelDownload.visibility = View.GONE
        btnCheckUpdate.isEnabled = true
    }

    override fun onDestroy() {
        // Cleanup runs on every destroy, including while a download is still running.
        otaManager.cleanup()
        super.onDestroy()
    }
}
