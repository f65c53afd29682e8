package com.xd.sdklib.helper;

import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.OnResultListener;
import com.xd.xdsdk.XDCore;

import org.json.JSONObject;

/**
 * Logs in against the platform's API: accounts, guests, tokens, WeChat and QQ.
 */
public class XDLoginService {

	// The last account login, repeated with the captcha that the server asked for.
	private static RequestParams lastLogin;
	/**
	 * The listener of that login, told the outcome of the captcha retry.
	 */
	private static OnResultListener lastLis;
	/**
	 * Empty until fetchAutoLoginUrl succeeds, and XDWebView then uses the page itself.
	 */
	private static String autoLoginUrl = "";

	/**
	 * Answers a login: the user is stored, the open login screens close and the game is told.
	 * Failures are LOGIN_FAIL with the server's message.
	 */
	private static class LoginHandler extends JsonHttpResponseHandler {
		protected final OnResultListener lis;

		LoginHandler(OnResultListener lis) {
			this.lis = lis;
		}

		@Override
		public void onSuccess(JSONObject data) {
			// The user is stored before loggedIn, so the listener already sees it.
			XDUser.setUser(data);
			// A guest's answer carries its uuid alone, and no name.
			if (data.has("name")) {
				XDUser.setUserName(data);
			}
			loggedIn(lis, Constants.XD_ACTION_RET_LOGIN_SUCCESS);
		}

		@Override
		public void onFailure(Throwable e, JSONObject error) {
			// A JSON failure carries the server's message; one without a body counts as a network
			// error.
			failed(message(error));
		}

		@Override
		public void onFailure(Throwable e, String content) {
			failed("网络错误");
		}

		protected void failed(String message) {
			lis.onResult(Constants.XD_ACTION_RET_LOGIN_FAIL, message);
		}
	}

	/** An account login from the account dialog: a failure is told there and the dialog stays. */
	private static class AccountHandler extends LoginHandler {
		AccountHandler(OnResultListener lis) {
			super(lis);
		}

		@Override
		public void onFailure(Throwable e, JSONObject error) {
			// The server asks for a captcha: lastLogin is kept and sent again with it by
			// loginWithCaptcha.
			if (error != null && "captcha".equals(error.optString("error"))) {
				XDView.showCaptcha();
			} else {
				failed(message(error));
			}
		}

		@Override
		protected void failed(String message) {
			// The game is not told: the failure is toasted and the dialog stays open for another
			// try.
			Toast.makeText(XDViewCore.context_, message, Toast.LENGTH_SHORT).show();
		}
	}

	private static String message(JSONObject error) {
		// A null body means a network error; a body without a message gives the default text.
		return error != null ? error.optString("message", "登录失败") : "网络错误";
	}

	static void loggedIn(OnResultListener lis, Constants result) {
		XDView.close();
		if (XDStartView.getInstance() != null) {
			XDStartView.getInstance().finish();
		}
		// During an account switch a login success is reported as a switch success and the flag is
		// cleared. Other results, such as a guest bind, pass unchanged.
		if (result == Constants.XD_ACTION_RET_LOGIN_SUCCESS && XDCore.isAcntSvch()) {
			XDCore.resetAcntSvch();
			result = Constants.XD_ACTION_RET_ACCOUNTSWITCH_SUCCESS;
		}
		lis.onResult(result, "");
	}

	private static RequestParams params(String appid) {
		RequestParams params = new RequestParams();
		params.put("client_id", appid);
		return params;
	}

	public void getWXUser(OnResultListener lis, String appid, String code) {
		RequestParams params = params(appid);
		params.put("code", code);
		XDHTTPService.post_("/weixin/login", params, new LoginHandler(lis));
	}

	public void getQQUser(OnResultListener lis, String appid, String token, String openid) {
		RequestParams params = params(appid);
		params.put("access_token", token);
		params.put("openid", openid);
		XDHTTPService.post_("/qq/login", params, new LoginHandler(lis));
	}

	/** A new guest; its id is kept so that the next guest login is the same guest. */
	public void getGuestUser(OnResultListener lis, String appid) {
		loginWithGuest(lis, appid, "");
	}

	public void loginWithGuest(OnResultListener lis, final String appid, String guestId) {
		RequestParams params = params(appid);
		// getGuestUser sends this empty to get a new guest.
		params.put("uuid", guestId);
		XDHTTPService.post_("/guests", params, new LoginHandler(lis) {
			@Override
			public void onSuccess(JSONObject data) {
				// The uuid is stored before the user is announced, so the next guest login reuses
				// it.
				new GuestId(XDViewCore.context_, appid).setGuestId(data.optString("uuid"));
				super.onSuccess(data);
			}
		});
	}

	/** Logs in with a token that the platform gave: the stored token, or one from a web login. */
	public void loginWithToken(OnResultListener lis, String appid, String token) {
		// The token is stored before the server answers, so checkUser tries it again even if this
		// login fails.
		new XDStoreToken(XDViewCore.context_).setToken(token);
		RequestParams params = params(appid);
		params.put("access_token", token);
		XDHTTPService.get_("/user", params, new LoginHandler(lis) {
			@Override
			public void onSuccess(JSONObject data) {
				// A token answer is read with setUserByToken instead of setUser and setUserName.
				XDUser.setUserByToken(data);
				loggedIn(lis, Constants.XD_ACTION_RET_LOGIN_SUCCESS);
			}
		});
	}

	public void loginWithAccount(OnResultListener lis, String appid, String username, String password) {
		RequestParams params = params(appid);
		params.put("username", username);
		params.put("password", password);
		// Kept so that a captcha retry resends the same account and password.
		lastLogin = params;
		lastLis = lis;
		XDHTTPService.post_("/authorizations", params, new AccountHandler(lis));
	}

	public static void loginWithCaptcha(String captcha) {
		// Runs only after loginWithAccount; the captcha is put into the kept params, and a later
		// captcha replaces it.
		lastLogin.put("captcha", captcha);
		XDHTTPService.post_("/authorizations", lastLogin, new AccountHandler(lastLis));
	}

	/** Creates the account, then logs in with it, or binds the guest to it from the bind view. */
	public void register(final OnResultListener lis, final String appid, final String username, final String password) {
		RequestParams params = params(appid);
		params.put("username", username);
		params.put("password", password);
		XDHTTPService.post_("/users", params, new AccountHandler(lis) {
			@Override
			public void onSuccess(JSONObject data) {
				if (XDView.isBinding) {
					bindGuest(lis, appid, XDUser.getUser().getID(), username, password);
				} else {
					loginWithAccount(lis, appid, username, password);
				}
			}
		});
	}

	/** Binds the guest to an account; the account is the user from then on. */
	public void bindGuest(OnResultListener lis, String appid, String guestId, String username, String password) {
		RequestParams params = params(appid);
		params.put("uuid", guestId);
		params.put("username", username);
		params.put("password", password);
		XDHTTPService.post_("/guests/bind", params, new AccountHandler(lis) {
			@Override
			public void onSuccess(JSONObject data) {
				// Binding ends before the game is told, so later account logins log in rather than
				// bind.
				XDView.isBinding = false;
				XDUser.setUser(data);
				XDUser.setUserName(data);
				// The result is reported as a bind success; loggedIn does not turn it into a
				// switch success.
				loggedIn(lis, Constants.XD_ACTION_GUEST_BIND_SUCCESS);
			}
		});
	}

	/** Fetches the signed-in address that the in-app browser's open-in-browser leads through. */
	public static void fetchAutoLoginUrl() {
		RequestParams params = new RequestParams();
		params.put("access_token", XDCore.getInstance().getAccessToken());
		// No failure handling, so a failed fetch leaves the previous address.
		XDHTTPService.get_("/user/auto_login_url", params, new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject data) {
				autoLoginUrl = data.optString("url");
			}
		});
	}

	public static String getAutoLoginUrl() {
		return autoLoginUrl;
	}
}
