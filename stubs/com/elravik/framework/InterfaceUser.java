/*
 * Stand-in for the game framework that loads the channel plug-in (stubs/): what it calls on a
 * user plug-in.
 */
package com.elravik.framework;

import java.util.Hashtable;

public interface InterfaceUser {
    void configDeveloperInfo(Hashtable<String, String> cpInfo);

    void login();

    void logout();

    boolean isLogined();

    String getUserID();
}
