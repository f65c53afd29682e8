/*
 * Records the last uncaught exception into the app's default shared preferences, then hands it on
 * to the default handler that was installed before. init installs the single shared instance as
 * the process-wide default handler and remembers the previous one; calling it again while already
 * installed does nothing. The crash name, message, stack trace and app version are saved under
 * fixed keys for later reading.
 */
package com.zenlelix.tyrantdb;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	
	private static CrashHandler instance = null;

	private Thread.UncaughtExceptionHandler defaultHandler;

	private Context context;

	public static CrashHandler getInstance() {

		if (instance == null) {
			instance = new CrashHandler();
		}

		return instance;
	}

    public void init(Context ctx) {
    	
    	// Without this guard the instance would store itself as defaultHandler and call itself
    	// forever on a crash.
    	if(Thread.getDefaultUncaughtExceptionHandler() == this) {
    		return;
    	}
    	
    	context = ctx;
    	
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        
    	Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
    	
    	if(context != null) {
    		// The full stack trace is captured into a string so it can be stored as a preference
    		// value.
    		ByteArrayOutputStream baos = new ByteArrayOutputStream();
    		PrintStream ps = new PrintStream(baos);
    		ex.printStackTrace(ps); 
    		String trace = baos.toString();
    		
    		String crashName = ex.getClass().getName();
    		String crashMessage = ex.getMessage();
    		
    		try {
    			PackageManager pm = context.getPackageManager();
    			PackageInfo pi= pm.getPackageInfo(context.getPackageName(),PackageManager.GET_UNINSTALLED_PACKAGES);
    			String versionCode = String.valueOf(pi.versionCode);
    			String versionName = pi.versionName;
    			
    			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    			SharedPreferences.Editor editor = sp.edit();
    			editor.putString("__TyrantdbGameTracker__AppVersion__", versionName);
    			editor.putString("__TyrantdbGameTracker__AppBuild__", versionCode);
    			editor.putString("__TyrantdbGameTracker__CrashName__", crashName);
    			editor.putString("__TyrantdbGameTracker__CrashMessage__", crashMessage);
    			editor.putString("__TyrantdbGameTracker__CrashTrace__", trace);
    			// commit writes synchronously, so the data is saved before the chained handler
    			// runs.
    			editor.commit();
    		} catch(PackageManager.NameNotFoundException e) {
    		}
    	}
    	
    	// Forwarding lets the earlier handler run; with no earlier handler the exception goes no
    	// further than this method.
    	if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
    }
}
