/*
 * Opens an external helper app for login or payment through startActivityForResult. When that app
 * is missing or older than version 3, it offers to install a copy bundled in the assets instead.
 * One shared instance keeps the current Activity in a static field, refreshed on every getInstance
 * call, and both launching and the static result handler use that Activity. A launch shows a
 * progress bar that a 10-second timer dismisses; onActivityResultData also dismisses it and passes
 * a received login code to XDCore.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class XDWxLoginUitl {

	/**
	 * Serves as both the request code and the result code the helper must return; a login result
	 * is accepted only when both equal this.
	 */
	private static final int WX_LOGIN_ONRESULT_CODE = 1314;
	/**
	 * Request code for pay launches; onActivityResultData has no branch for it, so a pay result
	 * there only dismisses the progress bar.
	 */
	private static final int WX_PAY_ONRESULT_CODE = 20001;
	private static XDWxLoginUitl instance;
	private static Activity activity_;
	

	/**
	 * 所需的 wx.apk 最低版本号
	 */
	private final static int wxapkVersion = 3;

	public XDWxLoginUitl(Activity activity) {
		super();
		setActivity_(activity);
	}
	
	/**
	 * Creates the instance on the first call, then always replaces the stored Activity with the
	 * argument, so the latest caller's Activity is used by every later launch and result.
	 */
	public static XDWxLoginUitl getInstance(Activity context) {
		if (instance == null) {
			synchronized (XDWxLoginUitl.class) {
				instance = new XDWxLoginUitl(context);
			}
		}
		setActivity_(context);
		return instance;
	}

	/*
	 * 通过微信工具包进行登录或支付，未安装时提示安装
	 */
	public void openWXLoginApk(String loginOrPay, String data, final Context context) {

		// getAppVersion returns 0 for a missing package, so an absent app fails both checks and
		// leads to the install prompt.
		if ((isAppInstalled("com.xd.wxlogin") && getAppVersion("com.xd.wxlogin") >= wxapkVersion)) {
			Intent intent = new Intent();			
			// loginOrPay must be exactly "login" or "pay"; anything else shows a parameter-error
			// toast and returns before the progress bar appears. Only pay forwards data, as the
			// "data" extra.
			if (loginOrPay.equals("login")) {				
				intent.setClassName("com.xd.wxlogin", "com.xd.wxlogin.MainActivity");
				getActivity_().startActivityForResult(intent, WX_LOGIN_ONRESULT_CODE);
			} else if (loginOrPay.equals("pay")) {				
				intent.setClassName("com.xd.wxlogin", "com.xd.wxlogin.PayActivity");
				intent.putExtra("data", data);
				getActivity_().startActivityForResult(intent, WX_PAY_ONRESULT_CODE);
			} else {
				Toast.makeText(activity_, "参数错误", Toast.LENGTH_SHORT).show();
				return;
			}

			XDPlatform.showProgressBar(getActivity_());
			// Nothing here removes this runnable, so it still runs 10000 ms later even after a
			// result has already dismissed the bar.
			handlerTimer.postDelayed(runnable, 10000); // 超时后关闭进度条

		} else {

			XDView.alert(context, "请先安装最新的“心动平台工具包”，是否现在安装？", "", new DialogInterface.OnClickListener() {

				@SuppressWarnings("deprecation")
				public void onClick(DialogInterface dialog, int which) {
					// Copies the bundled APK into the app's files directory after deleting any
					// older copy, makes it readable by all so the installer can open it, and
					// launches it with the package-archive MIME type; an IOException shows a
					// failure toast instead.
					try {
						InputStream in = getActivity_().getAssets().open("WXLogin.apk");
						File outfile = new File(getActivity_().getFilesDir(), "WXLogin.apk");

						if (outfile.exists())
							outfile.delete();

						inputStreamToFile(in, outfile);
						outfile.setReadable(true, false);

						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(outfile), "application/vnd.android.package-archive");
						getActivity_().startActivity(intent);

					} catch (IOException e) {
						e.printStackTrace();
						Toast.makeText(context, "工具包安装失败", Toast.LENGTH_SHORT).show();
					}
				}
			}, new DialogInterface.OnClickListener() {

				// Cancel runs no code here.
				public void onClick(DialogInterface dialog, int which) {

				}
			}, "安装", "取消");
		}
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this instance, so the
	 * timeout runs on that thread.
	 */
	Handler handlerTimer = new Handler();

	Runnable runnable = new Runnable() {

		public void run() {
			try {
				XDPlatform.dismissProgressBar();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 处理wx登录授权的回调事件
	 * 
	 * @param data
	 */
	public static void onActivityResultData(int requestCode, int resultCode, Intent data) {
		// The bar is dismissed for every result, whatever its codes.
		XDPlatform.dismissProgressBar();
		if (resultCode == WX_LOGIN_ONRESULT_CODE && requestCode == WX_LOGIN_ONRESULT_CODE) {
			String _wxcode = data.getStringExtra("result");
			Log.d("startview获得的微信code", "received");
			// Two sentinel values map to cancel and denied toasts, shown only while an Activity is
			// stored. Any other non-empty code goes to XDCore.wxLogin, and an empty one is
			// ignored.
			if (_wxcode.equalsIgnoreCase("xd_cancel")) {
				if (getActivity_() != null) {
					Toast.makeText(getActivity_(), "请先授权微信登录！", Toast.LENGTH_SHORT).show();
				}
			} else if (_wxcode.equalsIgnoreCase("xd_denied")) {
				if (getActivity_() != null) {
					Toast.makeText(getActivity_(), "微信登录被拒绝！", Toast.LENGTH_SHORT).show();
				}
			} else if (_wxcode.length() > 0) {

				XDCore.getInstance().wxLogin(_wxcode);
			}
		}
	}

	/**
	 * Returns the installed versionCode, or 0 when the package is not found.
	 */
	private int getAppVersion(String packageName) {
		PackageManager pm = getActivity_().getPackageManager();
		int version = 0;
		try {
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			version = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;

	}

	/**
	 * GET_ACTIVITIES is requested, but only whether the lookup throws decides the result.
	 */
	private boolean isAppInstalled(String packageName) {
		PackageManager pm = getActivity_().getPackageManager();
		boolean installed = false;
		try {
			pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			installed = false;
		}
		return installed;

	}

	/*
	 * 将输入流写入文件
	 */
	private static void inputStreamToFile(InputStream ins, File file) throws IOException {
		// try-with-resources closes both the caller's stream and the file even on failure. Each
		// read writes exactly the bytes it got, so a 20000-byte asset is copied as 8192, 8192 and
		// 3616 before read returns -1.
		try (InputStream in = ins; OutputStream os = new FileOutputStream(file)) {
			int bytesRead = 0;
			byte[] buffer = new byte[8192];
			while ((bytesRead = in.read(buffer, 0, 8192)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
		}
	}

	public static Activity getActivity_() {
		return activity_;
	}

	/**
	 * Static, so every instance and the static result handler share the Activity set here.
	 */
	public static void setActivity_(Activity activity_) {
		XDWxLoginUitl.activity_ = activity_;
	}
}
