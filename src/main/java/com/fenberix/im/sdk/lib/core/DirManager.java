/*
 * Gives the SDK's working directory on external storage through one lazily created shared
 * instance; the path is built anew on every call.
 */
package com.fenberix.im.sdk.lib.core;

import android.os.Environment;

import java.io.File;

/**
 * @category SDK在外部存储上的目录
 */
public class DirManager {

	private static DirManager instance = null;

	public static DirManager getInstance() {
		if (instance == null) {
			instance = new DirManager();
		}
		return instance;
	}

	public String getDirPath() {
		return new File(Environment.getExternalStorageDirectory(), "fenberix/im").getAbsolutePath();
	}
}
