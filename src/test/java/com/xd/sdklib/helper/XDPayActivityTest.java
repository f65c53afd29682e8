/*
 * Checks the payment screen, XDPayActivity. It covers how payForProduct validates the user and the
 * price, and how a channel's charge is handed to PaymentActivity or to the WeChat helper app. It
 * also checks how paid, unpaid and cancelled outcomes reach the game. setUp initialises the SDK,
 * and pay() logs in as a guest before opening the screen, consuming both results. Billing answers
 * are fed back with receiveResult, using the intent that submit returned, and outcomes are read in
 * order from host.next().
 */
package com.xd.sdklib.helper;

import static com.xd.xdsdk.Constants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.TextView;

import com.pingplusplus.android.PaymentActivity;
import com.xd.sdklib.R;
import com.xd.xdsdk.GameHost;
import com.xd.xdsdk.XDCore;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XDPayActivityTest {
    private GameHost host;
    private XDCore sdk;

    @Before
    public void setUp() throws Exception {
        host = new GameHost();
        sdk = XDCore.getInstance();
        // The init result is consumed here, so index 0 of results and messages belongs to it in
        // every test.
        host.init(0);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /**
     * Product_Price is in the smallest currency unit: "650" is shown as 6.5元 and charged with
     * amount 650.
     */
    private static Map<String, String> order(String price) {
        Map<String, String> info = new HashMap<>();
        info.put("Product_Price", price);
        info.put("Product_Count", "1");
        info.put("Product_Name", "钻石礼包");
        info.put("Product_Id", "p1");
        info.put("Role_Id", "r1");
        info.put("Sid", "2");
        info.put("EXT", "ext1");
        return info;
    }

    private XDPayActivity pay() {
        sdk.loginWithGuester();
        // Consumes the guest login result, so the next result read is the payment outcome.
        host.next();
        sdk.payForProduct(host.game, order("650"));
        // payForProduct starts the pay activity, and launch builds it from the started intent.
        return GameHost.launch(XDPayActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Picks the channel, submits, and waits for the charge to go where it goes. */
    private static ShadowActivity.IntentForResult submit(XDPayActivity pay, int channel) {
        // Drains for-result starts left by an earlier submit, so the one returned belongs to this
        // click.
        while (shadowOf(pay).getNextStartedActivityForResult() != null) {
            // only what this submit starts counts
        }
        pay.findViewById(channel).performClick();
        pay.findViewById(R.id.pay_submit).performClick();
        // The wait ends on either outcome. If billing was started, its entry is returned; if only
        // an AlertDialog appeared, the queue is empty and null is returned.
        GameHost.await(() -> shadowOf(pay).peekNextStartedActivityForResult() != null
                || ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return shadowOf(pay).getNextStartedActivityForResult();
    }

    /** Runs the billing stand-in and hands its answer back to the pay screen. */
    private static void answer(XDPayActivity pay, ShadowActivity.IntentForResult started) {
        // Creates PaymentActivity from the charge intent and passes back whatever result code and
        // intent it set on itself.
        PaymentActivity billing = Robolectric.buildActivity(PaymentActivity.class, started.intent).create().get();
        shadowOf(pay).receiveResult(started.intent, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
    }

    @Test
    public void payForProductChecksTheUserAndThePrice() {
        sdk.payForProduct(host.game, order("650"));
        // Without a logged-in user the call fails at once with "login first". That message is at
        // index 1 because index 0 holds the init message.
        assertEquals(XD_PAYRESULT_FAIL, host.next());
        assertEquals("login first", host.messages.get(1));

        XDPayActivity pay = pay();
        assertEquals("6.5元", text(pay, R.id.pay_amount));
        assertEquals("钻石礼包", text(pay, R.id.pay_productName));
        assertEquals("游客账号", text(pay, R.id.pay_username));

        // A zero price and a non-numeric price are both rejected with the same fail result and
        // message.
        for (String price : new String[] {"0", "abc"}) {
            sdk.payForProduct(host.game, order(price));
            assertEquals(XD_PAYRESULT_FAIL, host.next());
            assertEquals("参数错误", host.messages.get(host.messages.size() - 1));
        }
    }

    @Test
    public void aChannelShowsItsDetailAndItsChargeGoesToBilling() throws Exception {
        XDPayActivity pay = pay();
        pay.findViewById(R.id.pay_alipay).performClick();
        assertEquals("支付宝", text(pay, R.id.pay_title));
        // Picking a channel shows its detail panel, and pay_back returns to the channel list.
        assertEquals(android.view.View.VISIBLE, pay.findViewById(R.id.pay_deatil).getVisibility());
        pay.findViewById(R.id.pay_back).performClick();
        assertEquals(android.view.View.VISIBLE, pay.findViewById(R.id.pay_list).getVisibility());

        ShadowActivity.IntentForResult started = submit(pay, R.id.pay_alipay);
        // Submitting disables the button; after two seconds of looper time it is enabled again.
        assertFalse(pay.findViewById(R.id.pay_submit).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(pay.findViewById(R.id.pay_submit).isEnabled());
        assertEquals(PaymentActivity.class.getName(), started.intent.getComponent().getClassName());
        JSONObject charge = new JSONObject(started.intent.getStringExtra(PaymentActivity.EXTRA_CHARGE));
        assertEquals("alipay", charge.getString("channel"));
        // The charge amount is Product_Price read as an integer, with no conversion.
        assertEquals(650, charge.getInt("amount"));
        assertEquals("钻石礼包", charge.getString("subject"));
    }

    @Test
    public void unpaidStaysForAnotherTryAndPaidCloses() {
        XDPayActivity pay = pay();
        answer(pay, submit(pay, R.id.pay_uppay));
        // The default answer counts as unpaid: a toast is shown and the screen stays open for
        // another try.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertFalse(pay.isFinishing());

        // Makes the next PaymentActivity run answer success.
        PaymentActivity.answerForTest("success");
        answer(pay, submit(pay, R.id.pay_uppay));
        // A paid answer finishes the screen and reports XD_PAYRESULT_SUCCESS.
        assertTrue(pay.isFinishing());
        assertEquals(XD_PAYRESULT_SUCCESS, host.next());
    }

    @Test
    public void weChatPaysThroughTheHelperApp() throws Exception {
        XDPayActivity pay = pay();
        // Without the helper app, submit starts nothing and returns null. The dialog's positive
        // button then starts an install of an APK file that exists on disk.
        assertEquals(null, submit(pay, R.id.pay_wechat));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameHost.idle();
        Intent install = shadowOf(pay).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(new java.io.File(install.getData().getPath()).isFile());

        // Registering the helper package com.xd.wxlogin, version 3, sends the next WeChat submit
        // to it.
        PackageInfo helper = new PackageInfo();
        helper.packageName = "com.xd.wxlogin";
        helper.versionCode = 3;
        shadowOf(pay.getPackageManager()).installPackage(helper);
        ShadowActivity.IntentForResult started = submit(pay, R.id.pay_wechat);
        // The WeChat charge goes to the helper's PayActivity as JSON in the data extra, with
        // channel "wx".
        assertEquals("com.xd.wxlogin.PayActivity", started.intent.getComponent().getClassName());
        assertEquals("wx", new JSONObject(started.intent.getStringExtra("data")).getString("channel"));
        // The helper reports through pay_result, and "success" is mapped to XD_PAYRESULT_SUCCESS.
        shadowOf(pay).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("pay_result", "success"));
        assertEquals(XD_PAYRESULT_SUCCESS, host.next());
    }

    @Test
    public void closeAndBackCancel() {
        // The close button and the back key each end the screen with XD_PAYRESULT_CANCEL.
        pay().findViewById(R.id.pay_close).performClick();
        assertEquals(XD_PAYRESULT_CANCEL, host.next());
        // A second order opens a new pay activity for the back-key case.
        sdk.payForProduct(host.game, order("650"));
        GameHost.launch(XDPayActivity.class).onBackPressed();
        assertEquals(XD_PAYRESULT_CANCEL, host.next());
    }
}
