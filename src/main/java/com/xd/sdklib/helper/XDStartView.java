/*
 * Shows the SDK's login chooser as a dialog-sized activity. onCreate picks a layout with or
 * without a guest button based on XDCore.isEmulatorPay, and the window is sized from display
 * metrics. Most buttons finish the activity and hand control to an XDPlatform screen, while the
 * guest and WeChat buttons start their own requests; QQ results return through onActivityResult to
 * loginListener. Closing or pressing back reports a result through XDCore's result callback. The
 * static context_ and instance are shared with callers, so a constructor taking a Context must run
 * before the activity uses context_.
 */
package com.xd.sdklib.helper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.xd.sdklib.R;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONException;
import org.json.JSONObject;

public class XDStartView extends Activity {
	/**
	 * Static and set only by the constructors that take a Context; window sizing, toasts, the
	 * captcha and the guest lookup all use it, so the context passed to the most recent such
	 * constructor is the one used.
	 */
	public static Context context_;
	/**
	 * Static, so the flag given to the two-argument constructor affects every later setScreenSize
	 * call until another constructor changes it.
	 */
	protected static Boolean isLandscape = false;
	protected float scale; //屏幕密度
	protected LayoutInflater mInflater; //布局渲染
	protected LinearLayout layout_start; //登陆布局
	protected DisplayMetrics screenSize;
	private static Tencent mTencent;
	/**
	 * Set by the Context constructors and again in onCreate, so getInstance returns whichever
	 * object was constructed or created most recently.
	 */
	private static XDStartView instance;
	private IWXAPI wxApi;
	/**
	 * Compared with XDCore's WeChat app id in the guest layout: an equal id sends the WeChat
	 * button to XDPlatform.loginWithWX, and any other id goes to showWXLogin.
	 */
	private static String generalWxAppId="YOUR_WX_APP_ID";
	Handler handlerTimer = new Handler();

	/**
	 * Posted by showWXLogin with a 10000 ms delay, so the progress bar shown for the WeChat
	 * request is dismissed even if no reply arrives; any exception from the dismissal is printed
	 * and ignored.
	 */
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			try {
				XDPlatform.dismissProgressBar();
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	};


	public XDStartView() {
	}

	public XDStartView(Context context) {
		context_ = context;
		instance = this;
	}

	/**
	 * The landscape flag is kept in the static isLandscape, which setScreenSize reads.
	 */
	public XDStartView(Context context, Boolean isLandscapeTemp) {
		context_ = context;
		instance = this;
		isLandscape = isLandscapeTemp;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// 显示 showLogin() 还是 showLoginWithGuester()
		if (XDCore.isEmulatorPay()) {
			showLogin();
		} else {

			showLoginWithGuester();
		}
	}

	@Override
	protected void onPause(){
		super.onPause();
	}

	/**
	 * Hides any progress bar left from a WeChat or QQ request when the activity leaves the screen.
	 */
	protected void onStop(){
		super.onStop();
		XDPlatform.dismissProgressBarWithoutHandler();

	}

	@Override
	public void onSaveInstanceState(Bundle outState){
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState){
		super.onRestoreInstanceState(savedInstanceState);
	}
	/** 根据Activity自身获取设备基础信息 */
	protected DisplayMetrics getDisplayMetrics(Context cx) {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}

	/** 根据横竖屏切换状态改变布局大小 */
	private DisplayMetrics setScreenSize(DisplayMetrics size) {
		// Only in landscape mode are portrait-shaped metrics swapped in place, e.g. 1080x1920
		// becomes 1920x1080; the same object is returned.
		if (isLandscape) {
			if (size.widthPixels < size.heightPixels) {
				int hold = size.widthPixels;
				size.widthPixels = size.heightPixels;
				size.heightPixels = hold;
			}
		}
		return size;
	}

	public boolean isContextChanged(Context context){
		return context_ != context;
	}

	// 单例
	public static XDStartView getInstance() {
		return instance;
	}

	public static void showCaptcha() {

		XDCaptcha.getInstance(context_).show();
	}

	/**
	 * Any exception thrown by Activity.finish is printed and swallowed, so click handlers can call
	 * finish and still go on to the next login step.
	 */
	public void finish(){
		try{
			super.finish();
		}catch (Exception e){
			e.printStackTrace();
		}

	}
	// 显示无游客登录 登录界面，dialog形式
	public void showLogin() {

		setContentView(R.layout.start);


		hideNavigationBar();
		screenSize = setScreenSize(getDisplayMetrics(context_));

		// Design sizes are halved, then scaled by scaledDensity. For example, scaledDensity 2.0
		// gives 850 px wide and 610 px tall. A width larger than the screen is cut to the screen
		// width minus 50, so a 720 px screen gets 670.
		int w = (int)((850.0 * screenSize.scaledDensity) / 2.0);
		WindowManager.LayoutParams p = getWindow().getAttributes();

		p.height = (int)((610.0 * screenSize.scaledDensity) / 2.0);


		if (w > screenSize.widthPixels) {
			w = screenSize.widthPixels -50;
		}

		p.width = w;

		p.alpha = 1.0f;
		p.dimAmount = 0.0f;
		getWindow().setAttributes(p);

		ImageButton weixin = (ImageButton) findViewById(R.id.weixin);
		ImageButton qq = (ImageButton) findViewById(R.id.qq);
		ImageButton xd = (ImageButton) findViewById(R.id.xd);

		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int gid = v.getId();
				// Each button finishes this activity without a transition animation before opening
				// the matching XDPlatform screen, so the chooser does not stay underneath it.
				if (gid == R.id.weixin) {
					finish();
					overridePendingTransition(0, 0);
					XDPlatform.getInstance().openWechatQRCode();

				} else if (gid == R.id.qq) {
					finish();
					overridePendingTransition(0, 0);
					XDPlatform.getInstance().openLoginViewAndQQ();
				} else if (gid == R.id.xd) {
					finish();
					overridePendingTransition(0, 0);
					XDPlatform.getInstance().openLoginView();
				}
			}
		};

		weixin.setOnClickListener(listener);
		qq.setOnClickListener(listener);
		xd.setOnClickListener(listener);

		setUpCloseButton();
	}

	// 显示有游客登录 登录界面
	protected void showLoginWithGuester() {
		setContentView(R.layout.start_youke);
		hideNavigationBar();
		screenSize = setScreenSize(getDisplayMetrics(context_));

		// Sizing matches showLogin, except that the height depends on XDPlatform.getLandscape():
		// 610 or 550 design units, e.g. 550 px in portrait at scaledDensity 2.0. The overflow
		// margin here is 30 px.
		int w = (int)((850.0 * screenSize.scaledDensity) / 2.0);
		WindowManager.LayoutParams p = getWindow().getAttributes();


		if(XDPlatform.getLandscape()){
			p.height = (int)((610.0 * screenSize.scaledDensity) / 2.0);

		}else {
			p.height = (int) ((550.0 * screenSize.scaledDensity) / 2.0);
		}

		if (w > screenSize.widthPixels) {
			w = screenSize.widthPixels- 30; //-30边距
		}
		p.width = w;
		p.alpha = 1.0f;
		p.dimAmount = 0.0f;
		getWindow().setAttributes(p);


		ImageButton guest = (ImageButton) findViewById(R.id.youke);
		ImageButton weixin = (ImageButton) findViewById(R.id.weixin);
		ImageButton qq = (ImageButton) findViewById(R.id.qq);
		ImageButton xd = (ImageButton) findViewById(R.id.xd);

		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int gid = v.getId();
				// WeChat and guest logins do not finish this activity; showWXLogin shows its
				// progress bar on it.
				if (gid == R.id.weixin) {

					if(XDCore.getInstance().getWXAppId().equals(generalWxAppId)){
						XDPlatform.getInstance().loginWithWX(XDStartView.this);
					}else {
						showWXLogin();
					}
				} else if (gid == R.id.qq) {
					finish();
					overridePendingTransition(0, 0);
					XDPlatform.getInstance().openLoginViewAndQQ();
				} else if (gid == R.id.xd) {
					finish();
					overridePendingTransition(0, 0);
					XDPlatform.getInstance().openLoginView();
				} else if(gid == R.id.youke) {
					checkGuester();
				}
			}
		};
		guest.setOnClickListener(listener);
		weixin.setOnClickListener(listener);
		qq.setOnClickListener(listener);
		xd.setOnClickListener(listener);

		setUpCloseButton();
	}

	/**
	 * Reads the guest id kept for the current app id. An empty id asks XDLoginService.getGuestUser
	 * for one using XDPlatform's listener; any other id goes to XDPlatform.checkGuester.
	 */
	public  void checkGuester() {
		GuestId guester = new GuestId(context_,XDPlatform.getAppid());
		String user_id=guester.getGuestId();
		if(user_id.equals("")){
			// 从服务器那
			XDLoginService service = new XDLoginService();
			service.getGuestUser(XDPlatform.getLis(),XDPlatform.getAppid());
		}else{
			XDPlatform.getInstance().checkGuester(user_id);
		}
	}

	public void showWXLogin(){
		// With no WeChat app id yet, the user is told to retry and XDPlatform.getWxAppId is asked
		// for one; no request is sent on this call.
		if(XDCore.getInstance().getWXAppId().length() == 0){
			Toast.makeText(context_, "微信登录暂不可用，请重试！", Toast.LENGTH_SHORT).show();
			XDPlatform.getInstance().getWxAppId(this);
			return;
		}else {
			// The API object is recreated and registered with the current app id on each call; the
			// request stops here if the WeChat client is not installed.
			wxApi = WXAPIFactory.createWXAPI(context_, XDCore.getInstance().getWXAppId(), false);
			wxApi.registerApp(XDCore.getInstance().getWXAppId());
			if (!wxApi.isWXAppInstalled()) {
				Toast.makeText(context_, "请先安装微信客户端！", Toast.LENGTH_SHORT).show();
				return;
			}
			// Requests user-info authorization with a fixed state string, then shows a progress
			// bar that runnable removes after 10 seconds.
			final SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "xdcompt";
			wxApi.sendReq(req);
			XDPlatform.showProgressBarWithoutHandler(this);
			handlerTimer.postDelayed(runnable,10000);
		}
	}

	/**
	 * QQ登陆
	 * */
	private class BaseUiListener implements IUiListener {
		@Override
		public void onComplete(Object response) {
			// A null response or an empty JSON object is logged as a failure and stops here. The
			// response is cast to JSONObject, and only a non-empty one reaches doComplete.
			if (null == response) {
				Log.d("返回为空" ,"登录失败");
				return;
			}
			JSONObject jsonResponse = (JSONObject) response;
			if (null != jsonResponse && jsonResponse.length() == 0) {
				Log.d("返回为空","登录失败");
				return;
			}
			Log.d("登录成功", response.toString());
			doComplete(jsonResponse);
		}

		/**
		 * Does nothing here; loginListener overrides it to act on a successful QQ login.
		 */
		protected void doComplete(JSONObject values) {

		}

		@Override
		public void onError(UiError e) {
			Log.d("error", "onError: " + e.errorDetail);
		}

		@Override
		public void onCancel() {
			Log.d("取消", "onCancel: ");
		}
	}

	/**
	 * Passed both to mTencent.login and to Tencent.onActivityResultData, so QQ results from either
	 * path end in doComplete.
	 */
	public IUiListener loginListener = new BaseUiListener() {
		@Override
		protected void doComplete(JSONObject values) {
			// 获取openid 和 access_token
			try{
				// A missing access_token or openid throws JSONException, which is printed, and the
				// service call is skipped.
				String qq_access_token = (String) values.get("access_token");
				String openid = (String) values.get("openid");

				// 获取主站id
				XDLoginService service = new XDLoginService();
				service.getQQUser(XDPlatform.getLis(), XDPlatform.getAppid(),qq_access_token,openid);
			}catch(JSONException e){
				e.printStackTrace();
			}

		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// QQ登录相关的请求码
		if (requestCode == 11101 ||
				requestCode == 10102) {
			// Only the two QQ request codes go to the Tencent SDK with loginListener; every
			// result, QQ or not, is also handed to XDWxLoginUitl.
			Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
		}

		XDWxLoginUitl.onActivityResultData(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void showQQLogin() {
		// The Tencent instance is static, so it is created once from XDPlatform's app id and then
		// reused by later calls and activities.
		if (mTencent == null) {
			mTencent = Tencent.createInstance(XDPlatform.getAppid(), getApplicationContext());
		}
		mTencent.login(this, "get_user_info,get_simple_userinfo", loginListener);
		XDPlatform.showProgressBar(this);
	}

	// 通过资源文件修改界面的方法
	protected void setView(int viewid) {
		// layout_start and mInflater must already be assigned; existing children are removed
		// before the inflated layout is added.
		layout_start.removeAllViews();
		layout_start.addView(mInflater.inflate(viewid, null));
	}

	// 设置关闭按钮监听
	protected void setUpCloseButton() {
		ImageButton close = (ImageButton) findViewById(R.id.close);
		OnClickListener listener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				int gid = v.getId();
				if (gid == R.id.close) {
					// Closing normally reports a login cancel. If XDCore reports an account switch
					// in progress, that state is reset and an account-switch failure is reported
					// instead; the activity finishes before the callback runs.
					Constants result = Constants.XD_ACTION_RET_LOGIN_CANCEL;
					if (XDCore.isAcntSvch()) {
						XDCore.resetAcntSvch();
						result = Constants.XD_ACTION_RET_ACCOUNTSWITCH_FAIL;
					}
					finish();
					if (result != null) {
						XDCore.getInstance().getRetInfo().onResult(result, "");
					}
				}
			}
		};
		close.setOnClickListener(listener);
	}
	/** 获得焦点时隐藏虚拟按键 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Reapplied whenever the window regains focus, so the navigation bar is hidden again after
		// focus moves away and back.
		if(hasFocus) {
			hideNavigationBar();
		}
	}

	/**
	 * The superclass finishes the activity, then a login cancel is reported; unlike the close
	 * button, this does not check the account-switch state.
	 */
	public void onBackPressed(){
		super.onBackPressed();
		XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGIN_CANCEL, "");
	}

	@TargetApi(11)
	public void hideNavigationBar() {
		// Immersive flags are applied only from API 19 (KITKAT); on older versions the navigation
		// bar is left as it is.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			getWindow().setAttributes(params);

		}
	}

}
