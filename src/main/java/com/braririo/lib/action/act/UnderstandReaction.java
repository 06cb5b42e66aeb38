/*
 * Turns a speech-understanding JSON reply into a spoken reply. The reply is parsed by
 * MiJsonParser, and its content field is parsed again with Gson to get the text to speak. Only a
 * supported action with non-empty speech text yields a SpeakVoiceAction. Every other case yields
 * null, including parse failures, which are logged.
 */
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

    public Action getReaction(String json) {
        try {
            MiSpeechResult miResult = MiJsonParser.getNlpResult(json);
            Debug.logD(TAG, "mUnderstandReaction.miResult" + json);
            if (miResult != null) {
                Debug.logD(TAG, "mUnderstandReaction.miResult.action = " + miResult.action);
                // A null action or "NOT_SUPPORTED" skips everything below, and the method returns
                // null.
                if (miResult.action != null && !miResult.action.equals("NOT_SUPPORTED")) {
                    Debug.logD(TAG, "mUnderstandReaction.miResult.content = " + miResult.content);
                    // The words to say are in content (a JSON string): they become the result's
                    // toSpeak and toDisplay. Content that fails to parse lands in the catch
                    // blocks and makes the method return null.
                    MiResultContent content = new Gson().fromJson(miResult.content, MiResultContent.class);
                    // If the content has no toSpeak, both fields keep whatever the parser already
                    // set on miResult.
                    if (content != null && content.toSpeak != null) {
                        miResult.toSpeak = content.toSpeak;
                        miResult.toDisplay = content.toDisplay;
                    }
                    if (miResult.toSpeak != null) {
                        Debug.logD(TAG, "mUnderstandReaction.miResult.toSpeak = " + miResult.toSpeak);
                        Debug.logD(TAG, "mUnderstandReaction.miResult.toDisplay = " + miResult.toDisplay);
                        // An empty string also ends in null, so callers never get a speak action
                        // with nothing to say.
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
