/*
 * Holds the logged-in account as a single static XDUser, built either from login JSON by setUser
 * or from profile JSON plus the stored token by setUserByToken. The token is saved through
 * XDStoreToken using XDViewCore.context_ and cleared by logout. The instance getters getToken,
 * getID and getSite read the static user, not the object they are called on. getStartParams and
 * getStartParamByApp build server parameters from the JSON kept by the login constructor.
 */
package com.xd.sdklib.helper;

import org.json.JSONException;
import org.json.JSONObject;

public class XDUser {

    private String id = "";
    private String RealID = "";
    private String name = "";

    private String site = "";
    /**
     * Set only from tmp_to_xd in setUserByToken; isBinded reads it from whichever object it is
     * called on.
     */
    private boolean isBinded = false;

    // 需要传给客服的参数
    private JSONObject start_params = null;
    // 原始参数
    private JSONObject origin_data = null;

    private static XDUser user;

    public XDUser() {
    }

    /**
     * Stores the derived token both in id and in preferences. RealID comes from uuid, else
     * user_id, and stays "" if neither exists.
     */
    private XDUser(JSONObject data) {
        this.id = getToken(data);
        XDStoreToken token = new XDStoreToken(XDViewCore.context_);
        token.setToken(id);
        origin_data = data;
        start_params = new JSONObject();

        try {
            if(data.has("uuid")){
                RealID = data.getString("uuid");
            }else if (data.has("user_id")){
                RealID = data.getString("user_id");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getToken(){
        // Reads the static user, so calling this on any XDUser object gives the same result, or ""
        // when there is no user.
        return (user != null) ? user.id : "";
    }

    public String getID(){
        return (user != null) ? user.RealID : "";
    }

    public String  getSite(){
        return (user != null) ? user.site : "";
    }

    public boolean isBinded() {
        return isBinded;
    }

    public static XDUser setUser(JSONObject data){
        // Builds a new user unless the current one already holds the token derived from data. For
        // example, a second login with the same access_token keeps the existing object and its
        // start parameters.
        if (!hasLoggedin(data)) {
            user = new XDUser(data);
        }
        return user;
    }

    public static XDUser setUserByToken(JSONObject data){
        // Objects made here have no origin_data or start_params, so getStartParams and
        // getStartParamByApp return null for them.
        if (user == null) {
            user = new XDUser();
        }
        XDStoreToken token = new XDStoreToken(XDViewCore.context_);
        user.id = token.getToken();
        try {
            // id and name are required; a missing one throws before site and tmp_to_xd are read,
            // and the fields already set keep their values.
            user.RealID = data.getString("id");
            user.name = data.getString("name");
            if(data.has("site")){
                user.site= data.getString("site");
                // An empty site makes id equal RealID, which isGuester then reports as a guest.
                if (user.site.equals("")) {
                    user.id = user.RealID;
                }
            }
            if (data.has("tmp_to_xd")) {
                user.isBinded = data.getBoolean("tmp_to_xd");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return user;
    }

    public static XDUser getUser(){
        return user;
    }

    public static String getUserName(){
        // user must be set, or this method and setUserName throw NullPointerException.
        return user.name;
    }

    public static void setUserName(JSONObject name){
        try {
            user.name = name.getString("name");
            user.site = name.getString("site");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void logout(){
        XDStoreToken token = new XDStoreToken(XDViewCore.context_);
        token.cleanToken();
        // The stored token is always cleared, but the static user is dropped only when it has a
        // non-empty id.
        if (hasLoggedin()) {
            user = null;
        }
    }

    public static boolean hasLoggedin() {
        return user != null && !user.id.equals("");
    }

    public static boolean hasLoggedin(String user_id) {
        // True only for a logged-in user whose token equals user_id, e.g. token "t1" matches "t1"
        // but not "t2".
        return hasLoggedin() && user.id.equals(user_id);
    }

    public static boolean hasLoggedin(JSONObject user_data) {
        return hasLoggedin(getToken(user_data));
    }

    /**
     * Picks access_token (converted with toString), then uuid, then id. A uuid or id that is not a
     * String fails the cast, and the printed exception leaves "" as the result.
     */
    private static String getToken(JSONObject data){
        Object token = "";
        String userToken = "";
        try {
            if (data.has("access_token")){
                token = data.get("access_token").toString();
            }else if (data.has("uuid")){
                token = data.get("uuid");
            } else if(data.has("id")){
                token = data.get("id");
            }
            userToken = (String) token;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userToken;
    }

    public JSONObject getStartParams(){
        // Fills the shared start_params object in place: lastsid/lastserver when lastserver
        // exists, otherwise newsid/newserver. A missing key stops the filling, and the partly
        // filled object is still returned.
        if (this.start_params != null) {
            try {
                if (this.origin_data.has("lastserver")) {
                    this.start_params.put("app","jsandroid");
                    this.start_params.put("sid", this.origin_data.getString("lastsid"));
                    this.start_params.put("servername", this.origin_data.getString("lastserver"));
                    this.start_params.put("type","lastserver");
                } else {
                    this.start_params.put("app","jsandroid");
                    this.start_params.put("sid", this.origin_data.getString("newsid"));
                    this.start_params.put("servername", this.origin_data.getString("newserver"));
                    this.start_params.put("type","newserver");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this.start_params;
        }
        return null;
    }

    public JSONObject getStartParamByApp(String app) {

        if (this.start_params != null) {
            try {
                // Only sid is updated: from lastsid if it is present, otherwise from newsid.
                this.start_params.put("sid", getCurrentServerId());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return this.start_params;
        }
        return null;
    }

    private String getCurrentServerId() throws JSONException {

        if (origin_data.has("lastsid")) {
            return origin_data.getString("lastsid");
        } else {
            return origin_data.getString("newsid");
        }
    }

    public boolean isGuester(){
        // A user counts as a guest when the token equals the real id, which setUserByToken sets up
        // for an empty site.
        if (id.equals(RealID)) {
            return  true;
        }else {
            return  false;
        }
    }
}
