/*
 * Stand-in for the game framework that loads the channel plug-in (stubs/). getAccessToken plays
 * the game server's token check: a non-empty token is accepted, with a uid the game server keys to
 * that token; an empty one is refused. onActionResult is where user plug-ins hand their results
 * to the framework; it logs them under the tag "Framework".
 */
package com.elravik.framework;

import android.content.Context;
import android.util.Log;

import com.elravik.Util.SdkHttpListener;

import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserWrapper {

    public static void getAccessToken(Context context, Hashtable<String, String> info, SdkHttpListener listener) {
        String token = info.get("access_token");
        try {
            JSONObject answer = new JSONObject();
            if (token == null || token.isEmpty()) {
                answer.put("status", "fail").put("data",
                        new JSONObject().put("error_no", "1001").put("error", "empty access_token"));
            } else {
                String uid = info.get("channel") + "_" + Integer.toHexString(token.hashCode());
                answer.put("status", "ok").put("common", new JSONObject().put("uid", uid)
                        .put("plugin_id", info.get("plugin_id"))).put("ext", "{\"uid\":\"" + uid + "\"}");
            }
            listener.onResponse(answer.toString());
        } catch (JSONException e) {
            listener.onError();
        }
    }

    public static void onActionResult(InterfaceUser adapter, int code, String msg) {
        Log.i("Framework", "user " + code + " " + msg);
    }
}
