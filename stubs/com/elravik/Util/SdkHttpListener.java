/*
 * Stand-in for the game framework that loads the channel plug-in (stubs/): the answer of a
 * request it makes for a plug-in.
 */
package com.elravik.Util;

public interface SdkHttpListener {
    void onResponse(String response);

    void onError();
}
