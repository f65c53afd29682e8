/*
 * Stand-in for the game framework that loads the channel plug-in (stubs/): a plug-in's callback.
 */
package com.elravik.framework;

public interface ILoginCallback {
    void onSuccessed(int code, String msg);

    void onFailed(int code, String msg);
}
