/*
 * Stand-in for Baidu's push SDK: its settings; debug mode only changes logging.
 */
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {
    static boolean debugMode;

    public static void enableDebugMode(Context context, boolean debugEnabled) {
        debugMode = debugEnabled;
    }
}
