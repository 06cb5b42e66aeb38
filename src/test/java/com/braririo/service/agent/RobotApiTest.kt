/*
 * Drives the robot API, the voice SDK and the camera SDK against the host's robot, voice and
 * camera services under Robolectric. Each test checks what those services record and which
 * callbacks fire. Each robot test builds a NuwaRobotAPI through api(). api() registers robot and
 * voice listeners that append tagged strings to the shared events list, and it returns only after
 * the service-start event. Assertions poll host.run until events or the host's records match.
 * Blocking calls such as motionPlaySync and ttsPlaySync run on their own threads, so the test
 * thread can watch them finish while the host keeps running.
 */
package com.braririo.service.agent

import android.content.ComponentName
import android.os.Parcel
import com.braririo.lib.voice.interfaces.VoiceEnum
import com.braririo.service.IClientId
import com.braririo.service.camera.sdk.CameraSDK
import com.braririo.service.camera.sdk.OutputData
import com.braririo.service.voice.sdk.VoiceSDK
import com.braririo.service.voice.sdk.callback.VoiceConnectCallBack
import com.braririo.service.voice.sdk.callback.VoiceSpeakCallBack
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Host
import stubs.RobotServiceStub
import stubs.VoiceServiceStub

/** Jobs 17-19: the SDK's own classes against the robot, voice and camera stand-ins. */
@RunWith(RobolectricTestRunner::class)
class RobotApiTest {
    /**
     * Each test gets its own Host, because JUnit makes a new instance of the class for every test
     * method.
     */
    private val host = Host()
    /**
     * A copy-on-write list, so callbacks appending from other threads never conflict with the
     * polling lambdas that read it.
     */
    private val events = CopyOnWriteArrayList<String>()

    /**
     * Builds a client named after the app's own package and hooks every robot and voice callback
     * the tests look for. Each callback appends a tag such as "play:666_RE_Cheer" or "touch:1:0"
     * to events. It returns only after "start", so callers can send commands once the handshake is
     * done. A handshake that takes longer than 5 s fails the test here.
     */
    private fun api(): NuwaRobotAPI {
        val api = NuwaRobotAPI(host.app, IClientId(host.app.packageName))
        api.registerRobotEventListener(object : RobotEventCallback() {
            override fun onWikiServiceStart() { events += "start" }
            override fun onWikiServiceCrash() { events += "crash" }
            override fun onWikiServiceRecovery() { events += "recovery" }
            override fun onStartOfMotionPlay(motion: String) { events += "play:$motion" }
            override fun onCompleteOfMotionPlay(motion: String) { events += "complete:$motion" }
            override fun onStopOfMotionPlay(motion: String) { events += "stop:$motion" }
            // A single host.robot.touch(1) later yields both "touch:1:1" and "touch:1:0", so one
            // touch arrives as two events.
            override fun onTouchEvent(type: Int, touch: Int) { events += "touch:$type:$touch" }
            override fun onPIREvent(value: Int) { events += "pir:$value" }
        })
        api.registerVoiceEventListener(object : VoiceEventCallback() {
            override fun onTTSComplete(isError: Boolean) { events += "tts:$isError" }
            override fun onSpeech2TextComplete(isError: Boolean, json: String) { events += "speech:$json" }
        })
        assertTrue(host.run(5_000) { events.contains("start") })
        return api
    }

    /**
     * Sends one command of each kind after the handshake and checks the host's recorded strings.
     * Floats arrive as Kotlin prints them: 0.1f becomes "0.1", 15f becomes "15.0", and ctlMotor(1,
     * 10f, 30f) becomes "1:10.0:30.0".
     */
    @Test
    fun handshakeThenSpeechMotionsMovesAndLedsReachTheRobot() {
        val api = api()
        assertTrue(api.isKiWiServiceReady)
        api.startTTS("你好")
        api.motionPlay("666_RE_Cheer", true)
        api.move(0.1f)
        api.turn(15f)
        api.ctlMotor(1, 10f, 30f)
        api.enableLed(1, 1)
        api.setLedColor(1, 255, 255, 0, 0)
        // The TTS completion must carry isError false. The single motionPlay must produce play,
        // complete and stop events for the same motion name.
        assertTrue(host.run(5_000) { events.containsAll(listOf("tts:false", "play:666_RE_Cheer", "complete:666_RE_Cheer", "stop:666_RE_Cheer")) })
        assertEquals(listOf("你好"), host.robot.spoken)
        assertEquals(listOf("0.1"), host.robot.moves)
        assertEquals(listOf("15.0"), host.robot.turns)
        assertEquals(listOf("1:10.0:30.0"), host.robot.motors)
        assertEquals(listOf("enableLed 1 1", "setLedColor 1 255 255 0 0"), host.robot.leds)

        // the sync play returns once the robot reports the motion's end
        val done = Thread { api.motionPlaySync("666_BA_Nodhead") }.apply { start() }
        // motionPlaySync blocks its caller, so it runs on a separate thread. That thread ending
        // within 5 s shows the call returned once the robot reported the motion's end.
        assertTrue(host.run(5_000) { !done.isAlive })
        assertTrue(host.robot.motions.contains("666_BA_Nodhead"))
    }

    /**
     * With motionMillis at 2000 the first motion is still running when the sync play replaces it.
     * The sync call must still be alive after 800 ms, yet it must finish within 5 s.
     */
    @Test
    fun aSyncPlayOrSpeechWaitsForItsOwnEndNotForTheOneItReplaced() {
        val api = api()
        host.robot.motionMillis = 2_000
        api.motionPlay("666_RE_Cheer", false)
        assertTrue(host.run(3_000) { events.contains("play:666_RE_Cheer") })
        val motion = Thread { api.motionPlaySync("666_BA_Nodhead") }.apply { start() }
        host.run(800)
        // Still blocked 800 ms in, which shows the replaced motion's end did not release it.
        assertTrue(motion.isAlive)
        assertTrue(host.run(5_000) { !motion.isAlive })

        // The same check for speech, with each utterance lasting 2000 ms on the host's robot.
        host.robot.ttsMillis = 2_000
        api.startTTS("第一句")
        assertTrue(host.run(3_000) { host.robot.spoken.contains("第一句") })
        val speech = Thread { api.ttsPlaySync("第二句") }.apply { start() }
        host.run(800)
        assertTrue(speech.isAlive)
        assertTrue(host.run(5_000) { !speech.isAlive })
    }

    /**
     * Reaches BaseAgent's private mCallback by reflection and fires onActivityResult with a null
     * intent. The registered listener must still receive it, formatted as code:result:data, which
     * gives "7:0:null".
     */
    @Test
    fun aCancelledActivitysResultWithNoIntentReachesTheListener() {
        val api = api()
        val results = CopyOnWriteArrayList<String>()
        api.registerActivityResultListener { code, result, data -> results += "$code:$result:$data" }
        val callback = BaseAgent::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(api) as IKiwiAgentCallback
        callback.onActivityResult(7, 0, null)
        assertTrue(host.run(3_000) { results == listOf("7:0:null") })
    }

    /**
     * addSlot("a", ..., "x y") returns false, and slot a never appears in the body that updateBody
     * builds. Slot b with "开门" appears both in the slot list and as cmdStart's only choice.
     */
    @Test
    fun grammarsLeaveOutASlotWithNoWordsAndClientIdsCarryAnyLanguageList() {
        val bnf = BnfData("g")
        assertFalse(bnf.addSlot("a", true, 1, "x y"))
        assertTrue(bnf.addSlot("b", true, 1, "开门"))
        assertTrue(bnf.updateBody())
        assertEquals("#BNF+IAT 1.0 UTF-8;\n!grammar g;\n!slot <b>;\n!start <cmdStart>;\n<cmdStart>:<b>;\n<b>:开门;\n", bnf.body)

        // Round-trips an IClientId through a Parcel, once with a one-language array and once with
        // null. The data position must be rewound to 0 before reading, and CREATOR must rebuild
        // the same lang, null included.
        for (lang in listOf(arrayOf("zh"), null)) {
            val parcel = Parcel.obtain()
            IClientId("c").apply { setLang(lang) }.writeToParcel(parcel, 0)
            parcel.setDataPosition(0)
            assertArrayEquals(lang, IClientId.CREATOR.createFromParcel(parcel).lang)
        }
    }

    /**
     * The combined touch and PIR flags must reach the host as the mask 3. After that, one touch,
     * one PIR signal and one speech result must each reach their listener.
     */
    @Test
    fun sensorsAndSpeechResultsReachTheListenersAndReleaseUnbinds() {
        val api = api()
        api.requestSensor(NuwaRobotAPI.SENSOR_TOUCH or NuwaRobotAPI.SENSOR_PIR)
        assertTrue(host.run(3_000) { host.robot.requestedSensors() == 3 })
        host.robot.touch(1)
        host.robot.pir(1)
        host.robot.speechResult("开门")
        assertTrue(host.run(3_000) { events.containsAll(listOf("touch:1:1", "touch:1:0", "pir:1", "speech:开门")) })

        // release must unbind. After one step, no bound connection may have a class name starting
        // with BaseAgent's, a prefix that also matches BaseAgent's nested and anonymous classes.
        api.release()
        host.step()
        assertFalse(shadowOf(host.app).boundServiceConnections.any { it.javaClass.name.startsWith(BaseAgent::class.java.name) })
    }

    /**
     * Calls onServiceDisconnected on the agent's newest connection to bring about the crash event
     * and a not-ready state. Text spoken while disconnected must not reach the robot within 300
     * ms. Calling onServiceConnected with host.robot as the binder then restores readiness, and
     * speech goes through again.
     */
    @Test
    fun aServiceCrashDropsCommandsUntilTheServiceIsBack() {
        val api = api()
        val robot = ComponentName(RobotServiceStub.PKG, RobotServiceStub.CLS)
        val connection = shadowOf(host.app).boundServiceConnections.last { it.javaClass.name.startsWith(BaseAgent::class.java.name) }
        connection.onServiceDisconnected(robot)
        assertTrue(host.run(3_000) { events.contains("crash") })
        assertFalse(api.isKiWiServiceReady)
        api.startTTS("没有服务")
        host.run(300)
        assertFalse(host.robot.spoken.contains("没有服务"))

        connection.onServiceConnected(robot, host.robot)
        assertTrue(host.run(3_000) { events.contains("recovery") && api.isKiWiServiceReady })
        api.startTTS("回来了")
        assertTrue(host.run(3_000) { host.robot.spoken.contains("回来了") })
    }

    /**
     * VoiceSDK speaks by engine name. Speaking with an engine that was never added calls onError
     * with that id. The engine added as "com.robot.engine.TtsEngine" is then expected to answer to
     * "TtsEngine" and to call onCompleted.
     */
    @Test
    fun voiceSdkSpeaksThroughAnAddedEngineAndReportsErrors() {
        val voice = VoiceSDK(host.app)
        val said = CopyOnWriteArrayList<String>()
        voice.setSpeakCallBack(object : VoiceSpeakCallBack() {
            override fun onResult(id: String?, type: VoiceEnum.SpeakType?, json: String?) {}
            override fun onError(id: String?, message: String?) { said += "error:$id" }
            override fun onStateChanged(id: String?, state: VoiceEnum.SpeakState?) {}
            override fun onEvent(id: String?, eventType: String?, eventData: String?) {}
            override fun onCompleted(id: String?) { said += "done:$id" }
            override fun onCancel() {}
        })
        var connected = false
        voice.register(object : VoiceConnectCallBack {
            override fun onConnected() { connected = true }
            override fun onDisconnected() {}
        })
        // startSpeak is called only after the connect callback has set connected.
        assertTrue(host.run(3_000) { connected })
        voice.startSpeak("MissingEngine", "你好")
        voice.addSpeakEngine("com.robot.engine.TtsEngine", "")
        voice.startSpeak("TtsEngine", "欢迎回家")
        // Errors and completions must arrive in call order, and only the second text reaches the
        // voice service.
        assertTrue(host.run(3_000) { said == listOf("error:MissingEngine", "done:TtsEngine") })
        assertEquals(listOf("欢迎回家"), host.voice.spoken)
    }

    /**
     * Counts each SDK's connections by class-name prefix in Robolectric's bound and unbound lists.
     * These lists only grow, so each later check includes the earlier unbinds: 1 per SDK after the
     * pending case, 2 after the dropped case.
     */
    @Test
    fun theSdksUnbindAPendingOrDroppedConnectionAndBindAgainAfterARefusal() {
        val connections = { sdk: Class<*>, list: List<android.content.ServiceConnection> -> list.filter { it.javaClass.name.startsWith(sdk.name) } }
        val app = shadowOf(host.app)
        val cameraCallback = object : CameraSDK.CameraSDKCallback {
            override fun onConnected(isSuccess: Boolean) {}
            override fun onOutput(buffer: Map<Int, OutputData>) {}
            override fun onPictureTaken(imgPath: String?) {}
        }
        val voiceCallback = object : VoiceConnectCallBack {
            override fun onConnected() {}
            override fun onDisconnected() {}
        }
        // unregistered while the bind is pending
        CameraSDK(host.app).apply { register(cameraCallback, 2) }.unregister()
        VoiceSDK(host.app).apply { register(voiceCallback) }.unregister()
        // Unregistering before the bind completes must still unbind the connection it bound.
        assertEquals(1, connections(CameraSDK::class.java, app.unboundServiceConnections).size)
        assertEquals(1, connections(VoiceSDK::class.java, app.unboundServiceConnections).size)

        // unregistered after the service went away, the binding kept for its return
        host.step()
        val camera = CameraSDK(host.app).apply { register(cameraCallback, 8, "p") }
        val voice = VoiceSDK(host.app).apply { register(voiceCallback) }
        // Steps the host so both binds proceed before their service is dropped.
        host.step()
        for (sdk in listOf(CameraSDK::class.java, VoiceSDK::class.java)) {
            // Drops the service under each SDK's newest connection while the binding stays, so
            // unregister must still unbind it.
            connections(sdk, app.boundServiceConnections).last().onServiceDisconnected(null)
        }
        host.step()
        // The camera unregisters with the same "p" it registered with.
        camera.unregister("p")
        voice.unregister()
        assertEquals(2, connections(CameraSDK::class.java, app.unboundServiceConnections).size)
        assertEquals(2, connections(VoiceSDK::class.java, app.unboundServiceConnections).size)

        // a bind the system refuses leaves the SDK free to bind again
        app.declareComponentUnbindable(ComponentName(VoiceServiceStub.PKG, VoiceServiceStub.CLS))
        // With the voice service declared unbindable, two registers in a row must each attempt a
        // bind, raising the bound count by 2. A refused bind therefore leaves nothing that blocks
        // a retry.
        val refused = VoiceSDK(host.app)
        val binds = connections(VoiceSDK::class.java, app.boundServiceConnections).size
        refused.register(voiceCallback)
        refused.register(voiceCallback)
        assertEquals(binds + 2, connections(VoiceSDK::class.java, app.boundServiceConnections).size)
    }

    /**
     * The mask 2 or 8, which is 10, asks for two outputs. Face output is expected under key 2 and
     * object output under key 8 in the maps that onOutput receives.
     */
    @Test
    fun cameraSdkPassesRecognitionOutputsUntilUnregistered() {
        val camera = CameraSDK(host.app)
        val outputs = CopyOnWriteArrayList<Map<Int, OutputData>>()
        var connected = false
        camera.register(object : CameraSDK.CameraSDKCallback {
            override fun onConnected(isSuccess: Boolean) { connected = isSuccess }
            override fun onOutput(buffer: Map<Int, OutputData>) { outputs += buffer }
            override fun onPictureTaken(imgPath: String?) {}
        }, 2 or 8)
        // Requires both the success callback and the camera service seeing exactly one client.
        assertTrue(host.run(3_000) { connected && host.camera.clients() == 1 })
        host.camera.face("""{"name":"bob","emotion":"happy"}""")
        host.camera.objects("""[{"id":"1","title":"cup","confidence":0.9}]""")
        assertTrue(host.run(3_000) { outputs.size == 2 })
        assertTrue(outputs[0][2]!!.data.contains("bob"))
        assertTrue(outputs[1][8]!!.data.contains("cup"))

        // After unregister, another face event must produce no output within 300 ms, so the count
        // stays at 2.
        camera.unregister()
        host.camera.face("""{"name":"bob"}""")
        host.run(300)
        assertEquals(2, outputs.size)
    }
}
