/*
 * Checks the channel plug-in's user and pay adapters, UserZenlelix and IAPOnlineZenlelix, against
 * XDCore on a fresh GameHost for each test. Each result the adapters pass to the game framework is
 * read from ShadowLog under the "Framework" tag. framework() cuts each one down to its first word
 * and number, such as "user 2" or "pay 0", so tests compare codes in order of arrival. setUp
 * clears the wrapper's singleton and the log before building the adapters. init() brings the SDK
 * up and empties the log again, and report() injects results straight into XDCore's result
 * listener so codes can be checked without driving the UI.
 */
package com.elravik.framework;

import static com.xd.xdsdk.Constants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import com.xd.sdklib.R;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDStartView;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.GameHost;
import com.xd.xdsdk.XDCore;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ZenlelixWrapperTest {
    private GameHost host;
    private UserZenlelix user;
    private IAPOnlineZenlelix iap;

    @Before
    public void setUp() throws Exception {
        host = new GameHost();
        // Sets the static mInstance field to null by reflection, so the inited state of one test's
        // wrapper cannot carry over into the next test in the same JVM.
        Field instance = ZenlelixWrapper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        PluginWrapper.onDestroy();
        PluginHelper.setApplicationOrientation("landscape");
        ShadowLog.clear();
        user = new UserZenlelix(host.game);
        iap = new IAPOnlineZenlelix(host.game);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    private static Hashtable<String, String> info(String appId, String emulator) {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("XDAppId", appId);
        info.put("XDEmulator", emulator);
        return info;
    }

    private static List<String> framework() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Framework")) {
            // Keeps only the leading word and number: "user 2 extra text" becomes "user 2".
            out.add(item.msg.replaceFirst("^(\\w+ \\d+).*", "$1"));
        }
        return out;
    }

    /** Waits for the framework's next result and gives it as "user 2" or "pay 0". */
    private static String next(int seen) {
        // seen is the index of the entry wanted, so next(0) returns the first entry and next(2)
        // the third.
        GameHost.await(() -> framework().size() > seen);
        return framework().get(seen);
    }

    private void init() {
        user.configDeveloperInfo(info(GameHost.APP, ""));
        // Init is expected to report "user 0"; the log is then cleared so later next(0) calls
        // count from this point.
        assertEquals("user 0", next(0));
        ShadowLog.clear();
    }

    private static void report(Constants what, String msg) {
        // Reports as if the SDK itself had produced this result, reaching whatever listener the
        // adapters registered.
        XDCore.getInstance().getRetInfo().onResult(what, msg);
    }

    @Test
    public void initOnceAfterAnAppIdCame() {
        // An empty app id must not start init, and isInited stays false.
        user.configDeveloperInfo(info("", "模拟器版本不带支付"));
        assertFalse(ZenlelixWrapper.getInstance().isInited());
        user.configDeveloperInfo(info(GameHost.APP, "模拟器版本不带支付"));
        iap.configDeveloperInfo(info(GameHost.APP, "模拟器版本带支付"));
        // The user adapter's call with an app id starts init, which reports once; the pay
        // adapter's call adds no second entry, even after idling.
        assertEquals("user 0", next(0));
        GameHost.idle();
        assertEquals(1, framework().size());
        // The emulator setting from the call that started init, "no pay", is the one kept, not the
        // pay adapter's later "with pay".
        assertTrue(XDCore.isEmulatorPay());
        assertEquals(XDCore.EmulatorPayType.XD_EMULATOR_NO_PAY, XDCore.getEmulatorPayType());
        // "landscape" from setUp becomes SCREEN_ORIENTATION_SENSOR_LANDSCAPE on the game activity.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, host.game.getRequestedOrientation());
    }

    @Test
    public void otherSettingsGivePortraitAndNoEmulatorPay() {
        PluginHelper.setApplicationOrientation("portrait");
        user.configDeveloperInfo(info(GameHost.APP, "其他"));
        next(0);
        assertFalse(XDCore.isEmulatorPay());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, host.game.getRequestedOrientation());
    }

    @Test
    public void loginIsCheckedByTheGameServer() {
        init();
        user.login();
        GameHost.idle();
        GameHost.launch(XDStartView.class).findViewById(R.id.youke).performClick();
        assertEquals("user 2", next(0));
        assertTrue(user.isLogined());
        String token = XDCore.getInstance().getAccessToken();
        // The user ID is derived from the access token: a token whose hashCode is 255 gives
        // "zenlelix_ff".
        assertEquals("zenlelix_" + Integer.toHexString(token.hashCode()), user.getUserID());

        user.logout();
        assertEquals("user 7", next(1));
        // A login success reported right after logout is expected as "user 5", and the adapter
        // stays logged out.
        report(XD_ACTION_RET_LOGIN_SUCCESS, "");
        assertEquals("user 5", next(2));
        assertFalse(user.isLogined());
        report(XD_ACTION_RET_LOGIN_TIMEOUT, "");
        report(XD_ACTION_RET_LOGIN_CANCEL, "");
        report(XD_ACTION_RET_LOGIN_FAIL, "");
        next(5);
        // Timeout, cancel and fail are expected as "user 3", "user 6" and "user 5", in that order.
        assertEquals(List.of("user 3", "user 6", "user 5"), framework().subList(3, 6));
    }

    @Test
    public void userResultsReachTheUserAdapter() {
        init();
        XDCore.getInstance().loginWithGuester();
        next(0);
        XDCore.getInstance().enterPlatform(host.game);
        XDCore.getInstance().accountSwitch(host.game);
        GameHost.launch(XDStartView.class).findViewById(R.id.youke).performClick();
        next(2);
        for (Constants what : new Constants[] {XD_ACTION_RET_LOGOUT_FAIL, XD_ACTION_RET_PLATFORM_BACK,
                XD_ACTION_RET_PAUSE_PAGE, XD_ACTION_RET_ACCOUNTSWITCH_FAIL, XD_ACTION_GUEST_BIND_SUCCESS}) {
            report(what, "");
        }
        // The list fixes both the codes and their order across the guest login, user center,
        // account switch and the five reports.
        assertEquals(List.of("user 2", "user 9", "user 15", "user 8", "user 10", "user 11",
                "user 16", "user 51000"), framework());

        PluginWrapper.onDestroy();
        // onDestroy adds "user 12" and finishes the game activity.
        assertEquals("user 12", next(8));
        assertTrue(host.game.isFinishing());
    }

    @Test
    public void payResultsReachThePayAdapter() {
        init();
        iap.configDeveloperInfo(info(GameHost.APP, ""));
        Hashtable<String, String> order = new Hashtable<>();
        order.put("Product_Price", "600");
        order.put("Product_Count", "1");
        // The first pay is made with nobody logged in, which is where the leading "pay 1" of the
        // expected list comes from.
        iap.payForProduct(order);
        XDCore.getInstance().loginWithGuester();
        next(1);
        iap.payForProduct(order);
        GameHost.launch(XDPayActivity.class).findViewById(R.id.pay_close).performClick();
        report(XD_PAYRESULT_SUCCESS, "");
        report(XD_PAYRESULT_FAIL, "8000");
        report(XD_PAYRESULT_NETWORK_ERROR, "");
        report(XD_PAYRESULT_PRODUCTIONINFOR_INCOMPLETE, "");
        // The failure report carrying "8000" is expected to map to "pay 0", the same code as
        // success.
        assertEquals(List.of("pay 1", "user 2", "pay 2", "pay 0", "pay 0", "pay 3", "pay 4"), framework());
    }
}
