/*
 * Sets one listen parameter for a given listen type on the robot API when the function action
 * runs. The constants name keys callers can pass, and the value is sent as given.
 */
package com.braririo.lib.action.act.voice;

import com.braririo.lib.action.ApiManager;
import com.braririo.lib.action.act.other.FunctionAction;
import com.braririo.service.agent.NuwaRobotAPI;
import com.braririo.service.agent.VoiceEventListener;

public class SetListenParamAction extends FunctionAction {
    public final static String MIXED_TIMEOUT = "mixed_timeout";
    public final static String VAD_EOS = "vad_eos";
    public final static String VAD_BOS = "vad_bos";
    public final static String NET_TIMEOUT = "timeout";
    public final static String ASR_THRESHOLD = "asr_threshold";

    private VoiceEventListener.ListenType mListenType = null;
    private String mKey = null;
    private String mValue = null;

    public SetListenParamAction(VoiceEventListener.ListenType listenType, String key, String value) {
        mListenType = listenType;
        mKey = key;
        mValue = value;
    }

    @Override
    public void callFunction() {
        // If any argument is null, the call does nothing, so a partial setting is never sent.
        if (mListenType == null || mKey == null || mValue == null) {
            return;
        }
        NuwaRobotAPI api = ApiManager.getInstance().getNuwaRobotAPI();
        api.setListenParameter(mListenType, mKey, mValue);
    }
}
