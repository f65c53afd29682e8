/*
 * Static wrapper around one shared AsyncHttpClient, whose cookies persist through a
 * PersistentCookieStore built from XDView.context_. A path starting with "/" resolves against
 * BASE_URL for get, post and getImage, and against the Oauth2_URL API base for get_, post_, the
 * StringEntity post and postAddHeader. Any other string is sent unchanged. The JSON wrappers
 * forward every success and failure to the caller's handler, with one exception: a failure with a
 * string body for a URL on api.gamesdk.example is retried once on the api-gf host. Each public
 * call first runs inistallize_client, so the client is created lazily on the first request.
 */
package com.xd.sdklib.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.xd.sdklib.helper.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class XDHTTPService {
	private static final String BASE_URL = "https://www.gamesdk.example";
	private static final String Oauth2_URL = "https://api.gamesdk.example/v1";
	private static AsyncHttpClient client = null;


	/**
	 * The client and its cookie store are created only on the first call; later calls return the
	 * same client. XDView.context_ must therefore be set before the first request.
	 */
	public static AsyncHttpClient inistallize_client() {
		if (client == null) {
			client = new AsyncHttpClient();
			PersistentCookieStore myCookieStore = new PersistentCookieStore(XDView.context_);
			myCookieStore.getCookies().size();
			for(Cookie cookie: myCookieStore.getCookies()){
			}
			client.setCookieStore(myCookieStore);
		}
			return client;
	}

	public static boolean isNeedToGF(String url) {
		return url.matches("^(http|https)://api\\.gamesdk\\.example/.*");
	}

	public static String changeToGF(String url) {
		return url.replace("//api.gamesdk.example", "//api-gf.gamesdk.example");
	}

	/**
	 * The caller's handler is used directly, so this request gets no host fallback.
	 */
	public static void get_copy(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		inistallize_client();
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

	public static void get(final String url, final RequestParams params, final JsonHttpResponseHandler responseHandler) {
		inistallize_client();
		client.get(getAbsoluteUrl(url), params, new JsonHttpResponseHandler(){
			public void onSuccess(int statusCode, JSONObject response){
				responseHandler.onSuccess(statusCode, response);
			}
			public void onSuccess(JSONArray response){
				responseHandler.onSuccess(response);
			}

			public void onSuccess(JSONObject response){
				Log.d("onSuccess", response.toString());
				responseHandler.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e,String content){
				Log.d("onFailure", content);
				if (isNeedToGF(getAbsoluteUrl(url))) {
					Log.d("切换到高防域名", "api-gf.gamesdk.example");
					get(changeToGF(getAbsoluteUrl(url)), params, responseHandler);
				} else {
					responseHandler.onFailure(e, content);
				}
			}

			// Failures that carry a JSON body are passed on and never retried on the other host.
			public void onFailure(Throwable e,JSONObject errorResponse){
				responseHandler.onFailure(e,errorResponse);
			}

			public void onFailure(Throwable e,JSONArray errorResponse){
				responseHandler.onFailure(e,errorResponse);
			}

		});
	}

	public static void get_(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		inistallize_client();
		client.get(getOauth2(url), params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		inistallize_client();
		client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	public static void post_(final String url, final RequestParams params, final JsonHttpResponseHandler responseHandler) {
		inistallize_client();
		client.post(getOauth2(url), params, new JsonHttpResponseHandler(){
			public void onSuccess(int statusCode, JSONObject response){
				responseHandler.onSuccess(statusCode,response);
			}
			public void onSuccess(JSONObject response){
				Log.d("onSuccess", response.toString());
				responseHandler.onSuccess(response);
			}

			public void onSuccess(JSONArray response){
				responseHandler.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e,String content){
				Log.d("onFailure", content);
				if (isNeedToGF(getOauth2(url))) {
					Log.d("切换到高防域名", "api-gf.gamesdk.example");
					post_(changeToGF(getOauth2(url)), params, responseHandler);
				} else {
					responseHandler.onFailure(e, content);
				}
			}
			public void onFailure(Throwable e,JSONObject errorResponse){
				responseHandler.onFailure(e,errorResponse);
			}

			public void onFailure(Throwable e,JSONArray errorResponse){
				responseHandler.onFailure(e,errorResponse);
			}

		});
	}

	public static void post_copy(String url, StringEntity params, String contentType, AsyncHttpResponseHandler responseHandler) {
		inistallize_client();
		// This variant passes the caller's handler directly, so it has no host fallback.
		client.post(null, getOauth2(url), params, contentType, responseHandler);
	}

	public static void post(final String url, final StringEntity params, final String contentType, final JsonHttpResponseHandler responseHandler) {
		inistallize_client();
		client.post(null, getOauth2(url), params, contentType, new JsonHttpResponseHandler() {
			public void onSuccess(int statusCode, JSONObject response){
				responseHandler.onSuccess(statusCode,response);
			}

			public void onSuccess(JSONObject response){
				Log.d("onSuccess", response.toString());
				responseHandler.onSuccess(response);
			}

			public void onSuccess(JSONArray response){
				responseHandler.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e,String content){
				Log.d("onFailure", content);
				if (isNeedToGF(getOauth2(url))) {
					Log.d("切换到高防域名", "api-gf.gamesdk.example");
					// The retry sends the same entity and content type to the api-gf host.
					post(changeToGF(getOauth2(url)), params, contentType, responseHandler);
				} else {
					responseHandler.onFailure(e, content);
				}
			}

			public void onFailure(Throwable e,JSONObject errorResponse){
				responseHandler.onFailure(e,errorResponse);
			}

			public void onFailure(Throwable e,JSONArray errorResponse){
				responseHandler.onFailure(e,errorResponse);
			}

		});
	}

	public static void postAddHeader(final String url, final StringEntity params, final String contentType, final JsonHttpResponseHandler responseHandler, final String header) {
		inistallize_client();
		// The header string is passed as the final argument to the client's postAddHeader, and the
		// retry passes the same header again.
		client.postAddHeader(null, getOauth2(url), params, contentType, new JsonHttpResponseHandler(){


			public void onSuccess(int statusCode, JSONObject response){
				responseHandler.onSuccess(statusCode,response);
			}

			public void onSuccess(JSONObject response){
				Log.d("onSuccess", response.toString());
				responseHandler.onSuccess(response);
			}

			public void onSuccess(JSONArray response){
				responseHandler.onSuccess(response);
			}

			@Override
			public void onFailure(Throwable e,String content){
				Log.d("onFailure", content);
				if (isNeedToGF(getOauth2(url))) {
					Log.d("切换到高防域名", "api-gf.gamesdk.example");
					postAddHeader(changeToGF(getOauth2(url)), params, contentType, responseHandler, header);
				} else {
					responseHandler.onFailure(e, content);
				}
			}

			public void onFailure(Throwable e,JSONObject errorResponse){
				responseHandler.onFailure(e,errorResponse);
			}

			public void onFailure(Throwable e,JSONArray errorResponse){
				responseHandler.onFailure(e,errorResponse);
			}

		}, header);
	}

	public static void getImage(String url, final bitmapHandler handler) {
		inistallize_client();
		String[] allowedTypes = new String[] { "image/gif", "image/jpeg", "image/png" };
		Log.d("image", getAbsoluteUrl(url));
		// Only responses whose content type is one of the three image types are accepted. The
		// handler is called only on success, and BitmapFactory returns null for bytes it cannot
		// decode, so the handler may receive null.
		client.get(getAbsoluteUrl(url), new BinaryHttpResponseHandler(allowedTypes) {

			@Override
			public void onSuccess(byte[] fileData) {
				Log.d("image", ""+fileData.length);
				BitmapFactory.Options options = new BitmapFactory.Options();
				Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length,options);
				handler.onSuccess(bitmap);
			}
		});
	}

	private static String getOauth2(String url) {
		if (url.startsWith("/"))
			return Oauth2_URL + url;
		return url;
	}
	private static String getAbsoluteUrl(String relativeUrl) {
		if (relativeUrl.startsWith("/"))
			return BASE_URL + relativeUrl;
		return relativeUrl;
	}

	/**
	 * Callback used by getImage to deliver the decoded bitmap.
	 */
	public interface bitmapHandler {
		public void onSuccess(Bitmap bitmap);
	}
}
