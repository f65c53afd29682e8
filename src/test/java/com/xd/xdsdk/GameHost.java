package com.xd.xdsdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.xd.sdklib.helper.XDHTTPService;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDUser;
import com.xd.sdklib.helper.XDView;
import com.xd.sdklib.helper.XDViewCore;
import com.xd.sdklib.helper.XDWxLoginUitl;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.PlatformServer;

/**
 * The game's side for tests and the example: a game activity that hands its activity results to
 * the SDK, the platform server stand-in with the SDK's client pointed at it, and every result the
 * SDK reports. The SDK keeps its state in statics, which a new host resets as a fresh start would.
 */
public class GameHost {
    public static final String APP = "1001";

    /**
     * The SDK only sees activity results that the game forwards, so GameActivity passes every one
     * on.
     */
    public static class GameActivity extends Activity {
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            XDCore.getInstance().onActivityResultData(requestCode, resultCode, data);
        }
    }

    public final GameActivity game;
    public final PlatformServer server;
    public final List<Constants> results = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    /** The example prints each result as it comes. */
    public boolean print;

    /**
     * The statics are reset before the activity is built and the client is created. State left by
     * an earlier test would otherwise leak into this one.
     */
    public GameHost() throws Exception {
        set(XDCore.class, "platform", null);
        set(XDCore.class, "isInited", false);
        set(XDCore.class, "appid", "");
        set(XDCore.class, "isAccountSwitch", false);
        set(XDCore.class, "isAlipayEmulator", false);
        set(XDCore.class, "wxAppId", "");
        set(XDCore.class, "isBundleIdError", false);
        set(XDUser.class, "user", null);
        set(XDPlatform.class, "instance", null);
        set(XDHTTPService.class, "client", null);
        set(XDWxLoginUitl.class, "instance", null);
        set(XDView.class, "instance", null);
        XDPlatform.isDirectApiLogin = false;
        XDView.isBinding = false;
        // Leftover starts from an earlier run are drained so that launch() only sees this test's
        // starts.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // what a run before left unlaunched
        }
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        server = new PlatformServer();
        // Tests that need a different WeChat id register the app again before init.
        server.registerApp(APP, "YOUR_WX_APP_ID", game.getPackageName());
        // The SDK's context must be the game before the client is created and connected.
        XDViewCore.context_ = game;
        server.connect(XDHTTPService.inistallize_client());
        XDCore.getInstance().setCallback((what, msg) -> {
            results.add(what);
            messages.add(msg);
            if (print) {
                // When printing, a null message would throw here.
                System.out.println("[example] game <- " + what + (msg.isEmpty() ? "" : " \"" + msg + "\""));
            }
        });
    }

    /**
     * Writes static fields only, which is why the target object is null.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** initSDK as a game calls it, waiting for its result. */
    public Constants init(int orientation) {
        XDCore.getInstance().initSDK(game, APP, "appkey", "", orientation);
        return next();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, for at most thirty seconds. */
    public static void await(BooleanSupplier done) {
        // The deadline is 30000 ms of wall time. Idling once before the first check lets work
        // already posted satisfy the condition without any sleep.
        long end = System.currentTimeMillis() + 30000;
        idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being ignored.
                throw new AssertionError(e);
            }
            idle();
        }
        // This final check turns a timeout into a "timed out" failure.
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The index of the next unconsumed result. The results list keeps everything, so size checks
     * count consumed results too.
     */
    private int seen;

    /** The next result the SDK reports. */
    public Constants next() {
        await(() -> results.size() > seen);
        return results.get(seen++);
    }

    /** Launches, as Android would, the activity that the SDK started last, if it is of this type. */
    public static <T extends Activity> T launch(Class<T> type) {
        // This takes the start off the application's queue even when the assertion below fails.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no " + type.getSimpleName() + " started: " + intent,
                intent != null && type.getName().equals(intent.getComponent().getClassName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The account dialog shown last, and the player's typing and pressing in it. */
    public static XDView dialog() {
        return XDView.getInstance();
    }

    public static void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    /**
     * Idles after the click so that work posted by the click has run before the test goes on.
     */
    public static void press(int id) {
        dialog().findViewById(id).performClick();
        idle();
    }

    /** Opens the login chooser through Login, as the game does. */
    public XDStartView openChooser() {
        XDCore.getInstance().Login(game, 1);
        return launch(XDStartView.class);
    }
}
