/*
 * Shows a popup of three rows that act on the shared XDWebView instance: copy its current URL,
 * reload it, or open its auto-login URL in an outside app. Each row highlights on press and runs
 * its action on release. A release that no row consumes reaches onTouchEvent and closes the popup.
 */
package com.xd.sdklib.helper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.xd.sdklib.R;

public class XDPopDialog extends Activity implements
		DialogInterface.OnClickListener {

	private View mCopy, mRefresh, mOpenInWeb;

	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pop_dialog);

		initView();
	}
	
	private void initView() {
		mCopy = (LinearLayout) findViewById(R.id.copy_url);
		mRefresh = (LinearLayout) findViewById(R.id.Refresh);
		mOpenInWeb = (LinearLayout) findViewById(R.id.openInWeb);
		
		// Returning true on ACTION_DOWN claims the gesture, so this row gets the matching
		// ACTION_UP where its action runs.
		mCopy.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mCopy.setBackgroundColor(getResources().getColor(
							R.color.popDialog_touch));
					return true;
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					copy(XDWebView.getInstance().getCurrentUrl());
					return false;
				}
				return false;
			}
		});
		mRefresh.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mRefresh.setBackgroundColor(getResources().getColor(
							R.color.popDialog_touch));
					return true;
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					XDWebView.getInstance().refresh();
					return false;
				}
				return false;
			}
		});
		
		mOpenInWeb.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mOpenInWeb.setBackgroundColor(getResources().getColor(
							R.color.popDialog_touch));
					return true;
				}else if (event.getAction() == MotionEvent.ACTION_UP) {
					// ACTION_VIEW lets the system pick an app, normally a browser, to show the
					// URL.
					Intent browserIntent = new Intent(Intent.ACTION_VIEW,  
					        Uri.parse(XDWebView.getInstance().getAutoLoginUrl()));  
					startActivity(browserIntent);
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 点击屏幕区域，关闭弹窗
		if(event.getAction() == MotionEvent.ACTION_UP){
		finish();
		}
		// Always consumes the event so the ACTION_UP of the same gesture also reaches this method.
		return true;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
	
	@SuppressLint("NewApi")
	public void copy(String content) {   	
		ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);  
		cmb.setText(content.trim());
	}

}
