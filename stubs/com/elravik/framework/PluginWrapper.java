/*
 * Stand-in for the game framework that loads the channel plug-in (stubs/): runs plug-in work on
 * the main thread and hands the game activity's lifecycle to the callbacks plug-ins set.
 */
package com.elravik.framework;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class PluginWrapper {
    private static final List<IActivityCallback> callbacks = new ArrayList<>();

    public static void runOnMainThread(Runnable work) {
        new Handler(Looper.getMainLooper()).post(work);
    }

    public static void setActivityCallback(IActivityCallback callback) {
        callbacks.add(callback);
    }

    /** The framework's activity calls these from its own lifecycle. */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IActivityCallback callback : new ArrayList<>(callbacks)) {
            callback.onActivityResult(requestCode, resultCode, data);
        }
    }

    public static void onDestroy() {
        for (IActivityCallback callback : new ArrayList<>(callbacks)) {
            callback.onDestroy();
        }
        callbacks.clear();
    }
}
