/*
 * Game-facing SDK facade that keeps the app credentials and one result listener in static fields.
 * It forwards login, logout, account switching, payment and user-center calls to XDPlatform and
 * XDUser, and reports outcomes through the listener's onResult with Constants codes. initSDK hands
 * the listener to XDPlatform, fixes the screen orientation and stores appid and appkey. It then
 * fetches a WeChat app id and bundle id in the background. A bundle id that differs from the
 * package name sets a flag, and after that Login, logout and accountSwitch only log and return.
 */
package com.xd.xdsdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;

import com.xd.sdklib.R;
import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDLoginService;
import com.xd.sdklib.helper.XDNotification;
import com.xd.sdklib.helper.XDUser;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class XDCore {

    public String currentApp;
    public String currentServerName;
    public String currentSid;
    public boolean forceLogin = true;
    /**
     * Guards the init callback so that INIT_SUCCESS is delivered at most once for the process,
     * however many times initSDK runs or however its request ends.
     */
    private static boolean isInited = false;

    private static String appid = "";
    private static String appkey = "";
    /**
     * True while accountSwitch is in progress. It is cleared when the logout fails or when
     * resetAcntSvch is called, and isAcntSvch reports it.
     */
    private static boolean isAccountSwitch = false;
    private static boolean isAlipayEmulator = false;
    // 对应模拟器的支付控制，即是alipayEmulator的时候，是否启用支付宝
    private static EmulatorPayType emulatorPayType = EmulatorPayType.XD_EMULATOR_WITH_PAY;
    private static String wxAppId = "";
    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a partly constructed instance.
     */
    protected volatile static XDCore platform;
    public final static String OAUTHHOST = "https://api.sdk-host.example/v1";
    public final static String HOST = "http://www.sdk-host.example";
    public final static String gameDisplayName = "将神";
    public final static String gameName = "js";
    public final static String gameNameClient = "jsandroid";
    public final static int logo_name = R.drawable.logo_js;
    /**
     * Single listener shared by every instance. Nearly every result path calls it directly, so
     * setCallback has to run before initSDK, which passes the current reference to XDPlatform.set.
     */
    private static OnResultListener lis;
    /**
     * Only the init response sets this, and nothing in this class sets it back to false.
     */
    private static boolean isBundleIdError = false;
    public final static String ucentWeb_text = "将神官网";
    public final static String ucentWeb_src = "http://game.sdk-host.example/";
    public final static String ucentBbs_text = "将神论坛";
    public final static String ucentBbs_src = "http://bbs.sdk-host.example/forum.php";
    public final static String SOURCE = "";
    protected static boolean showWelcome = true;

    /**
     * 支付宝模拟器支付类型
     */
    public enum EmulatorPayType {
        XD_EMULATOR_WITH_PAY,
        XD_EMULATOR_NO_PAY
    }

    /**
     * Plain concatenation with no separator added, so getSiteURL("/news") returns HOST followed by
     * "/news".
     */
    public static String getSiteURL(String subURL) {
        return HOST + subURL;
    }

    public void setWXAppId(String aId) {
        wxAppId = aId;
    }

    public String getWXAppId() {
        return wxAppId;
    }

    public static XDCore getInstance() {
        if (platform == null) {
            synchronized (XDCore.class) {
                if (platform == null) {
                    platform = new XDCore();
                }
            }

        }

        return platform;
    }

    public boolean isLogined() {
        return XDUser.hasLoggedin();
    }

    public void setCallback(OnResultListener mlis) {
        lis = mlis;
    }

    /**
     * Returns false for a logged-out user without calling XDUser.getUser.
     */
    public boolean isBinded() {
        if (!isLogined())
            return false;

        XDUser aUser = XDUser.getUser();
        return aUser.isBinded();
    }

    /**
     * @brief 微信登录 *
     */
    public void wxLogin(String pCode) {
        // Uses the appid stored by goonInitSDK, so before initSDK it sends the empty string.
        XDLoginService ser = new XDLoginService();
        // 微信登录
        ser.getWXUser(lis, appid, pCode);
    }

    /**
     * @param activity      Activity.this
     * @param appid         sdk appid *
     */
    @SuppressLint("InlinedApi")
    public void initSDK(Activity activity, String appid, String appkey, String secretKey, int aOrientation) {
        // SDK 唯一入口
        XDPlatform.set(lis, appid, appkey);
        // 0为横屏 其他为竖屏
        if (aOrientation == 0) {
            // 0 gives sensor landscape and any other value, for example 1, gives sensor portrait.
            // The same choice is passed to XDPlatform.getInstance as a Boolean.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        // SDK实例化
        XDPlatform.getInstance(activity, Boolean.valueOf(aOrientation == 0));
        // 参数设置
        goonInitSDK(appid, appkey, "", aOrientation);
        // 获取appid对应的微信appid，并校验包名
        XDPlatform.showProgressBar(XDPlatform._context);
        // The appid argument is the client_id. Each of the three callbacks dismisses the progress
        // bar shown just above.
        XDHTTPService.get("https://api.sdk-host.example/v1/user/get_weixin_appid?client_id=" + appid, null,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        XDPlatform.dismissProgressBar();
                        try {
                            // A JSON null arrives as the string "null" and is treated as absent.
                            if (response.has("wx_appid") && !response.getString("wx_appid").equals("null")) {
                                XDCore.this.setWXAppId(response.getString("wx_appid"));
                            }

                            if (response.has("appstore_bid") && !response.getString("appstore_bid").equals("null")) {
                                // On a mismatch this reports INIT_FAIL, sets the flag and returns
                                // before isInited is set. A later initSDK whose response matches
                                // can still report success.
                                if (!response.getString("appstore_bid").equals(XDPlatform.getPackageName())) {
                                    isBundleIdError = true;
                                    lis.onResult(Constants.XD_ACTION_RET_INIT_FAIL, "");
                                    Log.e("SDKLib", "包名错误，请联系云帆平台同学（带上一瓶红牛）！");
                                    return;
                                }
                            }
                        } catch (Exception e) {
                        }

                        // Only the first completed init reports success.
                        if (!isInited)
                            lis.onResult(Constants.XD_ACTION_RET_INIT_SUCCESS, "");
                        isInited = true;

                    }

                    @Override
                    public void onFailure(Throwable arg0) {
                        XDPlatform.dismissProgressBar();
                        if (!isInited)
                            lis.onResult(Constants.XD_ACTION_RET_INIT_SUCCESS, "");
                        isInited = true;
                    }

                    @Override
                    public void onFailure(Throwable arg0, JSONObject arg1) {
                        XDPlatform.dismissProgressBar();
                        if (!isInited)
                            lis.onResult(Constants.XD_ACTION_RET_INIT_SUCCESS, "");
                        isInited = true;
                    }

                });
    }

    /**
     * Only appid and appkey are kept. initSDK passes an empty secret key, and neither that nor the
     * orientation is stored.
     */
    private void goonInitSDK(String appid, String appkey, String secretKey, int aOrientation) {
        XDCore.appid = appid;
        XDCore.appkey = appkey;
    }

    public String getUserId() {
        if (!isLogined())
            return "";

        XDUser user = XDUser.getUser();
        return user.getID();
    }

    /**
     * The local session is cleared first. The done callback then picks the code from XDUser's
     * state, so a user still logged in after the platform logout gives LOGOUT_FAIL.
     */
    public void logout(Context context, int gravityOptions) {
        if (isBundleIdError) {
            Log.e("SDKLib", "包名错误，请联系平台同学（带上一瓶红牛）！");
            return;
        }

        XDUser.logout();
        XDPlatform.getInstance().logout(new XDNotification.Logout() {
            @Override
            public void done() {
                if (XDUser.hasLoggedin()) {
                    lis.onResult(Constants.XD_ACTION_RET_LOGOUT_FAIL, "");
                } else {
                    lis.onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
                }
            }
        });
    }

    /**
     * Does nothing and reports nothing when no user is logged in.
     */
    public void enterPlatform(Context context) {
        if (isLogined()) {
            XDPlatform.getInstance().openUserCenter();
            lis.onResult(Constants.XD_ACTION_RET_PLATFORM_ENTER, "");
        }
    }

    public void showToolBar(final int gravity) {
    }

    public void hideToolBar() {
    }

    /**
     * On a successful logout the login view opens instead of a result being reported.
     * isAccountSwitch stays true until resetAcntSvch, so the login flow can ask isAcntSvch.
     */
    public void accountSwitch(Context context) {
        if (isBundleIdError) {
            Log.e("SDKLib", "包名错误，请联系平台同学（带上一瓶红牛）！");
            return;
        }

        isAccountSwitch = true;
        XDUser.logout();
        XDPlatform.getInstance().logout(new XDNotification.Logout() {
            @Override
            public void done() {
                if (XDUser.hasLoggedin()) {
                    isAccountSwitch = false;
                    lis.onResult(Constants.XD_ACTION_RET_ACCOUNTSWITCH_FAIL, "");
                } else {
                    XDPlatform.getInstance().openLogin();
                }
            }
        });
    }

    /**
     * The cast throws ClassCastException unless context is an Activity. The listener hears
     * EXIT_PAGE before the Activity finishes.
     */
    public void exit(Context context) {
        lis.onResult(Constants.XD_ACTION_RET_EXIT_PAGE, "游戏退出");
        ((Activity) context).finish();
    }

    public void pause() {
    }

    public void onDestroy(Context context) {
    }

    public void Login(Context context, int gravityOptions) {
        if (isBundleIdError) {
            Log.e("SDKLib", "包名错误，请联系平台同学（带上一瓶红牛）！");
            return;
        }

        // Only checkUser is called here, and any result comes back through the platform.
        XDPlatform.getInstance().checkUser();
    }

    /**
     * Random UUID with its four dashes removed, which gives 32 hex characters.
     */
    public String getOrderId() {
        UUID uuid = UUID.randomUUID();
        String orderId = uuid.toString();
        orderId = orderId.replace("-", "");

        return orderId;
    }

    public void payForProduct(Context context, Map<String, String> info) {
        // The game is told "login first" through the listener instead of getting an exception.
        if (!isLogined()) {
            lis.onResult(Constants.XD_PAYRESULT_FAIL, "login first");
            Log.v("XDSDK::payForProduct", "login first");
            return;
        }

        try {
            int count, price;
            // Integer.valueOf(null) also throws NumberFormatException, so a missing price or count
            // ends in the catch below.
            price = Integer.valueOf(info.get("Product_Price"));
            count = Integer.valueOf(info.get("Product_Count"));

            // A zero or negative price or count is rejected before any request is built.
            if (!(price > 0 && count > 0)) {
                lis.onResult(Constants.XD_PAYRESULT_FAIL, "参数错误");
                return;
            }

            Map<String, String> infos = new HashMap<String, String>();
            // The amount is price times count as an int, so price 600 and count 2 give "1200".
            infos.put("amount", String.valueOf(price * count));
            infos.put("appid", XDCore.appid);
            infos.put("appkey", XDCore.appkey);

            // Without a caller-supplied OrderId, a generated 32-character id is used.
            if (info.get("OrderId") == null) {
                infos.put("orderid", getOrderId());
            } else {
                infos.put("orderid", info.get("OrderId"));
            }

            // Each optional game key is copied under its lowercase name, and only when it is
            // present.
            if (info.get("EXT") != null)
                infos.put("ext", info.get("EXT"));

            if (info.get("Sid") != null)
                infos.put("sid", info.get("Sid"));

            if (info.get("Role_Id") != null)
                infos.put("role_id", info.get("Role_Id"));

            if (info.get("Product_Id") != null)
                infos.put("product_id", info.get("Product_Id"));

            if (info.get("Product_Name") != null)
                infos.put("product_name", info.get("Product_Name"));

            XDPlatform.getInstance().Pay(context, infos);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            lis.onResult(Constants.XD_PAYRESULT_FAIL, "参数错误");
            return;
        }
    }

    public String getAccessToken() {
        if (!isLogined())
            return "";

        return XDUser.getUser().getToken();
    }

    public static String getSDKVersion() {
        return "V1.2.2";
    }

    public static final boolean isAcntSvch() {
        return isAccountSwitch;
    }

    /**
     * Returns the value of the assignment, which is always false.
     */
    public static final boolean resetAcntSvch() {
        return isAccountSwitch = false;
    }

    public static final boolean isEmulatorPay() {
        return isAlipayEmulator;
    }

    /**
     * 设置支付宝模拟器支付
     */
    public void setEmulatorPay(EmulatorPayType aType) {
        // Emulator payment is switched on every time. A null type keeps the current one, which
        // defaults to XD_EMULATOR_WITH_PAY.
        isAlipayEmulator = true;
        if (null != aType) {
            setEmulatorPayType(aType);
        }
    }

    public void loginWithGuester() {
        XDPlatform.getInstance().loginWithGuester();
    }

    public void loginWithWX(Activity act) {
        XDPlatform.getInstance().loginWithWX(act);
    }

    public void onActivityResultData(int requestCode, int resultCode, Intent data) {
        XDPlatform.getInstance().onActivityResultData(requestCode, resultCode, data);
    }

    public void loginWithQQ() {
        XDPlatform.getInstance().loginWithQQ();
    }

    public void loginWithXD() {
        XDPlatform.getInstance().openLoginView();
    }

    public void setCustomLogin() {
        // Sets a static flag on XDPlatform that affects every later login, and nothing here turns
        // it off.
        XDPlatform.isDirectApiLogin = true;
    }

    public void openRegisterView() {
        // The local session is cleared before the register view opens.
        XDUser.logout();
        XDPlatform.getInstance().openRegisterView();
    }

    public final OnResultListener getRetInfo() {
        // The wrapper reads lis on each call, so a listener set later by setCallback still
        // receives the results.
        return new OnResultListener() {
            @Override
            public void onResult(Constants what, String msg) {
                lis.onResult(what, msg);
            }
        };
    }

    public static EmulatorPayType getEmulatorPayType() {
        return emulatorPayType;
    }

    public static void setEmulatorPayType(EmulatorPayType emulatorPayType) {
        XDCore.emulatorPayType = emulatorPayType;
    }
}
