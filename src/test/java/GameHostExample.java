/*
 * Runs the SDK end to end in one Robolectric test, acting as the game and printing each answer
 * with an "[example] " prefix rather than asserting anything. play() calls the steps in a fixed
 * order on one shared GameHost and its game activity: the Unity plug-ins, the crash recorder and
 * the voice plug-in first, then sdk() runs the init, and only after that do accountDialog(), pay()
 * and weChatAndQq() act on the session that init set up. Messages meant for Unity and for the game
 * framework are read back from ShadowLog under the tags "Unity" and "Framework". Answers to
 * activities started for result are fed back through answer(). channelPlugin() runs last on a
 * second GameHost, after the first host's server has been stopped.
 */
import static com.xd.xdsdk.GameHost.dialog;
import static com.xd.xdsdk.GameHost.press;
import static com.xd.xdsdk.GameHost.type;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenberix.im.sdk.lib.YvLoginInit;
import com.fenberix.im.sdk.lib.assets.PluginLoader;
import com.fenberix.im.sdk.lib.core.DirManager;
import com.galtator.func.FSBattery;
import com.galtator.func.FSPing;
import com.galtator.func.FSWifi;
import com.unity3d.player.UnityPlayer;
import com.xd.sdklib.R;
import com.elravik.framework.IAPOnlineZenlelix;
import com.elravik.framework.PluginHelper;
import com.elravik.framework.PluginWrapper;
import com.elravik.framework.UserZenlelix;
import com.pingplusplus.android.PaymentActivity;
import com.tencent.tauth.Tencent;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDPopDialog;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDWebView;
import com.xd.xdsdk.GameHost;
import com.xd.xdsdk.XDCore;
import com.zenlelix.tyrantdb.CrashHandler;

import java.time.Duration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Plays the host's part under Robolectric: the game activity and the Unity player that call this
 * SDK layer, with the platform server stand-in behind it, printing what comes back. Input comes
 * from system properties (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class GameHostExample {
    /**
     * Shared by every step of play(); after most SDK calls the steps call host.next(), and pay()
     * compares the size of host.results before and after a call.
     */
    private GameHost host;
    private Activity game;

    static void print(String line) {
        System.out.println("[example] " + line);
    }

    /** Prints what the Unity object has received since the last call. */
    static void printUnity() {
        // The plug-ins' messages to Unity are read back from the log under the "Unity" tag.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            print("Unity <- " + item.msg);
        }
        // Clearing here means a later call prints only messages that arrived after this one.
        ShadowLog.clear();
    }

    @Test
    public void play() throws Exception {
        host = new GameHost();
        host.print = true;
        game = host.game;
        // The Unity plug-in calls below take no activity argument, so UnityPlayer.currentActivity
        // is pointed at the host's game activity before any of them runs.
        UnityPlayer.currentActivity = game;
        // Empties the log so the first printUnity() and the "Framework" reads start from nothing.
        ShadowLog.clear();
        // The order matters: sdk() must run the init before the account, pay and sign-in steps,
        // and accountDialog() registers the user that later steps log in as.
        unityPlugins();
        crashRecorder();
        voicePlugin();
        sdk();
        accountDialog();
        pay();
        weChatAndQq();
        // The first host's server is stopped before channelPlugin(), which builds a second
        // GameHost with a server of its own.
        host.server.stop();
        channelPlugin();
    }

    private static String toast() {
        // Idles first so that a toast posted by the last click has been shown; the result is null
        // if no toast was ever shown.
        GameHost.idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Sends a down event and then an up event at (1, 1) through dispatchTouchEvent, a full touch
     * gesture, where performClick would skip touch handling.
     */
    private static void touch(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** The player in the account dialog: register, log in, the user center, servers, recharge. */
    private void accountDialog() {
        XDCore sdk = XDCore.getInstance();
        // Defaults to "player1" and "secret" unless the xd.user or xd.password property is set.
        String user = System.getProperty("xd.user", "player1"), password = System.getProperty("xd.password", "secret");
        print("openRegisterView: register " + user + " with a confirm that differs, then the same");
        sdk.openRegisterView();
        type(R.id.reg_username, user);
        type(R.id.reg_password, password);
        // The confirm field gets one extra character, for example "secretx" against "secret", so
        // the first press is expected to fail with a toast.
        type(R.id.reg_confirm, password + "x");
        press(R.id.registerButton);
        print("  told: " + toast());
        // With the confirm field corrected, the second press registers the user, and host.next()
        // follows it.
        type(R.id.reg_confirm, password);
        press(R.id.registerButton);
        host.next();
        print("logout, then loginWithXD with a wrong password, then the right one");
        sdk.logout(game, 0);
        host.next();
        sdk.loginWithXD();
        type(R.id.username, user);
        // A wrong password such as "secret?" should leave the login dialog open with a toast.
        type(R.id.password, password + "?");
        press(R.id.loginButton);
        // The await condition asks for more than one toast because the failed registration above
        // already showed one, so the count must reach 2 before the login failure's toast exists.
        GameHost.await(() -> ShadowToast.shownToastCount() > 1);
        print("  told: " + toast() + "; dialog still open: " + dialog().isShowing());
        type(R.id.password, password);
        press(R.id.loginButton);
        host.next();
        // Prints whether the dialog is still open and which user name XDUser now holds.
        print("  dialog open: " + dialog().isShowing() + ", user " + XDUser.getUserName());

        print("enterPlatform");
        sdk.enterPlatform(game);
        host.next();
        // Reads the name that the user center dialog shows for the logged-in user.
        print("  user center shows " + ((TextView) dialog().findViewById(R.id.uc_username)).getText());
        // The service button is pressed only once XDLoginService holds a non-empty auto-login URL,
        // because that URL is filled in asynchronously.
        GameHost.await(() -> !XDLoginService.getAutoLoginUrl().isEmpty());
        press(R.id.ucbutton1);
        XDWebView web = GameHost.launch(XDWebView.class);
        print("  service button opens the in-app browser at " + web.getCurrentUrl());
        // The "more" button in the in-app browser opens the XDPopDialog menu, which is then picked
        // up with launch.
        web.findViewById(R.id.more).performClick();
        XDPopDialog menu = GameHost.launch(XDPopDialog.class);
        // Menu entries are driven with touch() rather than performClick().
        touch(menu.findViewById(R.id.copy_url));
        print("  copy: clipboard holds " + ((ClipboardManager) menu.getSystemService(Activity.CLIPBOARD_SERVICE)).getText());
        touch(menu.findViewById(R.id.openInWeb));
        // The open-in-browser entry starts an activity from the menu, and its action and data
        // string are printed.
        Intent open = shadowOf(menu).getNextStartedActivity();
        print("  open in browser: " + open.getAction() + " " + open.getDataString());
        // The changePassword button in the user center opens another XDWebView, whose URL is
        // printed.
        press(R.id.changePassword);
        print("  change password opens " + GameHost.launch(XDWebView.class).getCurrentUrl());
        press(R.id.close);
        host.next();

        print("showServerList");
        new XDView(game).showServerList();
        // The server list is shown asynchronously, so its views are read only once the dialog is
        // showing.
        GameHost.await(() -> dialog().isShowing());
        LinearLayout all = (LinearLayout) dialog().findViewById(R.id.serverlist_all);
        // "serverlist" holds the servers the player has played on and "serverlist_all" holds every
        // server; both child counts are printed.
        print("  played " + ((LinearLayout) dialog().findViewById(R.id.serverlist)).getChildCount() + ", all " + all.getChildCount());
        // Clicks the last entry of the full list; XDCore's currentSid and currentServerName should
        // then name that server.
        all.getChildAt(all.getChildCount() - 1).performClick();
        print("  picked: currentSid " + sdk.currentSid + ", currentServerName " + sdk.currentServerName);

        print("showRecharge: the Alipay button");
        new XDView(game).showRecharge();
        press(R.id.open_alipay);
        print("  opens " + GameHost.launch(XDWebView.class).getCurrentUrl());
        press(R.id.close);

        // A guest session is opened after the logout, so this user center is the guest's.
        print("a guest upgrades: logout, guest login, user center, 升级账号, log in as " + user);
        sdk.logout(game, 0);
        host.next();
        sdk.loginWithGuester();
        host.next();
        sdk.enterPlatform(game);
        host.next();
        // For a guest, the text of the changePassword view is printed next to the name, since the
        // guest flow below uses that same button.
        print("  user center shows " + ((TextView) dialog().findViewById(R.id.uc_username)).getText()
                + " / " + ((TextView) dialog().findViewById(R.id.changePassword)).getText());
        // Here the changePassword button leads to a login form, filled in with the account
        // registered at the start.
        press(R.id.changePassword);
        type(R.id.username, user);
        type(R.id.password, password);
        press(R.id.loginButton);
        host.next();
        // Prints whether the logged-in user is still a guest after logging in with the registered
        // account.
        print("  guest now: " + XDUser.getUser().isGuester());
    }

    private void installHelperApp() {
        // Registers the package "com.xd.wxlogin", version code 3, with Robolectric's package
        // manager so SDK lookups of that package find it; pay() and weChatAndQq() call this before
        // steps that need it.
        PackageInfo helper = new PackageInfo();
        helper.packageName = "com.xd.wxlogin";
        helper.versionCode = 3;
        shadowOf(game.getPackageManager()).installPackage(helper);
    }

    /**
     * Runs, as Android would, what the activity started for result with this request code, and
     * hands back its answer: the billing stand-in's when data is null, else the given one.
     */
    private static void answer(Activity from, int requestCode, int resultCode, Intent data) {
        IntentForResult started;
        do {
            // Takes started-for-result intents in order and discards each one whose request code
            // differs, until the one asked for comes up.
            started = shadowOf(from).getNextStartedActivityForResult();
        } while (started.requestCode != requestCode);
        Intent intent = started.intent;
        print("  " + from.getClass().getSimpleName() + " starts " + intent + " " + intent.getExtras());
        // When data is null, PaymentActivity is built with the started intent, and its result code
        // and result intent become the answer; the resultCode argument is not used in that case.
        if (data == null) {
            PaymentActivity billing = Robolectric.buildActivity(PaymentActivity.class, intent).create().get();
            resultCode = shadowOf(billing).getResultCode();
            data = shadowOf(billing).getResultIntent();
        }
        print("  which answers " + data.getExtras());
        // Delivers the answer to the starting activity as its onActivityResult would receive it.
        shadowOf(from).receiveResult(intent, resultCode, data);
    }

    /** payForProduct, and the player on the pay screen with Alipay, then WeChat. */
    private void pay() {
        Map<String, String> info = new HashMap<>();
        // The price and count come from the pay.price and pay.count properties, defaulting to
        // "650" and "1".
        info.put("Product_Price", System.getProperty("pay.price", "650"));
        info.put("Product_Count", System.getProperty("pay.count", "1"));
        info.put("Product_Name", "钻石礼包");
        print("payForProduct " + info);
        // Counts the results before the call: if payForProduct adds one at once, the pay was
        // refused and no pay screen opened, so that result is consumed and the step ends.
        int reported = host.results.size();
        XDCore.getInstance().payForProduct(game, info);
        if (host.results.size() > reported) {
            host.next(); // refused
            return;
        }
        XDPayActivity screen = GameHost.launch(XDPayActivity.class);
        print("  pay screen shows " + ((TextView) screen.findViewById(R.id.pay_amount)).getText() + ", "
                + ((TextView) screen.findViewById(R.id.pay_productName)).getText() + ", "
                + ((TextView) screen.findViewById(R.id.pay_username)).getText());
        print("the player picks 支付宝 and submits");
        screen.findViewById(R.id.pay_alipay).performClick();
        screen.findViewById(R.id.pay_submit).performClick();
        // Waits for a start-for-result with a request code above zero; peek does not consume it,
        // so answer() can still find it.
        GameHost.await(() -> shadowOf(screen).peekNextStartedActivityForResult().requestCode > 0);
        // A null data argument makes the answer come from PaymentActivity, so the 0 passed as the
        // result code is ignored.
        answer(screen, XDPayActivity.REQUEST_CODE_PAYMENT, 0, null);
        // Prints the latest toast and whether the pay screen stayed open after the Alipay answer.
        print("  toast " + toast() + ", pay screen open " + !screen.isFinishing());
        print("back; the player picks 微信支付 and submits; the helper app is missing and the player installs it");
        screen.findViewById(R.id.pay_back).performClick();
        screen.findViewById(R.id.pay_wechat).performClick();
        // The main looper's clock is moved on two seconds before the next submit, as it is again
        // before the third.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(R.id.pay_submit).performClick();
        // With the helper app not yet installed, the WeChat submit is expected to raise an
        // AlertDialog, whose positive button is pressed.
        GameHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameHost.idle();
        // Prints the activity that the positive button started from the pay screen.
        print("  " + shadowOf(screen).getNextStartedActivity());
        installHelperApp();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        screen.findViewById(R.id.pay_submit).performClick();
        GameHost.await(() -> shadowOf(screen).peekNextStartedActivityForResult().requestCode > 0);
        // The WeChat answer is built here rather than taken from PaymentActivity: RESULT_OK with
        // pay_result set to "cancel".
        answer(screen, XDPayActivity.REQUEST_CODE_PAYMENT, Activity.RESULT_OK, new Intent().putExtra("pay_result", "cancel"));
        print("the player closes the pay screen");
        screen.findViewById(R.id.pay_close).performClick();
        host.next();
    }

    /** WeChat and QQ sign-in: the helper app, the web pages and the QQ SDK. */
    private void weChatAndQq() {
        XDCore sdk = XDCore.getInstance();
        // Defaults to "wxcode1" unless the wx.code property is set.
        String code = System.getProperty("wx.code", "wxcode1");
        print("wxLogin(" + code + ")");
        sdk.logout(game, 0);
        host.next();
        sdk.wxLogin(code);
        host.next();
        print("  user " + XDUser.getUserName());
        sdk.logout(game, 0);
        host.next();
        print("the chooser's WeChat button with the placeholder id, the helper app installed");
        installHelperApp();
        XDStartView chooser = host.openChooser();
        chooser.findViewById(R.id.weixin).performClick();
        // The chooser's WeChat button is answered with request and result code 1314 and the code
        // plus "b", for example "wxcode1b", so this sign-in uses a different code from the wxLogin
        // call above.
        answer(chooser, 1314, 1314, new Intent().putExtra("result", code + "b"));
        host.next();
        print("  user " + XDUser.getUserName());
        sdk.logout(game, 0);
        host.next();
        print("the chooser's QQ button: the QQ page, which ends on its jsios address");
        host.openChooser().findViewById(R.id.qq).performClick();
        // The QQ page is a WebView inside the current dialog; its last loaded URL is printed.
        WebView web = (WebView) dialog().findViewById(R.id.web);
        print("  page " + shadowOf(web).getLastLoadedUrl());
        // Hands the address from host.server.webSignIn("qq", "qqweb") to the page's WebViewClient
        // as if the page had navigated there, which should complete the sign-in.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, host.server.webSignIn("qq", "qqweb"));
        host.next();
        print("  user " + XDUser.getUserName());
        sdk.logout(game, 0);
        host.next();
        print("loginWithQQ: the QQ SDK answers the game activity, which hands it to onActivityResultData");
        sdk.loginWithQQ();
        // The QQ SDK's answer goes to the game activity under Tencent.REQUEST_LOGIN, carrying an
        // access token and an openid, which defaults to "open1" unless the qq.openid property is
        // set.
        answer(game, Tencent.REQUEST_LOGIN, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "qqtok").putExtra("openid", System.getProperty("qq.openid", "open1")));
        host.next();
        print("  user " + XDUser.getUserName());
        sdk.logout(game, 0);
        host.next();
    }

    /** The game framework's part: it creates the channel plug-in's adapters and calls them. */
    private void channelPlugin() throws Exception {
        // A second host gives this step its own game activity and server, apart from the first
        // host, whose server play() has already stopped.
        GameHost framework = new GameHost();
        new GuestId(framework.game, GameHost.APP).cleanGuestId(); // a guest of the first server's
        ShadowLog.clear();
        // The orientation is set before configDeveloperInfo, which reads it during init.
        PluginHelper.setApplicationOrientation(System.getProperty("framework.orientation", "landscape"));
        Hashtable<String, String> info = new Hashtable<>();
        info.put("XDAppId", GameHost.APP);
        // An empty emulator setting, the default, selects the normal flow; a non-empty
        // framework.emulator property can change which chooser buttons appear.
        info.put("XDEmulator", System.getProperty("framework.emulator", ""));
        UserZenlelix user = new UserZenlelix(framework.game);
        IAPOnlineZenlelix iap = new IAPOnlineZenlelix(framework.game);
        print("framework: configDeveloperInfo " + info + " on both adapters");
        user.configDeveloperInfo(info);
        iap.configDeveloperInfo(info);
        // The first "Framework" entry is the init result; login is started only after it has
        // arrived.
        GameHost.await(() -> ShadowLog.getLogsForTag("Framework").size() > 0);
        print("framework: user.login(), the player picks the guest, or QQ's page on an emulator");
        user.login();
        GameHost.idle();
        XDStartView chooser = GameHost.launch(XDStartView.class);
        // When the chooser has no guest button the QQ page is used instead, completed by handing
        // the server's sign-in address to the WebViewClient.
        if (chooser.findViewById(R.id.youke) != null) {
            chooser.findViewById(R.id.youke).performClick();
        } else {
            chooser.findViewById(R.id.qq).performClick();
            WebView web = (WebView) dialog().findViewById(R.id.web);
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, framework.server.webSignIn("qq", "qqweb"));
        }
        // A second "Framework" entry means the login result has arrived.
        GameHost.await(() -> ShadowLog.getLogsForTag("Framework").size() > 1);
        print("  isLogined " + user.isLogined() + ", uid " + user.getUserID());
        print("framework: iap.payForProduct, the player closes the pay screen");
        Hashtable<String, String> order = new Hashtable<>();
        order.put("Product_Price", "600");
        order.put("Product_Count", "1");
        iap.payForProduct(order);
        GameHost.launch(XDPayActivity.class).findViewById(R.id.pay_close).performClick();
        print("framework: user.logout(), then the activity's onDestroy");
        user.logout();
        // Waits for more than three entries, so the pay and logout results have arrived before
        // onDestroy runs.
        GameHost.await(() -> ShadowLog.getLogsForTag("Framework").size() > 3);
        // Every "Framework" entry, onDestroy's included, is printed at the end.
        PluginWrapper.onDestroy();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Framework")) {
            print("framework <- " + item.msg);
        }
        framework.server.stop();
    }

    /** The game's calls to XDCore, from init to exit. */
    private void sdk() {
        XDCore sdk = XDCore.getInstance();
        // The orientation comes from the sdk.orientation property and defaults to 0.
        int orientation = Integer.getInteger("sdk.orientation", 0);
        print("initSDK(app " + GameHost.APP + ", orientation " + orientation + ")");
        host.init(orientation);
        print("WeChat app id: " + sdk.getWXAppId());

        print("Login: the chooser opens");
        XDStartView chooser = host.openChooser();
        // For each chooser button, findViewById returning null means the layout has no such
        // button, printed as "missing" next to the resource entry name.
        for (int id : new int[] {R.id.youke, R.id.weixin, R.id.qq, R.id.xd, R.id.close}) {
            print("  chooser button " + chooser.getResources().getResourceEntryName(id) + ": "
                    + (chooser.findViewById(id) != null ? "shown" : "missing"));
        }
        print("the player presses the guest button");
        chooser.findViewById(R.id.youke).performClick();
        host.next();
        print("user " + sdk.getUserId() + ", guest " + XDUser.getUser().isGuester() + ", token " + sdk.getAccessToken());
        print("start params " + XDUser.getUser().getStartParams());
        print("Login again");
        // Login is called while the guest is still logged in, and its result is waited for.
        sdk.Login(game, 1);
        host.next();
        print("logout");
        sdk.logout(game, 0);
        host.next();
        print("loginWithGuester: the same guest comes back");
        // The guest's id is stored from the first guest login, so this is expected to bring back
        // the same user.
        sdk.loginWithGuester();
        host.next();
        print("user " + sdk.getUserId() + ", start params " + XDUser.getUser().getStartParams());
        print("accountSwitch: the chooser opens, the player closes it");
        sdk.accountSwitch(game);
        // Closing the chooser opened by accountSwitch gives a result of its own, which host.next()
        // waits for.
        GameHost.launch(XDStartView.class).findViewById(R.id.close).performClick();
        host.next();
        print("accountSwitch again: the player picks the guest");
        sdk.accountSwitch(game);
        GameHost.launch(XDStartView.class).findViewById(R.id.youke).performClick();
        host.next();
        print("exit");
        // After exit, the game activity is expected to be finishing.
        sdk.exit(game);
        host.next();
        print("game finishing: " + game.isFinishing());
    }

    private void unityPlugins() throws Exception {
        // The defaults, level 45 of scale 50, come out as 90 percent in the plug-in's message.
        int level = Integer.getInteger("battery.level", 45), scale = Integer.getInteger("battery.scale", 50);
        print("battery: level " + level + " of " + scale + ", charging");
        // The two arguments name the Unity object and method that prefix each message, as in
        // "GameRoot.OnBattery(...)".
        FSBattery._InitSDK("GameRoot", "OnBattery");
        game.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level).putExtra("scale", scale)
                .putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING).putExtra("health", BatteryManager.BATTERY_HEALTH_GOOD));
        GameHost.idle();
        // The receiver is dropped before printing, so no later battery broadcast produces a
        // message.
        FSBattery._OnDestroy();
        printUnity();

        // This local string is the ping address; it hides the GameHost field for the rest of this
        // method.
        String host = System.getProperty("ping.host", "127.0.0.1");
        print("ping " + host);
        FSPing._InitSDK("GameRoot", "OnPing");
        FSPing._PingAddress(host);
        // The ping answer arrives asynchronously, so the loop polls every 50 ms, at most 300
        // times, about 15 seconds, until a "Unity" message appears.
        for (int i = 0; i < 300 && ShadowLog.getLogsForTag("Unity").isEmpty(); i++) {
            Thread.sleep(50);
        }
        printUnity();

        float signal = Float.parseFloat(System.getProperty("wifi.signal", "0.75"));
        print("wifi connected, signal share " + signal);
        android.net.wifi.WifiInfo info = ShadowWifiInfo.newInstance();
        // A BSSID makes the connection count as connected; without one, no strength message is
        // sent.
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        // The signal share defaults to 0.75 and is the value from which Robolectric derives
        // WifiManager's signal level.
        ShadowWifiManager.setSignalLevelInPercent(signal);
        shadowOf((android.net.wifi.WifiManager) game.getSystemService(Activity.WIFI_SERVICE)).setConnectionInfo(info);
        FSWifi._InitSDK("GameRoot", "OnWifi");
        // The RSSI change broadcast makes the plug-in send the current strength to Unity.
        game.sendBroadcast(new Intent(android.net.wifi.WifiManager.RSSI_CHANGED_ACTION));
        GameHost.idle();
        FSWifi._OnDestroy();
        printUnity();
    }

    private void crashRecorder() {
        // The current default handler is kept so that it can be restored at the end, and a
        // printing handler is installed before CrashHandler's init.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> print("previous handler got " + e));
        CrashHandler.getInstance().init(game);
        // The default handler in place after init is called directly rather than having the
        // exception thrown, so the test thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                new IllegalStateException(System.getProperty("crash.message", "game crashed")));
        for (Map.Entry<String, ?> e : PreferenceManager.getDefaultSharedPreferences(game).getAll().entrySet()) {
            // Keys ending in "CrashTrace__" are skipped, so only the other crash records are
            // printed.
            if (!e.getKey().endsWith("CrashTrace__")) {
                print("crash record " + e.getKey() + " = " + e.getValue());
            }
        }
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    private void voicePlugin() {
        YvLoginInit.init(game);
        // Boolean.getBoolean is false unless the voice.sdcard property is exactly "true", ignoring
        // case.
        boolean custom = Boolean.getBoolean("voice.sdcard");
        if (custom) {
            // Mounted external storage plus the write permission makes the plug-in use
            // DirManager's folder rather than the app's files folder.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            shadowOf(game.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        print("voice plug-in class loader: " + PluginLoader.getPluginClassLoader(game,
                "yayavoice_for_assets_20160825.jar", DirManager.getInstance().getDirPath()));
        print("voice plug-in package: " + PluginLoader.getPluginPackageName(game)
                + (custom ? " (from " + DirManager.getInstance().getDirPath() + ")" : " (from the files folder)"));
        print("voice plug-in resources: " + PluginLoader.getPluginResources(game));
    }
}
