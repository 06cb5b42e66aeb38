package com.example.robotapp

import android.content.Context
import com.braririo.service.IClientId
import com.braririo.service.agent.NuwaRobotAPI
import com.braririo.service.agent.RobotEventCallback

/**
 * The robot SDK's example: what a robot app writes to greet, play a motion and answer a pat on
 * the head. (README: "The robot SDK's examples".)
 */
class HelloRobot(context: Context) {
    val api = NuwaRobotAPI(context, IClientId(context.packageName))

    init {
        api.registerRobotEventListener(object : RobotEventCallback() {
            // The robot calls wait for this callback, so none are made before the service reports
            // it has started.
            override fun onWikiServiceStart() {
                api.startTTS("你好，我是机器人")
                api.motionPlay("666_RE_Cheer", true)
                // Asks for the touch events that onTouchEvent receives below.
                api.requestSensor(NuwaRobotAPI.SENSOR_TOUCH)
            }

            override fun onTouchEvent(type: Int, touch: Int) {
                // type 1 is the head, touch 1 a press
                if (type == 1 && touch == 1) api.startTTS("摸头好舒服")
            }
        })
    }

    fun release() = api.release()
}
