/*
 * Stand-in for the game framework that loads the channel plug-in (stubs/): where pay plug-ins
 * hand their results to the framework. It logs them under the tag "Framework".
 */
package com.elravik.framework;

import android.util.Log;

public class IAPWrapper {

    public static void onPayResult(InterfaceIAP adapter, int code, String msg) {
        Log.i("Framework", "pay " + code + " " + msg);
    }
}
