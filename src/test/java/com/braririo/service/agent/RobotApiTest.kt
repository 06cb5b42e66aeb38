package com.braririo.service.agent

import com.braririo.service.IClientId
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

@RunWith(RobolectricTestRunner::class)
class RobotApiTest {
    @Test
    fun handshakeThenSpeech() {
        val host = Host()
        val events = CopyOnWriteArrayList<String>()
        val api = NuwaRobotAPI(host.app, IClientId(host.app.packageName))
        api.registerRobotEventListener(object : RobotEventCallback() {
            override fun onWikiServiceStart() { events += "start" }
        })
        assertTrue("${host.robot.commands}", host.run(5_000) { events.contains("start") })
        assertTrue(api.isKiWiServiceReady)
    }
}
