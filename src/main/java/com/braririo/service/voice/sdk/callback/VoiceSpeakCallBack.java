/*
 * Adds no members of its own; it gives SpeakCallBack and VoiceExtendCallBack a single abstract
 * type for subclasses.
 */
package com.braririo.service.voice.sdk.callback;

import com.braririo.lib.voice.interfaces.SpeakCallBack;
import com.braririo.service.voice.common.VoiceExtendCallBack;

public abstract class VoiceSpeakCallBack implements SpeakCallBack, VoiceExtendCallBack {

}
