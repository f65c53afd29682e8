/*
 * Reports the device's Android API level, and whether a custom directory is usable: external
 * storage must be mounted and this app or its caller must hold the write-external-storage
 * permission.
 */
package com.fenberix.im.sdk.lib.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

public class SystemUtil {

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * @category 外部存储已挂载且本应用可写时使用自定义目录
	 */
	public static boolean useCustomDir(Context context) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				&& context.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED;
	}
}
