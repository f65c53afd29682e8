/*
 * Keeps a guest identifier in two places: the app's private SharedPreferences under the key
 * "uuid", and a one-line file on external storage whose name is built from the app id. setGuestId
 * writes to both places. getGuestId reads the preferences first; if they are empty it falls back
 * to the file and copies a value found there back into the preferences. cleanGuestId blanks the
 * preference and deletes the file. The file name is kept in a static field, so the most recently
 * constructed instance sets it for every instance.
 */
package com.xd.sdklib.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class GuestId {

	private final static String PREFS_NAME = "XDGuestIdPrefsFile";
	private final static String xdPreFilename = "XDGuestIdPrefsFile_";
	private static String xdfilename = "";
	private final static String filepath = Environment.getExternalStorageDirectory().getPath() + "/" + "zenlelix";
	private Context context = null;

	public GuestId(Context c, String appid) {
		context = c;
		// For example, appid "123" gives the file XDGuestIdPrefsFile_123.xd inside the zenlelix
		// folder on external storage.
		setXdfilename(getXdPreFileName() + appid + ".xd");
	}

	private boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}
		return false;
	}

	private boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		// Reading is also allowed on media mounted read-only, while writing needs a full
		// read-write mount.
		if (Environment.MEDIA_MOUNTED.equals(state) ||
				Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	private void setStorageUUID(String uuid) {
		if (isExternalStorageWritable()) {
			File folder = new File(filepath);
			if (!folder.exists()) {
				folder.mkdir();
				Log.v("mkdir---->", "success");
			}
			String path = filepath + "/" + xdfilename;
			File file = new File(path);
			// An existing file is left untouched, so a later setGuestId with a different value
			// updates only the preferences and leaves the file copy unchanged.
			if (!file.exists()) {
				try {
					file.createNewFile();

					FileOutputStream fos = new FileOutputStream(file);
					fos.write(uuid.getBytes());
					fos.close();
				} catch (IOException e) {
					Log.v("createNewfile---->", "error");
				}
			}
		} else {
			Log.v("no write right ---->", "error");
		}
	}

	private String getStorageUUID() {
		String uuid = "";
		if (isExternalStorageReadable()) {
			try {
				File mfile = new File(filepath + "/" + xdfilename);
				if (mfile.isFile() && mfile.exists()) {
					FileReader in = new FileReader(mfile);
					BufferedReader br = new BufferedReader(in);
					// Only the first line of the file is taken as the id.
					uuid = br.readLine();
					// an empty file yields no line
					if (uuid == null) {
						uuid = "";
					}
					in.close();
				} else {
					System.out.println("找不到指定的文件");
				}
			} catch (Exception e) {
				System.out.println("读取文件内容出错");
				e.printStackTrace();
			}
		}
		return uuid;
	}

	private void setSharedPreference(String uuid) {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("uuid", uuid);
		editor.commit();
	}

	public void setGuestId(String uuid) {
		setSharedPreference(uuid);
		setStorageUUID(uuid);
	}

	public String getGuestId() {
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String uuid = settings.getString("uuid", "");
		// An empty string counts as "no id". cleanGuestId stores "" instead of removing the key,
		// and this check treats that the same as a missing key.
		if (uuid.equals("")) {
			uuid = getStorageUUID();
			if (uuid.equals("")) {
				uuid = "";
			} else {
				setSharedPreference(uuid);
				Log.v("get uuid from file success", uuid);
			}
		} else {
			Log.v("get uuid from sharedPreference success", uuid);
		}
		return uuid;
	}

	public void cleanGuestId() {
		// clean SharedPreferences
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("uuid", "");
		editor.commit();
		Log.v("clear sharedPreferences uuid success", "success");

		// delete file
		File mfile = new File(filepath + "/" + xdfilename);
		if (mfile.exists()) {
			if(mfile.isFile())
				mfile.delete();
		}
	}

	public static String getXdPreFileName() {
		return xdPreFilename;
	}

	public static void setXdfilename(String xdfilename) {
		GuestId.xdfilename = xdfilename;
	}
}
