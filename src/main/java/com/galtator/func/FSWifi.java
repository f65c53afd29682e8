/*
 * Reports Wi-Fi signal strength to a Unity game object. _InitSDK stores the target names and
 * registers rssiReceiver for RSSI-change broadcasts. Each broadcast calls ObtainWifiInfo, which
 * sends "WifiStrength|n", where n runs from 0 to 4 as given by calculateSignalLevel with five
 * levels. _OnDestroy unregisters the receiver.
 */
package com.galtator.func;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class FSWifi {

    private static String Tag = "FSWifi";
	private static String unityGameOjectName;
	private static String unityFuncName;

	public static BroadcastReceiver rssiReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {	
			Log.d(Tag, "onReceive");
			ObtainWifiInfo();
		}
	};

	private static String ObtainWifiInfo() {
		Log.d(Tag, "ObtainWifiInfo");
		Activity act = UnityPlayer.currentActivity;
		WifiManager wifiManager = (WifiManager) act.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();

		// A null BSSID means no access point is connected, so nothing is sent; the receiver
		// ignores the returned connection text.
		if (wifiInfo.getBSSID() != null)
		{
			SendBackToUnity("WifiStrength|" + WifiManager.calculateSignalLevel(wifiInfo.getRssi(), 5));
		}

		return wifiInfo.toString();
	}

	public static void SendBackToUnity(String result)
	{
		Log.d(Tag, "SendBackToUnity");
		UnityPlayer.UnitySendMessage(unityGameOjectName, unityFuncName, result);
	}

	public static void _InitSDK(String inUnityGameOjectName, String inUnityFuncName)
	{
		Log.d(Tag, "_InitSDK");

		unityGameOjectName = inUnityGameOjectName;
		unityFuncName = inUnityFuncName;

		UnityPlayer.currentActivity.registerReceiver(rssiReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
		Log.d(Tag, "unityGameOjectName:" + unityGameOjectName);
		Log.d(Tag, "unityFuncName:" + unityFuncName);
	}

	public static void _OnDestroy()
	{
		Log.d(Tag, "_OnDestroy");
		// The catch makes calls without a prior _InitSDK, or repeated calls, harmless, since
		// unregistering an unknown receiver throws IllegalArgumentException.
		try {
			UnityPlayer.currentActivity.unregisterReceiver(rssiReceiver);
		} catch (IllegalArgumentException e) {
			Log.d(Tag, "receiver not registered");
		}
	}
}
