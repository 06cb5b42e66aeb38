/*
 * Runs the call flows end to end. The app is launched on the host, and a paho client owned by the
 * test subscribes to the device's topics, publishes notify messages and collects every JSON the
 * device sends. Setup waits for contacts to load, reads the device id, and picks the seeded guests
 * by role. It then waits for a report with code 7 plus 2.5 s more, so the service's delayed
 * subscription is live before any notify. Tests follow screens through host.top and the shared
 * TRTCCloud and assert on the report codes the device publishes. Teardown destroys the service and
 * releases RobotManager.
 */
package com.lannorio.anywheredoor

import android.Manifest
import android.content.Intent
import android.os.BatteryManager
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import cn.com.lornenex.http.accessToken
import cn.com.lornenex.storage.PrefsManager
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.tencent.trtc.TRTCCloud
import com.tencent.trtc.TRTCCloudDef
import java.util.concurrent.CopyOnWriteArrayList
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.DeviceCloudServer
import stubs.Host

/**
 * Jobs 10-15 through MqttBackgroundService with the real mosquitto: the server's side of a call is
 * played by a paho client of the test's own.
 */
@RunWith(RobolectricTestRunner::class)
class CallFlowsTest {
    /**
     * Shared with other tests, so stop clears the guests seeded here.
     */
    private val cloud = TestHosts.cloud
    private lateinit var host: Host
    private lateinit var server: MqttClient
    private val received = CopyOnWriteArrayList<Pair<String, JsonObject>>()
    private var deviceId = 0
    private lateinit var visitor: DeviceCloudServer.Guest
    private lateinit var family: DeviceCloudServer.Guest

    @Before
    fun start() {
        // Resets the global accessToken, so no value from an earlier test carries into this
        // launch.
        accessToken = null
        // Seeds two guests with roles 0 and 1; visitor and family are later taken from the
        // device's guests by these roles.
        cloud.seedGuests.addAll(listOf("王阿姨" to 0, "小明" to 1))
        host = Host()
        host.launch()
        assertTrue(host.run(10_000) { PrefsManager.contactsData.contains("小明") })
        // Read only after the contacts load. Every topic below contains this id.
        deviceId = PrefsManager.deviceId.toInt()
        visitor = cloud.devices[deviceId]!!.guests.values.first { it.role == 0 }
        family = cloud.devices[deviceId]!!.guests.values.first { it.role == 1 }

        // The broker address comes from the anywheredoor.mqtt system property. A clean session
        // with in-memory persistence keeps nothing between tests.
        server = MqttClient(System.getProperty("anywheredoor.mqtt"), "server-$deviceId", MemoryPersistence())
        server.connect(MqttConnectOptions().apply { isCleanSession = true })
        // Subscribes at QoS 1 to everything under the device. runCatching drops payloads that are
        // not JSON objects instead of throwing inside the message listener.
        server.subscribe("devices/$deviceId/#", 1) { topic, message ->
            runCatching { received += topic to JsonParser.parseString(String(message.payload)).asJsonObject }
        }
        // the service connects, then subscribes two seconds later
        assertTrue(host.run(15_000) { reports().any { it.get("code")?.asInt == 7 } })
        host.run(2_500)
    }

    @After
    fun stop() {
        cloud.seedGuests.clear()
        runCatching { server.disconnect() }
        // Destroys the service that the launch started, so it does not run on into the next test.
        host.services[MqttBackgroundService::class.java.name]?.destroy()
        RobotManager.release()
    }

    /**
     * Only the rooms/report topic counts here; status messages on their own topic are left out.
     */
    private fun reports() = received.filter { it.first == "devices/$deviceId/rooms/report" }.map { it.second }

    /**
     * QoS 1 and not retained, so a notify goes to the current subscriber and is not replayed to
     * later connections.
     */
    private fun notify(json: String) = server.publish("devices/$deviceId/rooms/notify", json.toByteArray(), 1, false)

    /**
     * When no report with the code arrives within 10 s, the assertion fails with a message naming
     * that code.
     */
    private fun awaitReport(code: Int) = assertTrue("report $code", host.run(10_000) { reports().any { it.get("code").asInt == code } })

    /**
     * Builds a code 4 notify for the guest's TRTC room. The guest's roomId decides which room the
     * robot joins.
     */
    private fun trtcCall(guest: DeviceCloudServer.Guest) =
        """{"code":4,"trtc":{"app_id":1400000001,"user_id":"robot_$deviceId","user_sig":"sig","room_id":${guest.roomId}},"guest":{"id":${guest.id}}}"""

    /**
     * The first status must say online and carry version 0.2.3, a timestamp and a battery level.
     * Another status must follow within 35 s.
     */
    @Test
    fun serviceReportsItsStatusAndTheRoomReset() {
        val status = received.first { it.first == "devices/$deviceId/status" }.second
        assertTrue(status.get("online").asBoolean)
        assertEquals("0.2.3", status.get("version").asString)
        assertTrue(status.has("timestamp") && status.has("battery_level"))
        // and again every 30 seconds
        val reports = received.count { it.first == "devices/$deviceId/status" }
        assertTrue(host.run(35_000) { received.count { it.first == "devices/$deviceId/status" } > reports })
    }

    /**
     * Code 1 with the visitor's id opens CallResponseActivity with the guest's name, and the knock
     * text must be spoken at least twice while ringing. Accept reports code 2 with guest_id and,
     * after one step, returns to ContactsActivity. A second ring that is declined reports code 3.
     */
    @Test
    fun aVisitorRingsTheRobotKnocksAndAcceptAndDeclineAreReported() {
        notify("""{"code":1,"guest":{"id":${visitor.id}}}""")
        assertTrue(host.run(10_000) { host.top is CallResponseActivity })
        val ringing = host.top as CallResponseActivity
        assertEquals("王阿姨", ringing.findViewById<TextView>(R.id.tvContactName).text)
        val knock = RobotConfig.getKnockMessage("王阿姨")
        assertTrue(host.run(10_000) { host.robot.spoken.count { it == knock } >= 2 })

        ringing.findViewById<ImageButton>(R.id.btnAccept).performClick()
        awaitReport(2)
        assertEquals(visitor.id, reports().first { it.get("code").asInt == 2 }.get("guest_id").asInt)
        host.step()
        assertTrue(host.top is ContactsActivity)

        notify("""{"code":1,"guest":{"id":${visitor.id}}}""")
        assertTrue(host.run(10_000) { host.top is CallResponseActivity })
        (host.top as CallResponseActivity).findViewById<ImageButton>(R.id.btnDecline).performClick()
        awaitReport(3)
    }

    @Test
    fun aServiceEndedRightAfterConnectingStartsNoReportsLater() {
        // Destroys the launch's service, then starts a fresh one and destroys it at once. After 3
        // s no live StatusReportTimer thread may exist.
        host.services.remove(MqttBackgroundService::class.java.name)!!.destroy()
        host.startService(Intent(host.app, MqttBackgroundService::class.java))
        host.services.remove(MqttBackgroundService::class.java.name)!!.destroy()
        host.run(3_000)
        assertTrue(Thread.getAllStackTraces().keys.none { it.name == "StatusReportTimer" && it.isAlive })
    }

    /**
     * With camera and microphone denied, the call screen requests them. Pausing the screen, as the
     * prompt does, must not finish it. Granting both and resuming must let it enter the room and
     * report 5, with no code 6.
     */
    @Test
    fun thePermissionPromptDoesNotEndAVideoCallBeforeItStarts() {
        val needed = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        shadowOf(host.app).denyPermissions(*needed)
        notify(trtcCall(visitor))
        assertTrue(host.run(10_000) { host.top is RobotControlActivity })
        val call = host.activities.last()
        val request = shadowOf(call.get()).lastRequestedPermission
        // the prompt pauses the screen
        call.pause()
        assertTrue(!call.get().isFinishing)
        shadowOf(host.app).grantPermissions(*needed)
        // Answers with the activity's own request code and 0 for each permission, the value of
        // PackageManager.PERMISSION_GRANTED.
        call.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, 0))
        call.resume()
        val trtc = TRTCCloud.sharedInstance(host.app)
        assertTrue(host.run(5_000) { trtc.isInRoom })
        awaitReport(5)
        assertTrue(reports().none { it.get("code").asInt == 6 })
    }

    /**
     * Code 1 from a role 1 guest opens FamilyHomeActivity instead of the ringing screen.
     */
    @Test
    fun aFamilyMemberRingsAndTheHomeScreenShowsWhoCame() {
        notify("""{"code":1,"guest":{"id":${family.id}}}""")
        assertTrue(host.run(10_000) { host.top is FamilyHomeActivity })
        assertTrue((host.top as FamilyHomeActivity).findViewById<TextView>(R.id.tvContactName).text.contains("小明"))
    }

    /**
     * A visitor's code 4 opens RobotControlActivity with local preview in the guest's room. Once
     * the visitor's video is available, the robot greets and cheers. Custom commands with ids 1, 5
     * and 3 must then drive a move, a turn, the nod motion and a motor.
     */
    @Test
    fun aVisitorsVideoCallDrivesTheRobotAndHangsUp() {
        notify(trtcCall(visitor))
        assertTrue(host.run(10_000) { host.top is RobotControlActivity })
        val trtc = TRTCCloud.sharedInstance(host.app)
        assertTrue(host.run(5_000) { trtc.isInRoom && trtc.isLocalPreviewStarted })
        assertEquals(visitor.roomId, trtc.roomParams.roomId)
        awaitReport(5)

        trtc.remoteVideoAvailable("visitor", true)
        assertTrue(host.run(5_000) { host.robot.spoken.contains("王阿姨来了") && host.robot.motions.contains("666_RE_Cheer") })
        trtc.remoteCustomCmd("visitor", 1, "UP")
        trtc.remoteCustomCmd("visitor", 1, "LEFT")
        trtc.remoteCustomCmd("visitor", 5, "NOD_HEAD")
        trtc.remoteCustomCmd("visitor", 3, "NECK_UP")
        assertTrue(host.run(5_000) {
            // UP records a move of "0.1" and LEFT a turn of "15.0".
            host.robot.moves.contains("0.1") && host.robot.turns.contains("15.0") &&
                host.robot.motions.contains("666_BA_Nodhead") && host.robot.motors.isNotEmpty()
        })
        // forward is refused while charging
        shadowOf(host.app.getSystemService(BatteryManager::class.java)).setIsCharging(true)
        // While the battery reports charging, another UP must leave the move count unchanged after
        // 1 s.
        val moves = host.robot.moves.size
        trtc.remoteCustomCmd("visitor", 1, "UP")
        host.run(1_000)
        assertEquals(moves, host.robot.moves.size)

        // HANG_UP with id 4 must report 6, leave the room, return to contacts and speak the
        // farewell for the visitor.
        trtc.remoteCustomCmd("visitor", 4, "HANG_UP")
        awaitReport(6)
        assertTrue(host.run(5_000) { host.top is ContactsActivity && !trtc.isInRoom })
        assertTrue(host.robot.spoken.contains("王阿姨告辞了，再会！"))
    }

    /**
     * A family code 4 opens the audio screen in the audio-call scene with local audio. START_VIDEO
     * opens RobotControlActivity with from_audio_call true and switches TRTC to the video scene
     * with preview. The video screen's hang-up button reports 6.
     */
    @Test
    fun aFamilyAudioCallSwitchesToVideoOnStartVideoAndHangsUp() {
        notify(trtcCall(family))
        assertTrue(host.run(10_000) { host.top is FamilyAudioCallActivity })
        val trtc = TRTCCloud.sharedInstance(host.app)
        assertTrue(host.run(5_000) { trtc.isInRoom && trtc.isLocalAudioStarted })
        assertEquals(TRTCCloudDef.TRTC_APP_SCENE_AUDIOCALL, trtc.scene)
        awaitReport(5)
        assertEquals("通话中", (host.top as FamilyAudioCallActivity).findViewById<TextView>(R.id.tvCallStatus).text)

        trtc.remoteCustomCmd("family", 4, "START_VIDEO")
        assertTrue(host.run(5_000) { host.top is RobotControlActivity })
        assertTrue((host.top as RobotControlActivity).intent.getBooleanExtra("from_audio_call", false))
        assertTrue(host.run(5_000) { trtc.scene == TRTCCloudDef.TRTC_APP_SCENE_VIDEOCALL && trtc.isLocalPreviewStarted })
        (host.top as RobotControlActivity).findViewById<Button>(R.id.btn_hang_up).performClick()
        awaitReport(6)
        assertTrue(host.run(5_000) { host.top is ContactsActivity })
    }

    @Test
    fun theAudioCallsOwnHangUpReportsAndReturns() {
        notify(trtcCall(family))
        assertTrue(host.run(10_000) { host.top is FamilyAudioCallActivity })
        (host.top as FamilyAudioCallActivity).findViewById<Button>(R.id.btnHangUp).performClick()
        awaitReport(6)
        // The hang-up report carries the family guest's id.
        assertEquals(family.id, reports().first { it.get("code").asInt == 6 }.get("guest_id").asInt)
        assertTrue(host.run(5_000) { host.top is ContactsActivity })
    }

    /**
     * Code 8 from the video screen and from the audio call alike returns to ContactsActivity as
     * the only activity. The audio call must also leave the room and stop local audio.
     */
    @Test
    fun aCancelledCallReturnsToTheContactsScreenAndLeavesTheRoom() {
        notify(trtcCall(visitor))
        assertTrue(host.run(10_000) { host.top is RobotControlActivity })
        notify("""{"code":8}""")
        assertTrue(host.run(10_000) { host.top is ContactsActivity })
        assertEquals(1, host.activities.size)

        notify(trtcCall(family))
        assertTrue(host.run(10_000) { host.top is FamilyAudioCallActivity })
        val trtc = TRTCCloud.sharedInstance(host.app)
        assertTrue(host.run(5_000) { trtc.isInRoom && trtc.isLocalAudioStarted })
        notify("""{"code":8}""")
        assertTrue(host.run(10_000) { host.top is ContactsActivity && host.activities.size == 1 })
        assertTrue(!trtc.isInRoom && !trtc.isLocalAudioStarted)
    }

    /**
     * An unknown guest id and a message with no code both leave ContactsActivity on top after 2 s.
     * A body that is not JSON opens CallResponseActivity showing "未知联系人".
     */
    @Test
    fun unknownGuestsMissingCodesAndMalformedPayloadsFollowTheirBranches() {
        notify("""{"code":1,"guest":{"id":999999}}""")
        notify("""{"guest":{"id":${visitor.id}}}""")
        host.run(2_000)
        assertTrue(host.top is ContactsActivity)
        notify("""not json""")
        assertTrue(host.run(10_000) { host.top is CallResponseActivity })
        assertEquals("未知联系人", (host.top as CallResponseActivity).findViewById<TextView>(R.id.tvContactName).text)
    }
}
