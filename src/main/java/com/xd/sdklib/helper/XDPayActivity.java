/*
 * Shows a payment screen for one order passed in as a JSON string extra, scaled from a 1920x1080
 * design to the real screen. Picking a channel in the list switches to a detail pane. Submitting
 * calls that channel's pay with the order and disables the button for two seconds. getCharge
 * requests a charge, and its success handler sends the server JSON to pingxxHandler tagged with
 * payMethod's ordinal, which either takes the WeChat path or starts the Ping++ PaymentActivity.
 * That activity's result comes back through onActivityResult, which toasts the outcome and, on
 * success, closes the screen and reports the purchase.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pingplusplus.android.PaymentActivity;
import com.xd.sdklib.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.xd.xdsdk.XDPlatform;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class XDPayActivity extends Activity   {
	
	/**
	 * Set in onCreate and not cleared anywhere here, so getInstance returns the most recently
	 * created screen even after it has finished.
	 */
	private static XDPayActivity instance;
	/**
	 * Matched in onActivityResult to recognise results coming back from PaymentActivity.
	 */
	public static final int REQUEST_CODE_PAYMENT = 20001;
	private static String URL = "https://api.sdk.example/v1/sdk/pingpp_charge";

	ImageButton close ,back;
	TextView title,productName,amount,userName;
	LinearLayout pay_list,pay_deatil;
	/**
	 * Its ordinal tags the charge message; the submit branch sets it before calling pay, and
	 * getCharge's success handler reads it.
	 */
	ChannelEnum payMethod =ChannelEnum.WX;
	public static XDPayActivity getInstance() {
		return instance;
	}

    ImageView logo;
	JSONObject orderInfo;
	/**
	 * Compared against channel labels in the submit branch; it starts on the Alipay label, so
	 * submitting before picking a channel takes the Alipay branch.
	 */
	String paychannelString="支付宝";

	Button submitButton ;
	/**
	 * Posted two seconds after each submit to make the button usable again.
	 */
	Runnable mRunnable =new Runnable(){

		@Override
		public void run() {
			submitButton.setEnabled(true);
			
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		
			setContentView(R.layout.pay);
			LinearLayout main = (LinearLayout)findViewById(R.id.payLayout);
			int width =getDisplayMetrics(this).widthPixels;
			int height =getDisplayMetrics(this).heightPixels;
			// The reference size is 1920x1080 in landscape or 1080x1920 in portrait; e.g. a
			// 1280x720 screen gives 1280/1920 = 0.667 and 720/1080 = 0.667.
			float scalingX=(float) (1.0*width/(width>height ?1920:1080));//横向缩放系数
			float scalingY=(float) (1.0*height/(width>height ?1080:1920));//纵向缩放系数
			// A top-left pivot keeps the scaled layout anchored to the corner instead of shrinking
			// toward its centre.
			main.setPivotX(0);
			main.setPivotY(0);
			main.setScaleX(scalingX);
			main.setScaleY(scalingY);
			
			close = (ImageButton)findViewById(R.id.pay_close);
			back = (ImageButton)findViewById(R.id.pay_back);
			title = (TextView)findViewById(R.id.pay_title);
			pay_list = (LinearLayout)findViewById(R.id.pay_list);
			pay_deatil = (LinearLayout)findViewById(R.id.pay_deatil);
			userName =(TextView)findViewById(R.id.pay_username);
			amount =(TextView)findViewById(R.id.pay_amount);
			productName = (TextView)findViewById(R.id.pay_productName);
			submitButton =(Button)findViewById(R.id.pay_submit);
			logo = (ImageView)findViewById(R.id.pay_logo); 
	        try {
				Drawable icon = this.getPackageManager().getApplicationIcon(this.getPackageName());
				logo.setImageDrawable(icon);
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// Any failure while reading the user leaves the name field at its layout default.
			try {
				if (XDUser.getUser().isGuester()) {
					userName.setText("游客账号");
				} else {
				userName.setText(XDUser.getUserName());
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
	        
			try {
				orderInfo = new JSONObject(getIntent().getStringExtra("orderInfo"));
				// Amount is an integer string in hundredths, e.g. "600" / 100f shows "6.0元"; a
				// missing key throws JSONException and skips the lines after it.
				amount.setText(Integer.valueOf(orderInfo.getString("amount"))/100f +"元");
				String product_name = orderInfo.getString("product_name");
				if (product_name != null && product_name.length() != 0) {
					productName.setText(product_name);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
		    // Close abandons the order and reports cancel; back returns from a channel's detail
		    // pane to the channel list.
		    View.OnClickListener listener  =new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if (id == R.id.pay_close) {
						XDPayActivity.this.finish();
						XDPlatform.getInstance().triggerPurchase("cancel");
					}else if (id == R.id.pay_back) {
						back.setVisibility(View.GONE);
						title.setText("心动游戏");
						pay_deatil.setVisibility(View.GONE);
						pay_list.setVisibility(View.VISIBLE);
					}
				}
			};
			
			close.setOnClickListener(listener);
			back.setOnClickListener(listener);
			
			
			LinearLayout payAlipay =(LinearLayout) findViewById(R.id.pay_alipay);
			LinearLayout payWechat =(LinearLayout) findViewById(R.id.pay_wechat);
			LinearLayout payUppay =(LinearLayout) findViewById(R.id.pay_uppay);
			// Channel rows only remember the choice and open the detail pane; the pay call happens
			// on submit, with a new channel object chosen by label.
			View.OnClickListener viewlistener  =new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int id = v.getId();
					if (id == R.id.pay_alipay) {
						payChannelButtonClick(new Alipay());
					}else if (id == R.id.pay_wechat) {
						payChannelButtonClick(new WeChat());
					}else if (id == R.id.pay_uppay) {
						payChannelButtonClick(new UPPay());
					}else if (id == R.id.pay_submit) {
						XDPlatform.showProgressBar(XDPayActivity.this);
						// Each branch sets payMethod, which getCharge routes on.
						if (paychannelString.equals("支付宝")) {
							payMethod = ChannelEnum.ALIPAY;
							submit(new Alipay(),orderInfo);
						}else if (paychannelString.equals("微信支付")) {
							payMethod = ChannelEnum.WX;
							submit(new WeChat(),orderInfo);
						}else if (paychannelString.equals("银联支付")) {
							payMethod = ChannelEnum.UPPAY;
							submit(new UPPay(),orderInfo);
						}
					}
				}
			};
			
			payAlipay.setOnClickListener(viewlistener);
			payWechat.setOnClickListener(viewlistener);
			payUppay.setOnClickListener(viewlistener);
			submitButton.setOnClickListener(viewlistener);
		
		
		}
	
	@Override
	public void finish() {
		try {
			super.finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	};
	
	/**
	 * The Handler binds to the calling thread's looper, which is the main thread because click
	 * handlers run there; taps within 2000 ms are therefore ignored.
	 */
	void submit(IPayChannel channel,JSONObject orderInfo){
		submitButton.setEnabled(false);
		// 2 秒内禁止重复提交
		new Handler().postDelayed(mRunnable, 2000);
		channel.pay(orderInfo);
	}
	
	/**
	 * Stores the name for the submit branch and swaps the list for the detail pane titled with
	 * that name.
	 */
	void payChannelButtonClick(IPayChannel channel){
		paychannelString =channel.getChannelName();
		back.setVisibility(View.VISIBLE);
		title.setText(channel.getChannelName());
		pay_list.setVisibility(View.GONE);
		pay_deatil.setVisibility(View.VISIBLE);
	}
	/**
	 * onActivityResult 获得支付页面返回的支付结果。
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The progress bar is hidden for any result, but only RESULT_OK with REQUEST_CODE_PAYMENT
		// is handled; failure or cancel only toasts and keeps the screen open for another try,
		// while success closes it and reports "success".
		XDPlatform.dismissProgressBar();
		if (resultCode == Activity.RESULT_OK) {
			// 支付页面返回处理
			if (requestCode == REQUEST_CODE_PAYMENT) {
				String result = data.getExtras().getString("pay_result");
				String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
				String extraMsg = data.getExtras().getString("extra_msg"); // 额外信息
				Log.d("sdklib","pay result:"+result+"; errorMsg :"+errorMsg+"; extraMsg: "+extraMsg);
				String msg="支付失败";
				if (result.equals("success")){
					msg="支付成功";
				}else if (result.equals("cancel")) {
					msg="支付取消";
				}
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				if (result.equals("success")){
					finish();
					XDPlatform.getInstance().triggerPurchase(result);
				}
			}
		}
	}

	/**
	 * On success the response JSON goes as a string to pingxxHandler, tagged with payMethod's
	 * ordinal; each failure overload only hides the progress bar and toasts, leaving the screen
	 * open.
	 */
	public void getCharge(JSONObject param) {
		XDServerService.getPingxxCharge(URL, param,
				new JsonHttpResponseHandler() {
					@Override
					public void onSuccess(JSONObject data) {
						XDPlatform.dismissProgressBar();
						Message msg = new Message();
						msg.what =payMethod.ordinal();
						msg.obj = data.toString();
						pingxxHandler.sendMessage(msg);

					}
					
					@Override
					public void onFailure(Throwable e, JSONArray errorResponse) {
						XDPlatform.dismissProgressBar();
						Toast.makeText(XDPayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
					}
					
					@Override
					public void onFailure(Throwable e, JSONObject errorResponse) {
						XDPlatform.dismissProgressBar();
						Toast.makeText(XDPayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onFailure(Throwable e, String content) {
						XDPlatform.dismissProgressBar();
						Toast.makeText(XDPayActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
					}
					
					
				});
	}
	/**
	 * Bound to the main looper, so the launch below runs on the UI thread whichever thread sends
	 * the message; the WX ordinal goes to the platform's WeChat call, and any other ordinal starts
	 * PaymentActivity for a result under REQUEST_CODE_PAYMENT.
	 */
	private final Handler pingxxHandler = new Handler(Looper.getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {

			String data = (String) msg.obj;
			if (msg.what ==ChannelEnum.WX.ordinal()) {
				// 微信支付
				XDPlatform.getInstance().payWithWX(XDPayActivity.this, data);
			} else {
				// 其他渠道交给 Ping++ 支付页面处理 charge 对象
				Intent intent = new Intent(XDPayActivity.this,
						PaymentActivity.class);

				intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE",
						data);
				startActivityForResult(intent, REQUEST_CODE_PAYMENT);
			}
		}

	};
	
	   /**
	    * The context must be an Activity, or the cast throws.
	    */
	   protected static  DisplayMetrics getDisplayMetrics(Context context) {
		   DisplayMetrics metrics = new DisplayMetrics();
		   ((Activity)context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
		   return metrics;
		   }
	   
	   /**
	    * True if any build property matches a common emulator marker.
	    */
	   public static boolean isEmulator(){
		   return Build.FINGERPRINT.startsWith("generic") 
		            || Build.FINGERPRINT.startsWith("unknown") 
		            || Build.MODEL.contains("google_sdk") 
		            || Build.MODEL.contains("Emulator") 
		            || Build.MODEL.contains("Android SDK built for x86") 
		            || Build.MANUFACTURER.contains("Genymotion") 
		            || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")) 
		            || "google_sdk".equals(Build.PRODUCT); 
	   }
	   
		@Override
		public void onBackPressed() {
			super.onBackPressed();
			// Leaving with the back key counts as cancelling the purchase, as the close button
			// does.
			XDPlatform.getInstance().triggerPurchase("cancel");
		}
	   @Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			super.onSaveInstanceState(savedInstanceState);
		}
	   
	   @Override
		public void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
		}
	
}
