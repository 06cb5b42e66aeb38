/*
 * Parses a JSON string into MiSpeechResult with one lazily created shared Gson; release drops it,
 * so the next parse builds a new one.
 */
package com.braririo.lib.voice.mi;

import com.google.gson.Gson;
import com.braririo.lib.voice.mi.model.MiSpeechResult;

public class MiJsonParser {
    private static Gson sGson;

    public static MiSpeechResult getNlpResult(String jsonString) {
        if(sGson == null) {
            sGson = new Gson();
        }
        return sGson.fromJson(jsonString, MiSpeechResult.class);
    }

    public static void release(){
        sGson = null;
    }
}
