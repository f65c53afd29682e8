/*
 * Checks, under Robolectric, how the SDK logs players in through WeChat and QQ: by a helper app,
 * by the platform's web pages inside the account dialog, and by the Tencent SDK. Each test builds
 * a fresh GameHost, which resets the SDK's static state, and then drives buttons on the login
 * chooser or calls XDCore directly. Answers from other apps are fed back with receiveResult,
 * either to the chooser or to the game activity, which forwards them to XDCore. Reported results
 * are read in order with host.next(), and each test consumes the init result first.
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
import android.webkit.WebView;

import com.tencent.tauth.Tencent;
import com.xd.sdklib.R;
import com.xd.xdsdk.GameHost;
import com.xd.xdsdk.XDCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {
    private GameHost host;
    private XDCore sdk;

    @Before
    public void setUp() throws Exception {
        // A new host clears the SDK statics and installs the result callback, so no state carries
        // over from an earlier test.
        host = new GameHost();
        sdk = XDCore.getInstance();
    }

    @After
    public void tearDown() {
        // Stops the PlatformServer this test's host created.
        host.server.stop();
    }

    private void installHelperApp() {
        // A package named com.xd.wxlogin with version code 3 in the shadow package manager is
        // enough for the SDK to treat the helper app as installed.
        PackageInfo helper = new PackageInfo();
        helper.packageName = "com.xd.wxlogin";
        helper.versionCode = 3;
        shadowOf(host.game.getPackageManager()).installPackage(helper);
    }

    private static ShadowActivity.IntentForResult startedBy(Activity activity, int requestCode) {
        ShadowActivity.IntentForResult started;
        // Pops entries from the activity's for-result queue until one has the wanted request code.
        // Earlier entries are discarded, and null is returned when the queue runs out.
        do {
            started = shadowOf(activity).getNextStartedActivityForResult();
        } while (started != null && started.requestCode != requestCode);
        return started;
    }

    @Test
    public void theWeChatButtonFetchesAMissingIdOrUsesTheWeChatSdk() {
        // The app is registered with the literal WeChat id "null" before init and with "wx5f2e"
        // after it. The SDK therefore starts without a usable id and only receives the real one
        // when the WeChat button asks again.
        host.server.registerApp(GameHost.APP, "null", host.game.getPackageName());
        host.init(0);
        host.server.registerApp(GameHost.APP, "wx5f2e", host.game.getPackageName());
        XDStartView chooser = host.openChooser();
        chooser.findViewById(R.id.weixin).performClick();
        // The first click only reports that WeChat login is unavailable and triggers the refetch
        // awaited below.
        assertEquals("微信登录暂不可用，请重试！", ShadowToast.getTextOfLatestToast());
        GameHost.await(() -> sdk.getWXAppId().equals("wx5f2e"));
        chooser.findViewById(R.id.weixin).performClick();
        // With the id in place, the click takes the WeChat SDK path, which asks for the WeChat
        // client because none is installed.
        assertEquals("请先安装微信客户端！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHelperAppLogsInWithItsCode() {
        host.init(0);
        XDStartView chooser = host.openChooser();
        chooser.findViewById(R.id.weixin).performClick();
        // Without the helper app, the click only shows an AlertDialog and starts nothing.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        installHelperApp();
        chooser.findViewById(R.id.weixin).performClick();
        // The helper login is started with request code 1314, and its answer must come back under
        // the same code.
        ShadowActivity.IntentForResult started = startedBy(chooser, 1314);
        assertEquals("com.xd.wxlogin.MainActivity", started.intent.getComponent().getClassName());
        // Both refusal words are delivered, with an idle after each so that its toast is shown.
        for (String refusal : new String[] {"xd_cancel", "xd_denied"}) {
            shadowOf(chooser).receiveResult(started.intent, 1314, new Intent().putExtra("result", refusal));
            GameHost.idle();
        }
        assertEquals("微信登录被拒绝！", ShadowToast.getTextOfLatestToast());
        // Only the init result is recorded, so neither refusal was reported to the game.
        assertEquals(1, host.results.size());
        shadowOf(chooser).receiveResult(started.intent, 1314, new Intent().putExtra("result", "code7"));
        assertEquals(XD_ACTION_RET_LOGIN_SUCCESS, host.next());
        // The user name is a fixed prefix followed by the code the helper returned, here code7.
        assertEquals("微信用户code7", XDUser.getUserName());

        sdk.logout(host.game, 0);
        host.next();
        // Started through the API rather than the chooser, the helper is launched from the game
        // activity, whose onActivityResult hands the answer to XDCore.onActivityResultData.
        sdk.loginWithWX(host.game);
        started = startedBy(host.game, 1314);
        shadowOf(host.game).receiveResult(started.intent, 1314, new Intent().putExtra("result", "code8"));
        assertEquals(XD_ACTION_RET_LOGIN_SUCCESS, host.next());
        assertEquals("微信用户code8", XDUser.getUserName());
    }

    private static WebView web() {
        // The pages load in the WebView of the current XDView dialog, which is looked up again on
        // each call.
        return (WebView) XDView.getInstance().findViewById(R.id.web);
    }

    @Test
    public void theWebLoginsOpenTheirPagesAndLogInWithTheToken() {
        host.init(0);
        // With this emulator setting, the WeChat button opens the platform's web login instead of
        // the helper or the WeChat SDK.
        sdk.setEmulatorPay(XDCore.EmulatorPayType.XD_EMULATOR_WITH_PAY);
        host.openChooser().findViewById(R.id.weixin).performClick();
        assertEquals("https://www.platform.example/oauth/weixin_login?twoauth=xdsdk", shadowOf(web()).getLastLoadedUrl());
        // Handing the server's sign-in URL to the WebViewClient, as the page would on redirect,
        // completes the login with the token it carries.
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), host.server.webSignIn("weixin", "wx1"));
        assertEquals(XD_ACTION_RET_LOGIN_SUCCESS, host.next());
        assertFalse(XDView.getInstance().isShowing());
        assertEquals("wx1", XDUser.getUserName());

        sdk.logout(host.game, 0);
        host.next();
        host.openChooser().findViewById(R.id.qq).performClick();
        assertEquals("http://www.platform.example/oauth/qqwrap/true?scheme=jsios", shadowOf(web()).getLastLoadedUrl());
        XDView.getInstance().findViewById(R.id.back).performClick();
        // Back from the QQ page relaunches the chooser; launch fails unless that activity was
        // started.
        GameHost.launch(XDStartView.class);

        // The account dialog has its own third-party buttons, which load their pages in the same
        // WebView.
        sdk.loginWithXD();
        XDView.getInstance().findViewById(R.id.verycdLogin).performClick();
        assertEquals("http://www.platform.example/oauth/vcwrap?scheme=jsios", shadowOf(web()).getLastLoadedUrl());
        XDView.getInstance().findViewById(R.id.back).performClick();
        XDView.getInstance().findViewById(R.id.qqLogin).performClick();
        assertEquals("http://www.platform.example/oauth/qqwrap/true?scheme=jsios", shadowOf(web()).getLastLoadedUrl());
        shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), host.server.webSignIn("qq", "q1"));
        assertEquals(XD_ACTION_RET_LOGIN_SUCCESS, host.next());
    }

    @Test
    public void theQqSdkAnswerReachesTheLoginThroughTheGame() {
        host.init(0);
        XDStartView chooser = host.openChooser();
        // showQQLogin starts the Tencent login from the chooser with Tencent.REQUEST_LOGIN, and
        // startedBy finds that start.
        chooser.showQQLogin();
        shadowOf(chooser).receiveResult(startedBy(chooser, Tencent.REQUEST_LOGIN).intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "qq2").putExtra("openid", "op2"));
        assertEquals(XD_ACTION_RET_LOGIN_SUCCESS, host.next());
        // The QQ user name is built from the openid, not from the access token.
        assertEquals("QQ用户op2", XDUser.getUserName());

        // Called without an activity, the QQ login is started from the game activity, so its
        // answers pass through GameActivity.
        sdk.loginWithQQ();
        ShadowActivity.IntentForResult started = startedBy(host.game, Tencent.REQUEST_LOGIN);
        shadowOf(host.game).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        shadowOf(host.game).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        GameHost.idle();
        // Neither a cancel without data nor an OK without token and openid reports anything: the
        // count stays at init plus the first login.
        assertEquals(2, host.results.size());
        shadowOf(host.game).receiveResult(started.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "qqtoken").putExtra("openid", "op9"));
        assertEquals(XD_ACTION_RET_LOGIN_SUCCESS, host.next());
        assertEquals("QQ用户op9", XDUser.getUserName());
    }
}
