/*
 * Loads a plugin jar shipped in assets so that its classes and resources can be used at runtime.
 * getPluginClassLoader first copies the jar out of assets through extractPluginJar, then builds a
 * DexClassLoader over the copy and caches it in a static field, so later calls return that loader
 * without copying again. extractPluginJar and getPluginDir both use the SystemUtil.useCustomDir
 * check to choose between a custom directory and the files directory. getPluginResources and
 * getPluginPackageName read the fixed-name jar from that directory, so they expect it to be
 * extracted already.
 */
package com.fenberix.im.sdk.lib.assets;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;

import com.fenberix.im.sdk.lib.YvLoginInit;
import com.fenberix.im.sdk.lib.core.DirManager;
import com.fenberix.im.sdk.lib.util.SystemUtil;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;

/**
 * @category 加载插件工具类
 */
public class PluginLoader {
	private static final String TAG = PluginLoader.class.getSimpleName();
	/**
	 * Cached loader shared by all callers; it stays null if the jar file was missing, so the next
	 * call copies and tries again.
	 */
	private static DexClassLoader dexClassLoader = null;

	/**
	 * @category 给AssetManager添加addAssetPath，让他找到我们插件apk的资源
	 * @param apkpath 插件文件路径
	 */
	private static AssetManager createAssetManager(String apkpath) {
		AssetManager assetMgr = null;
		try {
			// The constructor and addAssetPath are reached by reflection. If addAssetPath fails,
			// the empty manager is still returned; if creating the manager fails, null is
			// returned.
			assetMgr = AssetManager.class.newInstance();
			try {
				Method addAssetPath = AssetManager.class.getDeclaredMethod(
						"addAssetPath", String.class);
				addAssetPath.invoke(assetMgr, apkpath);
			} catch (Throwable e) {
				System.out.println("debug:createAssetManager :" + e.getMessage());
				e.printStackTrace();
			}

		} catch (Throwable e) {
			System.out.println("debug:createAssetManager :" + e.getMessage());
			e.printStackTrace();
			assetMgr = null;
		}
		return assetMgr;
	}

	/**
	 * @category 得到加载jarResource
	 */
	public static Resources getPluginResources(Context ctx) {
		File pluginApk = getJarFile(ctx, "yayavoice_for_assets_20160825.jar");
		System.out.println("debug:apkPath = " + pluginApk.toString() + ",exists="
				+ pluginApk.exists());
		
		AssetManager assetMgr = createAssetManager(pluginApk.toString());// 添加资源的查找
		// Combines the plugin's assets with the host's display metrics and configuration, so
		// resource qualifiers resolve the same way as in the host.
		Resources resources = new Resources(assetMgr,
				ctx.getResources().getDisplayMetrics(), ctx.getResources()
						.getConfiguration());
		return resources;
	}

	/**
	 * @category 得到加载jar的classLoader
	 */
	public static DexClassLoader getPluginClassLoader(Context ctx,
			String fileName, String fileDir) {

		if (dexClassLoader == null) {
			// 拷贝插件包
			extractPluginJar(ctx, fileName, fileDir);

			// This is the directory the jar was just copied into, and the loader is pointed at
			// fileName inside it.
			String dexedirstring = getPluginDir(ctx);

			// On API 14 and later the optimized dex goes to the app's private "dex" directory; on
			// earlier versions it is written next to the jar.
			if (SystemUtil.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				File dexedir = ctx.getDir("dex", Context.MODE_PRIVATE);
				dexClassLoader = createDexClassLoader(dexedirstring
						+ File.separator + fileName, dexedir.getAbsolutePath());
			} else {
				dexClassLoader = createDexClassLoader(dexedirstring
						+ File.separator + fileName, dexedirstring);
			}
		}

		return dexClassLoader;
	}

	/**
	 * @category 动态加载jar
	 * @param apkpath jar文件路径
	 * @param pathlibdex dex输出目录
	 */
	public static synchronized DexClassLoader createDexClassLoader(
			String apkpath, String pathlibdex) {
        File file = new File(apkpath);
        if(file.exists()) {
            // The parent is the parent of the system class loader, so the plugin's classes resolve
            // against that loader and not the app's own classes; the null library path means no
            // native library directory. A missing file gives null.
            return new DexClassLoader(file.toString(),
                    pathlibdex, null, ClassLoader.getSystemClassLoader()
                            .getParent());
        } else {
             return null;
        }
       
    }

	/**
	 * @category 得到jar的file对象
	 */
	private static File getJarFile(Context ctx, String jarName) {
		return new File(getPluginDir(ctx), jarName);
	}

	/**
	 * @category 加载插件包名
	 */
	public static String getPluginPackageName(Context ctx) {
		File pluginJar = getJarFile(ctx, "yayavoice_for_assets_20160825.jar");
		PackageManager pm = ctx.getPackageManager();
		// Parses the jar as a package archive; if it can't be parsed the result is null and null
		// is returned.
		PackageInfo archiveInfo = pm.getPackageArchiveInfo(
				pluginJar.toString(), PackageManager.GET_ACTIVITIES);
		if (archiveInfo != null) {
			return archiveInfo.packageName;
		} else {
			return null;
		}

	}

	/**
	 * @category 拷贝插件包
	 */
	public static void extractPluginJar(Context context, String fileName,
			String fileDir) {
		// In the custom directory the copy always overwrites (coverFlag true); otherwise it goes
		// to the files directory. Both return values are ignored here.
		if (SystemUtil.useCustomDir(context)) {
			// 拷贝到指定目录
			AssetsUtil.copyAssetToDir(context, fileName, fileDir, true);
		} else {
			// 拷贝到Files目录下面
			AssetsUtil.copyAssetToFiles(context, fileName);
		}
	}
	/**
	 * @category 获取插件jar所在目录
	 */
	private static String getPluginDir(Context ctx) {
		String pluginDir = null;
		if (SystemUtil.useCustomDir(ctx)) {
			pluginDir = DirManager.getInstance().getDirPath();
		} else {
			// 应用内部存储的Files目录
			pluginDir = YvLoginInit.context.getFilesDir().getAbsolutePath();
		}
		return pluginDir;
		
	}
}
