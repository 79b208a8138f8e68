/*
 * Checks the consent gate in PrivacyActivity, SDK init from GameActivity and YdSdk.init, and the
 * YdSdk and YdTool utility calls against BackendStub. Outcomes are read from SharedPreferences
 * keys, from BackendStub's recorded requests per host and path, from ShadowLog lines the game
 * writes, and from private YdSdk fields reached by reflection. setUp resets PlatformEndpoints, the
 * static switchCode and YdUser.isGetPre, which otherwise carry over between tests in one process.
 * Callback results land in a shared list that tests poll with waitFor. Request counts taken before
 * an action show whether that action sent anything.
 */
package com.galrarex.tfxyjel05zk14;

import static com.galrarex.tfxyjel05zk14.TestSupport.gameLog;
import static com.galrarex.tfxyjel05zk14.TestSupport.settle;
import static com.galrarex.tfxyjel05zk14.TestSupport.startGame;
import static com.galrarex.tfxyjel05zk14.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.bravitor.common.ChannelModel;
import com.bravitor.common.YdSdk;
import com.bravitor.common.YdTool;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bun.miitmdid.core.MdidSdkHelper;
import com.bravitor.common.util.UserInfoUtils;
import com.bravitor.pay.YdPay;
import com.bravitor.user.YdUser;
import com.bravitor.user.activity.AppConfig;
import com.bravitor.user.common.PrivacyActivity;
import com.bravitor.user.common.WebviewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.BackendStub;
import stubserver.PlatformEndpoints;

/** Privacy gate, SDK init and the common YdSdk / YdTool calls, through the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyInitTest {
    /**
     * Hosts used to filter BackendStub's recorded requests. KEY is the key the game's init passes,
     * as the init test checks against YD_OPEN_KEY.
     */
    private static final String VENDOR = PlatformEndpoints.VENDOR;
    private static final String PLATFORM = PlatformEndpoints.PLATFORM;
    private static final String KEY = "4f2c9a7e1b8d4e3f";

    /**
     * Each entry is {code, msg} from a callback via result(). It is a CopyOnWriteArrayList so
     * callbacks can append while the test thread reads it.
     */
    private final List<Object[]> results = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        BackendStub.start();
        // Restores the default app settings, since tests change fields such as sdkFlag, yinsiUrl
        // or initDown.
        PlatformEndpoints.reset();
        // Static SDK state outlives a test: the switch code and the one-time permission setup.
        field(YdSdk.class, "switchCode").setInt(YdSdk.getInstance(), 0);
        YdUser.isGetPre = false;
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.finishRequests();
        PlatformEndpoints.reset();
    }

    // ------------------------------------------------------------------ privacy gate

    @Test
    public void gateAgreeNeedsTheBoxThenOpensTheGameAndTheNextStartSkipsTheDialog() throws Exception {
        // setup() runs the gate through its lifecycle, and its consent dialog becomes the latest
        // dialog.
        ActivityController<PrivacyActivity> gate = Robolectric.buildActivity(PrivacyActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Agree without the protocol box ticked only shows the toast asking to tick it: the dialog
        // stays, is_agree stays false and nothing starts.
        dialog.findViewById(R.id.skyprivacy_btn_agree).performClick();
        assertEquals("请勾选用户协议和隐私协议", TestSupport.latestToast());
        assertTrue(dialog.isShowing());
        assertFalse(SharedPreferencesUtil.getBooleanValue("is_agree"));
        assertNull(TestSupport.nextStarted());

        // Ticking the box and then agreeing stores is_agree, starts GameActivity and finishes the
        // gate.
        dialog.findViewById(R.id.skyprivacy_cb_protocol).performClick();
        dialog.findViewById(R.id.skyprivacy_btn_agree).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(SharedPreferencesUtil.getBooleanValue("is_agree"));
        assertEquals(GameActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
        assertTrue(gate.get().isFinishing());

        // With is_agree already true, a new gate shows no dialog (the latest is still the old one)
        // and goes straight to the game.
        Robolectric.buildActivity(PrivacyActivity.class).setup();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertEquals(GameActivity.class.getName(), TestSupport.nextStarted().getComponent().getClassName());
    }

    @Test
    public void consentCollectsUaAndOaidOnlyAfterAgreeing() throws Exception {
        Robolectric.buildActivity(PrivacyActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One second with no consent; neither ua nor oaid may be written yet.
        Thread.sleep(1000);
        assertEquals("", SharedPreferencesUtil.getStringValue("ua"));
        assertEquals("", SharedPreferencesUtil.getStringValue("oaid"));

        dialog.findViewById(R.id.skyprivacy_cb_protocol).performClick();
        dialog.findViewById(R.id.skyprivacy_btn_agree).performClick();
        // Agreeing starts the collection, and the stored oaid must equal what MdidSdkHelper
        // reports for this device.
        waitFor("oaid", () -> !SharedPreferencesUtil.getStringValue("oaid").isEmpty());
        String[] deviceOaid = new String[1];
        MdidSdkHelper.InitSdk(RuntimeEnvironment.getApplication(), false, (support, ids) -> deviceOaid[0] = ids.getOAID());
        assertEquals(deviceOaid[0], SharedPreferencesUtil.getStringValue("oaid"));
        assertFalse(SharedPreferencesUtil.getStringValue("ua").isEmpty());
    }

    @Test
    public void gateLinksOpenTheStoredTheServersOrTheDefaultPage() throws Exception {
        Robolectric.buildActivity(PrivacyActivity.class).setup();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Baseline of switch requests. Each link either opens the stored page or first sends one
        // /usr/sdk/init.do request.
        int switches = count(VENDOR, "/usr/sdk/init.do");

        // A stored YINSI_URL opens as it is, with no request.
        SharedPreferencesUtil.setStringValue("YINSI_URL", "https://stored.example/p.html");
        // clickLink clicks the span over the bracketed link title in the checkbox label.
        clickLink(dialog, "《隐私政策》");
        assertEquals("https://stored.example/p.html", startedUrl());
        assertEquals(switches, count(VENDOR, "/usr/sdk/init.do"));

        // Nothing stored: the switch request saves the server's page, which opens.
        clickLink(dialog, "《用户协议》");
        String url = startedUrl();
        assertEquals(PlatformEndpoints.app("1001").userAgreeUrl, url);
        // Exactly one switch request was sent, and its answer supplied the page that opened.
        assertEquals(switches + 1, count(VENDOR, "/usr/sdk/init.do"));
        ActivityController<WebviewActivity> web = Robolectric.buildActivity(WebviewActivity.class,
                new Intent().putExtra("url", url)).setup();
        // WebviewActivity loads the url from its url extra into its WebView.
        assertEquals(url, shadowOf(find(web.get().getWindow().getDecorView(), WebView.class)).getLastLoadedUrl());

        // The server down and nothing stored or configured: the built-in page.
        PlatformEndpoints.app("1001").initDown = true;
        // Cleared so the privacy link cannot reuse the page stored by the steps above.
        SharedPreferencesUtil.setStringValue("YINSI_URL", "");
        clickLink(dialog, "《隐私政策》");
        assertEquals("https://privacy.example/yinsi/base_yinsi.html", startedUrl());
    }

    @Test
    public void refuseEndsTheApp() {
        ActivityController<PrivacyActivity> gate = Robolectric.buildActivity(PrivacyActivity.class).setup();
        // Refuse finishes the gate, kills the process, leaves is_agree false and starts nothing.
        ShadowDialog.getLatestDialog().findViewById(R.id.skyprivacy_btn_refuse).performClick();
        assertTrue(gate.get().isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        assertFalse(SharedPreferencesUtil.getBooleanValue("is_agree"));
        assertNull(TestSupport.nextStarted());
    }

    // ------------------------------------------------------------------ SDK init

    @Test
    public void gameInitSavesTheSwitchSettingsAndInitsTheChannelThenReportsSuccess() throws Exception {
        PlatformEndpoints.App app = PlatformEndpoints.app("1001");
        // These app fields shape the replies from PlatformEndpoints: the register switch, the
        // media channel and the two pages the init data returns.
        app.oneRegisterSwitch = 0;
        app.mediaChannel = "media_init";
        app.privacyPage = "https://sdk.platform.example/agreement/init/privacy.html";
        app.agreementPage = "https://sdk.platform.example/agreement/init/user.html";
        ActivityController<GameActivity> game = startGame();
        // The game logs the init callback as onInitResult followed by its code and message.
        assertEquals("onInitResult 1 init success", gameLog("onInitResult"));
        assertEquals("1001", SharedPreferencesUtil.getStringValue("GLOBAL_APP_ID"));
        assertEquals(KEY, SharedPreferencesUtil.getStringValue("YD_OPEN_KEY"));
        // After init the switch reply's settings are in SharedPreferences: app id, key, a 3000
        // connect time, the login back flag and the privacy page.
        assertEquals(3000, SharedPreferencesUtil.getIntValue("HTTP_CONNECT_TIME"));
        assertTrue(SharedPreferencesUtil.getBooleanValue("LOGIN_CAN_BACK"));
        assertEquals(app.yinsiUrl, SharedPreferencesUtil.getStringValue("YINSI_URL"));

        // Device activation, the register limit and the init data arrive asynchronously, so each
        // is polled.
        waitFor("device activation", () -> SharedPreferencesUtil.getBooleanValue("is_device_active")
                && app.platformActivated.size() == 1);
        // The default of -1 shows the key is unset, while 0 is the oneRegisterSwitch set above.
        waitFor("register limit", () -> SharedPreferencesUtil.getIntValue("limit_register", -1) == 0);
        waitFor("init data", () -> app.agreementPage.equals(AppConfig.userAgreementUrl));
        assertEquals(app.privacyPage, AppConfig.userYinsiUrl);
        // The channel id is the media channel set on the app above.
        assertEquals("media_init", SharedPreferencesUtil.getStringValue("channelId"));

        // A second init neither asks for the channel nor activates the device again.
        int channels = count(PLATFORM, "/api/v3/device/media/channel");
        int activations = count(PLATFORM, "/usr/deviceActive.do");
        int limits = count(PLATFORM, "/api/v3/user/app/limit/register");
        initAgain(game.get(), KEY);
        // Waiting for the limit request shows the second init has run far enough for the unchanged
        // counts below to mean something.
        waitFor("register limit again", () -> count(PLATFORM, "/api/v3/user/app/limit/register") > limits);
        assertEquals(channels, count(PLATFORM, "/api/v3/device/media/channel"));
        assertEquals(activations, count(PLATFORM, "/usr/deviceActive.do"));
    }

    @Test
    public void switchCodeChoosesChannelAndPayAndAFailedSwitchKeepsTheConfiguredChannel() throws Exception {
        GameActivity game = startGame().get();
        YdSdk sdk = YdSdk.getInstance();
        // By default the channel is YdUser and pay is YdPay, both read from private fields.
        assertSame(YdUser.getInstance(), field(YdSdk.class, "channelInstance").get(sdk));
        assertSame(YdPay.getInstance(), field(YdSdk.class, "ydPayInstance").get(sdk));
        // As if ydConfig named the Quick channel as MAIN.
        field(YdSdk.class, "channelInfo").set(sdk, "com.bravitor.channel.Quick");
        PlatformEndpoints.App app = PlatformEndpoints.app("1001");

        // sdkFlag 2 switches to the configured channel class while keeping YdPay for pay.
        app.sdkFlag = 2;
        initAgain(game, KEY);
        waitFor("quick channel", () -> channel() instanceof com.bravitor.channel.Quick);
        assertSame(YdPay.getInstance(), field(YdSdk.class, "ydPayInstance").get(sdk));

        app.sdkFlag = 1;
        // Baseline of success lines, so the wait below sees the init result reach the game again
        // with sdkFlag 1.
        long inits = initResults();
        initAgain(game, KEY);
        waitFor("YdUser channel", () -> channel() == YdUser.getInstance());
        assertSame(YdPay.getInstance(), field(YdSdk.class, "ydPayInstance").get(sdk));
        waitFor("init result", () -> initResults() > inits);

        // A refused (wrong key, non-200) or failed switch request gives 0: the configured channel, its own pay.
        initAgain(game, "wrong-key");
        waitFor("configured channel", () -> channel() instanceof com.bravitor.channel.Quick);
        // Switch code 0 leaves ydPayInstance null.
        assertNull(field(YdSdk.class, "ydPayInstance").get(sdk));
        app.sdkFlag = 1;
        initAgain(game, KEY);
        waitFor("YdUser channel", () -> channel() == YdUser.getInstance());
        // initDown makes the switch request fail, which also gives switch code 0 and the
        // configured channel.
        app.initDown = true;
        initAgain(game, KEY);
        waitFor("configured channel", () -> channel() instanceof com.bravitor.channel.Quick);
    }

    @Test
    public void aFailedChannelRequestStillInitsTheChannel() throws Exception {
        int limits = count(PLATFORM, "/api/v3/user/app/limit/register");
        // The media channel request is cut. The register limit request still goes out, so channel
        // init goes on without a channel answer.
        BackendStub.cutNext(PLATFORM, "/api/v3/device/media/channel");
        startGame();
        waitFor("register limit", () -> count(PLATFORM, "/api/v3/user/app/limit/register") > limits);
    }

    @Test
    public void aChannelTheSwitchCodeCreatesGetsTheApplicationCalls() throws Exception {
        GameActivity game = startGame().get();
        // Names Quick as the configured channel and selects it with sdkFlag 2.
        field(YdSdk.class, "channelInfo").set(YdSdk.getInstance(), "com.bravitor.channel.Quick");
        PlatformEndpoints.app("1001").sdkFlag = 2;
        initAgain(game, KEY);
        waitFor("quick channel", () -> channel() instanceof com.bravitor.channel.Quick);
        // The channel created by the switch gets the application attach and create calls, seen as
        // its first two QuickSDK log lines, in that order.
        assertEquals(List.of("application attached", "application created"),
                ShadowLog.getLogsForTag("QuickSDK").stream().map(log -> log.msg).limit(2).toList());
    }

    @Test
    public void withoutAServerChannelTheApkMarkerNamesTheChannel() throws Exception {
        // A server channel of yd counts as none, so the channel comes from the apk.
        PlatformEndpoints.app("1001").mediaChannel = "yd";
        File apk = File.createTempFile("game", ".apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The channel is the entry name after META-INF/YDChannel_, so this marker gives
            // shop_7.
            zip.putNextEntry(new ZipEntry("META-INF/YDChannel_shop_7"));
            zip.closeEntry();
        }
        // Points the application at the temporary zip, so the SDK reads it as the app's apk.
        RuntimeEnvironment.getApplication().getApplicationInfo().sourceDir = apk.getPath();
        startGame();
        waitFor("channel", () -> !SharedPreferencesUtil.getStringValue("channelId").isEmpty());
        assertEquals("shop_7", SharedPreferencesUtil.getStringValue("channelId"));
    }

    // ------------------------------------------------------------------ YdSdk / YdTool calls

    @Test
    public void sensitiveWordsAreCheckedByTheServerOnTheUsersText() throws Exception {
        startGame();
        int checks = count(VENDOR, "/api/v3/app/word/check");
        // Blank text and text of 301 characters are refused locally. The callback gets -1 at once,
        // before any wait, and no check request is sent.
        YdSdk.getInstance().checkSensitiveWords("1001", KEY, "  ", this::result);
        YdSdk.getInstance().checkSensitiveWords("1001", KEY, "长".repeat(301), this::result);
        assertEquals(-1, results.get(0)[0]);
        assertEquals(-1, results.get(1)[0]);
        assertEquals(checks, count(VENDOR, "/api/v3/app/word/check"));

        // Flagged text gives 1 and is sent as the content parameter unchanged, spaces and &
        // included.
        YdSdk.getInstance().checkSensitiveWords("1001", KEY, "出售 外挂 & 金币", this::result);
        waitFor("flagged", () -> results.size() == 3);
        assertEquals(1, results.get(2)[0]);
        assertEquals("出售 外挂 & 金币", last(VENDOR, "/api/v3/app/word/check").param("content"));
        YdSdk.getInstance().checkSensitiveWords("1001", KEY, "今天 天气不错", this::result);
        waitFor("clean", () -> results.size() == 4);
        // Clean text gives 0.
        assertEquals(0, results.get(3)[0]);
    }

    @Test
    public void openPrivacyShowsTheStoredPageElseAsksTheServerFirst() throws Exception {
        GameActivity game = startGame().get();
        // For type 1, a stored AGREE_URL shows at once in a dialog titled 用户协议, with no switch
        // request.
        SharedPreferencesUtil.setStringValue("AGREE_URL", "https://stored.example/user.html");
        int switches = count(VENDOR, "/usr/sdk/init.do");
        YdSdk.getInstance().openPrivacy(game, 1);
        assertPrivacyDialog("用户协议", "https://stored.example/user.html");
        assertEquals(switches, count(VENDOR, "/usr/sdk/init.do"));

        SharedPreferencesUtil.setStringValue("YINSI_URL", "");
        PlatformEndpoints.app("1001").yinsiUrl = "https://user.sdk-vendor.example/yinsi/1001/v2.html";
        Dialog before = ShadowDialog.getLatestDialog();
        // Type 2 asks for the privacy page. With nothing stored the dialog appears only after the
        // request, so the test waits for a new latest dialog.
        YdSdk.getInstance().openPrivacy(game, 2);
        waitFor("privacy dialog", () -> ShadowDialog.getLatestDialog() != before);
        // Nothing stored: the switch request runs and stores the server's page, which shows.
        assertEquals(switches + 1, count(VENDOR, "/usr/sdk/init.do"));
        assertPrivacyDialog("隐私协议", "https://user.sdk-vendor.example/yinsi/1001/v2.html");

        SharedPreferencesUtil.setStringValue("YINSI_URL", "");
        PlatformEndpoints.app("1001").initDown = true;
        Dialog second = ShadowDialog.getLatestDialog();
        // Type 0 with the server down shows the built-in privacy page, also under the 隐私协议 title.
        YdSdk.getInstance().openPrivacy(game, 0);
        waitFor("privacy dialog", () -> ShadowDialog.getLatestDialog() != second);
        assertPrivacyDialog("隐私协议", "https://yinsi.sdk-vendor.example/yinsi/base_yinsi.html");
    }

    @Test
    public void noticeInfoAnswersTheNoticeStatusAndPage() throws Exception {
        startGame();
        PlatformEndpoints.App app = PlatformEndpoints.app("1001");
        // The default app has the notice on, so the first call gives code 1 and the notice page.
        YdTool.getNoticeInfo("1001", KEY, "media_1001", this::result);
        waitFor("notice", () -> results.size() == 1);
        app.noticeStatus = 0;
        YdTool.getNoticeInfo("1001", KEY, "media_1001", this::result);
        waitFor("notice off", () -> results.size() == 2);
        // List.of spreads the Object[], so code and message are compared as a two-item list.
        assertEquals(List.of(1, app.noticePage), List.of(results.get(0)));
        assertEquals(List.of(0, app.noticePage), List.of(results.get(1)));
        // A reply without a notice status gives -1.
        app.noticeStatus = null;
        YdTool.getNoticeInfo("1001", KEY, "media_1001", this::result);
        waitFor("no notice", () -> results.size() == 3);
        assertEquals(-1, results.get(2)[0]);
        int asked = count(VENDOR, "/api/v3/init/data");
        // An empty app id is refused synchronously with -1 and sends no init data request.
        YdTool.getNoticeInfo("", KEY, "media_1001", this::result);
        assertEquals(-1, results.get(3)[0]);
        assertEquals(asked, count(VENDOR, "/api/v3/init/data"));
    }

    @Test
    public void aRequestRefusedWithNoBodyReportsTheServersStatus() throws Exception {
        // The next init data request is answered with 503 and no body, and the message then
        // carries the status as check fail:503.
        BackendStub.failNext(VENDOR, "/api/v3/init/data", 503);
        YdTool.getNoticeInfo("1001", KEY, "media_1001", this::result);
        waitFor("failure", () -> results.size() == 1);
        assertEquals("check fail:503", results.get(0)[1]);
    }

    @Test
    public void noticeDialogShowsThePageInEitherOrientationAndCloses() throws Exception {
        for (String orientation : new String[] {"land", "port"}) {
            // Switches the resource qualifiers, so the dialog inflates the land or the port
            // layout, each with its own WebView and close ids.
            RuntimeEnvironment.setQualifiers("+" + orientation);
            GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
            YdTool.showNoticeDialog(game, "https://user.sdk-vendor.example/notice/1001.html");
            Dialog dialog = ShadowDialog.getLatestDialog();
            boolean land = orientation.equals("land");
            WebView page = dialog.findViewById(land ? R.id.zz_xx_notice : R.id.zz_xx_xnnotice_p);
            assertEquals("https://user.sdk-vendor.example/notice/1001.html", shadowOf(page).getLastLoadedUrl());
            dialog.findViewById(land ? R.id.zz_xx_xclose : R.id.zz_xx_xnxclose_p).performClick();
            assertFalse(dialog.isShowing());
        }
    }

    @Test
    public void reportClickSendsTheDeviceAndAnswersTheServersResult() throws Exception {
        GameActivity game = startGame().get();
        // Click reports go to VENDOR_API at /track/click/twzw2, and a known app answers 1 with the
        // server's message.
        YdTool.getInstance().reportClick(game, "1001", "open-9", "media_1001", this::result);
        waitFor("click", () -> results.size() == 1);
        assertEquals(1, results.get(0)[0]);
        assertEquals("click reported", results.get(0)[1]);
        BackendStub.Request click = last(PlatformEndpoints.VENDOR_API, "/track/click/twzw2");
        assertEquals("open-9", click.param("openId"));
        assertEquals("media_1001", click.param("channelId"));
        // The oaid sent is the one stored at consent.
        assertEquals(SharedPreferencesUtil.getStringValue("oaid"), click.param("oaid"));

        // An app id that PlatformEndpoints does not know answers 0; an empty one is refused
        // synchronously with -1.
        YdTool.getInstance().reportClick(game, "2002", "open-9", "media_1001", this::result);
        waitFor("unknown app", () -> results.size() == 2);
        assertEquals(0, results.get(1)[0]);
        YdTool.getInstance().reportClick(game, "", "open-9", "media_1001", this::result);
        assertEquals(-1, results.get(2)[0]);
    }

    @Test
    public void deviceActiveIsSentOncePerInstall() throws Exception {
        // Setting is_agree alone lets the consent handling run, seen by oaid being written,
        // without starting the game.
        SharedPreferencesUtil.setBooleanValue("is_agree", true);
        waitFor("consent handling", () -> !SharedPreferencesUtil.getStringValue("oaid").isEmpty());
        int before = count(VENDOR, "/usr/deviceActive.do");
        // The first call activates on VENDOR and sets is_device_active.
        YdTool.getInstance().deviceActive("1001", KEY);
        waitFor("activation", () -> SharedPreferencesUtil.getBooleanValue("is_device_active")
                && PlatformEndpoints.app("1001").vendorActivated.size() == 1);
        assertEquals(before + 1, count(VENDOR, "/usr/deviceActive.do"));

        // Once is_device_active is set, neither this call nor a full game start sends another
        // activation to either host.
        YdTool.getInstance().deviceActive("1001", KEY);
        int platform = count(PLATFORM, "/usr/deviceActive.do");
        startGame();
        settle();
        assertEquals(before + 1, count(VENDOR, "/usr/deviceActive.do"));
        assertEquals(platform, count(PLATFORM, "/usr/deviceActive.do"));
    }

    // ------------------------------------------------------------------ lifecycle pass-through

    @Test
    public void lifecycleCallsOfTheGameReachTheChannel() throws Exception {
        ActivityController<GameActivity> game = startGame();
        List<String> calls = new ArrayList<>();
        // A dynamic proxy for ChannelModel records each method name and returns null; it is put in
        // place of the channel by reflection.
        Object recorder = Proxy.newProxyInstance(ChannelModel.class.getClassLoader(),
                new Class<?>[] {ChannelModel.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                });
        Field channel = field(YdSdk.class, "channelInstance");
        channel.set(YdSdk.getInstance(), recorder);
        try {
            game.pause().resume();
            game.get().onActivityResult(3, Activity.RESULT_OK, null);
            game.get().onRequestPermissionsResult(7, new String[] {"p"}, new int[] {0});
        } finally {
            // Restores YdUser even if a call throws, so later tests see the usual channel.
            channel.set(YdSdk.getInstance(), YdUser.getInstance());
        }
        // The game forwards each lifecycle call to the channel once, in this order.
        assertEquals(List.of("onPause", "onResume", "onActivityResult", "onRequestPermissionsResult"), calls);
    }

    @Test
    public void permissionResultsSetTheUdidOnceReinitTheChannelAndReportInit() throws Exception {
        GameActivity game = startGame().get();
        // Waits for startup's channel init and then settles, so the baseline includes every
        // startup request.
        waitFor("register limit", () -> count(PLATFORM, "/api/v3/user/app/limit/register") > 0);
        settle();
        int limits = count(PLATFORM, "/api/v3/user/app/limit/register");

        // Request code 204 creates the udid and stores it in YD_yddid and through UserInfoUtils
        // under /Android/qsdb/ as y_yddid. It also inits the channel again and reports init a
        // second time.
        game.onRequestPermissionsResult(204, new String[0], new int[0]);
        String udid = SharedPreferencesUtil.getStringValue("YD_yddid");
        assertFalse(udid.isEmpty());
        assertEquals(udid, UserInfoUtils.getUdidInfo(game, "/Android/qsdb/", "y_yddid"));
        waitFor("channel init again", () -> count(PLATFORM, "/api/v3/user/app/limit/register") == limits + 1);
        assertEquals(2, initResults());

        // Together, 205 and the granted storage result add one init report and no channel init;
        // 1001 then adds another report.
        game.onRequestPermissionsResult(205, new String[0], new int[0]);
        game.onRequestPermissionsResult(9, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
        settle();
        assertEquals(limits + 1, count(PLATFORM, "/api/v3/user/app/limit/register"));
        assertEquals(3, initResults());
        game.onRequestPermissionsResult(1001, new String[0], new int[0]);
        assertEquals(4, initResults());

        // A storage result alone runs the setup too, once per process.
        YdUser.isGetPre = false;
        // With isGetPre cleared and YD_yddid emptied, a denied storage result runs the setup
        // again. The same udid comes back and the channel inits once more, without an init report.
        SharedPreferencesUtil.setStringValue("YD_yddid", "");
        game.onRequestPermissionsResult(9, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        assertEquals(udid, SharedPreferencesUtil.getStringValue("YD_yddid"));
        waitFor("channel init again", () -> count(PLATFORM, "/api/v3/user/app/limit/register") == limits + 2);
        assertEquals(4, initResults());
    }

    // ------------------------------------------------------------------ helpers

    private void result(int code, String msg) {
        results.add(new Object[] {code, msg});
    }

    private static void initAgain(GameActivity game, String key) {
        // Passes YdUser.mYdCallBack, so the init result is logged by the game just as at startup.
        YdSdk.getInstance().init(game, "1001", key, YdUser.mYdCallBack);
    }

    private static Object channel() {
        try {
            return field(YdSdk.class, "channelInstance").get(YdSdk.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static long initResults() {
        // Counts the exact success lines the game logged under tag Game; ShadowLog keeps them for
        // the whole test.
        return ShadowLog.getLogsForTag("Game").stream()
                .filter(i -> i.msg.equals("onInitResult 1 init success")).count();
    }

    private static Field field(Class<?> cls, String name) throws NoSuchFieldException {
        // setAccessible lets tests read and replace private YdSdk fields.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static int count(String host, String path) {
        return BackendStub.requests(host, path).size();
    }

    private static BackendStub.Request last(String host, String path) {
        List<BackendStub.Request> list = BackendStub.requests(host, path);
        // Returns the most recent request; an empty list throws IndexOutOfBoundsException.
        return list.get(list.size() - 1);
    }

    private static void clickLink(Dialog dialog, String link) {
        TextView text = dialog.findViewById(R.id.skyprivacy_tv_protocol_checkbox);
        Spanned spanned = (Spanned) text.getText();
        // Finds the link text in the label and clicks every ClickableSpan that covers its first
        // character.
        int at = spanned.toString().indexOf(link);
        for (ClickableSpan span : spanned.getSpans(at, at + 1, ClickableSpan.class)) {
            span.onClick(text);
        }
    }

    /** The url of the WebviewActivity the app starts next, waiting for a request it makes first. */
    private static String startedUrl() throws InterruptedException {
        waitFor("web page", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = TestSupport.nextStarted();
        // Consumes the start and fails if it is not a WebviewActivity.
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    private static void assertPrivacyDialog(String title, String url) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The first TextView under the content view, depth first, is taken as the title, and the
        // first WebView as the page.
        View root = dialog.findViewById(android.R.id.content);
        assertEquals(title, find(root, TextView.class).getText().toString());
        assertEquals(url, shadowOf(find(root, WebView.class)).getLastLoadedUrl());
    }

    private static <T extends View> T find(View view, Class<T> cls) {
        // Depth-first pre-order: the view itself first, then each child subtree in order; null
        // when nothing matches.
        if (cls.isInstance(view)) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
