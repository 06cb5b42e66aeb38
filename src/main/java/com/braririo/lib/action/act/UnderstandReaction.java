package com.braririo.lib.action.act;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.braririo.lib.action.act.voice.SpeakVoiceAction;
import com.braririo.lib.voice.mi.MiJsonParser;
import com.braririo.lib.voice.mi.model.MiResultContent;
import com.braririo.lib.voice.mi.model.MiSpeechResult;
import com.braririo.utils.Debug;

public class UnderstandReaction {
    protected static final String TAG = "UnderstandReaction";

    /**
     * Returns a SpeakVoiceAction for a supported result with non-empty speech text, otherwise
     * null; malformed JSON is logged and also yields null.
     */
    public Action getReaction(String json) {
        try {
            MiSpeechResult miResult = MiJsonParser.getNlpResult(json);
            Debug.logD(TAG, "mUnderstandReaction.miResult" + json);
            if (miResult != null) {
                Debug.logD(TAG, "mUnderstandReaction.miResult.action = " + miResult.action);
                // A result whose action is "NOT_SUPPORTED" gets no reaction, the same as a missing
                // action.
                if (miResult.action != null && !miResult.action.equals("NOT_SUPPORTED")) {
                    Debug.logD(TAG, "mUnderstandReaction.miResult.content = " + miResult.content);
                    if (miResult.toSpeak != null) {
                        Gson gson = new Gson();
                        // The parsed content is not used further, but a content string that fails
                        // to parse still lands in the catch blocks and makes the method return
                        // null.
                        MiResultContent content = gson.fromJson(miResult.content, MiResultContent.class);
                        Debug.logD(TAG, "mUnderstandReaction.miResult.toSpeak = " + miResult.toSpeak);
                        Debug.logD(TAG, "mUnderstandReaction.miResult.toDisplay = " + miResult.toDisplay);
                        // An empty toSpeak string yields null rather than a silent speak action.
                        if (miResult.toSpeak != null && !miResult.toSpeak.isEmpty()) {
                            return new SpeakVoiceAction(miResult.toSpeak);
                        }
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            Debug.logE(TAG, e.toString());
        } catch (JsonParseException e) {
            e.printStackTrace();
            Debug.logE(TAG, e.toString());
        }
        return null;
    }
}
