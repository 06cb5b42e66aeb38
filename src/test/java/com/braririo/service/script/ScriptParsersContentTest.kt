/*
 * Plays a node script from assets, and a script built in code, against the host's robot, and feeds
 * sample JSON through the speech parsers and the understand reaction. It also syncs a paged table
 * from the shared test cloud into a cache. Script progress is followed through the robot's
 * records: text spoken, motions played, and touch-sensor requests counted by touchWaits. The sync
 * test reuses one ContentSyncManager and one Saver across all its requests. Each later result is
 * compared with the first, and the Saver's expired flag decides whether a request goes to the
 * network.
 */
package com.braririo.service.script

import com.braririo.lib.action.act.UnderstandReaction
import com.braririo.lib.action.act.voice.SpeakVoiceAction
import com.braririo.lib.action.util.content.ContentParam
import com.braririo.lib.action.util.content.ContentSaver
import com.braririo.lib.action.util.content.ContentSyncCallback
import com.braririo.lib.action.util.content.ContentSyncManager
import com.braririo.lib.voice.ifly.model.AnswerScene
import com.braririo.lib.voice.mi.MiJsonParser
import com.braririo.service.IClientId
import com.braririo.service.agent.IFlyJsonParser
import com.braririo.service.agent.NuwaRobotAPI
import com.braririo.service.agent.Script
import com.lannorio.anywheredoor.TestHosts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host

/** Jobs 22-24: the script player, the speech result parsers and content sync. */
@RunWith(RobolectricTestRunner::class)
class ScriptParsersContentTest {
    private val host = Host()

    /**
     * Waits until the API reports the service ready, which the script test needs before anything
     * plays.
     */
    private fun readyApi(): NuwaRobotAPI {
        val api = NuwaRobotAPI(host.app, IClientId(host.app.packageName))
        assertTrue(host.run(5_000) { api.isKiWiServiceReady })
        return api
    }

    /**
     * Counts the touch-sensor requests (mask 1) the robot has received. Each touch step in a
     * script adds one, so the count shows how many touch waits have begun.
     */
    private fun touchWaits() = host.robot.commands.count { it == "robot robot_sensor_type_request 1" }

    /**
     * Walks greeting.json. The first step speaks and waits for the head. Touching 3 instead takes
     * the ifnot_goto branch, which speaks and begins a second touch wait. Touching 1 then plays
     * 666_RE_Cheer and begins a third wait, and touch events on parts 3 and 4 must let the script
     * reach FINISH.
     */
    @Test
    fun aNodeScriptPlaysItsStepsWaitsForTouchesAndTakesItsBranch() {
        val api = readyApi()
        val render = ScriptRender(host.app)
        assertTrue(render.loadScriptFromAsset("scripts/greeting.json"))
        // prepare returns the Script whose state is checked at the end, and play starts it.
        val script = render.prepare()
        render.play()
        assertTrue(host.run(5_000) { host.robot.spoken.contains(",你好,摸摸我的头吧") && host.robot.requestedSensors() == 1 })
        // a hand instead of the head: the ifnot_goto branch speaks, then waits for the head again
        host.robot.touch(3)
        assertTrue(host.run(5_000) { host.robot.spoken.contains(",是头，不是手") })
        // the robot waits for a touch again (a second touch step asks for the touch sensor)
        assertTrue(host.run(5_000) { touchWaits() == 2 })
        host.robot.touch(1)
        assertTrue(host.run(5_000) { host.robot.motions.contains("666_RE_Cheer") })
        assertTrue(host.run(5_000) { touchWaits() == 3 })
        host.robot.touchEvent(3, 1)
        host.robot.touchEvent(4, 1)
        assertTrue(host.run(5_000) { script.state == Script.State.FINISH })

        // Script's own builder, as a robot app uses it directly
        val direct = NuwaRobotAPI.buildScript().tts("再见").play("666_RE_HiR")
        direct.startAsync()
        assertTrue(host.run(5_000) { direct.state == Script.State.FINISH })
        assertTrue(host.robot.spoken.contains("再见") && host.robot.motions.contains("666_RE_HiR"))
        api.release()
    }

    /**
     * sortNode orders the list in place by scriptId, so 3,1,2 becomes 1,2,3. After greeting.json
     * loads, findNode(99) gives null, and loading an asset that does not exist returns false.
     */
    @Test
    fun nodesSortByTheirArgumentAndAMissingNodeIsNull() {
        val render = ScriptRender(host.app)
        val nodes = listOf(3, 1, 2).map { Node().apply { scriptId = it } }.toMutableList()
        render.sortNode(nodes)
        assertEquals(listOf(1, 2, 3), nodes.map { it.scriptId })
        assertTrue(render.loadScriptFromAsset("scripts/greeting.json"))
        assertNull(render.findNode(99))
        assertFalse(render.loadScriptFromAsset("scripts/none.json"))
    }

    @Test
    fun speechParsersReadDictationSemanticsAndUnderstanding() {
        // Dictation JSON holds ws entries, each with a slot and candidate words cw scored by sc.
        // parseIatResult is expected to join the words, and parseIatResult2 to pair each slot with
        // its word. parseSingleIatResult is expected to give the first word, or null when the only
        // candidate scores 0, and text that is not JSON gives "".
        val dictation = """{"ws":[{"slot":"action","cw":[{"w":"打开","sc":80}]},{"slot":"device","cw":[{"w":"电视","sc":70}]}]}"""
        assertEquals("打开电视", IFlyJsonParser.parseIatResult(dictation))
        assertEquals("action:打开,device:电视", IFlyJsonParser.parseIatResult2(dictation))
        assertEquals("打开", IFlyJsonParser.parseSingleIatResult(dictation))
        assertNull(IFlyJsonParser.parseSingleIatResult("""{"ws":[{"cw":[{"w":"嗯","sc":0}]}]}"""))
        assertEquals("", IFlyJsonParser.parseIatResult("not json"))

        // The classifiers read rc, operation and service. Service funPlay counts as music while
        // service music does not, and unparsable input gives false rather than an exception.
        assertTrue(IFlyJsonParser.isPlainResult("""{"rc":4,"text":"你好"}"""))
        assertEquals("你好", IFlyJsonParser.getPlainResult("""{"rc":4,"text":"你好"}"""))
        assertTrue(IFlyJsonParser.isMusicResult("""{"operation":"PLAY","service":"funPlay"}"""))
        assertFalse(IFlyJsonParser.isMusicResult("""{"operation":"PLAY","service":"music"}"""))
        assertTrue(IFlyJsonParser.isAnswerResult("""{"operation":"ANSWER"}"""))
        assertTrue(IFlyJsonParser.isWeatherResult("""{"operation":"QUERY","service":"weather"}"""))
        assertFalse(IFlyJsonParser.isWeatherResult("{"))
        // AnswerScene.load reads the text field and returns null for broken JSON.
        val scene = AnswerScene.load("""{"rc":0,"operation":"ANSWER","service":"faq","text":"你是谁"}""")
        assertEquals("你是谁", scene.text)
        assertNull(AnswerScene.load("{broken"))

        // The content field is itself a JSON string, hence the escaped quotes. getReaction must
        // parse it and build a SpeakVoiceAction holding toSpeak, read here through the private
        // mSpeakString. For action NOT_SUPPORTED it must return null.
        val nlp = """{"query":"今天天气","action":"SHOW","content":"{\"toSpeak\":\"今天晴\",\"toDisplay\":\"晴\"}"}"""
        assertEquals("今天天气", MiJsonParser.getNlpResult(nlp).query)
        val reaction = UnderstandReaction().getReaction(nlp) as SpeakVoiceAction
        assertEquals("今天晴", reaction.javaClass.getDeclaredField("mSpeakString").apply { isAccessible = true }.get(reaction))
        assertNull(UnderstandReaction().getReaction("""{"action":"NOT_SUPPORTED","content":"{\"toSpeak\":\"x\"}"}"""))
    }

    /** A robot app's cache of the table's pages, with an expiry it decides. */
    private class Saver : ContentSaver {
        val saved = mutableMapOf<String, String>()
        /**
         * Starts expired, so the first request fetches from the network. The test then toggles it
         * to choose between the network and the cache.
         */
        var expired = true
        override fun isExpired(name: String) = expired
        override fun save(name: String, json: String): Boolean { saved[name] = json; return true }
        override fun load(name: String) = saved[name]
        /**
         * Returns how many entries existed, then clears them.
         */
        override fun deleteAll(): Int = saved.size.also { saved.clear() }
    }

    /**
     * The target type for parseList; the seeded rows carry title and singer keys matching these
     * properties.
     */
    data class Song(val title: String, val singer: String)

    /**
     * Seeds three rows with 2 as putTable's third argument. The first result holds 2 JSON strings,
     * yet parseList yields all three titles. Each later failure must return a copy equal to this
     * first result.
     */
    @Test
    fun contentSyncPagesTheTableAndFallsBackToTheSavedCopy() {
        val cloud = TestHosts.cloud
        cloud.putTable("/v0/base/Songs", "key-1", 2, listOf(1, 2, 3).map { mapOf("title" to "歌$it", "singer" to "甲") })
        val saver = Saver()
        val sync = ContentSyncManager.getInstance().init(host.app, saver)
        val results = mutableListOf<Pair<Boolean, List<String>?>>()
        /**
         * A local helper whose callback adds a pair (isError, copy of jsonList) to results. The
         * key and url default to the seeded table's.
         */
        fun request(key: String = "key-1", url: String = "${cloud.url()}/v0/base/Songs") = sync.request(ContentParam(ContentParam.ContentSource.AIRTABLE, "songs", url, key).apply {
            contentSyncCallback = ContentSyncCallback { isError, _, jsonList -> results += isError to jsonList?.toList() }
        })

        request()
        assertTrue(host.run(5_000) { results.size == 1 })
        assertFalse(results[0].first)
        assertEquals(2, results[0].second!!.size)
        val param = ContentParam(ContentParam.ContentSource.AIRTABLE, "songs", "", "")
        assertEquals(listOf("歌1", "歌2", "歌3"), sync.parseList(param, results[0].second, Song::class.java).map { it.title })
        /**
         * The fetched pages are saved under the request's name, "songs".
         */
        assertTrue(saver.saved.containsKey("songs"))

        // not expired: the saved copy, no request
        saver.expired = false
        /**
         * With expired false, the second result equals the first.
         */
        request()
        assertTrue(host.run(5_000) { results.size == 2 })
        assertEquals(results[0].second, results[1].second)

        // a refused key, then the server down: the saved copy again
        saver.expired = true
        /**
         * A wrong key, a non-JSON body served at the apk path, and a stopped server each still
         * give a result equal to the first one.
         */
        request("wrong")
        assertTrue(host.run(5_000) { results.size == 3 })
        assertEquals(results[0].second, results[2].second)
        // a body that is no JSON (a proxy's error page): the saved copy too
        val apk = cloud.updateApk
        cloud.updateApk = "<html>Bad Gateway</html>".toByteArray()
        try {
            request(url = "${cloud.url()}/files/update.apk")
            assertTrue(host.run(5_000) { results.size == 4 })
            assertEquals(results[0].second, results[3].second)
        } finally {
            // Restored in finally, because the cloud object is shared through TestHosts.
            cloud.updateApk = apk
        }
        cloud.stop()
        try {
            request()
            assertTrue(host.run(5_000) { results.size == 5 })
            assertEquals(results[0].second, results[4].second)
            // offline with nothing saved: an error
            saver.deleteAll()
            request()
            assertTrue(host.run(5_000) { results.size == 6 })
            assertTrue(results[5].first)
        } finally {
            // Brings the shared cloud back up even if an assertion fails, since other tests use
            // TestHosts.cloud too.
            cloud.up()
        }
    }
}
