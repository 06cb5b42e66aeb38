/*
 * Runs a settings screen whose log upload button starts the main flow. That flow collects the
 * `.log` and `.txt` files under `filesDir/logs` plus a fresh logcat dump. It drops files whose
 * name, modification time and size key is already in the SharedPreferences history, truncates any
 * file over 30 MB and zips the rest within a 30 MB total. It then sends the zip with `BrunoxApi`
 * and, on success, adds the zipped files' keys to the history. File work runs on the IO dispatcher
 * and view updates on the main thread, with the button disabled until a result branch re-enables
 * it.
 */
package com.lannorio.anywheredoor

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import cn.com.lornenex.http.BrunoxApi
import cn.com.lornenex.storage.PrefsManager
import com.lannorio.anywheredoor.analytics.RybbitTracker
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "AWD_SETTINGS"
        /**
         * Key of a string set in the "settings" preferences, holding one
         * `name_lastModified_length` entry per uploaded file.
         */
        private const val LOG_UPLOAD_PREFS_KEY = "log_upload_history"
        private const val MAX_FILE_SIZE_MB = 30
        /**
         * 30 * 1024 * 1024 = 31,457,280 bytes, a `Long` because of the `L`. The same cap applies
         * to each single file (truncation) and to the whole zip.
         */
        private const val MAX_FILE_SIZE_BYTES = MAX_FILE_SIZE_MB * 1024 * 1024L
    }

    private lateinit var btnLogUpload: android.widget.Button
    private lateinit var btnUpgrade: android.widget.Button
    private lateinit var tvUploadStatus: TextView
    private val tracker = RybbitTracker(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        initViews()
        
        // 跟踪页面查看
        lifecycleScope.launch {
            tracker.trackPageView("/settings", "设置")
        }
    }

    private fun initViews() {
        btnLogUpload = findViewById(R.id.btnLogUpload)
        btnUpgrade = findViewById(R.id.btnUpgrade)
        tvUploadStatus = findViewById(R.id.tvUploadStatus)

        // 返回按钮 - 扩大点击区域
        val btnBack = findViewById<android.widget.Button>(R.id.btnBack)
        btnBack.setOnClickListener {
            lifecycleScope.launch {
                tracker.trackButtonClick("返回")
            }
            finish()
        }
        // `post` runs after layout, so `getHitRect` returns real bounds. Each side then grows by
        // 20 dp, so at density 2.0 that is 40 px. A parent holds one `TouchDelegate`, so this
        // replaces any delegate it already had.
        btnBack.post {
            val parent = btnBack.parent as android.view.View
            val touchArea = android.graphics.Rect()
            btnBack.getHitRect(touchArea)
            val extraSpace = (20 * resources.displayMetrics.density).toInt()
            touchArea.top -= extraSpace
            touchArea.bottom += extraSpace
            touchArea.left -= extraSpace
            touchArea.right += extraSpace
            parent.touchDelegate = android.view.TouchDelegate(touchArea, btnBack)
        }

        // 日志上传按钮
        btnLogUpload.setOnClickListener {
            lifecycleScope.launch {
                tracker.trackButtonClick("日志上传")
            }
            uploadLogs()
        }

        // 升级按钮
        btnUpgrade.setOnClickListener {
            lifecycleScope.launch {
                tracker.trackButtonClick("升级")
            }
            val intent = Intent(this, com.lannorio.anywheredoor.ota.OTAActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * 上传日志文件
     */
    private fun uploadLogs() {
        // Disabling the button keeps a second upload from starting while one is running. Every
        // branch below that reports a result sets it back to enabled.
        btnLogUpload.isEnabled = false
        tvUploadStatus.visibility = android.view.View.VISIBLE
        tvUploadStatus.text = "正在打包日志文件..."

        // Listing files, running logcat and zipping happen off the main thread. Each view change
        // switches back through `withContext(Dispatchers.Main)`.
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                // 1. 收集所有需要上传的日志文件
                val logFiles = collectLogFiles()
                if (logFiles.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        tvUploadStatus.text = "未找到日志文件"
                        btnLogUpload.isEnabled = true
                        android.widget.Toast.makeText(this@SettingsActivity, "未找到日志文件", android.widget.Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }

                // 2. 过滤出需要上传的新日志文件
                val newLogFiles = filterNewLogFiles(logFiles)
                if (newLogFiles.isEmpty()) {
                    withContext(Dispatchers.Main) {
                        tvUploadStatus.text = "没有新的日志需要上传"
                        btnLogUpload.isEnabled = true
                        android.widget.Toast.makeText(this@SettingsActivity, "没有新的日志需要上传", android.widget.Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }

                withContext(Dispatchers.Main) {
                    tvUploadStatus.text = "找到 ${newLogFiles.size} 个新日志文件，正在打包..."
                }

                // 3. 创建ZIP文件
                val zipFile = createLogZipFile(newLogFiles)
                if (zipFile == null) {
                    withContext(Dispatchers.Main) {
                        tvUploadStatus.text = "日志打包失败"
                        btnLogUpload.isEnabled = true
                        android.widget.Toast.makeText(this@SettingsActivity, "日志打包失败", android.widget.Toast.LENGTH_SHORT).show()
                    }
                    return@launch
                }

                withContext(Dispatchers.Main) {
                    tvUploadStatus.text = "正在上传日志文件..."
                }

                // 4. 上传ZIP文件
                BrunoxApi.postApiDeviceV1LogUpload(
                    zipFile,
                    onOk = { response ->
                        // 记录已上传的日志文件: only those the zip holds, so a file left out goes next time
                        val zipped = ZipFile(zipFile).use { zip -> zip.entries().toList().map { it.name } }
                        recordUploadedLogs(newLogFiles.filter { it.name in zipped || "truncated_${it.name}" in zipped })
                        // 清理临时ZIP文件
                        zipFile.delete()
                        lifecycleScope.launch {
                            // `lifecycleScope` launches on the main dispatcher by default, so this
                            // block touches views on the main thread whichever thread calls
                            // `onOk`.
                            tvUploadStatus.text = "日志上传成功"
                            btnLogUpload.isEnabled = true
                            android.widget.Toast.makeText(this@SettingsActivity, "日志上传成功", android.widget.Toast.LENGTH_SHORT).show()
                        }
                    },
                    onFail = { error ->
                        lifecycleScope.launch {
                            // History is left unchanged on failure, so the same files count as new
                            // on the next attempt.
                            tvUploadStatus.text = "日志上传失败: $error"
                            btnLogUpload.isEnabled = true
                            android.widget.Toast.makeText(this@SettingsActivity, "日志上传失败: $error", android.widget.Toast.LENGTH_SHORT).show()
                            
                            // 清理临时ZIP文件
                            zipFile.delete()
                        }
                    }
                )

            } catch (e: Exception) {
                // This catches anything thrown while collecting, filtering, zipping or starting
                // the upload. It restores the button the same way the other branches do.
                Log.e(TAG, "日志上传过程中发生异常", e)
                withContext(Dispatchers.Main) {
                    tvUploadStatus.text = "日志上传异常: ${e.message}"
                    btnLogUpload.isEnabled = true
                    android.widget.Toast.makeText(this@SettingsActivity, "日志上传异常", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 收集日志文件
     */
    private fun collectLogFiles(): List<File> {
        // Per-file and per-step failures are logged, not rethrown. The caller gets whatever was
        // collected before the error, possibly an empty list.
        val logFiles = mutableListOf<File>()
        
        try {
            // An earlier run's logcat dump is not kept: each run takes a new one
            cacheDir.listFiles { f -> f.name.startsWith("logcat_") }?.forEach { it.delete() }
            // 收集应用内部存储的日志文件
            val logDir = File(filesDir, "logs")
            if (logDir.exists() && logDir.isDirectory) {
                logDir.listFiles()?.forEach { file ->
                    if (file.isFile && (file.name.endsWith(".log") || file.name.endsWith(".txt"))) {
                        logFiles.add(file)
                    }
                }
            }
            
            // 收集系统日志
            try {
                // `-d` dumps the current log buffer and exits, and `-v time` adds timestamps to
                // each line. The dump file name carries the current millis, so its history key
                // differs every run and it always passes the new-file filter.
                val process = Runtime.getRuntime().exec("logcat -d -v time")
                val logcatFile = File(cacheDir, "logcat_${System.currentTimeMillis()}.log")
                process.inputStream.use { input ->
                    FileOutputStream(logcatFile).use { output ->
                        input.copyTo(output)
                    }
                }
                // An empty dump is left out, so it never produces an empty zip entry.
                if (logcatFile.length() > 0) {
                    logFiles.add(logcatFile)
                }
            } catch (e: Exception) {
                Log.w(TAG, "无法获取logcat日志", e)
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "收集日志文件失败", e)
        }
        
        return logFiles
    }

    /**
     * 过滤出需要上传的新日志文件
     */
    private fun filterNewLogFiles(allLogFiles: List<File>): List<File> {
        // The key mixes name, modification time and length. A log that grows, for example
        // `app.log` going from 1000 to 1500 bytes, gets a new key and is uploaded again in full.
        val uploadHistory = getUploadHistory()
        return allLogFiles.filter { file ->
            val fileKey = "${file.name}_${file.lastModified()}_${file.length()}"
            !uploadHistory.contains(fileKey)
        }
    }

    /**
     * 获取已上传的日志文件历史
     */
    private fun getUploadHistory(): Set<String> {
        val prefs = getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)
        // Falls back to an empty set if the stored value is missing or null.
        return prefs.getStringSet(LOG_UPLOAD_PREFS_KEY, emptySet()) ?: emptySet()
    }

    /**
     * 记录已上传的日志文件
     */
    private fun recordUploadedLogs(uploadedFiles: List<File>) {
        val prefs = getSharedPreferences("settings", android.content.Context.MODE_PRIVATE)
        // Reads the stored set again and merges into a mutable copy, so earlier keys are kept.
        // `apply` writes to disk asynchronously.
        val currentHistory = getUploadHistory().toMutableSet()
        
        uploadedFiles.forEach { file ->
            val fileKey = "${file.name}_${file.lastModified()}_${file.length()}"
            currentHistory.add(fileKey)
        }
        
        prefs.edit().putStringSet(LOG_UPLOAD_PREFS_KEY, currentHistory).apply()
    }

    /**
     * 创建日志ZIP文件
     */
    private fun createLogZipFile(logFiles: List<File>): File? {
        return try {
            // Produces 14 digits split by an underscore, year to second. With the device id, this
            // makes each zip name distinct per second.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
            val deviceId = PrefsManager.deviceId
            
            // 检查并处理大文件
            val processedFiles = processLargeFiles(logFiles)
            
            val zipFile = File(cacheDir, "logs_${deviceId}_${timestamp}.zip")
            
            ZipOutputStream(FileOutputStream(zipFile)).use { zipOut ->
                var currentZipSize = 0L
                
                // Files are added greedily in list order using uncompressed lengths. For 20, 15
                // and 5 MB files, the first is added, the second is skipped (35 > 30) and the
                // third is added (25). Skipped files stay out of the zip and so are never
                // recorded.
                processedFiles.forEach { file ->
                    // 检查是否会导致zip文件超过限制
                    if (currentZipSize + file.length() > MAX_FILE_SIZE_BYTES) {
                        Log.w(TAG, "跳过文件 ${file.name}，会导致zip文件超过${MAX_FILE_SIZE_MB}MB限制")
                        return@forEach
                    }
                    
                    try {
                        file.inputStream().use { input ->
                            val entry = ZipEntry(file.name)
                            // The entry name is the bare file name. A repeated name makes
                            // `putNextEntry` throw, and the per-file catch below then skips that
                            // file.
                            zipOut.putNextEntry(entry)
                            input.copyTo(zipOut)
                            zipOut.closeEntry()
                        }
                        // The running total grows only after a successful write, so a failed file
                        // does not use up space.
                        currentZipSize += file.length()
                        Log.d(TAG, "添加文件到zip: ${file.name}, 大小: ${String.format("%.2f", file.length() / 1024.0)}KB")
                    } catch (e: Exception) {
                        Log.w(TAG, "添加文件到zip失败: ${file.name}", e)
                    }
                }
            }
            
            val finalSize = zipFile.length()
            val finalSizeMB = finalSize / 1024.0 / 1024.0
            Log.i(TAG, "生成的zip文件大小: ${String.format("%.2f", finalSizeMB)}MB (${finalSize} bytes)")
            
            // 验证最终zip文件大小
            if (finalSize > MAX_FILE_SIZE_BYTES) {
                Log.e(TAG, "生成的zip文件超过${MAX_FILE_SIZE_MB}MB限制")
                zipFile.delete()
                return null
            }
            
            zipFile
        } catch (e: IOException) {
            Log.e(TAG, "创建zip文件失败", e)
            null
        }
    }

    /**
     * 处理大文件，如果文件超过限制则进行截断
     */
    private fun processLargeFiles(logFiles: List<File>): List<File> {
        // A file over the cap is replaced by its truncated copy, and the original is left
        // untouched. If truncation fails, the file is dropped, so it is neither zipped nor
        // recorded.
        val processedFiles = mutableListOf<File>()
        
        logFiles.forEach { file ->
            if (file.length() > MAX_FILE_SIZE_BYTES) {
                Log.w(TAG, "文件 ${file.name} 大小为 ${file.length() / 1024 / 1024}MB，超过${MAX_FILE_SIZE_MB}MB限制，将被截断")
                val truncatedFile = createTruncatedFile(file)
                if (truncatedFile != null) {
                    val originalSizeMB = file.length() / 1024.0 / 1024.0
                    val truncatedSizeMB = truncatedFile.length() / 1024.0 / 1024.0
                    Log.i(TAG, "文件截断完成: ${file.name}, 原始大小: ${String.format("%.2f", originalSizeMB)}MB -> 截断后: ${String.format("%.2f", truncatedSizeMB)}MB")
                    processedFiles.add(truncatedFile)
                }
            } else {
                processedFiles.add(file)
            }
        }
        
        return processedFiles
    }

    /**
     * 创建截断的文件（只保留文件开头不超过限制大小的内容）
     */
    private fun createTruncatedFile(originalFile: File): File? {
        return try {
            // Written to `cacheDir` as `truncated_<name>` and overwritten on each run. This is the
            // entry name that `onOk` also accepts when deciding which originals to record.
            val truncatedFile = File(cacheDir, "truncated_${originalFile.name}")
            
            originalFile.inputStream().use { input ->
                truncatedFile.outputStream().use { output ->
                    // 从文件开头复制，直到达到大小限制
                    val buffer = ByteArray(8192)
                    var totalBytesRead = 0L
                    var bytesRead: Int
                    
                    // Copies in 8192-byte reads until the next chunk would pass the cap. For
                    // example, after 31,457,000 bytes a 500-byte read gets only 280 bytes written,
                    // ending at exactly 31,457,280.
                    while (input.read(buffer).also { bytesRead = it } != -1) {
                        if (totalBytesRead + bytesRead <= MAX_FILE_SIZE_BYTES) {
                            output.write(buffer, 0, bytesRead)
                            totalBytesRead += bytesRead
                        } else {
                            // 写入剩余部分
                            val remainingBytes = (MAX_FILE_SIZE_BYTES - totalBytesRead).toInt()
                            // This is zero when the bytes written already equal the cap, and the
                            // loop then stops without writing.
                            if (remainingBytes > 0) {
                                output.write(buffer, 0, remainingBytes)
                            }
                            break
                        }
                    }
                }
            }
            
            truncatedFile
        } catch (e: Exception) {
            Log.e(TAG, "创建截断文件失败: ${originalFile.name}", e)
            null
        }
    }
}
