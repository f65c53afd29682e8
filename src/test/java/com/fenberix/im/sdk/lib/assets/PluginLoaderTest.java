/*
 * Checks where PluginLoader puts the voice plug-in jar taken from the app's assets and what it
 * reads from it. With external storage unmounted the jar is copied into the files folder; with
 * storage mounted and write permission granted, the extracted jar goes to DirManager's folder
 * instead. Either way the plug-in's package name comes out as "com.fenberix.im.voice", and a
 * missing asset makes AssetsUtil report failure.
 */
package com.fenberix.im.sdk.lib.assets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Environment;


import com.fenberix.im.sdk.lib.YvLoginInit;
import com.fenberix.im.sdk.lib.core.DirManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginLoaderTest {
    private static final String JAR = "yayavoice_for_assets_20160825.jar";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The loader needs the SDK initialised with the application before any test calls it.
        YvLoginInit.init(app);
    }

    @Test
    public void loadsThePluginFromTheFilesFolder() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With storage unmounted, the directory argument "unused" is not where the jar lands; it
        // ends up in the files folder.
        assertNotNull(PluginLoader.getPluginClassLoader(app, JAR, "unused"));
        assertTrue(new File(app.getFilesDir(), JAR).isFile());
        assertNotNull(PluginLoader.getPluginResources(app));
        assertEquals("com.fenberix.im.voice", PluginLoader.getPluginPackageName(app));
    }

    @Test
    public void usesTheSdkFolderWhenExternalStorageIsWritable() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String dir = DirManager.getInstance().getDirPath();
        PluginLoader.extractPluginJar(app, JAR, dir);
        assertTrue(new File(dir, JAR).isFile());
        // Nothing is copied into the files folder when the SDK folder is usable.
        assertFalse(new File(app.getFilesDir(), JAR).exists());
        assertEquals("com.fenberix.im.voice", PluginLoader.getPluginPackageName(app));
    }

    @Test
    public void aMissingAssetFails() {
        // copyAssetToFiles reports a missing asset by returning false, while copyAssetToDir with
        // true as its last argument throws a RuntimeException.
        assertFalse(AssetsUtil.copyAssetToFiles(app, "missing.jar"));
        assertThrows(RuntimeException.class,
                () -> AssetsUtil.copyAssetToDir(app, "missing.jar", app.getCacheDir().getPath(), true));
    }
}
