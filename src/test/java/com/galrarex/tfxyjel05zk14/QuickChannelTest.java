/*
 * Tests the Quick channel under Robolectric in two enclosed suites. One suite uses a shadowed
 * AssetManager that rewrites the ydConfig MAIN line, so the app boots with Quick as its main
 * channel. The other uses the unchanged config and reaches Quick through the login screen's
 * third-party button. Each test starts the game through TestSupport and drives YdSdk calls. It
 * then checks the game's callback log lines, QuickSDK log output, saved preferences and the
 * requests BackendStub recorded. Both suites reset the Quick singleton and the recorded requests
 * before every test, and the main-channel suite clears its test switches afterwards, so no test
 * inherits another's state.
 */
package com.galrarex.tfxyjel05zk14;

import static com.galrarex.tfxyjel05zk14.TestSupport.gameLog;
import static com.galrarex.tfxyjel05zk14.TestSupport.latestToast;
import static com.galrarex.tfxyjel05zk14.TestSupport.settle;
import static com.galrarex.tfxyjel05zk14.TestSupport.startGame;
import static com.galrarex.tfxyjel05zk14.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.Process;
import android.view.View;

import com.bravitor.channel.Quick;
import com.bravitor.channel.QuickSplashActivity;
import com.bravitor.common.YdConfigUtil;
import com.bravitor.common.YdSdk;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.UserInfoUtils;
import com.bravitor.common.util.security.MD5Utils;
import com.bravitor.user.activity.LoginSDKActivity;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.runners.Enclosed;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.BackendStub;
import stubserver.PlatformEndpoints;

/**
 * The Quick channel: as MAIN in a Quick build of the app, and as the third-party login
 * (ydConfig LOGIN_CHANNEL) on the shipped app's YdUser login screen.
 */
@RunWith(Enclosed.class)
public class QuickChannelTest {
    /**
     * Backend host that the requests helper filters on; every /api/quick path is looked up under
     * it, while device activation and platform role logs are read from their own hosts.
     */
    private static final String HOST = "quick.gamecenter.example";

    /** A new process starts with a new Quick; the singleton outlives tests here, so it is reset. */
    static void freshQuick() throws Exception {
        // Builds a throwaway Quick through its private no-arg constructor and copies each instance
        // field from it onto the existing singleton. getInstance therefore keeps returning the
        // same object, but that object now holds constructor-time values. Static fields are left
        // untouched, so only per-instance state is reset.
        Constructor<Quick> constructor = Quick.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Quick fresh = constructor.newInstance();
        for (Field field : Quick.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                field.setAccessible(true);
                field.set(Quick.getInstance(), field.get(fresh));
            }
        }
        // Clearing here makes counts such as size() == 1 count only the current test's calls,
        // since BackendStub keeps requests across tests.
        BackendStub.REQUESTS.clear();
    }

    /**
     * Gives the requests recorded for HOST at the given path, in the order they arrived, so get(0)
     * is the first such call.
     */
    private static List<BackendStub.Request> requests(String path) {
        return BackendStub.requests(HOST, path);
    }

    /**
     * A Quick build: its ydConfig names com.bravitor.channel.Quick as MAIN (see {@link QuickBuild}),
     * so GameApplication hands the start to Quick and the game's calls reach the QuickSDK stand-in
     * and the backend stand-in.
     */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = AsMainChannel.QuickBuild.class)
    public static class AsMainChannel {
        /**
         * The shipped ydConfig keeps YdUser as MAIN. A Quick build ships the same file with MAIN
         * naming Quick; this serves exactly that file to the app, so everything from
         * GameApplication on runs as it would in such a build. Every other asset is served as is.
         */
        @Implements(AssetManager.class)
        public static class QuickBuild extends ShadowArscAssetManager14 {
            /**
             * The AssetManager this shadow is attached to; it is needed to reach the unshadowed
             * open.
             */
            @RealObject
            AssetManager realAssets;

            @Implementation
            public InputStream open(String fileName, int accessMode) throws Exception {
                // The @Direct reflector runs the real AssetManager.open and bypasses this shadow;
                // calling realAssets.open directly would re-enter this method without end.
                InputStream in = reflector(AssetsReflector.class, realAssets).open(fileName, accessMode);
                if (!"ydConfig".equals(fileName)) {
                    return in;
                }
                // With (?m), ^ and $ match at line boundaries, so only the first whole line
                // starting with MAIN= is replaced; a line like MAIN=some.Class becomes
                // MAIN=com.bravitor.channel.Quick. All other keys are kept, and a config without a
                // MAIN line passes through unchanged.
                String config = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                        .replaceFirst("(?m)^MAIN=.*$", "MAIN=com.bravitor.channel.Quick");
                // Encodes back to UTF-8, matching the decode above, so any non-ASCII values in the
                // config survive the rewrite.
                return new ByteArrayInputStream(config.getBytes(StandardCharsets.UTF_8));
            }
        }

        /**
         * Reflector interface that lets the shadow call AssetManager's original open method.
         */
        @ForType(AssetManager.class)
        interface AssetsReflector {
            @Direct
            InputStream open(String fileName, int accessMode);
        }

        @Before
        public void freshProcess() throws Exception {
            // Runs before each test so every test starts with a just-constructed Quick and no
            // recorded requests.
            freshQuick();
        }

        @After
        public void channelDefaults() throws Exception {
            // The game's own login may still be under way; it ends here, not in the next test.
            TestSupport.finishRequests();
            Payment.setPaidForTest(false);
            User.setCancelledForTest(false);
            Sdk.setInitFailedForTest(false);
            PlatformEndpoints.reset();
            QuickSDK.setShowExitDialogForTest(false);
        }

        /**
         * Returns the first QuickSDK-tagged message starting with prefix, or null. Because logs
         * pile up until ShadowLog.clear, tests clear the log before a second report; otherwise
         * this would return the earlier line.
         */
        private static String quickSdkLog(String prefix) {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QuickSDK")) {
                if (item.msg.startsWith(prefix)) {
                    return item.msg;
                }
            }
            return null;
        }

        /** Waits for the game's login (it logs in on its init result) and the saved account; gives the result. */
        private static JSONObject loginResult() throws Exception {
            // Waits for the game's login line and requires the 1 result code, the same code the
            // successful init line carries. It then parses the JSON that follows the prefix.
            waitFor("login result", () -> gameLog("onLoginResult") != null);
            String log = gameLog("onLoginResult");
            assertTrue(log, log.startsWith("onLoginResult 1 "));
            JSONObject result = new JSONObject(log.substring("onLoginResult 1 ".length()));
            // The game hears of the login before Quick saves the account, on the same request thread.
            waitFor("account saved", () -> SharedPreferencesUtil.getStringValue("account_password", "")
                    .contains(result.optString("token")) && !PackageUtils.getYdAccountUid().isEmpty());
            // Returns only once the token is in account_password and the uid is saved, so callers
            // can read saved state without racing the request thread.
            return result;
        }

        private static String role(String type, String extra) {
            // Builds a role report in zone 7 for role r77 with level 12. The extra text is spliced
            // before the closing brace and must start with a comma, e.g.
            // ",\"rolecreatetime\":1700000000".
            return "{\"type\":\"" + type + "\",\"zoneid\":7,\"zonename\":\"七区 风云\","
                    + "\"roleid\":\"r77\",\"rolename\":\"云 中君\",\"rolelevel\":12,\"vip\":3,"
                    + "\"partyname\":\"青帮\",\"partyid\":\"p9\",\"balancenum\":88,\"gender\":\"女\","
                    + "\"power\":4500,\"professionid\":\"5\",\"profession\":\"剑客\"" + extra + "}";
        }

        @Test
        public void splashHandsOffToTheGameActivityAndFinishes() throws Exception {
            // setup runs create, start and resume; settle then lets the splash's queued hand-off
            // run.
            ActivityController<QuickSplashActivity> splash =
                    Robolectric.buildActivity(QuickSplashActivity.class).setup();
            settle();

            // The intent the splash started must target the activity named by GAME_MAIN_ACTIVITY
            // in the rewritten config.
            Intent next = TestSupport.nextStarted();
            assertNotNull(next);
            assertEquals(YdConfigUtil.getStringValueInConfig("GAME_MAIN_ACTIVITY"),
                    next.getComponent().getClassName());
            assertTrue(splash.get().isFinishing());
        }

        @Test
        public void initActivatesTheDeviceInitsQuickSdkAndReportsSuccess() throws Exception {
            // Starts the game; its init goes through Quick because the rewritten config names
            // Quick as MAIN.
            startGame();

            assertEquals("onInitResult 1 init success", gameLog("onInitResult"));
            assertEquals("init product " + YdConfigUtil.getStringValueInConfig("ProductCode"),
                    quickSdkLog("init product"));
            waitFor("device activation",
                    () -> SharedPreferencesUtil.getBooleanValue("is_device_active", false));
            // Device activation is sent to its own host rather than HOST, so BackendStub.requests
            // is queried directly. The test requires its appID to be 1001.
            assertEquals("1001", BackendStub.requests("user.sdk-vendor.example", "/usr/deviceActive.do").get(0).param("appID"));
            // The application hook was joined at the start.
            assertNotNull(quickSdkLog("application created"));
        }

        @Test
        public void aFailedChannelInitReachesTheGameAsAFailureAndNoLoginFollows() throws Exception {
            // Set before startGame so the very first channel init fails.
            Sdk.setInitFailedForTest(true);
            startGame();
            // Lets queued work finish, so the null login line below shows no login was attempted
            // rather than one that had not run yet.
            settle();

            assertEquals("onInitResult 0 channel init failed", gameLog("onInitResult"));
            assertNull(gameLog("onLoginResult"));
        }

        @Test
        public void theGamesLoginOnItsInitResultVerifiesReportsAndGivesTheGameItsAccount() throws Exception {
            ActivityController<GameActivity> game = startGame();
            JSONObject result = loginResult();
            // Checks that the login did not end in Quick's not-initialised toast, i.e. it ran
            // after init completed.
            assertNotEquals("quick: 初始化未完成", latestToast());

            // The channel uid is read from the quicksdk_user preferences written on the QuickSDK
            // side, and it must reach both the verify and the login report requests.
            String channelUid =
                    game.get().getSharedPreferences("quicksdk_user", 0).getString("uid", null);
            BackendStub.Request verify = requests("/api/quick/verify").get(0);
            assertEquals(channelUid, verify.param("userId"));
            assertEquals(YdConfigUtil.getStringValueInConfig("ProductCode"), verify.param("productCode"));
            assertEquals(channelUid, requests("/api/quick/login/report").get(0).param("openUserId"));

            String uid = result.getString("uid");
            // The key is the uid with a qk prefix; for example, uid 123456 gives key qk123456.
            assertEquals("qk" + uid, result.getString("key"));
            assertEquals(channelUid, result.getString("openId"));
            assertFalse(result.getString("token").isEmpty());
            assertEquals(YdConfigUtil.getStringValueInConfig("CHANNEL"), result.getString("channelId"));

            JSONObject saved = new JSONObject(SharedPreferencesUtil.getStringValue("cur_account", "{}"));
            assertEquals(uid, saved.getString("uid"));
            assertEquals("qk" + uid, saved.getString("userName"));
            assertEquals(result.getString("token"), saved.getString("token"));
            // The saved passwd is the MD5 of the uid's last six characters; uid 10023456789 gives
            // md5("456789"). A uid shorter than six characters would make substring throw.
            assertEquals(MD5Utils.md5(uid.substring(uid.length() - 6)), saved.getString("passwd"));
            assertEquals("quickRegist", saved.getString("caller"));
            assertTrue(new JSONObject(SharedPreferencesUtil.getStringValue("account_password", "{}")).has(uid));
            // The account list is also kept in the file an emptied install restores it from.
            waitFor("the account in the account file", () -> UserInfoUtils.readTxtFile(game.get(), "y_uid")
                    .contains(result.optString("token")));
        }

        @Test
        public void loggingInAgainUpdatesTheSavedAccount() throws Exception {
            ActivityController<GameActivity> game = startGame();
            JSONObject first = loginResult();
            // Clearing the log makes the second loginResult wait for the new onLoginResult line
            // instead of returning the first one again.
            ShadowLog.clear();
            YdSdk.getInstance().login(game.get());
            JSONObject second = loginResult();

            assertEquals(first.getString("uid"), second.getString("uid"));
            JSONObject accounts =
                    new JSONObject(SharedPreferencesUtil.getStringValue("account_password", "{}"));
            // A single entry means a repeat login for the same uid replaces that entry in the map
            // rather than adding another.
            assertEquals(1, accounts.length());
            assertEquals(second.getString("token"),
                    accounts.getJSONObject(second.getString("uid")).getString("token"));
            assertEquals(second.getString("token"),
                    new JSONObject(SharedPreferencesUtil.getStringValue("cur_account", "{}")).getString("token"));
        }

        @Test
        public void payBeforeLoginAsksToLogIn() throws Exception {
            // With the channel login cancelled, the automatic login after init ends without an
            // account, so the pay call finds no one logged in.
            User.setCancelledForTest(true);
            ActivityController<GameActivity> game = startGame();
            YdSdk.getInstance().pay(game.get(), "1001", "4f2c9a7e1b8d4e3f", "cp-1", "60元宝", "u1", "gem60",
                    600, "r", "");
            settle();

            assertEquals("请先登陆", latestToast());
            // The refused pay must neither create a backend order nor reach QuickSDK's pay.
            assertTrue(requests("/api/quick/order").isEmpty());
            assertNull(quickSdkLog("pay "));
        }

        @Test
        public void payAfterLoginOrdersThenPaysThroughQuickInYuanWithTheRoleAndStaysUnpaid() throws Exception {
            ActivityController<GameActivity> game = startGame();
            JSONObject account = loginResult();
            // The enterServer report before paying supplies the zone and role that the order and
            // the Quick pay carry; zoneId 7 comes from role().
            YdSdk.getInstance().report(game.get(), role("enterServer", ""));
            YdSdk.getInstance().pay(game.get(), "1001", "4f2c9a7e1b8d4e3f", "cp-2", "60元宝", "u1", "gem60",
                    600, "rp", "");
            // The Quick pay answer arrives asynchronously and is logged under the YD tag, so the
            // test waits for it before reading anything.
            waitFor("quick pay answer", () -> ShadowLog.getLogsForTag("YD").stream()
                    .anyMatch(item -> item.msg.startsWith("quick: pay ")));

            JSONObject order = new JSONObject(requests("/api/quick/order").get(0).param("json"));
            assertEquals("cp-2", order.getString("orderNo"));
            // The backend order keeps the game's amount of 600, while QuickSDK is paid 6.0; that
            // is 600 divided by 100, with a goods count of 1.
            assertEquals("600", order.getString("amount"));
            assertEquals(account.getString("uid"), order.getString("uid"));
            assertEquals(7, order.getInt("zoneId"));
            String pay = quickSdkLog("pay ");
            assertTrue(pay, pay.contains("amount=6.0") && pay.contains("goods=1/60元宝")
                    && pay.contains("extras=rp"));
            assertTrue(pay, pay.contains("server=7/七区 风云") && pay.contains("role=r77/云 中君"));
            // Takes the text between "cpOrder=" (8 characters) and the first comma, so it relies
            // on cpOrder appearing before any comma in the pay line. This order number comes from
            // Quick's side and must start with QK, unlike the game's cp-2.
            String cpOrder = pay.substring(pay.indexOf("cpOrder=") + 8, pay.indexOf(','));
            assertTrue(cpOrder.startsWith("QK"));
            // With Payment's paid switch off, Quick answers with code -1, and the order must be
            // logged as a failed payment.
            String unpaid = "quick: pay fail(" + cpOrder + " - -1 - payment unavailable)";
            assertTrue(ShadowLog.getLogsForTag("YD").stream().anyMatch(item -> item.msg.equals(unpaid)));
        }

        @Test
        public void withSwitch2PayAfterTheLoginGoesThroughTheCheckout() throws Exception {
            // sdkFlag 2 for app 1001 sends pay to the checkout after login, so no Quick order is
            // created.
            PlatformEndpoints.app("1001").sdkFlag = 2;
            ActivityController<GameActivity> game = startGame();
            JSONObject account = loginResult();
            YdSdk.getInstance().pay(game.get(), "1001", "4f2c9a7e1b8d4e3f", "cp-3", "60元宝",
                    account.getString("uid"), "gem60", 600, "", "");

            assertNotNull(PayTest.checkoutStarted());
            assertTrue(requests("/api/quick/order").isEmpty());
        }

        @Test
        public void reportGivesTheRoleToTheChannelAndTheServer() throws Exception {
            ActivityController<GameActivity> game = startGame();
            JSONObject account = loginResult();
            YdSdk.getInstance().report(game.get(), role("enterServer", ""));
            waitFor("role request", () -> !requests("/api/quick/role").isEmpty());

            // The channel receives the zone, role and level from role() as a GameRoleInfo.
            String channelRole = quickSdkLog("role");
            assertTrue(channelRole,
                    channelRole.startsWith("role: GameRoleInfo{server=7/七区 风云, role=r77/云 中君, level=12"));
            BackendStub.Request request = requests("/api/quick/role").get(0);
            // enterServer maps to actionType 0, and the gender text from role() is sent to the
            // server as 2.
            assertEquals("0", request.param("actionType"));
            assertEquals(account.getString("uid"), request.param("uid"));
            assertEquals("七区 风云", request.param("zoneName"));
            assertEquals("2", request.param("gender"));
        }

        @Test
        public void reportTypesMapToChannelAndServerActionsAndAnUnknownOneDoesNothing() throws Exception {
            ActivityController<GameActivity> game = startGame();
            loginResult();
            ShadowLog.clear();

            // createRole maps to actionType 1 and adds a createRoleTimestamp; Quick logs it as a
            // created role with a non-null creation time.
            YdSdk.getInstance().report(game.get(), role("createRole", ""));
            waitFor("create role request", () -> requests("/api/quick/role").size() == 1);
            String created = quickSdkLog("role");
            assertTrue(created, created.startsWith("role created: ") && !created.contains("created=null"));
            assertEquals("1", requests("/api/quick/role").get(0).param("actionType"));
            assertNotNull(requests("/api/quick/role").get(0).param("createRoleTimestamp"));

            ShadowLog.clear();
            // Type 3 maps to a level-up with actionType 2; the given rolecreatetime is passed
            // through to the channel.
            YdSdk.getInstance().report(game.get(), role("3", ",\"rolecreatetime\":1700000000"));
            waitFor("level up request", () -> requests("/api/quick/role").size() == 2);
            String levelUp = quickSdkLog("role");
            assertTrue(levelUp, levelUp.startsWith("role: ") && levelUp.contains("created=1700000000"));
            assertEquals("2", requests("/api/quick/role").get(1).param("actionType"));

            ShadowLog.clear();
            YdSdk.getInstance().report(game.get(), role("logout", ""));
            // Nothing is expected from a logout report, so settle is used in place of waitFor. The
            // counts then prove no role request or QuickSDK role call happened.
            settle();
            assertNull(quickSdkLog("role"));
            assertEquals(2, requests("/api/quick/role").size());
        }

        @Test
        public void exitAsksWithTheGamesDialogAndClosesTheGameOnlyWhenConfirmed() throws Exception {
            ActivityController<GameActivity> game = startGame();

            // Back press shows the game's own exit dialog. The negative button must keep the
            // activity and process alive, and the positive button must finish the activity and
            // kill the process.
            game.get().onBackPressed();
            AlertDialog stay = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("是否退出游戏", shadowOf(stay).getTitle().toString());
            stay.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            settle();
            assertFalse(game.get().isFinishing());
            assertFalse(ShadowProcess.wasKilled(Process.myPid()));

            game.get().onBackPressed();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            assertTrue(game.get().isFinishing());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        }

        @Test
        public void exitUsesTheChannelsOwnDialogWhenTheChannelHasOne() throws Exception {
            // With the channel's dialog switched on, the exit prompt is Quick's, identified by its
            // message rather than a title.
            QuickSDK.setShowExitDialogForTest(true);
            ActivityController<GameActivity> game = startGame();

            game.get().onBackPressed();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("确定退出游戏?", shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
            assertTrue(game.get().isFinishing());
            assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        }

        @Test
        public void logoutTellsTheGameItLoggedOutAndSwitchesAccount() throws Exception {
            ActivityController<GameActivity> game = startGame();
            loginResult();
            // Set to true first, so the assertFalse below proves logout cleared it. The default of
            // true in the reads means a missing key would also fail.
            SharedPreferencesUtil.setBooleanValue("auto_login", true);

            YdSdk.getInstance().loginOut(game.get());
            // The switch-account line comes after the logout line, so once it appears onLogout
            // must already be logged.
            waitFor("logout", () -> gameLog("onSwitchAccount") != null);
            assertNotNull(gameLog("onLogout"));
            assertFalse(SharedPreferencesUtil.getBooleanValue("auto_login", true));
            assertFalse(SharedPreferencesUtil.getBooleanValue("login_status", true));
        }
    }

    /** The shipped app: YdUser is MAIN, and LOGIN_CHANNEL puts Quick's button on its login screen. */
    @RunWith(RobolectricTestRunner.class)
    public static class OnTheYdUserLoginScreen {
        @Before
        public void freshProcess() throws Exception {
            // Same per-test reset as the main-channel suite; no config rewrite applies here, so
            // YdUser stays MAIN.
            freshQuick();
        }

        /** The game starts and the player logs in with the login screen's third-party (Quick) button. */
        private static ActivityController<GameActivity> thirdPartyLogin() throws Exception {
            // The game's init opens the login screen, whose third-party button becomes visible
            // only once the channel is ready. settle flushes queued work before the click.
            ActivityController<GameActivity> game = startGame();
            LoginSDKActivity login = TestSupport.loginScreen().get();
            View third = login.findViewById(R.id.yd_third_btn);
            waitFor("third-party button", () -> third.getVisibility() == View.VISIBLE);
            settle();
            third.performClick();

            // A saved uid marks the end of the Quick login, after which the login screen must be
            // finishing.
            waitFor("account saved", () -> !PackageUtils.getYdAccountUid().isEmpty());
            assertTrue(login.isFinishing());
            return game;
        }

        @Test
        public void thirdPartyButtonLogsInThroughQuickTellsTheGameAndLeavesItsAccountForPayAndReport() throws Exception {
            ActivityController<GameActivity> game = thirdPartyLogin();
            // Exactly one verify request proves the button led to a single Quick login.
            assertEquals(1, requests("/api/quick/verify").size());
            JSONObject saved = new JSONObject(SharedPreferencesUtil.getStringValue("cur_account", "{}"));
            assertEquals("quickRegist", saved.getString("caller"));
            assertEquals(requests("/api/quick/login/report").get(0).param("openUserId"),
                    requests("/api/quick/verify").get(0).param("userId"));
            JSONObject result = new JSONObject(gameLog("onLoginResult 1").substring("onLoginResult 1 ".length()));
            assertEquals(requests("/api/quick/verify").get(0).param("userId"), result.getString("openId"));

            String uid = result.getString("uid");
            // Pay with the saved uid goes to the checkout, not a Quick order, because YdUser stays
            // MAIN.
            YdSdk.getInstance().pay(game.get(), "1001", "4f2c9a7e1b8d4e3f", "cp-4", "60元宝", uid, "gem60",
                    600, "", "");
            assertNotNull(PayTest.checkoutStarted());
            YdSdk.getInstance().report(game.get(), AsMainChannel.role("enterServer", ""));
            // The role report goes to the platform host's device role log, with the logged-in uid
            // as openId.
            waitFor("role report", () -> !BackendStub.requests(PlatformEndpoints.PLATFORM, "/api/v3/device/log/role").isEmpty());
            assertEquals(uid, BackendStub.requests(PlatformEndpoints.PLATFORM, "/api/v3/device/log/role").get(0).param("openId"));
        }

        @Test
        public void theNextStartLogsInTheChannelAccountByItself() throws Exception {
            thirdPartyLogin();
            String uid = new JSONObject(SharedPreferencesUtil.getStringValue("cur_account", "{}")).getString("uid");

            ShadowLog.clear();
            // Simulates the next start with a new GameActivity; after init, the login screen is
            // started from the intent the game launched.
            Robolectric.buildActivity(GameActivity.class).setup();
            waitFor("init", () -> gameLog("onInitResult") != null);
            TestSupport.start(LoginSDKActivity.class, TestSupport.nextStarted());
            waitFor("auto login", () -> gameLog("onLoginResult") != null);
            // The auto login must give the same uid. Requests are not cleared between the two
            // starts, so a verify count still at 1 shows no second Quick verification.
            assertEquals(uid, new JSONObject(gameLog("onLoginResult 1").substring("onLoginResult 1 ".length())).getString("uid"));
            assertEquals(1, requests("/api/quick/verify").size());
        }
    }
}
