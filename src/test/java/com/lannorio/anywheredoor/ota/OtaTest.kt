/*
 * Runs the upgrade screen through its cases against the shared stub server, whose
 * latestVersionCode decides whether an update is offered. Downloads go through Robolectric's
 * shadow DownloadManager. The test reads the queued request, sets its progress and status, writes
 * the file itself and sends the completion broadcast, then checks the install intent that Host
 * recorded. Two tests instead leave a prebuilt archive in the Download folder to see whether an
 * existing file is reused. The cleanup resets the version and restarts the server for later tests.
 */
package com.lannorio.anywheredoor.ota

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import cn.com.lornenex.http.accessToken
import cn.com.lornenex.storage.PrefsManager
import com.lannorio.anywheredoor.ContactsActivity
import com.lannorio.anywheredoor.R
import com.lannorio.anywheredoor.SettingsActivity
import com.lannorio.anywheredoor.TestHosts
import java.io.File
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host

/** Job 9: Settings -> 升级 -> OTAActivity, with Android's DownloadManager played by the test. */
@RunWith(RobolectricTestRunner::class)
class OtaTest {
    private val cloud = TestHosts.cloud
    private lateinit var host: Host

    @After
    fun currentVersion() {
        // 26 is the version reported by default; the no-update test relies on it being the app's
        // current one.
        cloud.latestVersionCode = 26
        cloud.up()
    }

    private fun openUpgrade(): OTAActivity {
        // Launches, waits for registration, then opens Settings and its upgrade button, leaving
        // OTAActivity on top.
        accessToken = null
        host = Host()
        val contacts = host.launch() as ContactsActivity
        assertTrue(host.run(10_000) { PrefsManager.deviceId != 0u })
        contacts.findViewById<Button>(R.id.btnSettings).performClick()
        host.step()
        (host.top as SettingsActivity).findViewById<Button>(R.id.btnUpgrade).performClick()
        host.step()
        return host.top as OTAActivity
    }

    private fun status(ota: OTAActivity) = ota.findViewById<TextView>(R.id.tvStatus).text.toString()

    @Test
    fun aNewerVersionIsDownloadedWithProgressAndInstalledThroughTheFileProvider() {
        cloud.latestVersionCode = 27
        // 4096 bytes, so half is 2048 and must show as 50%.
        cloud.updateApk = ByteArray(4096) { it.toByte() }
        val ota = openUpgrade()
        val downloads = shadowOf(ota.getSystemService(DownloadManager::class.java))
        // A newer server version must queue exactly one download; its id is found by probing ids 0
        // to 9.
        assertTrue(host.run(5_000) { downloads.requestCount == 1 })
        val id = (0L..9L).first { downloads.getRequest(it) != null }
        val request = shadowOf(downloads.getRequest(id))
        assertEquals(Uri.parse("${cloud.url()}/files/update.apk"), request.uri)

        // the system downloads: half, then all of it
        val bytes = URL(request.uri.toString()).readBytes()
        request.totalSize = bytes.size.toLong()
        request.bytesSoFar = bytes.size / 2L
        request.status = DownloadManager.STATUS_RUNNING
        assertTrue(host.run(3_000) { status(ota) == "正在下载更新: 50%" })
        assertEquals(50, ota.findViewById<ProgressBar>(R.id.progressBar).progress)
        File(request.destination.path!!).apply { parentFile!!.mkdirs() }.writeBytes(bytes)
        request.bytesSoFar = bytes.size.toLong()
        request.status = DownloadManager.STATUS_SUCCESSFUL
        ota.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        host.step()

        // The only external intent must be the install, given as a content URI from the app's file
        // provider for the downloaded file.
        val install = host.external.single()
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        assertEquals("com.lannorio.anywheredoor.fileprovider", install.data!!.authority)
        assertEquals("/download/anywheredoor_update.apk", install.data!!.path)
    }

    /** Leaves an APK of version 27 of the package in the Download folder, then opens the OTA screen. */
    private fun openUpgradeWithApkOf(pkg: String): OTAActivity {
        cloud.latestVersionCode = 27
        accessToken = null
        host = Host()
        // built the way the app's own is (Debian's aapt)
        val dir = File(host.app.cacheDir, "apk27").apply { mkdirs() }
        val manifest = File(dir, "AndroidManifest.xml").apply {
            // The manifest declares versionCode 27, matching the server's latest, under the
            // package the caller passes.
            writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$pkg" android:versionCode="27"><application/></manifest>""")
        }
        val apk = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }, "anywheredoor_update.apk")
        // Needs aapt on the path and the framework resources at this location; a nonzero exit
        // fails the test before the app is launched.
        val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.path).inheritIO().start()
        assertEquals(0, aapt.waitFor())

        host.launch()
        assertTrue(host.run(10_000) { PrefsManager.deviceId != 0u })
        // Opens the upgrade screen directly instead of through Settings.
        host.startActivity(Intent(host.app, OTAActivity::class.java))
        return host.top as OTAActivity
    }

    @Test
    fun anApkOfTheServersVersionAlreadyDownloadedIsInstalledWithoutDownloading() {
        val ota = openUpgradeWithApkOf("com.lannorio.anywheredoor")
        // Same package and version: installation starts from the existing file and no download is
        // queued.
        assertTrue(host.run(5_000) { status(ota) == "正在安装更新..." })
        assertEquals(0, shadowOf(ota.getSystemService(DownloadManager::class.java)).requestCount)
        assertEquals("/download/anywheredoor_update.apk", host.external.single().data!!.path)
    }

    @Test
    fun anotherAppsArchiveOfThatVersionIsDownloadedAgainNotInstalled() {
        // An archive of the right version but another package must lead to a fresh download and no
        // install intent.
        val ota = openUpgradeWithApkOf("com.example.other")
        assertTrue(host.run(5_000) { shadowOf(ota.getSystemService(DownloadManager::class.java)).requestCount == 1 })
        assertTrue(host.external.isEmpty())
    }

    @Test
    fun theSameVersionIsNoUpdateAndADownServerIsAnError() {
        val ota = openUpgrade()
        assertTrue(host.run(5_000) { status(ota) == "已是最新版本" })
        cloud.stop()
        ota.findViewById<Button>(R.id.btnCheckUpdate).performClick()
        // With the server stopped, a manual check must show the connection error; the cleanup
        // restarts the server.
        assertTrue(host.run(5_000) { status(ota) == "无法连接到更新服务器，请检查网络连接" })
    }

    @Test
    fun cancelStopsTheDownloadAndLeavingCleansUp() {
        cloud.latestVersionCode = 27
        val ota = openUpgrade()
        val downloads = shadowOf(ota.getSystemService(DownloadManager::class.java))
        assertTrue(host.run(5_000) { downloads.requestCount == 1 })
        ota.findViewById<Button>(R.id.btnCancelDownload).performClick()
        // Cancel must remove the queued request at once, without a step.
        assertEquals(0, downloads.requestCount)
        assertEquals("已取消下载", status(ota))
        ota.findViewById<Button>(R.id.btnBack).performClick()
        host.step()
        assertTrue(host.top is SettingsActivity)
        // After leaving, no receiver for the completion broadcast may remain registered.
        assertTrue(shadowOf(host.app).registeredReceivers.none { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) })
    }
}
