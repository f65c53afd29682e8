/*
 * An activity that shows one platform page given by the url extra, with that address as its title,
 * a close button that finishes it and a more button that opens XDPopDialog. Each onCreate records
 * the activity as the static instance, through which other code can read the shown address, build
 * its signed-in form or reload the page.
 */
package com.xd.sdklib.helper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.xd.sdklib.R;

/**
 * The in-app browser for the platform's pages; its more button opens XDPopDialog.
 */
public class XDWebView extends Activity {
	private static XDWebView instance;
	private WebView web;

	public static XDWebView getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.web);
		String url = getIntent().getStringExtra("url");

		// The layout's own close is hidden; webview_close takes its place.
		findViewById(R.id.close).setVisibility(View.GONE);
		TextView title = (TextView) findViewById(R.id.webtitle_text);
		title.setText(url);
		title.setVisibility(View.VISIBLE);
		View more = findViewById(R.id.more);
		View close = findViewById(R.id.webview_close);
		more.setVisibility(View.VISIBLE);
		close.setVisibility(View.VISIBLE);
		more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(XDWebView.this, XDPopDialog.class));
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		web = (WebView) findViewById(R.id.web);
		web.getSettings().setJavaScriptEnabled(true);
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(url);
	}

	public String getCurrentUrl() {
		return web.getUrl();
	}

	public void refresh() {
		web.reload();
	}

	/** The signed-in address that leads to the page shown, or the page itself before it came. */
	public String getAutoLoginUrl() {
		String signedIn = XDLoginService.getAutoLoginUrl();
		// The signed-in address stays empty until XDLoginService has fetched a non-empty one, so
		// until then the plain page address is used.
		if (signedIn.length() == 0) {
			return getCurrentUrl();
		}
		// The page address is percent-encoded and appended after & as next, e.g. a page a/b
		// becomes next=a%2Fb.
		return signedIn + "&next=" + Uri.encode(getCurrentUrl());
	}
}
