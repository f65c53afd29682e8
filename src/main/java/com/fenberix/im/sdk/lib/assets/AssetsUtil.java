/*
 * Copies a named file out of the app's bundled assets onto disk, either into the app's private
 * files directory or into a directory the caller chooses. Both methods stream the asset through a
 * 1 KB buffer until read returns no more bytes. They differ on failure: the first logs the error
 * and returns false, while the second logs it and throws.
 */
package com.fenberix.im.sdk.lib.assets;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * @category 资源加载类
 */
public class AssetsUtil {

	private static String TAG = "AssetsUtil";

	/**
	 * @category 从Asset中拷贝方法到Files目录
	 */
	public static boolean copyAssetToFiles(Context context, String fileName) {
		// Try-with-resources closes both streams even if the copy fails; MODE_PRIVATE replaces any
		// existing file with the same name in the files directory.
		try (InputStream is = context.getAssets().open(fileName);
			FileOutputStream fos = context.openFileOutput(fileName,
					Context.MODE_PRIVATE)) {
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
			return true;
		} catch (Exception e) {
			com.fenberix.im.sdk.lib.util.LogUtil.e(TAG, "e:" + e.toString());
		}
		return false;
	}

	/**
	 * @category 把assets中文件拷贝到指定文件夹
	 */
	public static boolean copyAssetToDir(Context context, String fileName,
			String dir, boolean coverFlag) {

		InputStream is = null;
		OutputStream os = null;
		// The target directory tree is created first when missing; the mkdirs result is not
		// checked.
		File fileDir = new File(dir);
		if (!fileDir.exists()) {
			fileDir.mkdirs();
		}
		try {
			File file = new File(fileDir, fileName);
			// With coverFlag true the old file is deleted and copied again; with it false an
			// existing file is kept and true is returned without opening the asset.
			if (file.exists() && coverFlag) {
				file.delete();
			} else if (file.exists() && !coverFlag) {
				return true;
			}

			// 读取内容
			is = context.getAssets().open(fileName);
			os = new FileOutputStream(file);
			if (is != null) {
				int len;
				byte[] buffer = new byte[1024];
				while ((len = is.read(buffer)) > 0) {
					os.write(buffer, 0, len);
				}
			}
		} catch (Exception e) {
			com.fenberix.im.sdk.lib.util.LogUtil.e(TAG, "e:" + e.toString());
			// Any failure while opening or copying becomes a RuntimeException, so callers get
			// either true or an exception, never false.
			throw new RuntimeException(
					"yayavoice_for_assets_20160825.jar is not found ...");
		} finally {
			// Both streams are closed here on every path, and a failure while closing is only
			// logged.
			try {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			} catch (Exception e) {
				com.fenberix.im.sdk.lib.util.LogUtil.e(TAG, "e:" + e.toString());
			}
		}
		return true;
	}

}
