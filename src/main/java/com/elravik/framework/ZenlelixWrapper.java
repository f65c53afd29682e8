/*
 * Bridges the XD SDK (XDCore) to the plugin framework's user and IAP adapters. initSDK stores the
 * adapter, registers one XDCore result listener and an activity lifecycle callback, then
 * initializes XDCore once with the app id from the developer info. SDK events reach that listener
 * and become numeric codes passed to UserZenlelix.actionResult or IAPOnlineZenlelix.payResult. A
 * login or account-switch success first goes through getAccessToken, which verifies the token with
 * the server and records the user id and login state. The instance is a process-wide singleton, so
 * all adapters share the same flags, listeners and uid.
 */
package com.elravik.framework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.elravik.Util.SdkHttpListener;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;

import java.util.Hashtable;

import org.json.JSONObject;

public class ZenlelixWrapper {
    // ===========================================================
    // Constants
    // ===========================================================
    private static final String LOG_TAG = "ZenlelixWrapper";
    private static final String PLUGIN_VERSION = "2.1.5_1.2.9";
    private static final String SDK_VERSION = "1.2.9";
    private static final String PLUGIN_ID = "127";
    private static final String CHANNEL = "zenlelix";

    // ===========================================================
    // Fields
    // ===========================================================
    private static ZenlelixWrapper mInstance = null;
    private boolean mDebug = false;
    private Context mContext = null;
    /**
     * initListener is the listener passed to initSDK and receives only the XDCore init success and
     * failure events; loginListener receives login results and is replaced by each userLogin call.
     */
    private ILoginCallback initListener = null;
    private ILoginCallback loginListener = null;
    /**
     * isLogined is changed only by the result listener and getAccessToken; isInited means
     * XDCore.initSDK was called with an app id, not that the SDK reported success.
     */
    private boolean isLogined = false;
    private boolean isInited = false;
    /**
     * Empty until a token verification succeeds, then holds the uid from the server reply's common
     * object.
     */
    private String sUid = "";

    // ===========================================================
    // Interfaces
    // ===========================================================
    private UserZenlelix mUserAdapter = null;
    private IAPOnlineZenlelix mIAPAdapter = null;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static ZenlelixWrapper getInstance() {
        if (null == mInstance) {
            mInstance = new ZenlelixWrapper();
        }
        return mInstance;
    }

    // ===========================================================
    // Methods
    // ===========================================================
    public boolean initSDK(Context context, Hashtable<String, String> cpInfo, Object adapter, ILoginCallback listener) {
        // The adapter is stored before the isInited check, so a user adapter and an IAP adapter
        // can each be registered by separate calls while XDCore is initialized only once. An
        // adapter implementing InterfaceUser must be a UserZenlelix, and one implementing
        // InterfaceIAP must be an IAPOnlineZenlelix, or the cast throws.
        if (adapter instanceof InterfaceUser) {
        	mUserAdapter = (UserZenlelix) adapter;
        } else if (adapter instanceof InterfaceIAP) {
        	mIAPAdapter = (IAPOnlineZenlelix) adapter;
        }
        // The flag is raised before any work is done, so only the first call proceeds; later calls
        // return true at once and change neither the listener nor the context.
        if (isInited) {
        	return isInited;
        } else {
        	isInited = true;
        }
        
        // mContext is later cast to Activity for XDCore.initSDK, so the caller must pass an
        // Activity.
        mContext = context;
        
        mDebug = PluginHelper.getDebugModeStatus();
        initListener = listener;
        // 设置 zenlelix 登录回调
        setXDUserCallback();
        // Both callbacks are registered before XDCore.initSDK, so the init result event finds the
        // listener and initListener already set.
        setActivityCallback();
        
        // 初始化appinfo
        LogD("configDeveloperInfo:" + cpInfo.toString());

        String appid = cpInfo.get("XDAppId");
        String xdEmulator = cpInfo.get("XDEmulator");
        // A missing or empty XDAppId skips XDCore init and resets isInited, so a later initSDK
        // call retries from the start.
        if (appid != null && appid.length() > 0) {
        	// 0 横屏, 1 竖屏
        	int orientation = 1;
            String ori = PluginHelper
                    .getApplicationOrientation();
            if (ori != null && ori.equals("landscape")) {
            	orientation = 0;
            } else {
            	orientation = 1;
            }
            LogD("appid=" + appid + " orientation=" + orientation);
            LogD("isEmulator:" + xdEmulator);
            XDCore.getInstance().initSDK((Activity) mContext, appid, "123", "123", orientation);
            // The XDEmulator value selects emulator mode with or without payment; any other value,
            // including null, leaves the SDK's own setting.
            if ("模拟器版本带支付".equals(xdEmulator)) {
            	XDCore.getInstance().setEmulatorPay(XDCore.EmulatorPayType.XD_EMULATOR_WITH_PAY);
			}
            else if ("模拟器版本不带支付".equals(xdEmulator)) {
            	XDCore.getInstance().setEmulatorPay(XDCore.EmulatorPayType.XD_EMULATOR_NO_PAY);
			}
        } else {
        	LogD("appid is empty");
        	isInited = false;
        }
        
        return isInited;
    }
    
	/**
	 * Builds the default loginListener only when none exists, so a listener installed by userLogin
	 * is kept. The default forwards the code to the user adapter with fixed text and drops msg, so
	 * a verified login reaches the adapter as code 2 "login success".
	 */
	protected void setXDUserCallback() {
		if (null == loginListener) {
			loginListener = new ILoginCallback() {

				@Override
				public void onSuccessed(int ret, String msg) {
					mUserAdapter.actionResult(ret, "login success");
				}

				@Override
				public void onFailed(int ret, String msg) {
					mUserAdapter.actionResult(ret, "login fail");
				}
			};
		}
		// One listener handles every XDCore event, and each case maps an SDK result to a numeric
		// code for the adapters. Cases that use mUserAdapter or mIAPAdapter need that adapter to
		// have been passed to initSDK.
		XDCore.getInstance().setCallback(new OnResultListener() {
            @Override
            public void onResult(Constants ret, String msg) {
            	LogD("result = " + ret);
                switch (ret) {
                case XD_ACTION_RET_INIT_SUCCESS:
                    if (null != initListener) {
                        initListener.onSuccessed(0, "init success");
                    }
                    break;
                case XD_ACTION_RET_INIT_FAIL:
                	if (null != initListener) {
                        initListener.onFailed(0, "init fail");
                    }
                    break;
                // A raw SDK login is not reported directly: the token is verified with the server
                // first, and the outcome reaches loginListener through getAccessToken.
                case XD_ACTION_RET_LOGIN_SUCCESS:{
                	LogD("SDK login success");
            		getAccessToken(loginListener);
                    break;
                }	
                case XD_ACTION_RET_LOGIN_TIMEOUT:{
                	ZenlelixWrapper.this.isLogined = false;
                    loginListener.onFailed(3, "login timeout");
                	break;
                }	
                // Reports failure code 5 but leaves isLogined unchanged, unlike the timeout,
                // cancel and fail cases.
                case XD_ACTION_RET_LOGIN_NO_NEED:{
                    loginListener.onFailed(5, "NO_NEED "+" msg="+msg);
                    break;
                }	
                case XD_ACTION_RET_LOGIN_CANCEL:{
                	ZenlelixWrapper.this.isLogined = false;
                    loginListener.onFailed(6, "login cancel");
                    break;
                }	
                case XD_ACTION_RET_LOGIN_FAIL:{
                	ZenlelixWrapper.this.isLogined = false;
                    loginListener.onFailed(5, "login fail");
                    break;
                }
                case XD_ACTION_RET_LOGOUT_SUCCESS:{
                	ZenlelixWrapper.this.isLogined = false;
                    mUserAdapter.actionResult(7, "logout success");
                    break;
                }
                case XD_ACTION_RET_LOGOUT_FAIL:
                	mUserAdapter.actionResult(8, "logout fail");
                    break;
                case XD_ACTION_RET_PLATFORM_ENTER:
                	mUserAdapter.actionResult(9, "enter platform");
                    break;
                case XD_ACTION_RET_PLATFORM_BACK:
                	mUserAdapter.actionResult(10, "platform back");
                    break;
                case XD_ACTION_RET_PAUSE_PAGE:
                	mUserAdapter.actionResult(11, "pause");
                    break;
                case XD_ACTION_RET_EXIT_PAGE:
                	mUserAdapter.actionResult(12, "exit");
                    break;
                // An account switch verifies the new token again; success gives code 15 with the
                // server's ext text, and any verification failure gives code 16.
                case XD_ACTION_RET_ACCOUNTSWITCH_SUCCESS:
                	getAccessToken(new ILoginCallback() {
						
						@Override
						public void onSuccessed(int ret, String msg) {
							ZenlelixWrapper.this.isLogined = true;
							mUserAdapter.actionResult(15, msg);
						}
						
						@Override
						public void onFailed(int ret, String msg) {
		                	ZenlelixWrapper.this.isLogined = false;
		                	mUserAdapter.actionResult(16, "account switch fail" + msg);
						}
					});
                    break;
                case XD_ACTION_RET_ACCOUNTSWITCH_FAIL:
                	ZenlelixWrapper.this.isLogined = false;
                	mUserAdapter.actionResult(16, "account switch fail");
                	break;
                case XD_PAYRESULT_SUCCESS:
                	mIAPAdapter.payResult(0, "pay success");
                	break;
                case XD_PAYRESULT_FAIL:
                	// A failure whose msg is "8000" is reported to the IAP adapter as code 0, the
                	// same as a success.
                	if ("8000".equals(msg)) {
                		mIAPAdapter.payResult(0, "pay success");
					} else {
	                	mIAPAdapter.payResult(1, "pay fail");
					}
                	break;
                case XD_PAYRESULT_CANCEL:
                	mIAPAdapter.payResult(2, "pay cancel");
                	break;
                case XD_PAYRESULT_NETWORK_ERROR:
                	mIAPAdapter.payResult(3, "pay network error");
                	break;
                case XD_PAYRESULT_PRODUCTIONINFOR_INCOMPLETE:
                	mIAPAdapter.payResult(4, "pay info incomplete");
                	break;
                case XD_ACTION_GUEST_BIND_SUCCESS:
                	mUserAdapter.actionResult(51000, "bind success");
                	break;
                // Results not listed above are ignored.
                default:
                    break;
                }
            }
        });
	}
	
	/**
	 * 心动SDK登录
	 * @param listener
	 */
	public void userLogin(final ILoginCallback listener) {
		// Stored before the login starts, so the XDCore result listener sends this login's outcome
		// to the caller's listener instead of the default one.
		loginListener = listener;
		// The XDCore.Login call is posted through PluginWrapper.runOnMainThread, so this method
		// itself only queues the request.
		PluginWrapper.runOnMainThread(new Runnable() {
			
			@Override
			public void run() {
				XDCore.getInstance().Login(mContext, 1);
			}
		});
	}
	
	/**
	 * 向服务器验证 access_token
	 * @param listener
	 */
	public void getAccessToken(final ILoginCallback listener){
		// Sends the plugin id, the channel and the current XDCore access token to the server
		// through UserWrapper.getAccessToken, and the reply decides the login state. Every failure
		// path reports code 5 to listener.
		Hashtable<String,String> codeInfo = new Hashtable<String,String>();
		codeInfo.put("plugin_id", getPluginId());
		codeInfo.put("channel", CHANNEL);
		codeInfo.put("access_token", XDCore.getInstance().getAccessToken());
		
		UserWrapper.getAccessToken(mContext, codeInfo, new SdkHttpListener() {
			
			@Override
			public void onResponse(String text) {
				try {
					LogD("response:" + text);
					JSONObject jsonObj = new JSONObject(text);
					String status = jsonObj.optString("status");
					// isLogined is set before the reply is parsed. If the common object is
					// missing, getJSONObject throws and the catch resets isLogined to false and
					// reports code 5 "getAccessToken error".
					if (null != status && status.equals("ok")) {
						ZenlelixWrapper.this.isLogined = true;
						// 获取uid
						sUid = jsonObj.getJSONObject("common").optString("uid");
						// 获得ext
						String ext = jsonObj.optString("ext");
						if (ext == null) {
							ext = "";
						}
						// Code 2 carries the server's ext string as msg.
						listener.onSuccessed(2, ext);
					} else {
						ZenlelixWrapper.this.isLogined = false;
						// A non-ok reply without a data object also throws and ends in the catch
						// branch.
						String errorCode = jsonObj.getJSONObject("data").optString("error_no");
						String error = jsonObj.getJSONObject("data").optString("error");
						listener.onFailed(5, "error_no="+errorCode + "error=" + error);
					}
				} catch (Exception e) {
					LogE("getAccessToken error", e);
					ZenlelixWrapper.this.isLogined = false;
					listener.onFailed(5, "getAccessToken error");
				}
			}
			
			@Override
			public void onError() {
				ZenlelixWrapper.this.isLogined = false;
				listener.onFailed(5, "getAccessToken onError");
			}
		});
    }
		
    /**
     * Only onDestroy acts: it ends the XDCore session with the stored context when the host
     * activity is destroyed. The other lifecycle events are ignored.
     */
    protected void setActivityCallback(){
    	PluginWrapper.setActivityCallback(new IActivityCallback() {
			
			@Override
			public void onStop() {
			}
			
			@Override
			public void onResume() {
			}
			
			@Override
			public void onRestart() {
			}
			
			@Override
			public void onPause() {
			}
			
			@Override
			public void onNewIntent(Intent intent) {
			}
			
			@Override
			public void onDestroy() {
				// 退出
				XDCore.getInstance().exit(mContext);
			}
			
			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
			}
		});
    }
	
	// ===========================================================
	// Methods
    // ===========================================================
	
   	public String getPluginVersion() {
   		return PLUGIN_VERSION;
	}
	
	public String getSDKVersion() {
   		return SDK_VERSION;
	}
	
	public String getPluginId() {
		return PLUGIN_ID;
	}
    
    public String getUserID() {
        return sUid;
    }
    
    public boolean isLogined() {
    	return isLogined;
    }
    
    public boolean isInited() {
    	return isInited;
    }
    
	// ===========================================================
	// Debug Methods
	// =========================================================== 
    
    protected void LogE(String msg, Exception e) {
        PluginHelper.LogE(LOG_TAG, msg, e);
    }

    /**
     * A failure while logging debug text is reported through LogE instead of reaching the caller.
     */
    protected void LogD(String msg) {
        try {
            PluginHelper.LogD(LOG_TAG, msg);
        } catch (Exception e) {
            LogE("LogD error", e);
        }
    }
}
