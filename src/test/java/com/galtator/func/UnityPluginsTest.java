/*
 * Checks the three Unity plug-ins, each started with a Unity object and method name that prefix
 * its messages and each stopped with _OnDestroy. The battery and Wi-Fi plug-ins react to system
 * broadcasts delivered on the main looper, while the ping plug-in answers from its own work and
 * has to be polled for. Messages sent to Unity are read back from ShadowLog under the "Unity" tag,
 * which setUp clears, after pointing UnityPlayer.currentActivity at a freshly built activity.
 */
package com.galtator.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class UnityPluginsTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        ShadowLog.clear();
    }

    static List<String> unityMessages() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            out.add(item.msg);
        }
        return out;
    }

    /**
     * Charging at level 45 of scale 50; only the health value varies between calls.
     */
    private static Intent battery(int health) {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING).putExtra("health", health);
    }

    @Test
    public void batteryReportsStatusAndPercentUntilDestroyed() {
        FSBattery._InitSDK("Battery", "OnBattery");
        activity.sendBroadcast(battery(BatteryManager.BATTERY_HEALTH_GOOD));
        shadowOf(Looper.getMainLooper()).idle();
        // The percent is level over scale, 45 / 50 × 100 = 90, sent after the charging status.
        assertEquals(List.of("Battery.OnBattery(BatteryManager.BATTERY_STATUS_CHARGING|90|)"), unityMessages());

        activity.sendBroadcast(battery(BatteryManager.BATTERY_HEALTH_OVERHEAT));
        shadowOf(Looper.getMainLooper()).idle();
        // A second broadcast that differs only in health, overheat, is expected to produce no new
        // message.
        assertEquals(1, unityMessages().size());

        FSBattery._OnDestroy();
        activity.sendBroadcast(battery(BatteryManager.BATTERY_HEALTH_GOOD));
        shadowOf(Looper.getMainLooper()).idle();
        // After _OnDestroy, broadcasts no longer reach the plug-in.
        assertEquals(1, unityMessages().size());
    }

    private static List<String> waitForUnity(int count) throws InterruptedException {
        // Polls every 50 ms, at most 200 times, about 10 seconds, until count messages have
        // arrived, and returns what is there either way.
        for (int i = 0; i < 200 && unityMessages().size() < count; i++) {
            Thread.sleep(50);
        }
        return unityMessages();
    }

    @Test
    public void pingAnswersWithTheReplyLine() throws Exception {
        FSPing._InitSDK("Net", "OnPing");
        FSPing._PingAddress("127.0.0.1");
        String msg = waitForUnity(1).get(0);
        // A successful ping is expected to report "ok" and to include the reply line's "time="
        // field.
        assertTrue(msg, msg.startsWith("Net.OnPing(ping|ok|") && msg.contains("time="));
    }

    @Test
    public void pingRejectsAnOptionInsteadOfAnAddress() throws Exception {
        FSPing._InitSDK("Net", "OnPing");
        FSPing._PingAddress("-c");
        // An address starting with "-" is refused with the failure message rather than passed on
        // as an option.
        assertEquals(List.of("Net.OnPing(ping|failed|cannot reach the IP address)"), waitForUnity(1));
    }

    @Test
    public void wifiSendsTheSignalLevelOnlyWhileConnected() {
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(-75);
        // Robolectric computes WifiManager's level from this share, not from the RSSI.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        shadowOf(wifi).setConnectionInfo(info);
        FSWifi._InitSDK("Wifi", "OnWifi");

        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // With no BSSID the connection does not count as connected, so nothing is sent.
        assertEquals(List.of(), unityMessages());

        shadowOf(info).setBSSID("02:00:00:00:00:01");
        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A share of 0.5 is expected to come out as strength 2.
        assertEquals(List.of("Wifi.OnWifi(WifiStrength|2)"), unityMessages());

        FSWifi._OnDestroy();
        // Calling _OnDestroy twice must not fail, and afterwards broadcasts no longer produce
        // messages.
        FSWifi._OnDestroy();
        activity.sendBroadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, unityMessages().size());
    }
}
