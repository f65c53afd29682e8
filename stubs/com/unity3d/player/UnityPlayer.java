/*
 * Stand-in for the Unity host (stubs/): the game engine that loads the com.galtator.func
 * plug-ins. It holds the game's activity and logs each message sent to a Unity object under the
 * tag "Unity", so a run can read what the plug-ins answered.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    /**
     * Unlike Unity, which calls the named method on the named object with the message, this stub
     * only logs it.
     */
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
