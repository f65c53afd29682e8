package com.xd.sdklib.helper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.xd.xdsdk.XDCore;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Game servers and charges: the servers the user played, all servers, and a pay channel's charge.
 */
public class XDServerService {

	private static RequestParams token() {
		RequestParams params = new RequestParams();
		// The current token is read on each request, so a login switch takes effect at once.
		params.put("access_token", XDCore.getInstance().getAccessToken());
		return params;
	}

	/** A failed request loads an empty list, so that the list still shows. */
	public static void getPlayedHistory(final XDNotification.ServerHistory handler) {
		XDHTTPService.get_("/servers/history", token(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONArray servers) {
				handler.loaded(servers);
			}

			@Override
			public void onFailure(Throwable e, JSONObject error) {
				// A failure loads an empty array, so setServerList still gets both lists.
				handler.loaded(new JSONArray());
			}
		});
	}

	public static void getServerList(final XDNotification.ServerList handler) {
		XDHTTPService.get_("/servers", token(), new JsonHttpResponseHandler() {
			@Override
			public void onSuccess(JSONObject servers) {
				handler.loaded(servers);
			}

			@Override
			public void onFailure(Throwable e, JSONObject error) {
				// An empty object gives an empty all-servers list, not a missing one.
				handler.loaded(new JSONObject());
			}
		});
	}

	/** Asks the platform for a charge of the order, signed in as the current user. */
	public static void getPingxxCharge(String url, JSONObject order, JsonHttpResponseHandler handler) {
		try {
			// The order is sent as its JSON text in UTF-8.
			StringEntity entity = new StringEntity(order.toString(), "UTF-8");
			XDHTTPService.postAddHeader(url, entity, "application/json", handler,
					"Bearer " + XDCore.getInstance().getAccessToken());
		} catch (UnsupportedEncodingException e) {
			// Reported as a failure without a body, so the handler takes the same path as a
			// network error.
			handler.onFailure(e, (JSONObject) null);
		}
	}
}
