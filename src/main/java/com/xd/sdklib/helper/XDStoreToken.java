/*
 * Keeps one token string under the key "XDToken" in the private SharedPreferences file
 * "XDUserToken", using the Context given at construction.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class XDStoreToken {
	private static final String PREFS_NAME = "XDUserToken";
	private Context context = null;
	
	public XDStoreToken(Context c){
		this.context = c;
	}
	public void  setToken(String token){
		SharedPreferences sharedPreferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPreferences.edit();  
	    editor.putString("XDToken", token);
        // commit writes synchronously before returning.
        editor.commit();
	}
	
	public String getToken(){
		SharedPreferences sharedPreferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Returns "" when nothing has been stored.
		return sharedPreferences.getString("XDToken", "");
	}
	
	public void cleanToken(){
		SharedPreferences sharedPreferences = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = sharedPreferences.edit();  
	    // Clearing stores an empty string rather than removing the key, so getToken returns "" in
	    // both cases.
	    editor.putString("XDToken", "");
        editor.commit();
	}
}
