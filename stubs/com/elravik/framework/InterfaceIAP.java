/*
 * Stand-in for the game framework that loads the channel plug-in (stubs/): what it calls on a
 * pay plug-in.
 */
package com.elravik.framework;

import java.util.Hashtable;

public interface InterfaceIAP {
    void configDeveloperInfo(Hashtable<String, String> cpInfo);

    void payForProduct(Hashtable<String, String> info);
}
