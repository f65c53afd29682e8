/*
 * Builds each screen of the account dialog (login, bind, register, user centre, web login pages
 * and server list) by calling setView with a layout, looking up its widgets, wiring listeners and
 * usually ending with show. Screens replace one another on the same object. Login leads to
 * register or a web login, the user centre leads to bind, and bind's back button returns to the
 * user centre. The last constructed view is kept in a static field, so static callers reach it
 * through getInstance. Two static flags are shared with other classes: isBinding is set while the
 * bind screen is in use, and isNeedCallback set to false silences one logout-success report.
 */
package com.xd.sdklib.helper;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.xd.sdklib.R;
import com.xd.xdsdk.Constants;
import com.xd.xdsdk.XDCore;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONArray;
import org.json.JSONObject;

public class XDView extends XDViewCore {
	/**
	 * Static and public: showBind sets it to true, and in this class only the bind screen's back
	 * button resets it to false.
	 */
	public static Boolean			isBinding		= false;
	/**
	 * Defaults to true; a logout completion that finds it false skips the success result and sets
	 * it back to true, so each false silences exactly one logout report.
	 */
	public static Boolean			isNeedCallback	= true;
	/**
	 * Each constructor overwrites this, so getInstance returns the most recently built view, or
	 * null before any is built.
	 */
	private static XDView	instance;
	
	public XDView(Context context) {
		super(context);
		instance = this;
	}

	public XDView(Context context, Boolean isFromStartView) {
		super(context, isFromStartView);
		instance = this;
	}
	
	public static XDView getInstance() {
		return instance;
	}	
	
	/**
	 * context_ is read statically here, so it must already have been set by an earlier
	 * construction; the captcha is looked up for that context and shown.
	 */
	public static void showCaptcha(){
		XDCaptcha.getInstance(context_).show();
	}

	/**
	 * Uses the tablet layout when ispad is true. Register and the web logins are opened with
	 * isFromBindView false, which they hand to setUpBackButton.
	 */
	@Override
	public void showLogin() {
		if (ispad) {
			setView(R.layout.login_pad);
		} else {
			setView(R.layout.login);
		}

		TextView menu = (TextView) findViewById(R.id.forget_password);
		String _string = context_.getResources().getString(R.string.forgetPassword);
		SpannableString _span = new SpannableString(_string);
		// Links only characters 0 to 4 of the localized forgot-password string;
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the link.
		_span.setSpan(new URLSpan("http://www.platform.example/security/forget_pass/"), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		menu.setText(_span);
		// Without LinkMovementMethod the URLSpan would be drawn but taps on it would not open the
		// page.
		menu.setMovementMethod(LinkMovementMethod.getInstance());

		ImageButton switcher = (ImageButton) findViewById(R.id.switchToRegister);
		ImageButton login = (ImageButton) findViewById(R.id.loginButton);
		ImageButton qq = (ImageButton) findViewById(R.id.qqLogin);
		ImageButton vc = (ImageButton) findViewById(R.id.verycdLogin);
        ImageButton wx = (ImageButton) findViewById(R.id.wxLogin);
		final EditText username = (EditText) findViewById(R.id.username);
		final EditText password = (EditText) findViewById(R.id.password);

		// One listener serves all five buttons and dispatches on the clicked view's id; the
		// wxLogin button goes through XDStartView's instance rather than this view.
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.switchToRegister)
					showRegister(false);
				else if (id == R.id.loginButton)
					submitLogin(username, password);
				else if (id == R.id.qqLogin)
					showQQLogin(false);
				else if (id == R.id.verycdLogin)
					showVCLogin(false);
                else if(id == R.id.wxLogin)
                	XDStartView.getInstance().showWXLogin();
			}
		};
		// Both branches submit the login and differ only in the return value: false for a hardware
		// Enter key event, leaving it unconsumed, and true for IME actions where event is null or
		// another key, marking them handled.
		TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					submitLogin(username, password);
					return false;
				} else {
					submitLogin(username, password);
					return true;
				}
			}
		};

		// Both fields share the listener, so an editor action in either one submits the current
		// values of both.
		username.setOnEditorActionListener(actionListener);
		password.setOnEditorActionListener(actionListener);

		switcher.setOnClickListener(listener);
		login.setOnClickListener(listener);
		qq.setOnClickListener(listener);
		vc.setOnClickListener(listener);
		wx.setOnClickListener(listener);

		// Only this screen wires the close button; showBind hides it and shows back instead.
		setUpCloseButton();
		show();
	}

	/**
	 * Reuses the login layout to bind the current account: isBinding is set first, the header
	 * image and close button are hidden, back is shown, and register and web logins receive true
	 * as isFromBindView.
	 */
	public void showBind() {
		isBinding = true;
		if (ispad) {
			setView(R.layout.login_pad);
		} else {
			setView(R.layout.login);
		}

		TextView menu = (TextView) findViewById(R.id.forget_password);
		String _string = context_.getResources().getString(R.string.forgetPassword);
		SpannableString _span = new SpannableString(_string);
		_span.setSpan(new URLSpan("http://www.platform.example/security/forget_pass/"), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		menu.setText(_span);
		menu.setMovementMethod(LinkMovementMethod.getInstance());

		ImageView imageView = (ImageView) findViewById(R.id.imageView1);
		imageView.setVisibility(View.INVISIBLE);
		ImageButton close = (ImageButton) findViewById(R.id.close);
		close.setVisibility(View.INVISIBLE);
		ImageButton back = (ImageButton) findViewById(R.id.back);
		back.setVisibility(View.VISIBLE);

		ImageButton switcher = (ImageButton) findViewById(R.id.switchToRegister);
		ImageButton login = (ImageButton) findViewById(R.id.loginButton);
		ImageButton qq = (ImageButton) findViewById(R.id.qqLogin);
		ImageButton vc = (ImageButton) findViewById(R.id.verycdLogin);
        ImageButton wx = (ImageButton) findViewById(R.id.wxLogin);

        final EditText username = (EditText) findViewById(R.id.username);
		final EditText password = (EditText) findViewById(R.id.password);

		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				int id = v.getId();
				if (id == R.id.switchToRegister)
					showRegister(true);
				else if (id == R.id.loginButton)
					submitLogin(username, password);
				else if (id == R.id.qqLogin)
					showQQLogin(true);
				else if (id == R.id.verycdLogin)
					showVCLogin(true);
                else if(id == R.id.wxLogin)
                	XDStartView.getInstance().showWXLogin();
				else if (id == R.id.back){
					// Clearing the flag before leaving keeps isBinding true only while the bind
					// screen is in use.
					isBinding = false;
					showUserCenter();
				}
			}
		};
		TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					submitLogin(username, password);
					return false;
				} else {
					submitLogin(username, password);
					return true;
				}
			}
		};

        username.setOnEditorActionListener(actionListener);
        password.setOnEditorActionListener(actionListener);

		switcher.setOnClickListener(listener);
		login.setOnClickListener(listener);
		qq.setOnClickListener(listener);
		vc.setOnClickListener(listener);
        wx.setOnClickListener(listener);
		back.setOnClickListener(listener);

		show();
	}

	/**
	 * Pressing the register button or any editor action in the three fields calls submitRegister
	 * with all three; isFromBindView only reaches setUpBackButton.
	 */
	public void showRegister(Boolean isFromBindView) {
		setView(R.layout.register);

		final EditText username = (EditText) findViewById(R.id.reg_username);
		final EditText password = (EditText) findViewById(R.id.reg_password);
		final EditText confirm = (EditText) findViewById(R.id.reg_confirm);

		TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					submitRegister(username, password, confirm);
					return false;
				} else {
					submitRegister(username, password, confirm);
					return true;
				}
			}
		};

		username.setOnEditorActionListener(actionListener);
		password.setOnEditorActionListener(actionListener);
		confirm.setOnEditorActionListener(actionListener);

		ImageButton register = (ImageButton) findViewById(R.id.registerButton);
		register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitRegister(username, password, confirm);
			}
		});

		setUpBackButton(isFromBindView);
		show();
	}

	/**
	 * Same form and submit path as showRegister, but its back button just dismisses the dialog
	 * instead of going through setUpBackButton.
	 */
	public void showRegister_zf() {
		setView(R.layout.register);

		final EditText username = (EditText) findViewById(R.id.reg_username);
		final EditText password = (EditText) findViewById(R.id.reg_password);
		final EditText confirm = (EditText) findViewById(R.id.reg_confirm);

		TextView.OnEditorActionListener actionListener = new TextView.OnEditorActionListener() {
			public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
				if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
					submitRegister(username, password, confirm);
					return false;
				} else {
					submitRegister(username, password, confirm);
					return true;
				}
			}
		};

		username.setOnEditorActionListener(actionListener);
		password.setOnEditorActionListener(actionListener);
		confirm.setOnEditorActionListener(actionListener);

		ImageButton register = (ImageButton) findViewById(R.id.registerButton);
		register.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitRegister(username, password, confirm);
			}
		});
		
		ImageButton switcher = (ImageButton) findViewById(R.id.back);
		switcher.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
			}
		});

		show();
	}

	/**
	 * Screen content is chosen when it is built, but each click handler repeats the guest check
	 * when clicked, so a user who stops being a guest while the screen is open gets the
	 * registered-user actions.
	 */
	public void showUserCenter() {
		if (ispad) {
			setView(R.layout.usercenter_pad);
		} else {
			setView(R.layout.usercenter);
		}

		TextView Username = (TextView) findViewById(R.id.uc_username);
		Button changePassword = (Button) findViewById(R.id.changePassword);

		// Guests get a fixed guest-account label and the password button relabelled as an upgrade,
		// which its handler below routes to showBind; the auto-login URL is fetched only for
		// registered users.
		if (XDUser.getUser().isGuester()) {
			Username.setText("游客账号");
			changePassword.setText("升级账号");
		} else {			
			XDLoginService.fetchAutoLoginUrl();			
			Username.setText(XDUser.getUserName());
		}
		
		ImageButton logoutButton = (ImageButton) findViewById(R.id.logoutButton);
		logoutButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (XDUser.getUser().isGuester()) {
					// Guests are warned that logging out may lose the account; the positive button
					// opens showBind, the negative one logs out exactly as the registered-user
					// branch below does.
					alert(context_, "您现在使用的是游客账号，注销后容易丢失账号信息，建议您绑定心动账号！", "", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							showBind();
						}
					}, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							XDUser.logout();
							// The logout result is only reported from the platform's completion
							// callback, and XDView.close runs whether or not the report was
							// silenced by isNeedCallback.
							XDPlatform.getInstance().logout(new XDNotification.Logout() {
								public void done() {

									if (!isNeedCallback) {
										isNeedCallback = true;
									} else {
										XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
									}
									XDView.close();

								}
							});
						}
					}, "马上绑定", "继续退出");
				} else {
					// The local user is logged out before the platform logout is started.
					XDUser.logout();
					XDPlatform.getInstance().logout(new XDNotification.Logout() {
						public void done() {
							if (!isNeedCallback) {
								isNeedCallback = true;
							} else {
								XDCore.getInstance().getRetInfo().onResult(Constants.XD_ACTION_RET_LOGOUT_SUCCESS, "");
							}
							XDView.close();
						}
					});
				}
			}
		});

		changePassword.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				// Three outcomes: guests go to bind, users with site "1" get the change-password
				// page in a browser, and anyone else gets a toast saying third-party accounts must
				// change their password with that provider.
				if (XDUser.getUser().isGuester()) {
					showBind();
				} else if (canModifyPassord()) {
					openBroser("http://www.platform.example/users/change_password/");
				} else {
					Toast.makeText(context_, "您当前登录的是第三方账号，请前往QQ/微信/VeryCD修改密码！", Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button ucbutton1 = (Button) findViewById(R.id.ucbutton1);
		Button ucbutton2 = (Button) findViewById(R.id.ucbutton2);
		ucbutton1.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {

				if (XDUser.getUser().isGuester()) {
					// No negative listener is passed, so choosing later runs no code here.
					alert(context_, "游客需要先升级账号，是否现在去升级？", "", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showBind();
						}
					}, null, "现在就去", "稍后再说");
				} else {
					openBroser("http://www.platform.example/service/");
				}
			}
		});
		ucbutton2.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			public void onClick(View v) {
				if (XDUser.getUser().isGuester()) {
					alert(context_, "游客需要先升级账号，是否现在去升级？", "", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							showBind();
						}
					}, null, "现在就去", "稍后再说");
				} else {
					openBroser("http://bbs.platform.example/forum.php");
				}
			}
		});
		
		setUpCloseButton();
		
		show();
	}

	/**
	 * True only when the user's site equals "1"; equals is called on getSite's result, so that
	 * result must not be null.
	 */
	private boolean canModifyPassord() {
		return XDUser.getUser().getSite().equals("1");
	}

	/**
	 * Loads the same page as showQQLogin, but its back button dismisses the dialog and, when
	 * isFromStartView is true, reopens the platform login with XDPlatform's stored listener
	 * instead of using setUpBackButton.
	 */
	public void showQQLoginDirect(final Boolean isFromStartView) {
		setView(R.layout.web);

		ImageButton switcher = (ImageButton) findViewById(R.id.back);
		switcher.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if(isFromStartView){
					XDPlatform.getInstance().openLogin(XDPlatform.getLis());
				}
			}
		});

		ImageView title = (ImageView) findViewById(R.id.webtitle);
		title.setImageResource(R.drawable.qq_login_title);
		setUpWebView("http://www.platform.example/oauth/qqwrap/true?scheme=jsios");	
		show();
	}
	
	public void showQQLogin(Boolean isFromBindView) {
		setView(R.layout.web);
		setUpBackButton(isFromBindView);

		ImageView title = (ImageView) findViewById(R.id.webtitle);
		title.setImageResource(R.drawable.qq_login_title);
		
		setUpWebView("http://www.platform.example/oauth/qqwrap/true?scheme=jsios");		
		show();
	}
	
	/**
	 * Same back-button behavior as showQQLoginDirect, but loads a different OAuth page over HTTPS
	 * under the platform title image.
	 */
	public void showWechatQRCode(final Boolean isFromStartView) {
		setView(R.layout.web);

		ImageButton switcher = (ImageButton) findViewById(R.id.back);
		switcher.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismiss();
				if(isFromStartView){
					XDPlatform.getInstance().openLogin(XDPlatform.getLis());
				}
			}
		});
		
		ImageView title = (ImageView) findViewById(R.id.webtitle);
		title.setImageResource(R.drawable.platform_title);
		setUpWebView("https://www.platform.example/oauth/weixin_login?twoauth=xdsdk");		
		show();
	}

	public void showVCLogin(Boolean isFromBindView) {
		setView(R.layout.web);
		setUpBackButton(isFromBindView);
		
		ImageView title = (ImageView) findViewById(R.id.webtitle);
		title.setImageResource(R.drawable.verycd_login_title);
		setUpWebView("http://www.platform.example/oauth/vcwrap?scheme=jsios");
		show();
	}

	/**
	 * Starts two independent loads, played history and the full list, and each stores its result
	 * in the shared history or all field and then calls setServerList. setServerList therefore
	 * runs twice and must handle one field still unset.
	 */
	public void showServerList() {
		setView(R.layout.serverlist);

		// Indeterminate and not cancelable, so the user cannot back out of it; this method neither
		// dismisses it nor calls show.
		progressDialog = ProgressDialog.show(context_, null, "正在载入...", true, false);
		
		XDServerService.getPlayedHistory(new XDNotification.ServerHistory() {
			public void loaded(JSONArray serverlist) {
				history = serverlist;
				setServerList();
			}
		});

		XDServerService.getServerList(new XDNotification.ServerList() {
			public void loaded(JSONObject serverlist) {
				all = serverlist;
				setServerList();
			}
		});

		setUpCloseButton();
	}

	/**
	 * Only delegates to setUpAlipayButton; no layout is set and show is not called here.
	 */
	public void showRecharge() {
		setUpAlipayButton();
	}

	/**
	 * Reports every key-down as unhandled and never passes it to the superclass handler.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
