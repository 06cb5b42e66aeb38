package com.braririo.lib.action

import android.net.Uri
import android.os.Bundle
import com.braririo.lib.action.act.Action
import com.braririo.lib.action.act.audio.PlayAudioAction
import com.braririo.lib.action.act.audio.PlayBgAudioAction
import com.braririo.lib.action.act.audio.StopBgAudioAction
import com.braririo.lib.action.act.group.SequenceAction
import com.braririo.lib.action.act.group.SpawnAction
import com.braririo.lib.action.act.other.CountAction
import com.braririo.lib.action.act.robot.BodyAction
import com.braririo.lib.action.act.robot.DriveAction
import com.braririo.lib.action.act.robot.LightAction
import com.braririo.lib.action.act.robot.PIRAction
import com.braririo.lib.action.act.robot.PlayMotionAction
import com.braririo.lib.action.act.robot.TouchAction
import com.braririo.lib.action.act.visual.NuwaFaceRecAction
import com.braririo.lib.action.act.visual.ObjectRecognitionAction
import com.braririo.lib.action.act.voice.SpeakVoiceAction
import com.braririo.lib.action.manager.MediaPlayerManager
import com.braririo.lib.action.manager.MusicMediaPlayerManager
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.Host

/** Job 20: ActionPlayer plays action graphs against the robot and camera stand-ins. */
@RunWith(RobolectricTestRunner::class)
class ActionPlayerTest {
    private lateinit var host: Host
    /**
     * Appended from the player's callbacks while the test thread polls it inside host.run.
     */
    private val log = CopyOnWriteArrayList<String>()
    private lateinit var player: ActionPlayer

    /** An action that completes at once, recording that it ran. */
    private fun mark(name: String) = recording(log, name)

    @Before
    fun init() {
        host = Host()
        // Actions start only once the robot service reports ready; commands sent before that are
        // dropped.
        ApiManager.getInstance().init(host.app, "com.example.robotapp")
        assertTrue(host.run(5_000) { ApiManager.getInstance().nuwaRobotAPI.isKiWiServiceReady })
        player = ActionPlayer.getInstance()
        player.registerListener(object : ActionPlayer.OnActionUpdateListener {
            override fun onNext(last: Action?, next: Action?, lastBundle: Bundle?) { log += "next" }
            override fun onComplete(last: Action?, lastBundle: Bundle?) { log += "complete" }
            override fun onError(last: Action?, next: Action?, errorBundle: Bundle?) { log += "error" }
        })
    }

    @After
    fun release() {
        // The step lets the stop be handled before the API is released under it.
        player.stop()
        host.step()
        ApiManager.getInstance().release()
    }

    private fun play(action: Action, ms: Long = 10_000) {
        player.start(action)
        // The message prints the log and robot commands, so a timeout shows how far the run got.
        assertTrue("$log ${host.robot.commands}", host.run(ms) { log.contains("complete") })
    }

    @Test
    fun aSequenceReachesTheRobotInOrder() {
        play(SequenceAction(
            PlayMotionAction("666_RE_Cheer"),
            SpeakVoiceAction("你好"),
            LightAction(1, 1, 255, 0, 0).apply { setDelayDuring(100) },
            DriveAction(2, 1),
            BodyAction(1, 10),
            mark("end")
        ))
        // Only the command families the sequence should produce, in the order the robot received
        // them.
        val robot = host.robot.commands.filter { it.startsWith("motion motion_start") || it.startsWith("tts tts_speak_start") || it.startsWith("robot led_") || it.startsWith("control_kiwi") }
        val order = listOf("motion motion_start", "tts tts_speak_start", "robot led_enableLed", "control_kiwi robot_move_control", "control_kiwi kiwi_motor")
        // robot.first throws if a family never reached the robot, so this checks each was sent;
        // the next two lines check the order.
        assertEquals(order, order.map { w -> robot.first { it.startsWith(w) } }.map { w -> order.first { w.startsWith(it) } })
        assertTrue(robot.indexOfFirst { it.startsWith("motion") } < robot.indexOfFirst { it.startsWith("tts") })
        assertTrue(robot.indexOfFirst { it.startsWith("robot led") } < robot.indexOfFirst { it.contains("robot_move_control") })
        // complete comes last, after the final child has run.
        assertTrue(log.last() == "complete" && log.contains("end"))
    }

    @Test
    fun spawnsRunTheirChildrenTogetherAndCountLoops() {
        // ALL_DONE waits for the motion as well as the instant child.
        play(SpawnAction(mark("a"), PlayMotionAction("666_BA_Nodhead")).setCompleteType(SpawnAction.CompleteType.ALL_DONE))
        assertTrue(log.contains("a") && host.robot.motions.contains("666_BA_Nodhead"))

        log.clear()
        val loop = mark("loop")
        val count = CountAction(3, loop, mark("done"))
        // The loop's successor is the count itself, so each pass re-enters the count and uses up
        // one of its three.
        loop.setNext(count)
        play(count)
        // a count of 3: two runs continue, the third ends
        assertEquals(2, log.count { it == "loop" })
        assertTrue(log.contains("done"))

        // ONE_DONE ends with the first child, the other is stopped
        log.clear()
        // The touch child would wait 60 s, so finishing inside play's 10 s shows ONE_DONE did not
        // wait for it.
        play(SpawnAction(mark("fast"), TouchAction(TouchAction.TouchArea.HEAD, 60_000, null, null)).setCompleteType(SpawnAction.CompleteType.ONE_DONE))
        assertTrue(log.contains("fast"))
    }

    @Test
    fun touchAndPirTakeTheirBranchOrTimeOut() {
        player.start(TouchAction(TouchAction.TouchArea.HEAD, 60_000, mark("touched"), mark("timeout")))
        // Touch only once bit 1 (the touch request) is set; an earlier touch would have no
        // listener.
        assertTrue(host.run(3_000) { host.robot.requestedSensors() and 1 != 0 })
        host.robot.touch(1)
        assertTrue(host.run(3_000) { log.contains("complete") })
        assertTrue(log.contains("touched") && !log.contains("timeout"))

        log.clear()
        // Nothing is sensed within 500 ms, so the run takes the second branch.
        play(PIRAction(500, mark("someone"), mark("nobody")))
        assertTrue(log.contains("nobody"))

        log.clear()
        player.start(PIRAction(60_000, mark("someone"), mark("nobody")))
        // Bit 2 is the PIR request, the same wait-before-event rule as for touch.
        assertTrue(host.run(3_000) { host.robot.requestedSensors() and 2 != 0 })
        host.robot.pir(1)
        assertTrue(host.run(3_000) { log.contains("complete") })
        assertTrue(log.contains("someone"))
    }

    @Test
    fun audioWaitsForItsClipBackgroundMusicForItsStopAndObjectRecognitionPassesTheTitleOn() {
        player.start(SequenceAction(PlayAudioAction(com.braririo.service.sdk.R.raw.listen_done), mark("after")))
        // One second in, the clip still plays and the sequence has not moved on.
        host.run(1_000)
        assertTrue(!log.contains("after"))
        assertTrue(host.run(5_000) { log.contains("complete") })
        assertTrue(log.contains("after"))

        // background music plays on until its stop action
        log.clear()
        // Held before playing, so the check below sees the same player the action used.
        val music = MusicMediaPlayerManager.getInstance().musicMediaPlayer
        play(PlayBgAudioAction(com.braririo.service.sdk.R.raw.listen_done))
        assertTrue(host.run(3_000) { music.isPlaying })
        log.clear()
        // The play action completed while the music went on; only the stop action ends it.
        play(StopBgAudioAction())
        assertTrue(!music.isPlaying)

        log.clear()
        // Threshold 0.5: cup at 0.9 passes, pen at 0.3 does not, so the title handed on is cup.
        player.start(ObjectRecognitionAction(host.app, 60_000, 0.5f).apply { setNext(recording(log, "seen", "title")) })
        // Wait until the action is a camera client, or the objects below go to no one.
        assertTrue(host.run(5_000) { host.camera.clients() == 1 })
        host.camera.objects("""[{"id":"1","title":"cup","confidence":0.9},{"id":"2","title":"pen","confidence":0.3}]""")
        assertTrue(host.run(5_000) { log.contains("complete") })
        assertTrue(log.contains("seen:cup"))

        // a threshold set afterwards keeps its fraction
        log.clear()
        player.start(ObjectRecognitionAction(host.app).setTimeOut(60_000).setConfidence(0.8f).apply { setNext(recording(log, "seen", "title")) })
        assertTrue(host.run(5_000) { host.camera.clients() == 1 })
        // 0.7 is under the 0.8 set after construction, so the action keeps waiting.
        host.camera.objects("""[{"id":"1","title":"cup","confidence":0.7}]""")
        host.run(500)
        assertTrue(!log.contains("complete"))
        host.camera.objects("""[{"id":"2","title":"pen","confidence":0.9}]""")
        assertTrue(host.run(5_000) { log.contains("complete") })
        assertTrue(log.contains("seen:pen"))
    }

    @Test
    fun faceRecognitionPassesTheNameOn() {
        player.start(NuwaFaceRecAction(host.app, 60_000).apply { setNext(recording(log, "named", "name")) })
        assertTrue(host.run(5_000) { host.camera.clients() == 1 })
        host.camera.face("""{"name":"bob","emotion":"happy"}""")
        assertTrue(host.run(5_000) { log.contains("complete") })
        assertTrue(log.contains("named:bob"))
    }

    @Test
    fun emptySpawnsEndAndMotorZeroOnlySendsTheBodyHome() {
        // a spawn with no children ends at once, alone or inside another spawn
        play(SpawnAction(), 2_000)
        log.clear()
        // The inner empty spawn counts as done at once, so ALL_DONE still reaches its successor.
        play(SpawnAction(mark("a"), SpawnAction()).setCompleteType(SpawnAction.CompleteType.ALL_DONE).setNext(mark("after")), 2_000)
        assertTrue(log.contains("after"))

        log.clear()
        host.robot.motors.clear()
        play(BodyAction(0, 90))
        // Lets late motor commands land before they are counted.
        host.run(1_000)
        assertEquals(10, host.robot.motors.size)
        assertTrue(host.robot.motors.none { it.startsWith("0:") })
    }

    @Test
    fun aPausedPirWaitKeepsItsTimeAndAReleasedPlayerStartsAgain() {
        val pir = PIRAction(500, mark("someone"), mark("nobody"))
        player.start(pir)
        assertTrue(host.run(3_000) { host.robot.requestedSensors() and 2 != 0 })
        player.pause()
        // The step lets the pause take effect before the clock moves.
        host.step()
        // 1.5 s paused is well past the 500 ms wait, yet no timeout fires.
        host.run(1_500)
        assertTrue(pir.isPause && !log.contains("nobody"))
        player.resume()
        assertTrue(host.run(3_000) { log.contains("complete") })
        assertTrue(log.contains("nobody"))

        // a release cut a run short: the next init starts runs again
        player.start(TouchAction(TouchAction.TouchArea.HEAD, 60_000, null, null))
        // Release while a run is still in progress.
        assertTrue(host.run(3_000) { player.isProcessing })
        ApiManager.getInstance().release()
        ApiManager.getInstance().init(host.app, "com.example.robotapp")
        assertTrue(host.run(5_000) { ApiManager.getInstance().nuwaRobotAPI.isKiWiServiceReady })
        // Taken fresh after the new init.
        ActionPlayer.getInstance().start(mark("again"))
        assertTrue(host.run(3_000) { log.contains("again") })
    }

    @Test
    fun aLightBuiltFromItsChannelsKeepsItsColourInJson() {
        // 255, 128, 0 in hex is FF, 80, 00, giving #FF8000.
        assertEquals("#FF8000", JSONObject(LightAction(1, 1, 255, 128, 0).actionToJson()).getJSONObject("input").getString("color"))
    }

    @Test
    fun theMediaPlayersTakeEachNewSourceAndRefuseOneThatCannotBeSet() {
        val media = MediaPlayerManager.getInstance()
        val music = MusicMediaPlayerManager.getInstance()
        val a = "http://127.0.0.1/a.mp3"
        val b = "http://127.0.0.1/b.mp3"
        val uri = Uri.parse("content://media/c")
        // paused, resumed through a play, then another source
        media.playUrl(a)
        host.step()
        media.pause()
        media.playUrl(a)
        host.step()
        media.playUrl(b)
        host.step()
        // The source last asked for is the one the player holds.
        assertEquals(DataSource.toDataSource(b), shadowOf(media.mediaPlayer).dataSource)
        // a uri's player counts as prepared too: paused, the next play resumes it
        media.stop()
        media.playUri(uri)
        host.step()
        media.pause()
        media.playUrl(a)
        host.step()
        assertEquals(DataSource.toDataSource(host.app, uri), shadowOf(media.mediaPlayer).dataSource)

        // the music player loads a new file or uri while one plays
        music.playFile("/sdcard/a.mp3")
        host.step()
        music.playFile("/sdcard/b.mp3")
        host.step()
        assertEquals(DataSource.toDataSource("/sdcard/b.mp3"), shadowOf(music.musicMediaPlayer).dataSource)
        music.playUri(uri)
        host.step()
        assertEquals(DataSource.toDataSource(host.app, uri), shadowOf(music.musicMediaPlayer).dataSource)

        // The shadow makes setting this source throw, and both players report false.
        ShadowMediaPlayer.addException(DataSource.toDataSource(b), IOException("unreachable"))
        assertFalse(media.playUrl(b))
        assertFalse(music.playUrl(b))
        val unreadable = Uri.parse("content://media/missing")
        ShadowMediaPlayer.addException(DataSource.toDataSource(host.app, unreadable), IOException("unreadable"))
        assertFalse(music.playUri(unreadable))
    }

    /** An action that fails, choosing its successor (or none) first. */
    private fun failing(next: Action?) = object : Action() {
        override fun start(handler: android.os.Handler, bundle: Bundle?): Boolean {
            // A refused start must not go on to set a successor or report an error.
            if (!super.start(handler, bundle)) return false
            // Set before onError so the player finds the successor when it handles the error.
            setNext(next)
            onError(Bundle().apply { putString("errorcode", "9") })
            return true
        }
    }

    @Test
    fun errorsGoOnToTheirSuccessorAndAnEmptySequenceJustCompletes() {
        play(failing(mark("recovered")))
        // The error is reported, then the player moves to the successor and finishes.
        assertEquals(listOf("error", "next", "recovered", "complete"), log)

        log.clear()
        play(failing(null))
        // With no successor the failure reaches the listener only as complete, never as error.
        assertEquals(listOf("complete"), log)

        log.clear()
        // an empty sequence ends through the error path, with no successor to go on to
        play(SequenceAction())
        assertEquals(listOf("complete"), log)
    }

    @Test
    fun stopPauseAndResumeMidRun() {
        player.start(TouchAction(TouchAction.TouchArea.HEAD, 60_000, mark("after"), null))
        assertTrue(host.run(3_000) { player.isProcessing })
        player.pause()
        // The pause is handled on the player's thread; the step lets it land.
        host.step()
        assertTrue(player.isPause)
        player.resume()
        host.step()
        host.robot.touch(1)
        assertTrue(host.run(3_000) { log.contains("after") })

        log.clear()
        player.start(TouchAction(TouchAction.TouchArea.HEAD, 60_000, mark("touched"), null))
        host.run(300)
        player.stop()
        host.step()
        // After stop the touch reaches no action, so the branch never runs.
        host.robot.touch(1)
        host.run(500)
        assertTrue(!player.isProcessing && !log.contains("touched"))
    }
}
