/*
 * Holds the platform's static state, the game activity, app id, orientation and result listener,
 * and routes the SDK's entry calls to screens and login requests. set must run before login or pay
 * calls so that lis and appid are present, and getInstance(Activity, Boolean) before anything that
 * reads _context; each call to it also refreshes XDViewCore's shared context and constructs an
 * XDStartView. Login and pay results both flow back through the one listener, which
 * openLogin(OnResultListener) can replace.
 */
package com.xd.xdsdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.tencent.tauth.Tencent;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDPayActivity;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDStoreToken;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.XDWxLoginUitl;

import java.util.Map;

import org.json.JSONObject;

/**
 * The core behind XDCore and the screens: keeps the game activity, the app id and the result
 * listener, and opens the login, account and pay screens.
 */
public class XDPlatform {

    /**
     * Set by getInstance(Activity, Boolean); screen launches and the stored token and guest id
     * reads go through it.
     */
    public static Activity _context;
    /**
     * When true, checkUser with no stored token stops instead of opening the login chooser.
     */
    public static boolean isDirectApiLogin = false;
    private static OnResultListener lis;
    /**
     * Empty until set runs; XDLoginService sends it as client_id.
     */
    private static String appid = "";
    private static Boolean landscape = false;
    private static XDPlatform instance;
    private static ProgressDialog progressBar;
    /**
     * Posts to the main looper, so progress dialogs can be shown or dismissed from any thread.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void set(OnResultListener mlis, String mappid, String mappkey) {
        lis = mlis;
        appid = mappid;
    }

    public static XDPlatform getInstance(Activity context, Boolean isLandscape) {
        _context = context;
        landscape = isLandscape;
        XDViewCore.context_ = context;
        // A new XDStartView is constructed on every call, even when the singleton already exists.
        new XDStartView(context, isLandscape);
        if (instance == null) {
            instance = new XDPlatform();
        }
        return instance;
    }

    public static XDPlatform getInstance() {
        return instance;
    }

    public static OnResultListener getLis() {
        return lis;
    }

    public static String getAppid() {
        return appid;
    }

    public static String getPackageName() {
        return _context.getPackageName();
    }

    public static Boolean getLandscape() {
        return landscape;
    }

    public static void showProgressBar(final Context ctx) {
        handler.post(new Runnable() {
            public void run() {
                showProgressBarWithoutHandler(ctx);
            }
        });
    }

    public static void dismissProgressBar() {
        handler.post(new Runnable() {
            public void run() {
                dismissProgressBarWithoutHandler();
            }
        });
    }

    public static void showProgressBarWithoutHandler(Context ctx) {
        // Any dialog still up is closed first, so at most one is tracked; the new one is
        // indeterminate and can't be cancelled by the user.
        dismissProgressBarWithoutHandler();
        progressBar = ProgressDialog.show(ctx, null, "请稍候...", true, false);
    }

    public static void dismissProgressBarWithoutHandler() {
        if (progressBar != null) {
            // A failing dismiss is only printed; the reference is cleared either way, so the next
            // show starts fresh.
            try {
                progressBar.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressBar = null;
        }
    }

    /** Logged in: nothing to do; a stored token: log in with it; else the login chooser. */
    public void checkUser() {
        // With isDirectApiLogin set and no stored token, neither a screen nor a result follows.
        if (XDUser.hasLoggedin()) {
            lis.onResult(Constants.XD_ACTION_RET_LOGIN_NO_NEED, "");
            return;
        }
        String token = new XDStoreToken(_context).getToken();
        // An empty string means that no token is stored.
        if (!token.equals("")) {
            new XDLoginService().loginWithToken(lis, appid, token);
        } else if (!isDirectApiLogin) {
            openLogin();
        }
    }

    public void openLogin() {
        _context.startActivity(new Intent(_context, XDStartView.class));
    }

    public void openLogin(OnResultListener mlis) {
        // Replaces the listener that every later login and pay result goes to.
        lis = mlis;
        openLogin();
    }

    public void openLoginView() {
        new XDView(_context).showLogin();
    }

    public void openRegisterView() {
        new XDView(_context).showRegister(false);
    }

    public void openLoginViewAndQQ() {
        new XDView(_context, true).showQQLoginDirect(true);
    }

    public void openWechatQRCode() {
        new XDView(_context, true).showWechatQRCode(true);
    }

    public void openUserCenter() {
        new XDView(_context).showUserCenter();
    }

    public void logout(XDNotification.Logout done) {
        done.done();
    }

    public void loginWithGuester() {
        String guestId = new GuestId(_context, appid).getGuestId();
        // Without a stored guest id the server is asked for a new guest, whose uuid is then
        // stored; otherwise the same guest logs in again.
        if (guestId.equals("")) {
            new XDLoginService().getGuestUser(lis, appid);
        } else {
            checkGuester(guestId);
        }
    }

    public void checkGuester(String guestId) {
        new XDLoginService().loginWithGuest(lis, appid, guestId);
    }

    public void loginWithWX(Activity activity) {
        openWXLoginApk(activity, "login", "");
    }

    public void payWithWX(Activity activity, String data) {
        openWXLoginApk(activity, "pay", data);
    }

    /** The helper app is started from the given activity, so that its result returns there. */
    private void openWXLoginApk(Activity activity, String loginOrPay, String data) {
        XDWxLoginUitl util = XDWxLoginUitl.getInstance(activity);
        util.openWXLoginApk(loginOrPay, data, activity);
    }

    /** Fetches the WeChat app id again, for a WeChat login that found none. */
    public void getWxAppId(Activity activity) {
        XDHTTPService.get("https://api.sdk-host.example/v1/user/get_weixin_appid?client_id=" + appid, null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        // A missing key, or the literal text null, leaves the WeChat app id
                        // unchanged.
                        if (response.has("wx_appid") && !response.optString("wx_appid").equals("null")) {
                            XDCore.getInstance().setWXAppId(response.optString("wx_appid"));
                        }
                    }
                });
    }

    /** The QQ SDK's login from the game activity; its answer comes through onActivityResultData. */
    public void loginWithQQ() {
        // Needs XDStartView's instance to exist, since its listener receives the QQ login result.
        Tencent.createInstance(appid, _context.getApplicationContext())
                .login(_context, "get_user_info,get_simple_userinfo", XDStartView.getInstance().loginListener);
    }

    /** The game's activity results: the QQ SDK's login and the WeChat helper app's answers. */
    public void onActivityResultData(int requestCode, int resultCode, Intent data) {
        // Only these two request codes go to the QQ SDK; every result, these included, is also
        // handed to XDWxLoginUitl.
        if (requestCode == 11101 || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, XDStartView.getInstance().loginListener);
        }
        XDWxLoginUitl.onActivityResultData(requestCode, resultCode, data);
    }

    public void Pay(Context context, Map<String, String> infos) {
        Intent intent = new Intent(context, XDPayActivity.class);
        // The map becomes a JSON string under orderInfo, e.g. {amount=6} gives {"amount":"6"}, for
        // the pay activity.
        intent.putExtra("orderInfo", new JSONObject(infos).toString());
        context.startActivity(intent);
    }

    public void PayForAlipay(JSONObject data) {
        // Needs a running XDPayActivity, since its static instance fetches the charge.
        XDPayActivity.getInstance().getCharge(data);
    }

    public void triggerPurchase(String result) {
        // Only the exact strings success and cancel map to their own results; anything else is a
        // failure that carries the string as its message, e.g. fail gives PAYRESULT_FAIL with
        // fail.
        if (result.equals("success")) {
            lis.onResult(Constants.XD_PAYRESULT_SUCCESS, "");
        } else if (result.equals("cancel")) {
            lis.onResult(Constants.XD_PAYRESULT_CANCEL, "");
        } else {
            lis.onResult(Constants.XD_PAYRESULT_FAIL, result);
        }
    }
}
