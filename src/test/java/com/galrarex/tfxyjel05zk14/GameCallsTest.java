/*
 * Drives the running GameActivity through the SDK calls the game makes and through the update
 * check run at start. BackendStub answers and records network requests, and ReportEndpoints
 * decides what the version endpoint reports. Work runs off the main thread, so each test polls
 * with waitFor for dialogs, files or recorded requests, and calls settle before asserting that
 * something did not happen. Requests are tied to the logged-in account through the uid in the last
 * successful login log line. FileProvider's cached roots are cleared before each test and
 * ReportEndpoints is reset after it, so no state carries over.
 */
package com.galrarex.tfxyjel05zk14;

import static com.galrarex.tfxyjel05zk14.TestSupport.settle;
import static com.galrarex.tfxyjel05zk14.TestSupport.startGame;
import static com.galrarex.tfxyjel05zk14.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.bravitor.common.YdSdk;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.YdUser;
import com.bravitor.user.ui.BoxDialog;
import com.bravitor.user.ui.DownloadDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import stubserver.BackendStub;
import stubserver.PlatformEndpoints;
import stubserver.ReportEndpoints;

/**
 * The game's own calls into the SDK (report, logout, exit, channel info, bind game user id) and
 * the update check the SDK runs at init, from the running game activity.
 */
@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    /**
     * Host and paths looked up in BackendStub's recorded requests; sent matches on path only, so
     * the host counts only where requests(host, path) is called.
     */
    private static final String PLATFORM = "sdk.platform.example";
    private static final String VERSION = "/api/v3/app/version";
    private static final String ROLE = "/api/v3/device/log/role";
    private static final String LOGOUT = "/api/v3/device/log/logout";
    private static final String BIND = "/usr/bindGame.do";
    /** The channel the platform gives the game's devices at init. */
    private static final String CHANNEL = PlatformEndpoints.app("1001").mediaChannel;

    @Before
    public void freshProviderRoots() throws Exception {
        // FileProvider keeps its roots for the process; each test here has new storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is static, so get(null) reads it without an instance; clearing it makes the next
        // FileProvider lookup build roots for the current folders.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void noUpdate() {
        // Values a test sets, such as latestVersion and updateSwitch, must not reach the next
        // test; noNewVersionDeletesOldApks relies on the reset state offering no newer version.
        ReportEndpoints.reset();
    }

    // ------------------------------------------------------------------ update check at init

    @Test
    public void newVersionIsDownloadedWithProgressAndOfferedForInstall() throws Exception {
        ReportEndpoints.latestVersion = 271;
        startGame();
        // null accepts any showing DownloadDialog, since this test has no earlier one.
        DownloadDialog dialog = updateDialog(null);
        assertEquals("发现新版本，现在更新?", text(dialog, R.id.yd_download_dialog_atitle));
        assertEquals("version 271 for channel " + CHANNEL, text(dialog, R.id.yd_download_dialog_message));
        // In the optional layout the single confirm button stays hidden; the forced layout in the
        // next test shows the opposite.
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.yd_download_dialog_yes).getVisibility());
        // The watcher is attached before the click so every progress label, including the 100%
        // one, is recorded; a label set off the main thread gets a suffix and would fail the
        // contains check below.
        List<String> labels = watch(dialog.findViewById(R.id.yd_downloading));

        dialog.findViewById(R.id.yd_download_dialog_ok).performClick();
        // The download runs in the background; the label switching to the install text marks
        // completion.
        waitFor("download", () -> "安装新版本".equals(text(dialog, R.id.yd_downloading)));
        assertEquals("下载完成", text(dialog, R.id.yd_download_dialog_atitle));
        assertTrue(labels.toString(), labels.contains("正在下载:100%，请勿退出"));
        // Downloaded files are named game-<version>.apk inside the app's external download folder.
        File apk = new File(downloads(), "game-271.apk");
        assertTrue(Files.readString(apk.toPath()).startsWith("stand-in APK, version 271"));
        // assertInstallOffered consumes started intents up to the first ACTION_VIEW, so the check
        // after the click below needs a new install intent.
        assertInstallOffered("game-271.apk");

        // Clicking the label after completion asks for the install again without downloading
        // again.
        dialog.findViewById(R.id.yd_downloading).performClick();
        assertInstallOffered("game-271.apk");
    }

    @Test
    public void forcedUpdateIsOfferedEveryStartOthersOnceADay() throws Exception {
        ReportEndpoints.latestVersion = 271;
        startGame();
        DownloadDialog first = updateDialog(null);
        // After closing, a restart on the same day must not offer the optional update again.
        first.findViewById(R.id.yd_download_dialog_close).performClick();
        assertFalse(first.isShowing());

        // startAndCheck waits until the version request is answered and settles, so the missing
        // dialog is not just a timing gap.
        startAndCheck();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // updateSwitch 1 forces the offer, which must appear even though the optional one was
        // closed today.
        ReportEndpoints.updateSwitch = 1;
        startAndCheck();
        // Passing first requires a newly built dialog, not the closed one.
        DownloadDialog forced = updateDialog(first);
        // The forced layout shows only the single confirm button and hides the two-button row that
        // holds the close option.
        assertEquals(View.VISIBLE, forced.findViewById(R.id.yd_download_dialog_yes).getVisibility());
        assertEquals(View.INVISIBLE, forced.findViewById(R.id.yd_twobutton_layout).getVisibility());
        forced.dismiss();

        // the next day the optional update is offered again
        ReportEndpoints.updateSwitch = 0;
        // Decrementing the stored year makes the saved date earlier than today, so the once-a-day
        // rule lets the optional offer through again.
        SharedPreferencesUtil.setIntValue("year", SharedPreferencesUtil.getIntValue("year") - 1);
        startAndCheck();
        updateDialog(forced);
    }

    @Test
    public void apkAlreadyDownloadedIsOfferedAtOnce() throws Exception {
        // The APK is written before start so the SDK finds it already present for version 271.
        File apk = new File(downloads(), "game-271.apk");
        Files.writeString(apk.toPath(), "downloaded before");
        ReportEndpoints.latestVersion = 271;
        ReportEndpoints.updateSwitch = 1;
        startGame();
        DownloadDialog dialog = updateDialog(null);

        // The yes button is the forced layout's only action.
        dialog.findViewById(R.id.yd_download_dialog_yes).performClick();
        // With the file present no download runs; the label goes straight to the immediate-update
        // text.
        waitFor("offer", () -> "立即更新".equals(text(dialog, R.id.yd_downloading)));
        assertInstallOffered("game-271.apk");
        // Unchanged content shows the existing file was offered, not downloaded again.
        assertEquals("downloaded before", Files.readString(apk.toPath()));
    }

    @Test
    public void failedDownloadOffersRetry() throws Exception {
        ReportEndpoints.latestVersion = 271;
        // Only the next download request is cut; the retry below goes through.
        BackendStub.cutNext(PLATFORM, "/download/game-271.apk");
        startGame();
        DownloadDialog dialog = updateDialog(null);

        dialog.findViewById(R.id.yd_download_dialog_ok).performClick();
        waitFor("failure", () -> "点击重试".equals(text(dialog, R.id.yd_downloading)));
        assertEquals("下载失败，请检查网络", text(dialog, R.id.yd_download_dialog_atitle));
        // A failed download leaves no file behind.
        assertFalse(new File(downloads(), "game-271.apk").exists());

        dialog.findViewById(R.id.yd_downloading).performClick();
        waitFor("retry", () -> "安装新版本".equals(text(dialog, R.id.yd_downloading)));
        assertTrue(new File(downloads(), "game-271.apk").exists());
        assertInstallOffered("game-271.apk");
    }

    @Test
    public void downloadTheServerRefusesOffersRetry() throws Exception {
        ReportEndpoints.latestVersion = 271;
        // A 404 answer gets the same retry label and failure title as a cut connection.
        BackendStub.failNext(PLATFORM, "/download/game-271.apk", 404);
        startGame();
        DownloadDialog dialog = updateDialog(null);

        dialog.findViewById(R.id.yd_download_dialog_ok).performClick();
        waitFor("failure", () -> "点击重试".equals(text(dialog, R.id.yd_downloading)));
        assertEquals("下载失败，请检查网络", text(dialog, R.id.yd_download_dialog_atitle));
    }

    @Test
    public void noNewVersionDeletesOldApks() throws Exception {
        // Only old APKs are to go: game-260.apk is removed while notes.txt in the same folder
        // stays.
        File old = new File(downloads(), "game-260.apk");
        File other = new File(downloads(), "notes.txt");
        Files.writeString(old.toPath(), "old");
        Files.writeString(other.toPath(), "kept");
        startGame();
        waitFor("old apk deleted", () -> !old.exists());
        assertTrue(other.exists());
        // No update dialog either, since the reset endpoint offers no newer version.
        assertFalse(ShadowDialog.getLatestDialog() instanceof DownloadDialog);
    }

    // ------------------------------------------------------------------ channel info

    @Test
    public void channelInfoIsTheManifestsElseTheChannelId() throws Exception {
        // By default getChannelInfo returns the channel the platform gave at init.
        GameActivity game = startAndCheck();
        assertEquals(CHANNEL, YdSdk.getInstance().getChannelInfo(game));

        // A yd_channelId entry in the application meta-data, set through the shadow package
        // manager, takes precedence over the platform's channel.
        Bundle meta = new Bundle();
        meta.putString("yd_channelId", "m9");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(game.getPackageName()).applicationInfo.metaData = meta;
        assertEquals("m9", YdSdk.getInstance().getChannelInfo(game));
    }

    // ------------------------------------------------------------------ role report

    @Test
    public void createRoleReportIsSavedAndSentSigned() throws Exception {
        GameActivity game = TestSupport.startGameAndLogin().get();
        String uid = loginUid();
        // createRole is sent as actionType 1, this gender as 2, and, with no creation time passed,
        // the time of the report.
        String data = role("createRole", "女", null);
        // Taken before the call, so the sent creation time must be at or after it.
        long before = System.currentTimeMillis();
        YdSdk.getInstance().report(game, data);

        // The raw role JSON is kept in role_info as passed.
        assertEquals(data, SharedPreferencesUtil.getStringValue("role_info"));
        BackendStub.Request sent = sentFor(ROLE, uid, 1);
        assertEquals("1", sent.params.get("actionType"));
        assertEquals("2", sent.params.get("gender"));
        assertTrue(Long.parseLong(sent.params.get("createRoleTimestamp")) >= before);
        assertEquals(uid, sent.params.get("openId"));
        assertEquals("一区 & 二区", sent.params.get("zoneName"));
        assertEquals("青云子", sent.params.get("roleName"));
        assertEquals(CHANNEL, sent.params.get("channelId"));
        // ReportEndpoints.signed decides whether the request carries a valid signature.
        assertTrue(ReportEndpoints.signed(sent));
    }

    @Test
    public void reportTypesGendersAndCreationTime() throws Exception {
        GameActivity game = TestSupport.startGameAndLogin().get();
        String uid = loginUid();
        // enterServer maps to actionType 0 and gender 1; with no creation time given, none is
        // sent.
        YdSdk.getInstance().report(game, role("enterServer", "男", null));
        BackendStub.Request enter = sentFor(ROLE, uid, 1);
        assertEquals("0", enter.params.get("actionType"));
        assertEquals("1", enter.params.get("gender"));
        assertFalse(enter.params.containsKey("createRoleTimestamp"));

        // levelUp maps to actionType 2 and this gender to 0; a given creation time is passed
        // through unchanged.
        YdSdk.getInstance().report(game, role("levelUp", "保密", 1700000000000L));
        BackendStub.Request level = sentFor(ROLE, uid, 2);
        assertEquals("2", level.params.get("actionType"));
        assertEquals("0", level.params.get("gender"));
        assertEquals("1700000000000", level.params.get("createRoleTimestamp"));

        // The numeric type "2" maps to actionType 1, the same as createRole.
        YdSdk.getInstance().report(game, role("2", "女", 1700000000000L));
        assertEquals("1", sentFor(ROLE, uid, 3).params.get("actionType"));

        // An unknown type is saved but not sent: after settle the count must still be 3.
        String unknown = role("payRole", "男", null);
        YdSdk.getInstance().report(game, unknown);
        assertEquals(unknown, SharedPreferencesUtil.getStringValue("role_info"));
        settle();
        assertEquals(3, sent(ROLE, uid).size());
    }

    // ------------------------------------------------------------------ logout

    @Test
    public void loginOutSendsTheTokenRemovesTheBallAndTellsTheGame() throws Exception {
        GameActivity game = TestSupport.startGameAndLogin().get();
        String uid = loginUid();
        // The token comes from the stored current account so the logout request can be compared
        // with it.
        String token = new JSONObject(SharedPreferencesUtil.getStringValue("cur_account")).getString("token");
        // The ball must be seen first, or its absence after logout would prove nothing.
        waitFor("float ball", () -> floatBallShown(game));

        YdSdk.getInstance().loginOut(game);
        settle();
        assertFalse(floatBallShown(game));
        assertFalse(SharedPreferencesUtil.getBooleanValue("login_status"));
        // gameLog finds the game's log line for its logout callback.
        assertNotNull(TestSupport.gameLog("onLogout"));
        BackendStub.Request sent = sentFor(LOGOUT, uid, 1);
        assertEquals(token, sent.params.get("token"));
        assertTrue(ReportEndpoints.signed(sent));
    }

    @Test
    public void exitConfirmedAfterLoginSendsTheLogoutEvent() throws Exception {
        GameActivity game = TestSupport.startGameAndLogin().get();
        String uid = loginUid();
        // Back press opens the exit dialog; confirming it after login sends a signed logout event
        // for this uid.
        game.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.yd_box_dialog_yes).performClick();
        assertTrue(game.isFinishing());
        assertTrue(ReportEndpoints.signed(sentFor(LOGOUT, uid, 1)));
    }

    // ------------------------------------------------------------------ bind game user id

    @Test
    public void bindGameUserIdBeforeLoginIsRefused() throws Exception {
        startGame();
        // Counted first so requests made during start-up do not count.
        int before = BackendStub.requests("user.gamecenter.example", BIND).size();
        // Refused with false when no one is logged in; settle gives a background request time to
        // appear, and none may.
        assertFalse(YdUser.getInstance().bindGameUserId("g-1"));
        settle();
        assertEquals(before, BackendStub.requests("user.gamecenter.example", BIND).size());
    }

    @Test
    public void bindGameUserIdAfterLoginIsSent() throws Exception {
        TestSupport.startGameAndLogin();
        String uid = loginUid();
        // sentFor matches this request by the uid inside its json parameter.
        assertTrue(YdUser.getInstance().bindGameUserId("g-1"));
        JSONObject json = new JSONObject(sentFor(BIND, uid, 1).param("json"));
        assertEquals("g-1", json.getString("gameUid"));
        assertEquals(new JSONObject(SharedPreferencesUtil.getStringValue("cur_account")).getString("userName"),
                json.getString("userName"));
        settle();
        // After a successful bind nothing is left pending in bind_game_info.
        assertEquals("", SharedPreferencesUtil.getStringValue("bind_game_info", ""));
    }

    @Test
    public void failedBindIsKeptAndSentAgainAfterTheNextLogin() throws Exception {
        GameActivity game = TestSupport.startGameAndLogin().get();
        String uid = loginUid();
        // the platform refuses a bind with no game user id
        assertTrue(YdUser.getInstance().bindGameUserId(""));
        sentFor(BIND, uid, 1);
        // The refused bind is kept in bind_game_info for a later attempt.
        waitFor("bind kept", () -> !SharedPreferencesUtil.getStringValue("bind_game_info", "").isEmpty());

        YdSdk.getInstance().login(game);
        TestSupport.loginByPhone(TestSupport.loginScreen().get(), TestSupport.newPhoneNumber());
        // The resent bind still carries the first login's uid, matched as the second bind request
        // for it.
        BackendStub.Request again = sentFor(BIND, uid, 2);
        assertEquals(uid, new JSONObject(again.param("json")).getString("uid"));
    }

    // ------------------------------------------------------------------ exit

    @Test
    public void exitDialogCancelKeepsTheGameConfirmEndsIt() throws Exception {
        GameActivity game = startGame().get();
        game.onBackPressed();
        BoxDialog dialog = (BoxDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提 示", text(dialog, R.id.yd_box_dialog_title));
        assertEquals(" 确认退出游戏吗？", text(dialog, R.id.yd_box_dialog_message));
        // Cancel only closes the dialog; the game keeps running.
        dialog.findViewById(R.id.yd_box_dialog_no).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(game.isFinishing());

        // A second back press builds a new dialog rather than reusing the dismissed one.
        game.onBackPressed();
        BoxDialog again = (BoxDialog) ShadowDialog.getLatestDialog();
        assertNotSame(dialog, again);
        again.findViewById(R.id.yd_box_dialog_yes).performClick();
        assertFalse(again.isShowing());
        assertTrue(game.isFinishing());
        // Confirming also kills the process, which ShadowProcess records by pid.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    // ------------------------------------------------------------------ helpers

    /** The uid the game got with its last successful login. */
    private static String loginUid() throws Exception {
        String result = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game")) {
            // Keeps the last match, so the most recent successful login decides; the text after
            // the prefix is the login result JSON.
            if (item.msg.startsWith("onLoginResult 1 ")) {
                result = item.msg.substring("onLoginResult 1 ".length());
            }
        }
        return new JSONObject(result).getString("uid");
    }

    /** Role data as the game passes it to report. */
    private static String role(String type, String gender, Long createTime) throws Exception {
        // zonename holds an ampersand, which createRoleReportIsSavedAndSentSigned expects
        // unchanged in zoneName.
        JSONObject data = new JSONObject().put("type", type).put("gender", gender)
                .put("zoneid", 3).put("zonename", "一区 & 二区").put("roleid", "r-88")
                .put("rolename", "青云子").put("rolelevel", 12).put("vip", 1).put("power", 123456789012L);
        // rolecreatetime is added only when given, so tests can check the time the report fills in
        // by itself.
        return (createTime == null ? data : data.put("rolecreatetime", createTime)).toString();
    }

    /** The requests to path made for the account uid (as uid, or in the json of a user-host request). */
    private static List<BackendStub.Request> sent(String path, String uid) throws Exception {
        List<BackendStub.Request> list = new ArrayList<>();
        for (BackendStub.Request r : BackendStub.REQUESTS) {
            String json = r.params.get("json");
            // A request matches by path and either its uid parameter or the uid inside its json
            // parameter; optString gives an empty string when that json has no uid.
            if (r.path.equals(path) && (uid.equals(r.params.get("uid"))
                    || json != null && uid.equals(new JSONObject(json).optString("uid")))) {
                list.add(r);
            }
        }
        return list;
    }

    /** Waits for the nth request to path for uid and returns it. */
    private static BackendStub.Request sentFor(String path, String uid, int nth) throws Exception {
        // sent throws checked exceptions, so the lambda rethrows them as IllegalStateException to
        // fit waitFor's condition.
        waitFor(nth + " requests to " + path, () -> {
            try {
                return sent(path, uid).size() >= nth;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // nth counts from 1: nth 1 returns the first matching request.
        return sent(path, uid).get(nth - 1);
    }

    /** Whether the float ball is among the game window's views. */
    private static boolean floatBallShown(GameActivity game) {
        // getIdentifier returns 0 when no such id exists; the loop then always ends with false.
        int ball = game.getResources().getIdentifier("yd_float_iv", "id", game.getPackageName());
        // The ball is looked for among all views added through the window manager, not only in the
        // activity's own layout.
        ShadowWindowManagerImpl windows = Shadow.extract(game.getWindowManager());
        for (View view : windows.getViews()) {
            if (ball != 0 && view.findViewById(ball) != null) {
                return true;
            }
        }
        return false;
    }

    /** Starts the game (again: as after a restart) and waits until its update check was answered. */
    private static GameActivity startAndCheck() throws Exception {
        // Counting version requests before start lets the wait tell this start's check from
        // earlier ones.
        int before = BackendStub.requests(PLATFORM, VERSION).size();
        GameActivity game = startGame().get();
        waitFor("update check", () -> BackendStub.requests(PLATFORM, VERSION).size() > before);
        settle();
        return game;
    }

    /** The update dialog shown after the given one (null: any). */
    private static DownloadDialog updateDialog(Dialog before) throws InterruptedException {
        // All three must hold: a DownloadDialog, not the one given, and showing.
        waitFor("update dialog", () -> ShadowDialog.getLatestDialog() instanceof DownloadDialog
                && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return (DownloadDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Every text the view is given from now on; one set off the main thread is marked so. */
    private static List<String> watch(TextView view) {
        // Synchronized because the watcher may run on a download thread while the test thread
        // reads the list.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                seen.add(s + (Looper.myLooper() == Looper.getMainLooper() ? "" : " (off the main thread)"));
            }
        });
        return seen;
    }

    private static File downloads() {
        return RuntimeEnvironment.getApplication().getExternalFilesDir("download");
    }

    /** The install screen was asked for, for the downloaded file through the FileProvider. */
    private static void assertInstallOffered(String name) {
        Intent intent;
        // Other started intents are skipped until the first ACTION_VIEW; a null from nextStarted
        // means none is left and fails the test.
        do {
            intent = TestSupport.nextStarted();
            assertNotNull("no install intent", intent);
        } while (!Intent.ACTION_VIEW.equals(intent.getAction()));
        // The file must be shared through the package's provider authority under the download
        // path, typed as a package archive, with read permission granted.
        assertEquals("content://com.galrarex.tfxyjel05zk14.provider/download/" + name, intent.getDataString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
