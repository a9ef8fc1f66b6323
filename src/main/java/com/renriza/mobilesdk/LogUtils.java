package com.renriza.mobilesdk;

import android.util.Log;

/**
 * Logging for the whole app: a wrapper over {@link android.util.Log} that can be switched off
 * with {@link #setLoggingState(boolean)}.
 */
public class LogUtils {

    private static final String DEFAULT_TAG = "Renriza";

    private static volatile boolean loggingEnabled = true;

    public static void setLoggingState(boolean enabled) {
        loggingEnabled = enabled;
    }

    public static void println(String msg) {
        println(Log.DEBUG, DEFAULT_TAG, msg);
    }

    public static void println(String tag, String msg) {
        println(Log.DEBUG, tag, msg);
    }

    public static void println(int priority, String tag, String msg) {
        if (!loggingEnabled) {
            return;
        }
        Log.println(priority, tag == null ? DEFAULT_TAG : tag, String.valueOf(msg));
    }
}
