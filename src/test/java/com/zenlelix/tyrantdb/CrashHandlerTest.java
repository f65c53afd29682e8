/*
 * Robolectric test that installs CrashHandler over a recording default handler and hands one
 * exception to the default uncaught-exception handler. It then checks what CrashHandler wrote to
 * the default SharedPreferences, and that the same throwable reached the previous handler. The
 * handler in place before each test is restored afterwards, so later tests keep the JVM default.
 */
package com.zenlelix.tyrantdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;


import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    /**
     * Read when JUnit builds the instance, which it does once per test, before the test replaces
     * the handler.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void recordsTheCrashAndChainsToThePreviousHandler() {
        Context ctx = RuntimeEnvironment.getApplication();
        List<Throwable> chained = new ArrayList<>();
        // The recording handler must be installed before init so that CrashHandler takes it as the
        // previous handler to chain to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> chained.add(e));
        CrashHandler.getInstance().init(ctx);
        // A repeated init must still end in exactly one call to the recording handler.
        CrashHandler.getInstance().init(ctx);

        IllegalStateException crash = new IllegalStateException("boom");
        // Calls the handler directly rather than throwing, so the test thread keeps running.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
        assertEquals("1.2.2", sp.getString("__TyrantdbGameTracker__AppVersion__", null));
        // The build number is read back as a string, not an int.
        assertEquals("122", sp.getString("__TyrantdbGameTracker__AppBuild__", null));
        assertEquals("java.lang.IllegalStateException", sp.getString("__TyrantdbGameTracker__CrashName__", null));
        assertEquals("boom", sp.getString("__TyrantdbGameTracker__CrashMessage__", null));
        // The trace only has to mention this test class, since the exception was created here.
        assertTrue(sp.getString("__TyrantdbGameTracker__CrashTrace__", "").contains("CrashHandlerTest"));
        assertEquals(1, chained.size());
        assertSame(crash, chained.get(0));
    }
}
