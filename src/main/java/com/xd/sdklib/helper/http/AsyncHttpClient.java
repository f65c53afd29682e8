package com.xd.sdklib.helper.http;

import android.content.Context;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * The HTTP library's client, plus a post that carries the caller's authorization header.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

	public RequestHandle postAddHeader(Context context, String url, HttpEntity entity, String contentType,
			ResponseHandlerInterface responseHandler, String header) {
		return post(context, url, new Header[] { new BasicHeader("Authorization", header) }, entity, contentType,
				responseHandler);
	}
}
