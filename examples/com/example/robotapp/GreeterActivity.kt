package com.example.robotapp

import com.braririo.lib.action.MiboActivity
import com.braririo.lib.action.act.group.SequenceAction
import com.braririo.lib.action.act.robot.PlayMotionAction
import com.braririo.lib.action.act.robot.TouchAction
import com.braririo.lib.action.act.voice.SpeakVoiceAction

/**
 * The action library's example: a robot app's screen that, once the robot service is ready,
 * greets, cheers and waits ten seconds for a pat on the head.
 */
class GreeterActivity : MiboActivity() {
    /**
     * The package name is this app's client id toward the robot service.
     */
    override fun clientId(): String = packageName

    override fun defaultShowWindow() = false

    override fun onApiStart() {
        // Each step starts after the one before it ends, and the last step waits up to 10,000 ms
        // for a touch on the head.
        actionPlayer.start(SequenceAction(
            SpeakVoiceAction("欢迎光临"),
            PlayMotionAction("666_RE_Cheer"),
            TouchAction(TouchAction.TouchArea.HEAD, 10_000, SpeakVoiceAction("谢谢你摸我的头"), SpeakVoiceAction("下次见"))
        ))
    }

    override fun onApiRecovery() {}

    override fun onPanelPullDown() {}

    override fun onPanelPullUp() {}
}
