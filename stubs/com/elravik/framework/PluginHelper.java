/*
 * Stand-in for the game framework that loads the channel plug-in (stubs/): its settings (debug
 * mode, the game's orientation), which the framework sets, and its log.
 */
package com.elravik.framework;

import android.util.Log;

public class PluginHelper {
    private static boolean debug;
    private static String orientation;

    public static void setDebugModeStatus(boolean on) {
        debug = on;
    }

    public static boolean getDebugModeStatus() {
        return debug;
    }

    public static void setApplicationOrientation(String value) {
        orientation = value;
    }

    public static String getApplicationOrientation() {
        return orientation;
    }

    public static void LogD(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void LogE(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }
}
