/*
 * Stand-in for the game framework that loads the channel plug-in (stubs/): the game activity's
 * lifecycle, which the framework hands to the plug-ins.
 */
package com.elravik.framework;

import android.content.Intent;

public interface IActivityCallback {
    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onPause();

    void onResume();

    void onNewIntent(Intent intent);

    void onStop();

    void onDestroy();

    void onRestart();
}
