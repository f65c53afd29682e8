package com.fenberix.im.sdk.lib;

import android.content.Context;

/**
 * @category 语音插件初始化
 */
public class YvLoginInit {

	/** The application context kept by init, read by the plug-in loader. */
	public static Context context;

	public static void init(Context ctx) {
		// The application context is kept, so an activity passed in is not held.
		context = ctx.getApplicationContext();
	}
}
