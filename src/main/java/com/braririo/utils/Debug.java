package com.braririo.utils;

import android.util.Log;

/**
 * The SDK's log helper: static logD/logE/logW, and a debug toast through getInstance().
 */
public class Debug {
    /**
     * Created eagerly, so getInstance always returns this same object.
     */
    private static final Debug sInstance = new Debug();

    public static Debug getInstance() {
        return sInstance;
    }

    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logW(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Also logs the throwable's stack trace under the same tag.
     */
    public static void logE(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    /** Debug feedback; the SDK holds no Context here, so the text goes to the log. */
    public void showToast(String text) {
        Log.i("Debug", text);
    }
}
