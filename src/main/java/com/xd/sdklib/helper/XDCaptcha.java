/*
 * Builds a captcha dialog and shows it. Each time the dialog is shown it fetches a fresh captcha
 * image. Confirming a typed code sends it to the login service and closes the dialog, and tapping
 * the image reloads it. getInstance reuses the instance while the same Context is passed, and
 * otherwise builds a new instance together with a new shared static dialog.
 */
package com.xd.sdklib.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.xd.sdklib.R;

public class XDCaptcha {

	private static Context context_;
	private LayoutInflater inflater;
	private LinearLayout layout;
	private static AlertDialog dialog = null;
	private static  XDCaptcha instance = null;

    public static XDCaptcha getInstance(Context context){
        // The constructor records the context in context_, which is what lets a later call with an
        // equal context return the cached instance.
        if(context_ == null || !context_.equals(context)){
            instance = new XDCaptcha(context);
        }
        return instance;
    }

	public XDCaptcha(Context context) {
		context_ = context;
		inflater = (LayoutInflater) context_.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		layout=(LinearLayout)inflater.inflate(R.layout.captcha, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(context_);
		final ImageButton button = (ImageButton) layout.findViewById(R.id.captcha_image);
		final EditText text = (EditText) layout.findViewById(R.id.captcha);
		text.setText(null);
		builder.setView(layout).setTitle("请输入验证码").
		setPositiveButton("确定", null).
		setNegativeButton("取消", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	           }
	       });
		
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				reload_captcha((ImageButton) v);
			}
		});
		text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView edittext, int actionId, KeyEvent keyevent) {
				// Any editor action, including a plain key event, submits the text and then clears
				// the field. Returning false leaves the event unconsumed.
				submit(text);
				text.setText(null);
				return false;
			}
		});
		
		dialog = builder.create();

		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			
			@Override
			public void onShow(DialogInterface dialoginterface) {
				reload_captcha(button);
				// The positive button is fetched here because AlertDialog creates its buttons only
				// when it is shown. Replacing its listener stops the automatic dismiss, so
				// submit's dismiss is what closes the dialog.
				Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				b.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						submit(text);
						text.setText(null);
					}
				});

				// auto show softkeyboard
				InputMethodManager inputManager =
		                 (InputMethodManager)text.getContext().
		                 getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(text, 0);
			}
		});
	}
	
	public void show() {
		dialog.show();
	}
	
	private void reload_captcha(final ImageButton button) {
		// The path is relative, so it resolves against BASE_URL. The image is replaced only on
		// success; a failed fetch leaves the previous image in place.
		XDHTTPService.getImage("/security/captcha/refresh/", new XDHTTPService.bitmapHandler(){

			@Override
			public void onSuccess(Bitmap bitmap) {
				button.setImageBitmap(bitmap);
			}
			
		});
	}

	private void submit(EditText text) {
		final String captcha = text.getText().toString();
		XDLoginService.loginWithCaptcha(captcha);
		dialog.dismiss();
	}
}
