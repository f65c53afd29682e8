/*
 * Robolectric tests that drive the XDCore singleton through a GameHost fixture, which holds the
 * game activity, a platform server and the result codes the SDK reported. Most tests call
 * host.init first, then start an SDK action and read its result codes in order with host.next.
 * They then check the token XDStoreToken keeps, the XDUser state and the views of the XDStartView
 * chooser. tearDown stops the host's server after every test.
 */
package com.xd.xdsdk;

import static com.xd.xdsdk.Constants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.xd.sdklib.R;
import com.xd.sdklib.helper.GuestId;
import com.xd.sdklib.helper.XDStartView;
import com.xd.sdklib.helper.XDStoreToken;
import com.xd.sdklib.helper.XDUser;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class XDCoreTest {
    /**
     * A new host for each test, made in setUp.
     */
    private GameHost host;

    @Before
    public void setUp() throws Exception {
        host = new GameHost();
    }

    @After
    public void tearDown() {
        // Runs after every test, including failed ones, so no server outlives its test.
        host.server.stop();
    }

    /**
     * Fetched on each use rather than kept in a field, so a test always reaches whatever
     * XDCore.getInstance returns at that moment.
     */
    private XDCore core() {
        return XDCore.getInstance();
    }

    /**
     * Reads the token kept for the game activity; after a logout the tests expect an empty string
     * here, not null.
     */
    private String storedToken() {
        return new XDStoreToken(host.game).getToken();
    }

    @Test
    public void initKeepsTheWeChatAppIdAndSucceedsOnce() {
        assertEquals(XD_ACTION_RET_INIT_SUCCESS, host.init(0));
        assertEquals("YOUR_WX_APP_ID", core().getWXAppId());
        // A second initSDK, with an empty string argument, must add no second success: once await
        // and idle have let pending work run, results still holds exactly one init code.
        core().initSDK(host.game, GameHost.APP, "appkey", "", 0);
        GameHost.await(() -> true);
        GameHost.idle();
        assertEquals(List.of(XD_ACTION_RET_INIT_SUCCESS), host.results);
    }

    @Test
    public void initFailsForAnAppOfAnotherPackageAndTheSdkThenRefuses() {
        // The app is registered with another package, so the init that follows reports failure.
        host.server.registerApp(GameHost.APP, "wx1", "com.other.game");
        assertEquals(XD_ACTION_RET_INIT_FAIL, host.init(1));
        // After a failed init, Login and logout report nothing and start no activity: results
        // keeps only the init code, and no activity was started.
        core().Login(host.game, 1);
        core().logout(host.game, 0);
        GameHost.idle();
        assertEquals(1, host.results.size());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void initSucceedsWhenTheServerIsDown() {
        // Init still reports success with the server already stopped.
        host.server.stop();
        assertEquals(XD_ACTION_RET_INIT_SUCCESS, host.init(0));
    }

    @Test
    public void loginOpensTheChooserWithEveryWayIn() {
        host.init(0);
        XDStartView chooser = host.openChooser();
        // Each of the four sign-in buttons must be in the chooser's view tree.
        for (int id : new int[] {R.id.youke, R.id.weixin, R.id.qq, R.id.xd}) {
            assertNotNull(chooser.findViewById(id));
        }
        // Closing the chooser reports a login cancel and finishes the chooser activity.
        chooser.findViewById(R.id.close).performClick();
        assertEquals(XD_ACTION_RET_LOGIN_CANCEL, host.next());
        assertTrue(chooser.isFinishing());

        // With XD_EMULATOR_NO_PAY set, a newly opened chooser drops the youke button but keeps the
        // xd one.
        core().setEmulatorPay(XDCore.EmulatorPayType.XD_EMULATOR_NO_PAY);
        chooser = host.openChooser();
        assertNull(chooser.findViewById(R.id.youke));
        assertNotNull(chooser.findViewById(R.id.xd));
    }

    @Test
    public void aStoredTokenLogsInAndALoggedInUserNeedsNoLogin() {
        host.init(0);
        // webSignIn makes a third-party user on the server and returns a jsios address; its
        // access_token query parameter is saved as the stored token.
        String token = Uri.parse(host.server.webSignIn("1", "alice")).getQueryParameter("access_token");
        new XDStoreToken(host.game).setToken(token);
        // With a stored token, Login succeeds without opening the chooser and sets the access
        // token, user id and XDUser name from the server's answer.
        core().Login(host.game, 1);
        assertEquals(XD_ACTION_RET_LOGIN_SUCCESS, host.next());
        assertEquals(token, core().getAccessToken());
        assertFalse(core().getUserId().isEmpty());
        assertEquals("alice", XDUser.getUserName());

        // A second Login while logged in reports LOGIN_NO_NEED instead of logging in again.
        core().Login(host.game, 1);
        assertEquals(XD_ACTION_RET_LOGIN_NO_NEED, host.next());
    }

    @Test
    public void aBadStoredTokenFailsTheLogin() {
        host.init(0);
        // The server knows no such token, so Login fails, and isLogined stays false even after
        // XDUser is given an empty JSON user.
        new XDStoreToken(host.game).setToken("expired");
        core().Login(host.game, 1);
        assertEquals(XD_ACTION_RET_LOGIN_FAIL, host.next());
        assertFalse(core().isLogined());
        XDUser.setUser(new JSONObject());
        assertFalse(core().isLogined());
    }

    @Test
    public void theGuestButtonMakesAGuestWhoComesBackTheSame() {
        host.init(0);
        // The youke button makes a guest whose user id equals the id GuestId keeps for this game
        // and app.
        host.openChooser().findViewById(R.id.youke).performClick();
        assertEquals(XD_ACTION_RET_LOGIN_SUCCESS, host.next());
        assertTrue(XDUser.getUser().isGuester());
        String guest = core().getUserId();
        assertEquals(guest, new GuestId(host.game, GameHost.APP).getGuestId());

        core().logout(host.game, 0);
        assertEquals(XD_ACTION_RET_LOGOUT_SUCCESS, host.next());
        // After logout, a guest login comes back with the same user id as before.
        core().loginWithGuester();
        assertEquals(XD_ACTION_RET_LOGIN_SUCCESS, host.next());
        assertEquals(guest, core().getUserId());
    }

    @Test
    public void logoutClearsTheTokenAndASwitchLogsInAnew() {
        host.init(0);
        core().loginWithGuester();
        host.next();
        // A guest login leaves a non-empty stored token, which logout empties.
        assertFalse(storedToken().isEmpty());
        core().logout(host.game, 0);
        assertEquals(XD_ACTION_RET_LOGOUT_SUCCESS, host.next());
        assertEquals("", storedToken());
        assertFalse(core().isLogined());

        core().loginWithGuester();
        host.next();
        // accountSwitch needs a chooser: picking youke in a newly launched XDStartView reports
        // ACCOUNTSWITCH_SUCCESS, leaves the user logged in, and isAcntSvch reads false afterwards.
        core().accountSwitch(host.game);
        GameHost.launch(XDStartView.class).findViewById(R.id.youke).performClick();
        assertEquals(XD_ACTION_RET_ACCOUNTSWITCH_SUCCESS, host.next());
        assertTrue(core().isLogined());
        assertFalse(XDCore.isAcntSvch());

        core().accountSwitch(host.game);
        // Closing the chooser during a switch reports ACCOUNTSWITCH_FAIL, and isAcntSvch still
        // reads false.
        GameHost.launch(XDStartView.class).findViewById(R.id.close).performClick();
        assertEquals(XD_ACTION_RET_ACCOUNTSWITCH_FAIL, host.next());
        assertFalse(XDCore.isAcntSvch());
    }

    @Test
    public void anAnswerSurvivesACollectionBeforeTheLooperDeliversIt() throws Exception {
        host.init(0);
        core().wxLogin("gc0");
        // The wait and the collection let a GC pass while the wxLogin answer is still pending; if
        // nothing holds its callback strongly, the success never arrives. System.gc is only a
        // request, so the test can pass without a collection having run.
        Thread.sleep(500);
        System.gc();
        assertEquals(XD_ACTION_RET_LOGIN_SUCCESS, host.next());
    }

    @Test
    public void exitReportsAndFinishesTheGame() {
        host.init(0);
        // exit reports EXIT_PAGE and finishes the game activity itself.
        core().exit(host.game);
        assertEquals(XD_ACTION_RET_EXIT_PAGE, host.next());
        assertTrue(host.game.isFinishing());
    }

    @Test
    public void startParamsComeFromTheLoginAnswer() throws Exception {
        host.init(0);
        core().loginWithGuester();
        host.next();
        // Example with the server's two servers "1" and "2": the first login answers with the
        // newest, "2", as newserver and records it as played. The next login answers lastserver
        // with sid "2", so type and sid are checked across the logout.
        JSONObject first = XDUser.getUser().getStartParams();
        assertEquals("jsandroid", first.getString("app"));
        assertEquals("newserver", first.getString("type"));
        String sid = first.getString("sid");

        core().logout(host.game, 0);
        host.next();
        core().loginWithGuester();
        host.next();
        JSONObject again = XDUser.getUser().getStartParams();
        assertEquals("lastserver", again.getString("type"));
        assertEquals(sid, again.getString("sid"));
        assertFalse(again.getString("servername").isEmpty());
    }
}
