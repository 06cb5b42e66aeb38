/*
 * Checks a server for a newer build, then either installs an APK already sitting in public
 * Downloads or fetches one through DownloadManager and opens the system installer when the
 * completion broadcast arrives. checkAndDownloadUpdate is the entry point: it waits for the server
 * callback, compares version codes with the installed package, checks the local archive, and only
 * then enqueues a download. The download id, the isDownloading flag and the receiver-registered
 * flag are shared by the enqueue path, the completion receiver, the main-thread progress poller,
 * cancelDownload and cleanup. Progress reaches the listener from a 500 ms polling loop and once
 * more on completion or failure.
 */
package com.lannorio.anywheredoor.ota

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.FileProvider
import cn.com.lornenex.http.BrunoxApi
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 简易版OTA管理器 - 使用标准的DownloadManager实现
 * 自动检查更新、下载并安装（如果版本更新或本地文件不存在）
 */
class SimpleOTAManager(private val context: Context) {
    companion object {
        private const val TAG = "AWD_OTA"
        /**
         * The local version check, the pre-download delete, the DownloadManager destination and
         * the installer all build the same File from this one name under public Downloads.
         */
        private const val APK_FILE_NAME = "anywheredoor_update.apk"
    }

    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * -1 means nothing is enqueued; getDownloadProgress, cancelDownload and the poller treat it as
     * idle.
     */
    private var downloadId = -1L
    /**
     * Blocks a second enqueue. It is set only after enqueue returns and is cleared by the
     * receiver, cancelDownload, cleanup or a failed enqueue.
     */
    private var isDownloading = false
    /**
     * These five fields are written only by the server success callback, so until a check succeeds
     * getUpdateInfo reports empty strings, "0" and "false".
     */
    private var latestVersion = ""
    private var latestVersionCode = 0
    private var forceUpdate = false
    private var downloadUrl = ""
    private var releaseNotes = ""

    // 进度更新相关
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Kept so stopProgressUpdates can remove exactly this chain from the handler.
     */
    private var progressRunnable: Runnable? = null
    private var downloadProgressListener: DownloadProgressListener? = null
    /**
     * Keeps downloadReceiver from being registered twice and lets cleanup unregister only when
     * registration is live.
     */
    private var isReceiverRegistered = false

    /**
     * 下载进度监听器接口
     */
    interface DownloadProgressListener {
        /**
         * progress is a whole percentage from 0 to 100. Completion sends 100 with the total size
         * in both byte arguments; failure and cancel send 0, 0, 0.
         */
        fun onProgressUpdate(progress: Int, downloadedBytes: Long, totalBytes: Long)
        fun onDownloadError(errorMessage: String)
    }

    /**
     * 检查并处理更新
     * @return 状态字符串：downloading, installing, no_update 或以 "error:" 开头的错误信息
     */
    suspend fun checkAndDownloadUpdate(): String {
        try {
            Log.d(TAG, "开始检查更新...")

            // 1. 如果已经有下载任务在执行，直接返回
            if (isDownloading) {
                Log.d(TAG, "已有下载任务在进行中")
                return "downloading"
            }

            // 2. 从服务器获取最新版本信息
            val serverCheckResult = checkServerUpdate()
            // Only the literal "error" becomes the network message. Any other value that is not
            // "has_update", in practice "no_update", is returned unchanged.
            if (serverCheckResult == "error") {
                // 网络请求失败，返回错误信息
                return "error:无法连接到更新服务器，请检查网络连接"
            }
            if (serverCheckResult != "has_update") {
                // 服务器返回无更新
                return serverCheckResult
            }

            // 验证下载URL是否有效
            if (downloadUrl.isBlank()) {
                // This comes before the local file check, so a blank URL fails even when a
                // matching APK is already on disk.
                return "error:更新包下载地址无效"
            }

            // 3. 检查本地APK版本是否与服务器版本一致
            val isLocalApkMatched = isLocalApkVersionMatched()
            // A matching archive skips the download. A mismatched one has already been deleted
            // inside isLocalApkVersionMatched.
            if (isLocalApkMatched) {
                // 本地APK版本与服务器版本一致，可以直接安装
                Log.d(TAG, "发现本地更新文件且版本一致，直接安装")
                // "installing" only means the installer screen was started, not that installation
                // finished.
                return if (installUpdate()) "installing" else "error:启动安装失败"
            }

            // 4. 下载更新
            val downloadStarted = downloadUpdate()
            if (downloadStarted) {
                return "downloading"
            } else {
                return "error:启动下载失败，请检查存储权限和网络连接"
            }
        } catch (e: Exception) {
            val errorMsg = "检查更新失败: ${e.message}"
            Log.e(TAG, errorMsg)
            // Every failure is folded into a string with the "error:" prefix, so callers only need
            // to test that prefix.
            return "error:$errorMsg"
        }
    }

    /**
     * 从服务器获取更新信息并判断是否需要更新
     * @return 更新状态字符串：has_update, no_update, error
     */
    private suspend fun checkServerUpdate(): String {
        // BrunoxApi reports through callbacks, so the IO coroutine polls isCompleted every 100 ms.
        // The loop ends only when a callback sets the flag or the coroutine is cancelled, since
        // delay is cancellable.
        return withContext(Dispatchers.IO) {
            // Starts as "error", so an exception thrown by the call itself still yields "error".
            var result = "error"
            var isCompleted = false

            try {
                // Each callback sets result before isCompleted, so the wait loop reads a final
                // value once it exits.
                BrunoxApi.getApiDeviceV1Update(
                    onOk = { response ->
                        // 保存更新信息
                        this@SimpleOTAManager.latestVersion = response.latestVersion
                        this@SimpleOTAManager.latestVersionCode = response.latestVersionCode
                        this@SimpleOTAManager.forceUpdate = response.forceUpdate
                        this@SimpleOTAManager.downloadUrl = response.downloadUrl
                        this@SimpleOTAManager.releaseNotes = response.releaseNotes

                        Log.d(TAG, "获取更新信息成功: 最新版本=$latestVersion, 版本号=$latestVersionCode, 强制更新=$forceUpdate")

                        // 判断是否需要更新
                        result = if (needUpdate()) "has_update" else "no_update"
                        isCompleted = true
                    },
                    onFail = { errorMsg ->
                        Log.e(TAG, "获取更新信息失败: $errorMsg")
                        result = "error"
                        isCompleted = true
                    }
                )

                // 等待回调完成
                while (!isCompleted) {
                    delay(100)
                }

                result
            } catch (e: Exception) {
                val errorMsg = "网络请求异常: ${e.message}"
                Log.e(TAG, errorMsg, e)
                "error"
            }
        }
    }

    /**
     * 判断是否需要更新
     */
    private fun needUpdate(): Boolean {
        // Compares integer version codes only; version names are just logged. Example: server 12,
        // installed 11 gives true; 12 against 12 gives false. Any exception while reading package
        // info counts as no update.
        try {
            // 获取当前应用版本信息
            val currentPackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            val currentVersionName = currentPackageInfo.versionName
            val currentVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the long code is narrowed to Int so both branches compare the same
                // type as latestVersionCode.
                currentPackageInfo.longVersionCode.toInt()
            } else {
                currentPackageInfo.versionCode
            }

            Log.d(TAG, "当前版本: $currentVersionName ($currentVersionCode), 服务器版本: $latestVersion ($latestVersionCode)")

            // 比较版本号
            return latestVersionCode > currentVersionCode
        } catch (e: Exception) {
            Log.e(TAG, "获取应用版本信息失败: ${e.message}")
            return false
        }
    }

    /**
     * 检查主要的安卓更新文件是否存在
     */
    private fun isUpdateFileExists(): Boolean {
        // An existing but empty file counts as absent here, the same rule isLocalApkVersionMatched
        // and installUpdate use.
        val file = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            APK_FILE_NAME
        )
        return file.exists() && file.length() > 0
    }

    /**
     * 检查本地APK文件的版本是否与服务器版本一致
     * @return 是否一致
     */
    private fun isLocalApkVersionMatched(): Boolean {
        val file = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            APK_FILE_NAME
        )

        // A zero-length file, for example from a download that never wrote data, is treated as
        // missing.
        if (!file.exists() || file.length() == 0L) {
            Log.d(TAG, "本地APK文件不存在或文件为空")
            return false
        }

        try {
            // 获取本地APK的包信息
            val packageManager = context.packageManager
            // Reads the manifest of an uninstalled archive. It returns null when the file is not a
            // parseable package.
            val packageInfo: PackageInfo? = packageManager.getPackageArchiveInfo(file.absolutePath, 0)

            if (packageInfo == null) {
                Log.e(TAG, "无法解析本地APK文件的包信息")
                return false
            }

            // 获取本地APK的版本号
            val localVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo.longVersionCode.toInt()
            } else {
                packageInfo.versionCode
            }
            val localVersionName = packageInfo.versionName ?: ""

            Log.d(TAG, "本地APK版本: $localVersionName ($localVersionCode), 服务器版本: $latestVersion ($latestVersionCode)")

            // 比较包名和版本号: an archive of another app is not this app's update
            val isMatched = packageInfo.packageName == context.packageName && localVersionCode == latestVersionCode
            // Any mismatch, including a different package name, deletes the file so the following
            // download starts fresh. Example: local code 11 against server 12 deletes it and
            // returns false.
            if (isMatched) {
                Log.d(TAG, "本地APK版本与服务器版本一致，可以直接安装")
            } else {
                Log.d(TAG, "本地APK版本与服务器版本不一致，需要重新下载")
                // 删除版本不匹配的本地文件
                if (file.delete()) {
                    Log.d(TAG, "已删除版本不匹配的本地APK文件")
                } else {
                    Log.w(TAG, "删除版本不匹配的本地APK文件失败")
                }
            }

            return isMatched
        } catch (e: Exception) {
            Log.e(TAG, "检查本地APK版本失败: ${e.message}")
            // On an exception the file is kept and false is returned; downloadUpdate then tries to
            // delete it before enqueueing.
            return false
        }
    }

    /**
     * 下载更新
     */
    private fun downloadUpdate(): Boolean {
        // Returns true as soon as the job is enqueued. The outcome arrives later through
        // downloadReceiver.
        try {
            // 1. 删除旧的更新文件
            val oldFile = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                APK_FILE_NAME
            )
            // 确保下载URL有效
            if (downloadUrl.isEmpty()) {
                Log.e(TAG, "下载URL为空")
                return false
            }

            // DownloadManager writes to the same file name, so an old file is removed first. If
            // deletion fails, that is only logged and the enqueue still goes ahead.
            if (oldFile.exists()) {
                if (oldFile.delete()) {
                    Log.d(TAG, "删除旧的更新文件")
                } else {
                    Log.w(TAG, "删除旧的更新文件失败，可能会影响下载")
                }
            }

            // 2. 创建下载请求
            val request = DownloadManager.Request(Uri.parse(downloadUrl))
                .setTitle("应用更新")
                .setDescription("正在下载最新版本 $latestVersion...")
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, APK_FILE_NAME)
                .setAllowedOverMetered(true) // 允许在计量网络上下载
                .setAllowedOverRoaming(true) // 允许在漫游网络上下载

            // 3. 开始下载
            downloadId = downloadManager.enqueue(request)
            // Set only after enqueue returns an id; the catch block clears it again if a later
            // step throws.
            isDownloading = true

            // 4. 注册下载完成监听器
            if (!isReceiverRegistered) {
                val filter = IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                // Registered on this manager's context. The receiver unregisters itself after its
                // own download finishes, and the flag reset there allows the next download to
                // register again.
                context.registerReceiver(downloadReceiver, filter)
                isReceiverRegistered = true
            }

            // 5. 开始进度更新
            startProgressUpdates()

            Log.d(TAG, "开始下载更新，下载ID: $downloadId")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "下载失败: ${e.message}")
            isDownloading = false
            return false
        }
    }

    /**
     * 下载完成接收器
     */
    private val downloadReceiver = object : BroadcastReceiver() {
        // Completion broadcasts for other downloads are skipped by the id check. A null intent
        // yields a null id, which never equals downloadId.
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val id = intent?.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            if (id == downloadId) {
                Log.d(TAG, "下载完成")
                // Cleared before anything else so the polling runnable stops rescheduling itself.
                isDownloading = false

                // 停止进度更新
                stopProgressUpdates()

                // 检查下载状态
                val query = DownloadManager.Query().setFilterById(downloadId)
                val cursor = downloadManager.query(query)

                // If the row no longer exists, no listener callback fires, but the receiver is
                // still closed and unregistered below.
                if (cursor.moveToFirst()) {
                    val statusColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    val status = cursor.getInt(statusColumn)

                    // On success the total size is sent as 100% and installation starts from the
                    // fixed path. The return value of installUpdate is not used here.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // 获取文件总大小
                        val totalSizeColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                        val totalBytes = cursor.getLong(totalSizeColumn)

                        // 通知进度监听器下载完成
                        downloadProgressListener?.onProgressUpdate(100, totalBytes, totalBytes)

                        Log.d(TAG, "下载成功，准备安装更新: 版本=$latestVersion")
                        // 自动启动安装
                        installUpdate()
                    } else {
                        // 获取失败原因
                        val reasonColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON)
                        val reason = cursor.getInt(reasonColumn)
                        // The status and reason columns are turned into a user-facing message for
                        // onDownloadError.
                        val errorMessage = getDownloadErrorMessage(status, reason)

                        Log.e(TAG, "下载失败，状态: $status, 原因: $reason, 错误: $errorMessage")

                        // 通知进度监听器下载失败
                        downloadProgressListener?.onProgressUpdate(0, 0, 0)
                        downloadProgressListener?.onDownloadError(errorMessage)
                    }
                }
                cursor.close()

                // 取消注册接收器
                try {
                    // Uses the context passed to onReceive. A failed unregister leaves
                    // isReceiverRegistered true.
                    ctx?.unregisterReceiver(this)
                    isReceiverRegistered = false
                } catch (e: Exception) {
                    Log.e(TAG, "注销接收器失败: ${e.message}")
                }
            }
        }
    }

    /**
     * 启动安装
     */
    private fun installUpdate(): Boolean {
        // Needs a non-empty file at the fixed path. From API 24 a content URI is built through
        // FileProvider with authority packageName + ".fileprovider", which must match a provider
        // declared in the manifest covering that directory; otherwise getUriForFile throws and
        // false is returned.
        val file = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            APK_FILE_NAME
        )

        if (file.exists() && file.length() > 0) {
            try {
                // 创建文件URI
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileProvider.getUriForFile(
                        context,
                        "${context.packageName}.fileprovider",
                        file
                    )
                } else {
                    Uri.fromFile(file)
                }

                // 创建安装Intent
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // NEW_TASK allows starting an activity from a context that may not be an
                    // Activity. The read grant lets the installer open the content URI.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
                }

                context.startActivity(intent)

                Log.d(TAG, "启动安装界面")
                return true
            } catch (e: Exception) {
                Log.e(TAG, "启动安装失败: ${e.message}")
            }
        } else {
            Log.e(TAG, "下载的APK文件不存在或文件损坏")
        }
        return false
    }

    /**
     * 清理资源
     */
    fun cleanup() {
        // Unregisters the receiver and stops polling, but does not remove the DownloadManager job,
        // so a download in progress continues without being installed here.
        try {
            if (isReceiverRegistered) {
                context.unregisterReceiver(downloadReceiver)
                isReceiverRegistered = false
                Log.d(TAG, "清理资源：注销下载接收器")
            }
        } catch (e: Exception) {
            Log.e(TAG, "清理资源失败: ${e.message}")
        }
        stopProgressUpdates()
        isDownloading = false
        downloadId = -1L
    }

    /**
     * 检查是否有下载任务在进行中
     */
    fun isCurrentlyDownloading(): Boolean {
        return isDownloading
    }

    /**
     * 获取下载进度
     */
    fun getDownloadProgress(): Triple<Int, Long, Long> {
        // When idle, zeros are returned without querying DownloadManager.
        if (!isDownloading || downloadId == -1L) {
            return Triple(0, 0L, 0L)
        }

        try {
            val query = DownloadManager.Query().setFilterById(downloadId)
            val cursor = downloadManager.query(query)

            if (cursor.moveToFirst()) {
                val totalBytesColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES)
                val downloadedBytesColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)

                val totalBytes = cursor.getLong(totalBytesColumn)
                val downloadedBytes = cursor.getLong(downloadedBytesColumn)

                // Multiplying before dividing keeps integer precision. Example: 3,000,000 of
                // 12,000,000 bytes gives 25. When the total is not yet known (not above 0) the
                // result is 0.
                val progress = if (totalBytes > 0) {
                    ((downloadedBytes * 100) / totalBytes).toInt()
                } else {
                    0
                }

                // Closed before notifying the listener, so a listener exception cannot leave the
                // cursor open; the catch below logs it and zeros are returned.
                cursor.close()
                // 通知进度监听器
                downloadProgressListener?.onProgressUpdate(progress, downloadedBytes, totalBytes)
                return Triple(progress, downloadedBytes, totalBytes)
            }
            // Also closes the cursor when the row is missing.
            cursor.close()
        } catch (e: Exception) {
            Log.e(TAG, "获取下载进度失败: ${e.message}")
        }

        return Triple(0, 0L, 0L)
    }

    /**
     * 设置下载进度监听器
     */
    fun setDownloadProgressListener(listener: DownloadProgressListener?) {
        this.downloadProgressListener = listener
    }

    /**
     * 取消下载任务
     */
    fun cancelDownload() {
        // Does nothing when idle. remove drops the job, and since downloadId becomes -1, a later
        // broadcast for it no longer matches in the receiver.
        if (isDownloading && downloadId != -1L) {
            downloadManager.remove(downloadId)
            isDownloading = false
            Log.d(TAG, "取消下载任务: $downloadId")
            downloadId = -1L

            // 停止进度更新
            stopProgressUpdates()
            // Resets the listener's progress display to zero after the cancel.
            downloadProgressListener?.onProgressUpdate(0, 0, 0)
        }
    }

    /**
     * 获取版本信息
     */
    fun getUpdateInfo(): Map<String, String> {
        // All values are strings; before a successful check they hold the field defaults.
        return mapOf(
            "latestVersion" to latestVersion,
            "latestVersionCode" to latestVersionCode.toString(),
            "forceUpdate" to forceUpdate.toString(),
            "releaseNotes" to releaseNotes
        )
    }

    /**
     * 开始进度更新
     */
    private fun startProgressUpdates() {
        // Removing the previous runnable first ensures only one polling chain posts to the main
        // handler.
        stopProgressUpdates() // 先停止之前的进度更新

        progressRunnable = object : Runnable {
            override fun run() {
                // The chain ends itself once isDownloading is false or the id is reset. Each pass
                // queries DownloadManager and notifies the listener on the main thread.
                if (isDownloading && downloadId != -1L) {
                    getDownloadProgress() // 更新进度
                    handler.postDelayed(this, 500) // 每500ms更新一次
                }
            }
        }

        // The first poll runs right away instead of after 500 ms.
        progressRunnable?.let { handler.post(it) }
    }

    /**
     * 停止进度更新
     */
    private fun stopProgressUpdates() {
        progressRunnable?.let { handler.removeCallbacks(it) }
        progressRunnable = null
    }

    /**
     * 获取下载错误消息
     */
    private fun getDownloadErrorMessage(status: Int, reason: Int): String {
        // The reason code is mapped only for STATUS_FAILED. Other statuses, such as paused or
        // pending, get a message containing the raw status number.
        if (status == DownloadManager.STATUS_FAILED) {
            return when (reason) {
                DownloadManager.ERROR_CANNOT_RESUME -> "下载无法继续，请重试"
                DownloadManager.ERROR_DEVICE_NOT_FOUND -> "未找到存储设备"
                DownloadManager.ERROR_FILE_ALREADY_EXISTS -> "文件已存在"
                DownloadManager.ERROR_FILE_ERROR -> "文件错误"
                DownloadManager.ERROR_HTTP_DATA_ERROR -> "HTTP数据错误"
                DownloadManager.ERROR_INSUFFICIENT_SPACE -> "存储空间不足"
                DownloadManager.ERROR_TOO_MANY_REDIRECTS -> "重定向次数过多"
                DownloadManager.ERROR_UNHANDLED_HTTP_CODE -> "未处理的HTTP代码"
                DownloadManager.ERROR_UNKNOWN -> "未知错误"
                else -> "下载失败，错误代码: $reason"
            }
        }
        return "下载失败，状态: $status"
    }
}
