/*
 * Stand-in for the QQ sign-in SDK (stubs/). login starts the QQ sign-in screen for result
 * (request 11101); onActivityResultData turns what that screen answered into the listener's
 * onComplete (with access_token and openid), onCancel or onError.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String ACTION_LOGIN = "com.tencent.tauth.action.LOGIN";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public void login(Activity activity, String scope, IUiListener listener) {
        // This stub starts only an ACTION_LOGIN intent and never uses the listener, while the QQ
        // SDK keeps the listener given to login and reports to it.
        Intent intent = new Intent(ACTION_LOGIN).putExtra("client_id", appId).putExtra("scope", scope);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
            return true;
        }
        JSONObject response = new JSONObject();
        try {
            for (String key : new String[] {"access_token", "openid"}) {
                if (data.hasExtra(key)) {
                    response.put(key, data.getStringExtra(key));
                }
            }
        } catch (JSONException e) {
            listener.onError(new UiError(-1, "bad answer", e.getMessage()));
            return true;
        }
        listener.onComplete(response);
        return true;
    }
}
