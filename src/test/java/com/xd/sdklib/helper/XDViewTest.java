/*
 * Exercises the account dialog XDView: login with its mistakes and captcha, registration, and the
 * pad layout. It also covers the user center for accounts, third-party users and guests, the
 * in-app browser with its menu, the server list and recharge. account() creates accounts through
 * the register view against the PlatformServer and then logs them out, so a later login can find
 * them. Typing and pressing go to whichever XDView is current; press idles the looper, so a
 * click's effects are in place before the next step. Results are read in order through
 * host.next(), starting after init's.
 */
package com.xd.sdklib.helper;

import static com.xd.xdsdk.Constants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.xd.xdsdk.GameHost.dialog;
import static com.xd.xdsdk.GameHost.press;
import static com.xd.xdsdk.GameHost.type;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.sdklib.R;
import com.xd.xdsdk.GameHost;
import com.xd.xdsdk.XDCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class XDViewTest {
    private GameHost host;
    private XDCore sdk;

    @Before
    public void setUp() throws Exception {
        host = new GameHost();
        sdk = XDCore.getInstance();
        // The init result is consumed here, so each test's first next() reads the result of its
        // own action.
        host.init(0);
    }

    @After
    public void tearDown() {
        host.server.stop();
    }

    /** Registers an account on the stand-in through the register view, then logs it out. */
    private void account(String name, String password) {
        // Registration logs the new account in. The logout that follows leaves the SDK logged out,
        // and its result is consumed so the calling test reads only its own results.
        XDCore.getInstance().openRegisterView();
        type(R.id.reg_username, name);
        type(R.id.reg_password, password);
        type(R.id.reg_confirm, password);
        press(R.id.registerButton);
        assertEquals(XD_ACTION_RET_LOGIN_SUCCESS, host.next());
        // A successful registration closes the dialog.
        assertFalse(dialog().isShowing());
        XDCore.getInstance().logout(host.game, 0);
        host.next();
    }

    /**
     * Fills the current dialog's login form and presses login without waiting for the server's
     * answer.
     */
    private void login(String name, String password) {
        type(R.id.username, name);
        type(R.id.password, password);
        press(R.id.loginButton);
    }

    @Test
    public void accountLoginTellsMistakesAndClosesOnSuccess() {
        account("alice", "secret1");
        sdk.loginWithXD();
        TextView forget = (TextView) dialog().findViewById(R.id.forget_password);
        URLSpan[] links = ((Spanned) forget.getText()).getSpans(0, forget.length(), URLSpan.class);
        // The first link in the forget-password text ends at character 5, so only the leading five
        // characters are linked.
        assertEquals(5, ((Spanned) forget.getText()).getSpanEnd(links[0]));

        // The result count is saved to show that the failed attempts below report nothing to the
        // game.
        int reported = host.results.size();
        login("alice", "");
        // An empty password is rejected without the wait that the server's answer needs below.
        assertEquals("请输入账号和密码", ShadowToast.getTextOfLatestToast());
        login("alice", "wrong");
        // A wrong password is answered by the server, so the toast is awaited, and the dialog
        // stays open.
        GameHost.await(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog().isShowing());
        assertEquals(reported, host.results.size());

        login("alice", "secret1");
        assertEquals(XD_ACTION_RET_LOGIN_SUCCESS, host.next());
        assertFalse(dialog().isShowing());
        assertEquals("alice", XDUser.getUserName());
    }

    @Test
    public void aCaptchaRepeatsTheLogin() {
        account("bob", "secret2");
        sdk.loginWithXD();
        // After three failed logins, the next login for bob brings up a captcha. The toast is
        // reset before each attempt, so each wait sees that attempt's own toast.
        for (int i = 0; i < 3; i++) {
            ShadowToast.reset();
            login("bob", "wrong");
            GameHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        }
        login("bob", "secret2");
        GameHost.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog captcha = (AlertDialog) ShadowDialog.getLatestDialog();
        ImageButton image = (ImageButton) captcha.findViewById(R.id.captcha_image);
        // The captcha image loads asynchronously. The wait also needs the server to have recorded
        // the text it drew, which is then typed in.
        GameHost.await(() -> image.getDrawable() != null && !host.server.captchaShown().isEmpty());
        ((EditText) captcha.findViewById(R.id.captcha)).setText(host.server.captchaShown());
        // The confirm button completes the login that asked for the captcha.
        captcha.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(XD_ACTION_RET_LOGIN_SUCCESS, host.next());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void aLargeScreenGetsThePadLogin() {
        sdk.loginWithXD();
        assertTrue(dialog().ispad);
        assertNotNull(dialog().findViewById(R.id.loginButton));
    }

    @Test
    public void registerChecksTheConfirmAndGoesBack() {
        sdk.loginWithXD();
        press(R.id.switchToRegister);
        type(R.id.reg_username, "carol");
        type(R.id.reg_password, "pw1234");
        // The confirm field differs from the password by one character, so registration is refused
        // with a mismatch toast.
        type(R.id.reg_confirm, "pw12345");
        press(R.id.registerButton);
        assertEquals("两次输入的密码不一致", ShadowToast.getTextOfLatestToast());
        // Back from the register view returns to the login form.
        press(R.id.back);
        assertNotNull(dialog().findViewById(R.id.loginButton));

        press(R.id.switchToRegister);
        type(R.id.reg_username, "carol");
        type(R.id.reg_password, "pw1234");
        type(R.id.reg_confirm, "pw1234");
        press(R.id.registerButton);
        assertEquals(XD_ACTION_RET_LOGIN_SUCCESS, host.next());
        assertEquals("carol", XDUser.getUserName());
    }

    @Test
    public void theUserCenterOfAnAccount() {
        account("dave", "secret4");
        sdk.loginWithXD();
        login("dave", "secret4");
        host.next();
        sdk.enterPlatform(host.game);
        // Entering the platform reports XD_ACTION_RET_PLATFORM_ENTER and shows the user center
        // with the account name.
        assertEquals(XD_ACTION_RET_PLATFORM_ENTER, host.next());
        assertEquals("dave", ((TextView) dialog().findViewById(R.id.uc_username)).getText().toString());
        press(R.id.changePassword);
        // For a platform account, change password starts XDWebView with the platform's
        // change-password page in the url extra.
        assertEquals("http://www.platform.example/users/change_password/",
                GameHost.launch(XDWebView.class).getIntent().getStringExtra("url"));
        press(R.id.close);
        // Closing the user center reports XD_ACTION_RET_PLATFORM_BACK.
        assertEquals(XD_ACTION_RET_PLATFORM_BACK, host.next());

        sdk.enterPlatform(host.game);
        host.next();
        press(R.id.logoutButton);
        // An account logs out without a prompt, closing the dialog and leaving the SDK logged out.
        assertEquals(XD_ACTION_RET_LOGOUT_SUCCESS, host.next());
        assertFalse(dialog().isShowing());
        assertFalse(sdk.isLogined());
    }

    @Test
    public void aThirdPartyAccountChangesItsPasswordWhereItSignedIn() {
        // wxLogin with a code logs in a WeChat account directly, without the chooser.
        sdk.wxLogin("code1");
        host.next();
        sdk.enterPlatform(host.game);
        host.next();
        press(R.id.changePassword);
        // For a third-party account, change password only shows a toast.
        assertEquals("您当前登录的是第三方账号，请前往QQ/微信/VeryCD修改密码！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGuestUpgradesByBindingAndIsAskedBeforeLeaving() {
        // erin is registered first, so that the guest has an existing account to bind to.
        account("erin", "secret5");
        sdk.loginWithGuester();
        host.next();
        sdk.enterPlatform(host.game);
        host.next();
        assertEquals("游客账号", ((TextView) dialog().findViewById(R.id.uc_username)).getText().toString());
        // For a guest, the change-password button carries the upgrade label.
        assertEquals("升级账号", ((TextView) dialog().findViewById(R.id.changePassword)).getText().toString());

        press(R.id.logoutButton);
        // A guest's logout first asks with an AlertDialog.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        GameHost.idle();
        // The positive choice opens the login form in binding mode, with its back button visible.
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.back).getVisibility());
        login("erin", "secret5");
        // Logging in from there binds the guest to erin and reports XD_ACTION_GUEST_BIND_SUCCESS,
        // leaving a non-guest user.
        assertEquals(XD_ACTION_GUEST_BIND_SUCCESS, host.next());
        assertFalse(XDUser.getUser().isGuester());
        assertEquals("erin", XDUser.getUserName());
    }

    @Test
    public void aGuestWhoLeavesAnywayIsLoggedOut() {
        sdk.loginWithGuester();
        host.next();
        sdk.enterPlatform(host.game);
        host.next();
        // The first user-center button also prompts a guest with an AlertDialog.
        press(R.id.ucbutton1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        press(R.id.logoutButton);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // The negative choice on the logout prompt logs the guest out anyway.
        assertEquals(XD_ACTION_RET_LOGOUT_SUCCESS, host.next());
    }

    private static void touch(View v, int action) {
        // Sends one touch event at (1, 1); the menu items are driven by a down followed by an up.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
    }

    @Test
    public void theInAppBrowserAndItsMenu() {
        account("frank", "secret6");
        sdk.loginWithXD();
        login("frank", "secret6");
        host.next();
        sdk.enterPlatform(host.game);
        host.next();
        // The auto-login URL arrives asynchronously, so the wait ensures it is set before the
        // browser opens and before the open-in-browser link is checked against it.
        GameHost.await(() -> !XDLoginService.getAutoLoginUrl().isEmpty());
        press(R.id.ucbutton2);
        XDWebView web = GameHost.launch(XDWebView.class);
        // ucbutton2 opens the forum and ucbutton1 the service page, each in a newly started
        // XDWebView.
        assertEquals("http://bbs.platform.example/forum.php", web.getCurrentUrl());
        press(R.id.ucbutton1);
        web = GameHost.launch(XDWebView.class);
        assertEquals("http://www.platform.example/service/", web.getCurrentUrl());

        web.findViewById(R.id.more).performClick();
        // The more button starts XDPopDialog as an activity.
        XDPopDialog menu = GameHost.launch(XDPopDialog.class);
        View copy = menu.findViewById(R.id.copy_url);
        touch(copy, MotionEvent.ACTION_DOWN);
        touch(copy, MotionEvent.ACTION_UP);
        ClipboardManager clip = (ClipboardManager) menu.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy puts the current page URL on the clipboard.
        assertEquals("http://www.platform.example/service/", clip.getText().toString());

        touch(menu.findViewById(R.id.Refresh), MotionEvent.ACTION_DOWN);
        touch(menu.findViewById(R.id.Refresh), MotionEvent.ACTION_UP);
        // Refresh reloads the browser's WebView exactly once.
        assertEquals(1, shadowOf((WebView) web.findViewById(R.id.web)).getReloadInvocations());

        touch(menu.findViewById(R.id.openInWeb), MotionEvent.ACTION_DOWN);
        touch(menu.findViewById(R.id.openInWeb), MotionEvent.ACTION_UP);
        Intent open = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // Open in browser sends ACTION_VIEW with a URL that begins with the auto-login URL
        // followed by &next=.
        assertTrue(open.getDataString(), open.getDataString().startsWith(XDLoginService.getAutoLoginUrl() + "&next="));

        // An up event delivered to the menu activity itself finishes it.
        menu.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(menu.isFinishing());
    }

    @Test
    public void theServerListSetsTheCurrentServer() {
        sdk.loginWithGuester();
        host.next();
        new XDView(host.game).showServerList();
        // The list is shown only once the dialog appears, hence the wait.
        GameHost.await(() -> dialog().isShowing());
        LinearLayout played = (LinearLayout) dialog().findViewById(R.id.serverlist);
        LinearLayout all = (LinearLayout) dialog().findViewById(R.id.serverlist_all);
        // The server answers with one played server and two in the full list.
        assertEquals(1, played.getChildCount());
        assertEquals(2, all.getChildCount());
        TextView first = (TextView) all.getChildAt(0);
        first.performClick();
        // Clicking the first full-list entry sets currentSid to "1" and currentServerName to its
        // label, then closes the dialog.
        assertEquals("1", sdk.currentSid);
        assertEquals(first.getText().toString(), sdk.currentServerName);
        assertFalse(dialog().isShowing());
    }

    @Test
    public void rechargeOpensTheAlipayPage() {
        new XDView(host.game).showRecharge();
        press(R.id.open_alipay);
        // open_alipay starts XDWebView on the site's /recharge/alipay/ page, built through
        // getSiteURL.
        assertEquals(XDCore.getSiteURL("/recharge/alipay/"),
                GameHost.launch(XDWebView.class).getIntent().getStringExtra("url"));
        press(R.id.close);
        // Closing recharge reports nothing, so only init's result is recorded.
        assertEquals(1, host.results.size());
    }
}
