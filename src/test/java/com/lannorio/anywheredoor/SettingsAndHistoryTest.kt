/*
 * Covers the call history tab, the log upload in Settings and the analytics events. Every test
 * runs after a fresh launch that waits until the app has registered with the shared stub server.
 * History rows come from adding a guest and a call record on the server and then selecting the tab
 * again. They are read from the RecyclerView and driven with synthetic touch events. Uploads are
 * checked by unpacking the zip bytes the server stored for each request, and analytics by reading
 * the JSON events it received, including while it is stopped.
 */
package com.lannorio.anywheredoor

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.com.lornenex.http.accessToken
import cn.com.lornenex.storage.PrefsManager
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import stubs.DeviceCloudServer
import stubs.Host

/** Jobs 7, 8 and 16: the call history tab, the log upload and the analytics events. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndHistoryTest {
    private val cloud = TestHosts.cloud
    private lateinit var host: Host
    private lateinit var activity: ContactsActivity
    private val device: DeviceCloudServer.Device get() = cloud.devices[PrefsManager.deviceId.toInt()]!!

    /**
     * Registration counts as done only when the app has a nonzero device id that the server also
     * knows; the further 300 ms lets start-up requests finish first.
     */
    @Before
    fun start() {
        accessToken = null
        host = Host()
        activity = host.launch() as ContactsActivity
        assertTrue(host.run(10_000) { PrefsManager.deviceId != 0u && cloud.devices.containsKey(PrefsManager.deviceId.toInt()) })
        host.run(300)
    }

    private fun openHistory(): RecyclerView {
        // Tab 1 is the call history; the step lets the selection take effect before the list is
        // looked up.
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(1)!!.select()
        host.step()
        return activity.findViewById(R.id.recyclerViewCallHistory)
    }

    /**
     * Only the rows currently attached to the list.
     */
    private fun rows(list: RecyclerView) = (0 until list.childCount).map { list.getChildAt(it) }

    @Test
    fun callHistoryShowsTheServersRecordsAndSwipeDeletesOnTheServer() {
        val list = openHistory()
        // No records exist yet for this device, so the empty state must appear.
        assertTrue(host.run(5_000) { activity.findViewById<LinearLayout>(R.id.emptyStateLayout).visibility == View.VISIBLE })

        val guest = cloud.addGuest(device.id, "李叔叔", 1)
        // Status 3, a duration of 125 seconds and a time in epoch seconds. Below, 125 s must read
        // as 2 minutes and 05 seconds, both zero-padded, and status 3 as the answered label.
        val record = cloud.addCallRecord(device.id, guest, 3, 125, 1_700_000_000)
        // Switching to the contacts tab and back makes the history tab show the record added after
        // it was first opened.
        activity.findViewById<TabLayout>(R.id.tabLayout).getTabAt(0)!!.select()
        host.step()
        openHistory()
        assertTrue(host.run(5_000) { rows(list).size == 1 })
        val row = rows(list)[0]
        assertEquals("李叔叔", row.findViewById<TextView>(R.id.tvName).text)
        assertEquals("家人", row.findViewById<TextView>(R.id.tvIdentity).text)
        assertEquals(CallStatus.ANSWERED.displayName, row.findViewById<TextView>(R.id.tvCallStatusText).text)
        assertEquals("02分05秒", row.findViewById<TextView>(R.id.tvCallDuration).text)
        // Only a prefix of the date is compared, so the last digit of the day, which for this
        // instant depends on the time zone, is not checked.
        assertTrue(row.findViewById<TextView>(R.id.tvCallDate).text.startsWith("2023/11/1"))

        // a drag to the right leaves it closed, a swipe left opens the delete button
        val main = row.findViewById<LinearLayout>(R.id.mainContent)
        val delete = row.findViewById<LinearLayout>(R.id.deleteBackground)
        // Each gesture is a down, move and up on the row's main content with y nearly constant: x
        // runs 150 to 300 in the first and 300 to 150 in the second.
        val t = SystemClock.uptimeMillis()
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150f, 10f, 0))
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300f, 12f, 0))
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300f, 12f, 0))
        assertTrue(delete.visibility != View.VISIBLE)
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300f, 10f, 0))
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150f, 12f, 0))
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150f, 12f, 0))
        assertEquals(View.VISIBLE, delete.visibility)
        delete.performClick()
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming the dialog must remove the record on the server, after which the list falls
        // back to its empty state.
        assertTrue(host.run(5_000) { !device.callRecords.containsKey(record.id) })
        host.step()
        assertEquals(View.VISIBLE, activity.findViewById<LinearLayout>(R.id.emptyStateLayout).visibility)
    }

    /** Settings -> 上传日志, twice: the entries of each zip the server received. */
    private fun uploadTwice(): Pair<List<String>, List<String>> {
        // Opens Settings over the contacts screen and presses upload twice, each time waiting for
        // the success text in the status view.
        activity.findViewById<Button>(R.id.btnSettings).performClick()
        host.step()
        val settings = host.top as SettingsActivity
        val status = settings.findViewById<TextView>(R.id.tvUploadStatus)
        settings.findViewById<Button>(R.id.btnLogUpload).performClick()
        assertTrue(host.run(20_000) { status.text == "日志上传成功" })
        // The first zip is the latest upload from this device. The second wait also requires the
        // upload count to grow by one, so the success text left by the first round cannot satisfy
        // it.
        val first = zipEntries(cloud.uploads.last { it.deviceId == device.id })
        val uploads = cloud.uploads.size
        settings.findViewById<Button>(R.id.btnLogUpload).performClick()
        assertTrue(host.run(20_000) { cloud.uploads.size == uploads + 1 && status.text == "日志上传成功" })
        return first to zipEntries(cloud.uploads.last())
    }

    @Test
    fun logUploadSendsTheZipAndSkipsFilesAlreadySent() {
        // Written before the first upload; the first zip must hold it plus at least one logcat_
        // dump.
        File(activity.filesDir, "logs").apply { mkdirs() }.resolve("app.log").writeText("door opened\n")
        val (first, second) = uploadTwice()
        assertTrue(first.contains("app.log"))
        assertTrue(first.any { it.startsWith("logcat_") })
        // app.log was sent: the next upload has only the new logcat dump
        assertTrue(!second.contains("app.log") && second.all { it.startsWith("logcat_") })
    }

    @Test
    fun aLogLeftOutOfAFullZipGoesWithTheNextUpload() {
        val logs = File(activity.filesDir, "logs").apply { mkdirs() }
        // Each file is 16 shl 20 = 16,777,216 bytes, so either fits alone but the pair, 32 MiB,
        // does not.
        for (name in listOf("a.log", "b.log")) logs.resolve(name).writeBytes(ByteArray(16 shl 20))
        val (first, second) = uploadTwice()
        // the two together pass the 30 MB limit: one is left out, and goes the next time
        val left = listOf("a.log", "b.log").single { it !in first }
        assertTrue(second.contains(left))
    }

    private fun zipEntries(upload: DeviceCloudServer.Upload): List<String> {
        val names = mutableListOf<String>()
        // Reads entry names until nextEntry returns null at the end of the archive.
        ZipInputStream(upload.bytes.inputStream()).use { zip ->
            while (true) names += (zip.nextEntry ?: break).name
        }
        return names
    }

    @Test
    fun pageViewsAndClicksReachTheAnalyticsEndpointAndAFailingOneDoesNotCrash() {
        activity.findViewById<Button>(R.id.btnSettings).performClick()
        host.step()
        // Opening Settings must send a pageview for its path, and the contact page's view from the
        // launch must already be among the events.
        assertTrue(host.run(5_000) { cloud.events.any { it.get("pathname")?.asString == "/settings" } })
        val view = cloud.events.first { it.get("pathname")?.asString == "/contact" }
        assertEquals("pageview", view.get("type").asString)
        assertEquals(BuildConfig.RYBBIT_SITE_ID, view.get("site_id").asString)
        assertEquals(BuildConfig.RYBBIT_API_KEY, view.get("api_key").asString)
        // Site id and API key must match the build config, and the user agent must begin with the
        // app name and version.
        assertTrue(view.get("user_agent").asString.startsWith("AnywhereDoor/0.2.3"))
        // The Settings click is also sent, as a custom event named after the button text.
        assertTrue(cloud.events.any { it.get("type").asString == "custom_event" && it.get("event_name").asString == "设置" })

        // With the server stopped, analytics sends fail, yet going back and pressing manage must
        // still switch the button to its done label.
        cloud.stop()
        try {
            (host.top as SettingsActivity).findViewById<Button>(R.id.btnBack).performClick()
            activity.findViewById<Button>(R.id.btnManage).performClick()
            host.run(1_000)
            assertEquals("完成", activity.findViewById<Button>(R.id.btnManage).text)
        } finally {
            // Restarted even on failure, since later tests share this server.
            cloud.up()
        }
    }
}
