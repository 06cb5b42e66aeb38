package com.braririo.lib.voice.interfaces;

import android.util.Log;

/** Log helper of the voice SDK. */
public class VoiceDebug {
    public static void logD(String tag, String msg) {
        // Tag and message go to android.util.Log unchanged, at debug level.
        Log.d(tag, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }
}
