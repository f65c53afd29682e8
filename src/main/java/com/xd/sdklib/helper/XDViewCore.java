/*
 * Base for the account dialog's views: a subclass swaps layouts through setView, which records the
 * layout so that the close button can choose which result to report. Constructing any view stores
 * its context in the static context_, which toasts, new buttons and XDLoginService's handlers
 * read, and detects a large-screen device. The form helpers check input, then hand off to
 * XDLoginService. The server list is built only once both history and all have been set.
 */
package com.xd.sdklib.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.xd.sdklib.R;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The account dialog's base: swaps its views and carries what they share (close and back buttons,
 * web logins, form checks, the server list and the recharge view).
 */
public abstract class XDViewCore extends Dialog implements XDViewIF {
	public static Context context_;
	protected boolean ispad;
	protected Boolean isFromStartView;
	protected ProgressDialog progressDialog;
	protected JSONArray history;
	protected JSONObject all;
	private int layout;

	public XDViewCore(Context context) {
		this(context, false);
	}

	public XDViewCore(Context context, Boolean isFromStartView) {
		super(context);
		// The title feature has to be requested before any content view is set, which setView does
		// later.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		context_ = context;
		this.isFromStartView = isFromStartView;
		// The size bits are masked out of screenLayout; LARGE or XLARGE counts as a pad, so SMALL
		// or NORMAL gives false.
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		ispad = size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	protected void setView(int layout) {
		// Kept so that the close button can tell which view was showing when it was pressed.
		this.layout = layout;
		setContentView(layout);
	}

	/**
	 * Closing the user center is PLATFORM_BACK; closing a login view is LOGIN_CANCEL, or
	 * ACCOUNTSWITCH_FAIL during an account switch; the server list and recharge views just close.
	 */
	protected void setUpCloseButton() {
		findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				// The default for login views; the checks below replace it, and the server list
				// and recharge views return before the listener is told anything.
				Constants result = Constants.XD_ACTION_RET_LOGIN_CANCEL;
				if (layout == R.layout.usercenter || layout == R.layout.usercenter_pad) {
					result = Constants.XD_ACTION_RET_PLATFORM_BACK;
				} else if (layout == R.layout.serverlist || layout == R.layout.recharge) {
					return;
				} else if (XDCore.isAcntSvch()) {
					XDCore.resetAcntSvch();
					result = Constants.XD_ACTION_RET_ACCOUNTSWITCH_FAIL;
				}
				XDPlatform.getLis().onResult(result, "");
			}
		});
	}

	protected void setUpBackButton(final Boolean isFromBindView) {
		View back = findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);
		back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Back leads to the bind view when this view was opened from it, and to the login
				// view otherwise.
				if (isFromBindView) {
					showBind();
				} else {
					showLogin();
				}
			}
		});
	}

	/** The OAuth pages end on a jsios address that carries the token; the user logs in with it. */
	protected void setUpWebView(String url) {
		WebView web = (WebView) findViewById(R.id.web);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String address) {
				Uri uri = Uri.parse(address);
				// Ordinary page loads stay in the WebView; only the jsios scheme is intercepted.
				if (!"jsios".equals(uri.getScheme())) {
					return false;
				}
				String token = uri.getQueryParameter("access_token");
				// A jsios address without a non-empty token starts no login, yet returning true
				// still keeps the WebView from loading it.
				if (token != null && token.length() > 0) {
					new XDLoginService().loginWithToken(XDPlatform.getLis(), XDPlatform.getAppid(), token);
				}
				return true;
			}
		});
		web.loadUrl(url);
	}

	public static void alert(Context context, String message, String title, DialogInterface.OnClickListener ok,
			DialogInterface.OnClickListener cancel, String okText, String cancelText) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message)
				.setPositiveButton(okText, ok).setNegativeButton(cancelText, cancel).show();
	}

	public static void close() {
		XDView view = XDView.getInstance();
		// Only the shared XDView instance is dismissed, and only while it is showing; with none,
		// nothing happens.
		if (view != null && view.isShowing()) {
			view.dismiss();
		}
	}

	protected void openBroser(String url) {
		context_.startActivity(new Intent(context_, XDWebView.class).putExtra("url", url));
	}

	private static void tell(String message) {
		Toast.makeText(context_, message, Toast.LENGTH_SHORT).show();
	}

	protected void submitLogin(EditText username, EditText password) {
		// The name is trimmed but the password is kept as typed, so a password made only of spaces
		// passes the empty check.
		String name = username.getText().toString().trim();
		String pass = password.getText().toString();
		if (name.length() == 0 || pass.length() == 0) {
			tell("请输入账号和密码");
			return;
		}
		XDLoginService service = new XDLoginService();
		// While binding, the entered account is bound to the current guest user's id instead of
		// being logged in.
		if (XDView.isBinding) {
			service.bindGuest(XDPlatform.getLis(), XDPlatform.getAppid(), XDUser.getUser().getID(), name, pass);
		} else {
			service.loginWithAccount(XDPlatform.getLis(), XDPlatform.getAppid(), name, pass);
		}
	}

	protected void submitRegister(EditText username, EditText password, EditText confirm) {
		String name = username.getText().toString().trim();
		String pass = password.getText().toString();
		if (name.length() == 0 || pass.length() == 0) {
			tell("请输入账号和密码");
		} else if (!pass.equals(confirm.getText().toString())) {
			tell("两次输入的密码不一致");
		} else {
			new XDLoginService().register(XDPlatform.getLis(), XDPlatform.getAppid(), name, pass);
		}
	}

	/** Shows the played and all servers once both have come; a pick becomes the current server. */
	protected void setServerList() {
		// Returns while either list is still null, so it can be called as each of the two lists
		// arrives; only a call with both present builds the buttons and shows the dialog.
		if (history == null || all == null) {
			return;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		LinearLayout played = (LinearLayout) findViewById(R.id.serverlist);
		for (int i = 0; i < history.length(); i++) {
			JSONObject server = history.optJSONObject(i);
			addServer(played, server.optString("sid"), server.optString("name"));
		}
		LinearLayout servers = (LinearLayout) findViewById(R.id.serverlist_all);
		// Each key of all is a server id whose string value is the server name, e.g. {"3":"East"}
		// adds a button East with sid 3; the order follows JSONObject's key iteration.
		for (Iterator<String> sids = all.keys(); sids.hasNext();) {
			String sid = sids.next();
			addServer(servers, sid, all.optString(sid));
		}
		show();
	}

	private void addServer(LinearLayout list, final String sid, final String name) {
		Button button = new Button(context_);
		button.setText(name);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Picking a server stores its id and name on XDCore's shared instance, then closes
				// the dialog without reporting any result.
				XDCore.getInstance().currentSid = sid;
				XDCore.getInstance().currentServerName = name;
				dismiss();
			}
		});
		list.addView(button);
	}

	protected void setUpAlipayButton() {
		// Replaces the current layout with the recharge view, whose close button only dismisses.
		setView(R.layout.recharge);
		findViewById(R.id.open_alipay).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				openBroser(XDCore.getSiteURL("/recharge/alipay/"));
			}
		});
		setUpCloseButton();
		show();
	}
}
