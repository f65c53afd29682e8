/*
 * Reports battery state to a Unity game object. _InitSDK stores the target object and method
 * names, then calls GetBatteryLevel, which registers a receiver for battery-change broadcasts.
 * Each broadcast becomes a "status|percent|" string sent through SendBackToUnity, and _OnDestroy
 * unregisters the receiver. The names must be set before a broadcast arrives, because
 * SendBackToUnity passes them to UnitySendMessage.
 */
package com.galtator.func;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class FSBattery {
	/**
	 * The receiver currently registered on UnityPlayer.currentActivity; null before the first
	 * registration and after _OnDestroy.
	 */
	private static BroadcastReceiver batteryLevelRcvr;
	private static IntentFilter batteryLevelFilter;
	private static String Tag = "FSBattery";
	private static String unityGameOjectName;
	private static String unityFuncName;

    
    /**
     * ACTION_BATTERY_CHANGED is sticky, so the receiver fires once on registration and then on
     * every change. Each call first unregisters the receiver of the call before, so only one
     * stays registered, and _OnDestroy unregisters it.
     */
    public static void GetBatteryLevel() {
        Log.d(Tag, "GetBatteryLevel");
        if (batteryLevelRcvr != null) {
            UnityPlayer.currentActivity.unregisterReceiver(batteryLevelRcvr);
        }

        // Intent.ACTION_BATTERY_CHANGED
        batteryLevelRcvr = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                int rawlevel = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                int status = intent.getIntExtra("status", -1);
                int health = intent.getIntExtra("health", -1);
                int level = -1;  // percentage, or -1 for unknown

                // The percentage is computed only when both extras are valid. For example, level
                // 45 at scale 50 gives 45*100/50 = 90, while a missing extra (-1) or a scale of 0
                // leaves -1 and avoids dividing by zero.
                if (rawlevel >= 0 && scale > 0) {
                    level = (rawlevel * 100) / scale;
                }

                // An overheating battery is only logged, and nothing is sent to Unity for that
                // broadcast.
                if (BatteryManager.BATTERY_HEALTH_OVERHEAT == health) {
                    Log.d(Tag, "BATTERY_HEALTH_OVERHEAT");
                }else{
                    // The message is the status constant's name, a bar, the percent and a trailing
                    // bar, for example "BatteryManager.BATTERY_STATUS_CHARGING|90|"; status codes
                    // not listed use DEFAULT.
                    switch (status) {
                        case BatteryManager.BATTERY_STATUS_CHARGING:
                            SendBackToUnity("BatteryManager.BATTERY_STATUS_CHARGING|" + level + "|");
                            break;
                        case BatteryManager.BATTERY_STATUS_DISCHARGING:
                            SendBackToUnity("BatteryManager.BATTERY_STATUS_DISCHARGING|" + level + "|");
                            break;
                        case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                            SendBackToUnity("BatteryManager.BATTERY_STATUS_NOT_CHARGING|" + level + "|");
                            break;
                        case BatteryManager.BATTERY_STATUS_FULL:
                            SendBackToUnity("BatteryManager.BATTERY_STATUS_FULL|" + level + "|");
                            break;
                        case BatteryManager.BATTERY_STATUS_UNKNOWN:
                            SendBackToUnity("BatteryManager.BATTERY_STATUS_UNKNOWN|" + level + "|");
                            break;
                        default:
                            SendBackToUnity("BatteryManager.DEFAULT|" + level + "|");
                    }
                }
            }
        };

        batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        UnityPlayer.currentActivity.registerReceiver(batteryLevelRcvr, batteryLevelFilter);
    }

    public static void SendBackToUnity(String result) {
        Log.d(Tag, "SendBackToUnity");
        UnityPlayer.UnitySendMessage(unityGameOjectName, unityFuncName, result);
    }

    public static void _InitSDK(String inUnityGameOjectName, String inUnityFuncName) {
        Log.d(Tag, "_InitSDK");
        unityGameOjectName = inUnityGameOjectName;
        unityFuncName = inUnityFuncName;
        GetBatteryLevel();
        Log.d(Tag, "unityGameOjectName:" + unityGameOjectName);
        Log.d(Tag, "unityFuncName:" + unityFuncName);
    }

    /**
     * Clearing the field lets a later GetBatteryLevel register afresh without unregistering first.
     * This call must follow a registration, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    public static void _OnDestroy() {
        Log.d(Tag, "_OnDestroy");
        UnityPlayer.currentActivity.unregisterReceiver(batteryLevelRcvr);
        batteryLevelRcvr = null;
    }
}
