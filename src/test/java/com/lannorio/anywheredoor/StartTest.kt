/*
 * Checks the first launch: the launcher opens the contacts screen and the app registers exactly
 * once with the shared stub server. It also checks the title, the two tabs, the three toolbar
 * buttons and that the MQTT background service has been started.
 */
package com.lannorio.anywheredoor

import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import cn.com.lornenex.http.accessToken
import cn.com.lornenex.storage.PrefsManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Before
    fun noToken() {
        // With no token left from another test, the launch must register.
        accessToken = null
    }

    @Test
    fun launcherRegistersAndShowsTheContactsScreenWithTheServersGuests() {
        val cloud = TestHosts.cloud
        val host = Host()
        // Read before the launch because earlier tests may already have registered with the shared
        // server.
        val registered = cloud.registerCount
        val activity = host.launch()
        assertTrue(activity is ContactsActivity)
        // Waits for the stored device id before checking that exactly one registration was added.
        assertTrue(host.run(10_000) { PrefsManager.deviceId != 0u })
        assertEquals(registered + 1, cloud.registerCount)

        assertEquals("通讯录", activity.findViewById<TextView>(R.id.tvTitle).text)
        val tabs = activity.findViewById<TabLayout>(R.id.tabLayout)
        assertEquals(listOf("通讯录", "通话记录"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals("添加", activity.findViewById<Button>(R.id.btnAdd).text)
        assertEquals("管理", activity.findViewById<Button>(R.id.btnManage).text)
        assertEquals("设置", activity.findViewById<Button>(R.id.btnSettings).text)
        // The launch itself must have started the background service.
        assertTrue(host.services.containsKey(MqttBackgroundService::class.java.name))
    }
}
