/*
 * Adds no members of its own; it gives ListenCallBack and VoiceExtendCallBack a single abstract
 * type for subclasses.
 */
package com.braririo.service.voice.sdk.callback;

import com.braririo.lib.voice.interfaces.ListenCallBack;
import com.braririo.service.voice.common.VoiceExtendCallBack;

public abstract class VoiceListenCallBack implements ListenCallBack, VoiceExtendCallBack {

}
