/*
 * Builds one SpawnAction holding a PlayMotionAction for the given motion and a SpeakVoiceAction
 * for the given speech strings, with its complete type set to ALL_DONE.
 */
package com.braririo.lib.action.util;

import com.braririo.lib.action.act.Action;
import com.braririo.lib.action.act.group.SpawnAction;
import com.braririo.lib.action.act.robot.PlayMotionAction;
import com.braririo.lib.action.act.voice.SpeakVoiceAction;

public class ActionFactory {
    public static SpawnAction createMotionWithSpeakAction(String motion, String... speak){
        Action motionAction = new PlayMotionAction(motion);
        // All speech strings go to a single speech action.
        Action speakAction = new SpeakVoiceAction(speak);

        SpawnAction returnAct = new SpawnAction(motionAction, speakAction);
        returnAct.setCompleteType(SpawnAction.CompleteType.ALL_DONE);
        return returnAct;
    }

}
