/*
 * Tests the action library under Robolectric against the stubbed robot in Host. It covers
 * GreeterActivity's lifecycle, the shared ApiManager and ActionPlayer, CommandListenAction's
 * branches, voice commands from other apps, CommandButton and VoiceWakeUpDetector. Tests wait with
 * host.run, whose boolean result is asserted, and then check what the stub spoke, listened for or
 * launched. Callbacks append names to the shared log, which each command round clears before it
 * starts.
 */
package com.braririo.lib.action

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ComponentInfo
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.Handler
import com.braririo.lib.action.act.Action
import com.braririo.lib.action.act.voice.CommandListenAction
import com.braririo.lib.action.manager.UnivCmdManager
import com.braririo.lib.action.util.VoiceWakeUpDetector
import com.braririo.lib.action.view.CommandButton
import com.braririo.service.agent.NuwaRobotAPI
import com.example.robotapp.GreeterActivity
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.Host

/** Jobs 21 and 25: the base activities, and voice commands (other apps', buttons', wake-up). */
@RunWith(RobolectricTestRunner::class)
class ActionLibraryTest {
    private val host = Host()
    private val log = CopyOnWriteArrayList<String>()
    /**
     * A recognition result in the JSON the stub hands back; format puts the heard phrase in place
     * of %s.
     */
    private val heard = """{"ws":[{"cw":[{"w":"%s","sc":90}]}]}"""

    /**
     * Gives the action recording(log, name); tests then look for name in log to see which branch
     * ran.
     */
    private fun mark(name: String) = recording(log, name)

    @After
    fun release() {
        // runCatching swallows any exception from release, so a test that never initialised
        // ApiManager still tears down without failing.
        runCatching { ApiManager.getInstance().release() }
    }

    /** Another app's component, declaring a voice command in its meta-data. */
    private fun <T : ComponentInfo> T.declaring(component: ComponentName, command: String) = apply {
        packageName = component.packageName
        name = component.className
        applicationInfo = ApplicationInfo().apply { packageName = component.packageName }
        metaData = Bundle().apply { putString(UnivCmdManager.LAUNCH_INTENT, command) }
    }

    private fun greeter(): GreeterActivity {
        host.startActivity(Intent(host.app, GreeterActivity::class.java))
        // The greeter must be the top activity once the start has been handled, or the cast fails.
        return host.top as GreeterActivity
    }

    @Test
    fun aMiboActivityStartsOnceTheServiceIsReadyAndStopsThePlayerWhenPaused() {
        val greeter = greeter()
        // The spoken greeting shows that the activity started once the service was ready; the
        // player must then be running, and pausing the activity must stop it.
        assertTrue(host.run(5_000) { host.robot.spoken.contains("欢迎光临") })
        assertTrue(host.run(3_000) { ActionPlayer.getInstance().isProcessing })
        host.activities.last().pause()
        host.step()
        assertFalse(ActionPlayer.getInstance().isProcessing)
        host.activities.last().resume()
        greeter.finish()
        host.step()
    }

    @Test
    fun idleTimeoutAndTheHomeKeyFinishTheActivity() {
        val greeter = greeter()
        // A minute with no input must finish the activity.
        host.step(60_000)
        assertTrue(greeter.isFinishing)
        host.step()

        val second = greeter()
        // The home key shows up as ACTION_CLOSE_SYSTEM_DIALOGS with reason "homekey", and it must
        // finish the activity.
        second.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"))
        host.step()
        assertTrue(second.isFinishing)
        host.step()
    }

    @Test
    fun commandsOfOtherAppsButtonsAndWakeUpAreHeard() {
        // another app declares its voice command in its activity's meta-data
        val tv = ComponentName("com.example.tv", "com.example.tv.TvActivity")
        val pm = shadowOf(host.app.packageManager)
        pm.addActivityIfNotPresent(tv)
        pm.addOrUpdateActivity(ActivityInfo().declaring(tv, "看电视"))
        // Each component gets both the meta-data and an intent filter for LAUNCH_INTENT.
        pm.addIntentFilterForActivity(tv, IntentFilter(UnivCmdManager.LAUNCH_INTENT))
        // and on a service and a broadcast receiver
        val radio = ComponentName("com.example.radio", "com.example.radio.RadioService")
        pm.addOrUpdateService(ServiceInfo().declaring(radio, "听广播"))
        pm.addIntentFilterForService(radio, IntentFilter(UnivCmdManager.LAUNCH_INTENT))
        val lamp = ComponentName("com.example.lamp", "com.example.lamp.LampReceiver")
        pm.addOrUpdateReceiver(ActivityInfo().declaring(lamp, "开台灯"))
        pm.addIntentFilterForReceiver(lamp, IntentFilter(UnivCmdManager.LAUNCH_INTENT))
        ApiManager.getInstance().init(host.app, host.app.packageName)
        assertTrue(host.run(5_000) { ApiManager.getInstance().nuwaRobotAPI.isKiWiServiceReady })
        // the service's start reloads the commands too: a reload asked meanwhile is dropped
        UnivCmdManager.getInstance().reload()
        assertTrue(host.run(3_000) { UnivCmdManager.getInstance().containsCmd("看电视") })
        assertTrue(UnivCmdManager.getInstance().containsCmd("听广播"))

        val button = CommandButton(host.app)
        button.setOnClickListener { log += "clicked" }
        // true means the button's command was accepted.
        assertTrue(button.setVoiceCommand("拍照"))

        val player = ActionPlayer.getInstance()
        // Five rounds: 开门 is the listen action's own command, 拍照 the button's, 看电视 starts the
        // other app's activity, 开台灯 reaches the receiver as a broadcast, and 唱歌 matches nothing,
        // so it takes the default branch.
        for ((said, expect) in listOf("开门" to { log.contains("open") }, "拍照" to { log.contains("clicked") },
                "看电视" to { host.external.any { it.component == tv } },
                "开台灯" to { shadowOf(host.app).broadcastIntents.any { it.component == lamp } }, "唱歌" to { log.contains("default") })) {
            log.clear()
            // A new CommandListenAction each round: 开门 leads to "open", and anything not otherwise
            // handled leads to "default".
            player.start(CommandListenAction(arrayOf("开门"), arrayOf(mark("open")), mark("default")))
            assertTrue(host.run(3_000) { host.robot.listens.contains("audio_start_no_wakeup_localcommand") })
            host.robot.localCommandResult(heard.format(said))
            assertTrue(said, host.run(3_000) { expect() })
            host.robot.listens.clear()
            // Gives the player up to 500 ms to finish before the next round; the result is not
            // asserted.
            host.run(500) { !player.isProcessing }
        }

        // Across all five rounds, default ran exactly once, so none of the matched phrases also
        // fell through to it.
        assertEquals(1, log.count { it == "default" })
    }

    @Test
    fun theWakeUpDetectorStartsWithTheServiceListensAgainAfterAPauseAndReportsAWakeUp() {
        var woke = 0
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        val detector = VoiceWakeUpDetector(activity.get(), host.app.packageName)
        detector.setListener { woke++ }
        // Once the service is ready, the detector must start listening for the wake-up word with
        // no explicit start call.
        assertTrue(host.run(5_000) { detector.isServerReady && host.robot.listens.contains("audio_wakeup_async") })
        activity.pause()
        // listens is cleared, so the audio_wakeup_async seen after resume shows that listening
        // began again.
        host.robot.listens.clear()
        activity.resume()
        assertTrue(host.run(3_000) { host.robot.listens.contains("audio_wakeup_async") })
        host.robot.wakeUp("小丹小丹")
        assertTrue(host.run(3_000) { woke == 1 })

        // released while listening: neither the activity's pause nor a wake-up reaches it
        detector.restart()
        detector.release()
        activity.pause()
        host.robot.wakeUp("小丹小丹")
        host.run(500)
        assertEquals(1, woke)
        // No log message may name mNuwaVoiceManager.
        assertTrue(ShadowLog.getLogs().none { it.msg?.contains("mNuwaVoiceManager") == true })
    }

    @Test
    fun aSecondMiboActivityKeepsTheSharedApiWhenTheFirstGoes() {
        val first = greeter()
        assertTrue(host.run(5_000) { host.robot.spoken.contains("欢迎光临") })
        val second = greeter()
        first.finish()
        host.step()
        // Both singletons must stay initialised while the second activity still uses them, and
        // ApiManager is released only when that last activity finishes.
        assertTrue(ApiManager.getInstance().isInit && ActionPlayer.getInstance().isInit)
        second.finish()
        host.step()
        assertFalse(ApiManager.getInstance().isInit)
    }

    @Test
    fun aListenPausedWhileItsResultWaitsForTheEndHintTakesNoBranch() {
        ApiManager.getInstance().init(host.app, host.app.packageName)
        assertTrue(host.run(5_000) { ApiManager.getInstance().nuwaRobotAPI.isKiWiServiceReady })
        val player = ActionPlayer.getInstance()
        val listen = CommandListenAction(arrayOf("开门"), arrayOf(mark("open")), mark("default"))
        player.start(listen)
        assertTrue(host.run(3_000) { host.robot.listens.contains("audio_start_no_wakeup_localcommand") })
        // the result is handed on 400 ms after it came, once the end hint has played: paused before
        val api = ApiManager.getInstance().nuwaRobotAPI
        // Reflection reaches NuwaRobotAPI's private mReceiveAIDLHandler, so the test can wait on
        // the same queue that carries the service's events.
        val events = NuwaRobotAPI::class.java.getDeclaredField("mReceiveAIDLHandler").apply { isAccessible = true }.get(api) as Handler
        host.robot.localCommandResult(heard.format("开门"))
        host.robot.awaitIdle()
        val handled = CountDownLatch(1)
        // A Handler runs its posts in order, so when this latch counts down, everything queued
        // before it, including the result, has been handled.
        events.post { handled.countDown() }
        assertTrue(handled.await(3, TimeUnit.SECONDS))
        player.pause()
        host.step()
        host.run(1_000)
        // After a second, the listen must still be processing and paused, and the empty log shows
        // that neither branch ran.
        assertTrue(listen.isProcessing && listen.isPause)
        player.stop()
        host.step()
        assertTrue(log.isEmpty())
    }
}
