/*
 * Robolectric tests that log in through the SDK's real login screen and then check what the SDK
 * shows and sends afterwards. logIn stores extra fields in UserEndpoints.LOGIN_EXTRA so they are
 * added to the login answer, starts the game through TestSupport, logs in with a fresh phone
 * number and drains the main looper. Tests then tap views found in the login activity or in the
 * windows added through the game's window manager. They check results through BackendStub's
 * recorded requests, the "cur_account" preference, YD log lines, shadow dialogs and the last
 * JavaScript run in the user center. Static switches shared across tests are restored in the
 * @Before and @After methods so each test starts from the same state.
 */
package com.galrarex.tfxyjel05zk14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravitor.common.YdSdk;
import com.bravitor.common.jsbridge.JsBridge;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.activity.HeartBeatReport;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.ui.UserCenterWebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCountDownTimer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import stubserver.AccountEndpoints;
import stubserver.BackendStub;
import stubserver.UserEndpoints;

/**
 * What follows a login made on the game's login screen: bind phone, real name, coupon,
 * float ball and user center (its JS bridge), share float, announcement, anti-addiction.
 */
@RunWith(RobolectricTestRunner.class)
public class AfterLoginTest {
    /**
     * Host names used to pick recorded requests out of BackendStub: USER for identity submits and
     * the coupon image, PLATFORM for heartbeats.
     */
    private static final String USER = "user.gamecenter.example";
    private static final String PLATFORM = "sdk.platform.example";

    /**
     * Set by logIn; tests read windows, system services and the window manager through this game
     * activity.
     */
    private ActivityController<GameActivity> game;
    /**
     * Replaced whenever a test logs in again, so the view helpers always look at the newest login
     * screen.
     */
    private ActivityController<LoginSDKActivity> login;

    @Before
    public void freshUserCenter() throws Exception {
        // The user center is a process singleton holding the Application it was made with; each
        // test has a new Application, so it starts from none, as in a new process.
        Field instance = UserCenterWebView.class.getDeclaredField("mUserCenterWebView");
        // Lets the reflective write below reach the field whatever access it was declared with.
        instance.setAccessible(true);
        // A null target works here only because the field is static; it is the singleton slot
        // itself that gets emptied.
        instance.set(null, null);
    }

    /**
     * Tests change static state that outlives a test in the same JVM, so it is put back here after
     * every test, whether it passed or failed.
     */
    @After
    public void resetSettings() {
        // Drops the name/value pairs logIn added, so the next login answer carries none of them.
        UserEndpoints.LOGIN_EXTRA.clear();
        // Tests assign AccountEndpoints statics such as invitationSwitch, noticeContent,
        // antiHeartTime and minorPlayLimit without restoring them themselves.
        AccountEndpoints.reset();
        // Cleared so a later login is not handled as an account switch.
        LoginSDKActivity.isSwitchAccount = false;
        // Cleared so a later heartbeat flow does not start as already timed out.
        HeartBeatReport.TIMEOUT_FLAG = false;
    }

    @Test
    public void loginWithoutPhoneOffersBindingThatOpensUserCenterBindPage() throws Exception {
        // An empty "tel" in the login answer is what makes the SDK offer phone binding.
        logIn("tel", "");
        click(R.id.yd_bind_yes);
        // lastUrl first asserts that a user center web view is shown, then returns the page it
        // loaded.
        String url = lastUrl(userCenter());
        assertTrue(url, url.startsWith("https://sdk.platform.example/center/v41/index.html?userName="
                + account().getString("userName") + "&appID=1001&"));
        // The prefix pins the user name from the stored account and the app id; the suffix pins
        // the bind page.
        assertTrue(url, url.endsWith("&page=Bindtel"));
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void bindPhoneNoClosesWithoutUserCenter() throws Exception {
        logIn("tel", "");
        click(R.id.yd_bind_no);
        assertTrue(login.get().isFinishing());
        assertNull(userCenter());
    }

    @Test
    public void bindPhoneBackReturnsToLoginAndIsOfferedOnlyOnce() throws Exception {
        // The number is kept so the second login below uses the same account.
        String tel = logIn("tel", "");
        click(R.id.yd_bang_back);
        // "{}" in "cur_account" means no account is stored, so the back button logged the user
        // out.
        assertEquals("{}", SharedPreferencesUtil.getStringValue("cur_account", ""));
        assertNotNull(view(R.id.yd_login_common_btn));
        CheckBox agree = (CheckBox) view(R.id.yd_login_agreement_box);
        if (agree.isChecked()) {
            agree.performClick(); // the form kept the tick; the helper ticks it as on a first login
        }
        // Logging in again with the same number checks that the bind offer is not repeated.
        TestSupport.loginByPhone(login.get(), tel);
        idle();
        assertNull(view(R.id.yd_bind_yes));
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void realNameFormRefusesBadInputThenSubmitsAndCloses() throws Exception {
        // Counting submits first lets the later equality prove that none of the three refused
        // inputs reached the backend.
        int submits = BackendStub.requests(USER, "/api/v3/user/identity/submit").size();
        // identityBoxSwitch 1 with authState 0 gives the mandatory notice: the optional layout is
        // hidden and the form has no close button.
        logIn("identitySwitch", true, "identityBoxSwitch", 1, "authState", 0);
        assertEquals("您的账号:" + account().getString("userName"), text(R.id.yd_realname_account));
        assertEquals(View.INVISIBLE, view(R.id.yd_binding_layout).getVisibility());
        click(R.id.yd_realname_binding2);
        assertEquals(View.INVISIBLE, view(R.id.yd_realname_close).getVisibility());
        click(R.id.yd_realname_tips);
        assertTrue(dialogText().contains("实名认证"));
        ShadowDialog.getLatestDialog().findViewById(R.id.yd_tip_dialog_close).performClick();

        // Fields are checked in order (name, then number present, then number length), and each
        // refusal sets an error on the field that failed.
        submitRealName("", "");
        assertEquals("请输入名字", ((EditText) view(R.id.yd_realname_edit)).getError().toString());
        submitRealName("张三", "");
        assertEquals("请输入身份证号", ((EditText) view(R.id.yd_realname_number)).getError().toString());
        // This number is 16 characters long and is refused for length, while the 18-character
        // numbers below get past this check.
        submitRealName("张三", "1101012012050112");
        assertEquals("身份证号位数不正确", ((EditText) view(R.id.yd_realname_number)).getError().toString());
        // Lets any queued work finish before counting, so a late request would still be seen.
        TestSupport.settle();
        assertEquals(submits, BackendStub.requests(USER, "/api/v3/user/identity/submit").size());

        // This number has the right length but is refused, and that refusal only shows a toast;
        // the screen must stay open.
        submitRealName("张三", "110101201213451234");
        TestSupport.waitFor("refusal", () -> "身份证号码无效".equals(TestSupport.latestToast()));
        assertFalse(login.get().isFinishing());

        LocalDate birth = LocalDate.now().minusYears(12);
        // LocalDate.toString gives yyyy-MM-dd, so removing the dashes leaves 8 digits, and 6 + 8 +
        // 4 = 18 characters with a birth date exactly twelve years before today.
        String number = "110101" + birth.toString().replace("-", "") + "1234";
        submitRealName("张三", number);
        TestSupport.waitFor("screen closed", () -> login.get().isFinishing());
        BackendStub.Request sent = last(BackendStub.requests(USER, "/api/v3/user/identity/submit"));
        assertEquals("张三", sent.param("realName"));
        assertEquals(account().getString("uid"), sent.param("uid"));
        // Because the birth date is exactly twelve years back, the age computed from the number is
        // 12 on whatever day the test runs.
        assertEquals(12, HeartBeatReport.age);
        assertEquals(1, SharedPreferencesUtil.getIntValue("authState", 0));
    }

    @Test
    public void optionalRealNameGoesOnToCouponsAfterSubmit() throws Exception {
        // identityBoxSwitch 0 makes real name optional, and coupons in the answer make the coupon
        // screen the next step.
        logIn("identitySwitch", true, "identityBoxSwitch", 0, "authState", 0,
                "userCoupons", coupons(), "couponUrl", AccountEndpoints.COUPON_IMAGE_URL);
        assertEquals(View.VISIBLE, view(R.id.yd_binding_layout).getVisibility());
        // The optional form hides the mandatory button and shows the layout with the other submit
        // button instead.
        assertEquals(View.INVISIBLE, view(R.id.yd_realname_binding2).getVisibility());
        click(R.id.yd_btn_binding);
        assertEquals(View.VISIBLE, view(R.id.yd_realname_close).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.yd_realname_tips).getVisibility());
        submitRealName("李四", "11010119900307123X");
        // After the submit the coupon screen replaces the form instead of the login screen
        // closing.
        TestSupport.waitFor("coupon screen", () -> view(R.id.yd_coupon_fragment_receive_portrait) != null);
        assertEquals(1, SharedPreferencesUtil.getIntValue("authState", 0));
    }

    @Test
    public void aRealNamedAccountLogsInAgainWithoutTheNotice() throws Exception {
        // authState is left out of the answer here, so only the submit below marks the account as
        // real-named.
        logIn("identitySwitch", true, "identityBoxSwitch", 1);
        click(R.id.yd_realname_binding2);
        submitRealName("赵六", "11010119900307123X");
        TestSupport.waitFor("screen closed", () -> login.get().isFinishing());
        // Destroying the finished screen lets the next YdSdk.login open a new one.
        closeLoginScreen();

        // Clearing the log makes gameLog find only the second login's result.
        ShadowLog.clear();
        YdSdk.getInstance().login(game.get());
        login = TestSupport.loginScreen();
        // The second login needs no input: the stored account logs in by itself.
        TestSupport.waitFor("auto login", () -> TestSupport.gameLog("onLoginResult 1") != null);
        idle();
        assertNull(view(R.id.yd_realname_binding2));
        assertTrue(login.get().isFinishing());
        // The logged line is "onLoginResult 1 " followed by JSON, so cutting that prefix leaves
        // the result object.
        JSONObject result = new JSONObject(TestSupport.gameLog("onLoginResult 1").substring("onLoginResult 1 ".length()));
        assertEquals(1, result.getInt("authState"));
        // The birthday equals the 8 characters after the 6-character prefix of the number
        // submitted above.
        assertEquals("19900307", result.getString("birthday"));
    }

    @Test
    public void backOnRealNameNoticeSwitchesAccount() throws Exception {
        logIn("identitySwitch", true, "identityBoxSwitch", 1, "authState", 0);
        // Going back from the mandatory notice logs the account out and reports an account switch
        // to the game.
        click(R.id.yd_realname_back);
        assertTrue(login.get().isFinishing());
        assertNotNull(TestSupport.gameLog("onSwitchAccount"));
        assertEquals("{}", SharedPreferencesUtil.getStringValue("cur_account", ""));
        assertLoginScreenStarted();
    }

    @Test
    public void couponScreenShowsImageAndReceivesCoupons() throws Exception {
        logIn("userCoupons", coupons(), "couponUrl", AccountEndpoints.COUPON_IMAGE_URL);
        ImageView image = (ImageView) view(R.id.yd_coupon_fragment_image_portrait);
        TestSupport.waitFor("coupon image", () -> image.getDrawable() != null);
        // A recorded request for the image shows it was fetched from the USER host and not taken
        // from elsewhere.
        assertFalse(BackendStub.requests(USER, "/static/coupon.png").isEmpty());
        click(R.id.yd_coupon_fragment_receive_portrait);
        TestSupport.waitFor("screen closed", () -> login.get().isFinishing());
        // The backend stores received coupons by uid; comparing them with the same JSON text shows
        // the list was sent unchanged.
        assertEquals(coupons(), AccountEndpoints.RECEIVED_COUPONS.get(account().getString("uid")));
    }

    @Test
    public void couponNeverShowAgainHoldsForTheNextLogin() throws Exception {
        // The landscape qualifier selects the layouts whose ids lack the _portrait suffix used by
        // the other coupon test.
        RuntimeEnvironment.setQualifiers("+land");
        String tel = logIn("userCoupons", coupons(), "couponUrl", AccountEndpoints.COUPON_IMAGE_URL);
        assertNotNull(view(R.id.yd_coupon_fragment_image));
        click(R.id.yd_coupon_fragment_nevershow);
        assertTrue(login.get().isFinishing());
        YdSdk.getInstance().login(game.get());
        login = TestSupport.loginScreen();
        // Same number, so the account that chose "never show" logs in again.
        TestSupport.loginByPhone(login.get(), tel);
        idle();
        assertNull(view(R.id.yd_coupon_fragment_image));
        assertTrue(login.get().isFinishing());
    }

    @Test
    public void floatBallOpensUserCenterAndNothingElseShowsByDefault() throws Exception {
        logIn();
        assertTrue(login.get().isFinishing());
        // Waiting until both answers are handled keeps the absence checks below from passing only
        // because the answers have not arrived yet.
        waitForShareAndNotice();
        assertNull(windowView(R.id.yd_share_float));
        assertNull(ShadowDialog.getLatestDialog());
        windowView(R.id.yd_float).performClick();
        idle();
        String url = lastUrl(userCenter());
        // The float ball opens the coupon-enabled center with autoLogin=1, on a different host
        // from the bind page.
        assertTrue(url, url.startsWith("https://user.portal.example/center/v41_coupon/index.html?userName="
                + account().getString("userName") + "&appID=1001&platform=android&autoLogin=1&"));
    }

    @Test
    public void draggingTheFloatsOpensNothingWhileATapOpensThem() throws Exception {
        // Turning invitation on makes the share float appear next to the ball.
        AccountEndpoints.invitationSwitch = 1;
        logIn();
        waitForShareAndNotice();
        View ball = windowView(R.id.yd_float);
        View share = windowView(R.id.yd_share_float);
        // A 300 px drag moves the ball; a view that moved must not react as if tapped.
        swipe(ball, 300);
        swipe(share, -300);
        assertNull(userCenter());
        assertNull(ShadowDialog.getLatestDialog());
        // dx 0 sends all four events at one point, which counts as a tap.
        swipe(ball, 0);
        assertNotNull(userCenter());
        swipe(share, 0);
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void userCenterPageCallsReachTheirHandlersAndGetAnswers() throws Exception {
        logIn();
        windowView(R.id.yd_float).performClick();
        idle();
        WebView web = userCenter();
        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("YdJsBridge");
        JSONObject account = account();

        // Each bridge call answers by running callback(...) in the page, which callbackArgument
        // decodes.
        bridge.call("getUserInfo", "{}");
        JSONObject info = callbackArgument(web);
        assertEquals(account.getString("uid"), info.getString("uid"));
        assertEquals(account.getString("userName"), info.getString("userName"));
        assertEquals(1, info.getInt("autoLogin"));

        // setAutoLogin's state shows up in the next getUserInfo answer as 0 or 1.
        bridge.call("setAutoLogin", "{\"state\":false}");
        bridge.call("getUserInfo", "{}");
        assertEquals(0, callbackArgument(web).getInt("autoLogin"));

        bridge.call("getSdkVerison", "");
        idle();
        // The version answer is a plain string with SDK version, app version and app code.
        assertEquals("callback(\"sdkV(4.0.9), appV(1.14.14), appC(270)\")", shadowOf(web).getLastEvaluatedJavascript());

        // updateAccount answers callback(null), rewrites the stored account and reloads the page
        // once.
        bridge.call("updateAccount", "{\"userName\":\"renamed\",\"password\":\"pw\",\"tel\":\"13900000000\"}");
        idle();
        assertEquals("callback(null)", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals("renamed", account().getString("userName"));
        assertEquals("13900000000", account().getString("tel"));
        assertEquals(1, shadowOf(web).getReloadInvocations());

        bridge.call("authenticationInfo", "{\"birthday\":\"20000101\"}");
        idle();
        // authenticationInfo is only seen through the YD log line it produces, which carries the
        // birthday JSON.
        assertTrue(ydLogged("what=11", "birthday={\"birthday\":\"20000101\"}"));

        bridge.call("openQQ", "{\"qq\":\"10001\"}");
        // Each open call starts an activity; nextStarted returns that intent so its data can be
        // checked.
        assertEquals("mqqwpa://im/chat?chat_type=crm&uin=10001", TestSupport.nextStarted().getDataString());
        bridge.call("openWechat", "{}");
        assertEquals("weixin://", TestSupport.nextStarted().getDataString());
        bridge.call("openAdvUrl", "{\"url\":\"https://www.example.com/event\"}");
        idle();
        assertEquals("https://www.example.com/event", TestSupport.nextStarted().getDataString());
        // Opening an ad URL also closes the user center.
        assertNull(userCenter());

        windowView(R.id.yd_float).performClick();
        idle();
        ((JsBridge) shadowOf(userCenter()).getJavascriptInterface("YdJsBridge")).call("setHideBall", "{}");
        idle();
        assertNull(userCenter());
        assertNull(windowView(R.id.yd_float));
    }

    @Test
    public void userCenterBridgeStaysOnItsOwnSecurePagesWithoutCredentials() throws Exception {
        logIn();
        windowView(R.id.yd_float).performClick();
        idle();
        WebView web = userCenter();
        String center = lastUrl(web);
        // The user center web view refuses to load http content inside https pages.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A link to another site is handed to an activity and returns true, so the center keeps
        // its current page.
        assertTrue(client.shouldOverrideUrlLoading(web, "https://www.example.com/news"));
        assertEquals("https://www.example.com/news", TestSupport.nextStarted().getDataString());
        assertEquals(center, lastUrl(web));
        // A page under the center's own path loads in place.
        client.shouldOverrideUrlLoading(web, "https://user.portal.example/center/v41_coupon/gift.html");
        assertEquals("https://user.portal.example/center/v41_coupon/gift.html", lastUrl(web));

        JsBridge bridge = (JsBridge) shadowOf(web).getJavascriptInterface("YdJsBridge");
        String passwd = account().getString("passwd");
        bridge.call("getUserInfo", "{}");
        JSONObject info = callbackArgument(web);
        // getUserInfo leaves out the password and openKey even though the stored account has a
        // password.
        assertFalse(info.has("password"));
        assertFalse(info.has("openKey"));
        // An update without a password must keep the stored "passwd".
        bridge.call("updateAccount", "{\"userName\":\"renamed\",\"tel\":\"13900000000\"}");
        idle();
        assertEquals("renamed", account().getString("userName"));
        assertEquals(passwd, account().getString("passwd"));
    }

    @Test
    public void userCenterOfflineOrAfterLoadErrorShowsErrorPageThatReloads() throws Exception {
        logIn();
        ConnectivityManager cm = (ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, the ball opens a page with a header back button in place of the
        // web view.
        shadowOf(cm).setActiveNetworkInfo(null);
        windowView(R.id.yd_float).performClick();
        idle();
        windowView(R.id.tv_header_back).performClick();
        idle();
        // Back closes that page completely; no refresh view is left behind.
        assertNull(windowView(R.id.refresh_id));

        shadowOf(cm).setActiveNetworkInfo(online);
        windowView(R.id.yd_float).performClick();
        idle();
        WebView web = userCenter();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP; a load error replaces the web view with a refresh
        // view.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", lastUrl(web));
        idle();
        assertNull(userCenter());
        windowView(R.id.refresh_id).performClick();
        idle();
        // Tapping refresh brings the user center back.
        assertNotNull(userCenter());
    }

    @Test
    public void userCenterOpenQQWithoutQQTellsTheUser() throws Exception {
        logIn();
        windowView(R.id.yd_float).performClick();
        idle();
        // checkActivities(true) makes startActivity throw when nothing handles the intent, as on a
        // phone without the app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ((JsBridge) shadowOf(userCenter()).getJavascriptInterface("YdJsBridge")).call("openQQ", "{\"qq\":\"10001\"}");
        idle();
        assertEquals("检查到您手机没有安装QQ，请安装后使用该功能", TestSupport.latestToast());
    }

    @Test
    public void userCenterSwitchAccountLogsOutAndTellsTheGame() throws Exception {
        logIn();
        windowView(R.id.yd_float).performClick();
        idle();
        ((JsBridge) shadowOf(userCenter()).getJavascriptInterface("YdJsBridge")).call("switchAccount", "{}");
        idle();
        assertNotNull(TestSupport.gameLog("onSwitchAccount"));
        assertEquals("{}", SharedPreferencesUtil.getStringValue("cur_account", ""));
        // The logout also sets "login_status" to false; the true default makes a missing value
        // fail this check.
        assertFalse(SharedPreferencesUtil.getBooleanValue("login_status", true));
        assertNull(userCenter());
        assertNull(windowView(R.id.yd_float));
    }

    @Test
    public void shareFloatWhenInvitationIsOnCopiesTheLink() throws Exception {
        AccountEndpoints.invitationSwitch = 1;
        logIn();
        waitForShareAndNotice();
        View share = windowView(R.id.yd_share_float);
        ImageView icon = share.findViewById(R.id.yd_share_float_manu);
        // The icon is downloaded, so the test waits until its background becomes a bitmap.
        TestSupport.waitFor("share icon", () -> icon.getBackground() instanceof BitmapDrawable);
        // A width of 64 shows the downloaded bitmap is used and not a bundled drawable.
        assertEquals(64, ((BitmapDrawable) icon.getBackground()).getBitmap().getWidth()); // the server's art
        share.performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ImageView background = dialog.findViewById(R.id.yd_share_layout);
        TestSupport.waitFor("share background", () -> background.getBackground() instanceof BitmapDrawable);
        assertEquals(64, ((BitmapDrawable) background.getBackground()).getBitmap().getWidth());
        // The invitation answer is stored under "backgroud_url"; the dialog's texts and link come
        // from it.
        JSONObject invitation = new JSONObject(SharedPreferencesUtil.getStringValue("backgroud_url", "{}"));
        assertEquals(invitation.getString("inviteContent"),
                ((TextView) dialog.findViewById(R.id.yd_share_copy_text)).getText().toString());
        dialog.findViewById(R.id.yd_share_copy_btn).performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) game.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(invitation.getString("invitationUrl"), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("复制成功", TestSupport.latestToast());
        // Copying also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void announcementShowsTheNoticeContent() throws Exception {
        AccountEndpoints.noticeContent = "<p>今晚 22:00 停服维护</p>";
        logIn();
        TestSupport.waitFor("announcement", () -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = dialog.findViewById(R.id.yd_announcement_page);
        // The notice HTML is passed unchanged to loadDataWithBaseURL.
        assertEquals("<p>今晚 22:00 停服维护</p>", shadowOf(page).getLastLoadDataWithBaseURL().data);
        dialog.findViewById(R.id.yd_announcement_close).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void minorHeartbeatCountsDownWithServerIntervalAndUnnamedRefusalLeadsToRealName() throws Exception {
        // The server interval in seconds becomes the countdown length: 30 gives 30000 ms.
        AccountEndpoints.antiHeartTime = 30;
        AccountEndpoints.minorPlayLimit = 40;
        logIn("age", 15, "antiAddictionSwitch", 1);
        // The timer is saved so the wait below can spot the new one started once the login screen
        // is destroyed.
        CountDownTimer earlier = HeartBeatReport.countDownTimer;
        closeLoginScreen();
        TestSupport.waitFor("countdown", () -> HeartBeatReport.countDownTimer != earlier);
        assertTrue(shadowCountDown().hasStarted());
        assertEquals(30000, shadowCountDown().getMillisInFuture());
        // The first heartbeat reports "2"; only later heartbeats carry the server's interval.
        assertEquals("2", heartbeats().get(0).param("antiHeartTime"));
        // A first tick makes the next heartbeat go out; a second tick brings the refusal notice,
        // and the countdown is cancelled.
        shadowCountDown().invokeTick(400);
        TestSupport.waitFor("second heartbeat", () -> heartbeatCount() == 2);
        assertEquals("30", heartbeats().get(1).param("antiHeartTime"));
        shadowCountDown().invokeTick(400);
        TestSupport.waitFor("notice", () -> ShadowDialog.getLatestDialog() != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(dialogText().contains("未实名认证"));
        assertTrue(shadowCountDown().isCancelled());
        notice.findViewById(R.id.yd_info_dialog_tips).performClick();
        assertTrue(dialogText().contains("防沉迷"));
        ShadowDialog.getLatestDialog().findViewById(R.id.yd_tip_dialog_close).performClick();
        notice.findViewById(R.id.yd_info_dialog_yes).performClick();
        // Robolectric records started activities without launching them, so the login screen is
        // started by hand from the recorded intent.
        login = TestSupport.start(LoginSDKActivity.class, TestSupport.nextStarted());
        idle();
        assertNotNull(view(R.id.yd_realname_edit));
        // Choosing real name from the notice leaves the timeout flag cleared.
        assertFalse(HeartBeatReport.TIMEOUT_FLAG);
    }

    @Test
    public void minorHeartbeatIsSentWhenTheCountdownEndsWithoutALastTick() throws Exception {
        logIn("age", 15, "antiAddictionSwitch", 1);
        CountDownTimer earlier = HeartBeatReport.countDownTimer;
        closeLoginScreen();
        TestSupport.waitFor("countdown", () -> HeartBeatReport.countDownTimer != earlier);
        CountDownTimer first = HeartBeatReport.countDownTimer;
        // A finish with no tick before it must still send a heartbeat and start a new countdown.
        shadowCountDown().invokeFinish();
        TestSupport.waitFor("second heartbeat", () -> heartbeatCount() == 2);
        assertTrue(HeartBeatReport.countDownTimer != first && shadowCountDown().hasStarted());
    }

    @Test
    public void heartbeatRefusalForRealNamedMinorSwitchesAccount() throws Exception {
        // A play limit of 1 makes the first heartbeat after real name refuse play for this
        // 16-year-old.
        AccountEndpoints.minorPlayLimit = 1;
        logIn("identitySwitch", true, "identityBoxSwitch", 1, "authState", 0, "antiAddictionSwitch", 1);
        click(R.id.yd_realname_binding2);
        // Same layout as the twelve-year-old number: 6 + 8 + 4 = 18 characters, with a birth date
        // sixteen years before today.
        submitRealName("王五", "110101" + LocalDate.now().minusYears(16).toString().replace("-", "") + "2345");
        TestSupport.waitFor("screen closed", () -> login.get().isFinishing());
        closeLoginScreen();
        TestSupport.waitFor("notice", () -> ShadowDialog.getLatestDialog() != null);
        assertTrue(dialogText().contains("游戏时间已用完"));
        // Confirming the "time used up" notice logs out and restarts the login screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.yd_info_dialog_yes).performClick();
        idle();
        assertNotNull(TestSupport.gameLog("onSwitchAccount"));
        assertEquals("{}", SharedPreferencesUtil.getStringValue("cur_account", ""));
        assertLoginScreenStarted();
    }

    // ---- helpers ----

    /** Starts the game and logs in with a new phone number; fields are added to the login answer. */
    private String logIn(Object... fields) throws Exception {
        // fields are name/value pairs; an odd count throws ArrayIndexOutOfBoundsException and a
        // non-String name throws ClassCastException.
        for (int i = 0; i < fields.length; i += 2) {
            UserEndpoints.LOGIN_EXTRA.put((String) fields[i], fields[i + 1]);
        }
        game = TestSupport.startGame();
        login = TestSupport.loginScreen();
        // A new number per login gives each test a new account, so earlier logins' flags do not
        // carry over.
        String tel = TestSupport.newPhoneNumber();
        TestSupport.loginByPhone(login.get(), tel);
        idle();
        return tel;
    }

    /** Until the app handled the invitation (share) and notice answers that follow a login. */
    private static void waitForShareAndNotice() throws Exception {
        // The two YD log lines mark the handling of the invitation and notice answers; both must
        // be present.
        TestSupport.waitFor("share and notice answers",
                () -> ydLogged("http server callback(12 ") && ydLogged("http server callback(13 "));
    }

    /** Android destroys the finished login screen. */
    private void closeLoginScreen() {
        // The full pause, stop, destroy sequence is what the heartbeat countdown waits for before
        // starting.
        login.pause().stop().destroy();
        idle();
    }

    /**
     * Sets both fields before the submit click, so empty strings reach the form's checks exactly
     * as typed.
     */
    private void submitRealName(String name, String number) {
        ((EditText) view(R.id.yd_realname_edit)).setText(name);
        ((EditText) view(R.id.yd_realname_number)).setText(number);
        click(R.id.yd_realname_binding);
    }

    private void assertLoginScreenStarted() {
        // Fails if nothing was started, so it also proves that a new login screen was requested.
        Intent next = TestSupport.nextStarted();
        assertEquals(LoginSDKActivity.class.getName(), next.getComponent().getClassName());
    }

    private static String coupons() throws Exception {
        // Builds the same JSON text on every call, so it can be compared with what the backend
        // received.
        return new JSONArray().put(new JSONObject().put("couponId", 7).put("amount", 6)).toString();
    }

    private static JSONObject account() throws Exception {
        // After a logout the stored value is "{}", so getString on it throws JSONException.
        return new JSONObject(SharedPreferencesUtil.getStringValue("cur_account", "{}"));
    }

    /** The heartbeats the current account sent. */
    private static List<BackendStub.Request> heartbeats() throws Exception {
        // Filtering by uid keeps heartbeats from accounts that logged in earlier out of the count.
        String uid = account().getString("uid");
        List<BackendStub.Request> mine = new ArrayList<>();
        for (BackendStub.Request r : BackendStub.requests(PLATFORM, "/api/v3/device/heartbeat/monitor")) {
            if (uid.equals(r.param("uid"))) {
                mine.add(r);
            }
        }
        return mine;
    }

    private static int heartbeatCount() {
        try {
            return heartbeats().size();
        } catch (Exception e) {
            // Wraps the checked exception so this can be called inside waitFor's lambda.
            throw new AssertionError(e);
        }
    }

    private static ShadowCountDownTimer shadowCountDown() {
        // Reads the static field on every call, so it always follows the newest timer.
        return Shadow.extract(HeartBeatReport.countDownTimer);
    }

    private static JSONObject callbackArgument(WebView web) throws Exception {
        idle();
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("callback(\"") && js.endsWith("\")"));
        // "callback(" is 9 characters, so the substring keeps the quoted literal; inside [ ] it
        // parses as a JSON array whose only element is the unescaped string, e.g.
        // callback("{\"a\":1}") gives {"a":1}.
        return new JSONObject((String) new JSONArray("[" + js.substring(9, js.length() - 1) + "]").get(0));
    }

    /**
     * True when one single YD message contains every part; with no parts it is true as soon as any
     * YD message exists.
     */
    private static boolean ydLogged(String... parts) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("YD")) {
            boolean all = true;
            for (String part : parts) {
                all &= item.msg.contains(part);
            }
            if (all) {
                return true;
            }
        }
        return false;
    }

    private View view(int id) {
        // Returns null once the view is no longer in the screen's layout, which tests use to check
        // that a screen is gone.
        return login.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        // Draining the looper runs the work the click posted before the test checks anything.
        idle();
    }

    /** A finger down on view, moved dx px across the screen and lifted; the view follows it. */
    private static void swipe(View view, int dx) {
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            // Screen X goes 500, 500+dx/3, 500+2dx/3, 500+dx; dx 300 gives 500, 600, 700, 800,
            // while dx 0 keeps every event at 500.
            MotionEvent event = MotionEvent.obtain(0, 0, actions[i], 500 + dx * i / 3, 500, 0);
            // The event's local point becomes (5,5), inside the view, while the screen X set by
            // obtain still moves.
            event.setLocation(5, 5);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper that are due now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String dialogText() {
        StringBuilder out = new StringBuilder();
        // Collects the text of every TextView in the latest dialog, so contains() works whichever
        // view holds the words.
        collectTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collectTexts(View view, StringBuilder out) {
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static <T> T last(List<T> list) {
        // Throws on an empty list, which fails the test when no request was recorded.
        return list.get(list.size() - 1);
    }

    private static String lastUrl(WebView web) {
        assertNotNull("user center shown", web);
        // Asserts first, so a missing user center fails with a message instead of a
        // NullPointerException.
        return ((ShadowWebView) Shadow.extract(web)).getLastLoadedUrl();
    }

    /** Views the SDK added to windows (float ball, share float, user center). */
    private List<View> windowViews() {
        // Root views added through the game activity's window manager, in the order they were
        // added.
        return ((ShadowWindowManagerImpl) Shadow.extract(game.get().getWindowManager())).getViews();
    }

    private View windowView(int id) {
        // Returns the first match in that order, or null when no window holds the id.
        for (View root : windowViews()) {
            View found = root.findViewById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user center's web view, if one is shown. */
    private WebView userCenter() {
        for (View root : windowViews()) {
            // The user center is found as a root whose only child is a WebView, so the error page,
            // which has other children, does not count.
            if (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() == 1
                    && ((ViewGroup) root).getChildAt(0) instanceof WebView) {
                return (WebView) ((ViewGroup) root).getChildAt(0);
            }
        }
        return null;
    }
}
