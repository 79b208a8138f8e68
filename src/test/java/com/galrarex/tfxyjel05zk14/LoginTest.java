/*
 * Robolectric tests that drive the SDK login activity the way the game opens it, by clicking its
 * views and typing into its fields. TestSupport starts the game, finds the login screen and waits
 * on background work, while BackendStub and UserEndpoints stand in for the user host and record
 * its requests and verify codes. Outcomes are read from three places: the game's "Game" log tag,
 * shared preferences, and the requests recorded for USER_HOST. Several tests count successful
 * results in order. startGameAndLogin gives result 1, and loginAgainAfterLogout reopens the screen
 * so the next success is result 2.
 */
package com.galrarex.tfxyjel05zk14;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bravitor.common.YdSdk;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.security.MD5Utils;
import com.bravitor.user.activity.AppConfig;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.common.WebviewActivity;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.BackendStub;
import stubserver.UserEndpoints;

/** The login screens (LoginSDKActivity and its fragments) as the game's login opens them. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    /**
     * Host whose recorded requests the tests count and inspect. Requests are matched by this host
     * plus a path such as "/usr/login.do".
     */
    private static final String USER_HOST = "user.gamecenter.example";

    /**
     * Runs after every test because the one-key test turns the SIM environment on. That test shows
     * that with it on, the login screen logs in by itself, which would disturb the counts the
     * other tests rely on.
     */
    @After
    public void noSim() {
        PhoneNumberAuthHelper.setEnvAvailableForTest(false);
    }

    @Test
    public void phoneCodeRegistersTheNumberAndLogsIn() throws Exception {
        TestSupport.startGame();
        LoginSDKActivity login = TestSupport.loginScreen().get();
        // no saved account: the phone tab shows first
        EditText phone = login.findViewById(R.id.yd_phonelogin_username);
        EditText code = login.findViewById(R.id.yd_phonelogin_password);
        phone.setText("12345");
        // On the phone tab this view asks for a verify code. With the five-digit "12345" it only
        // sets the format error on the phone field.
        login.findViewById(R.id.yd_commonlogin_forget_password).performClick();
        assertEquals("手机号格式不正确", String.valueOf(phone.getError()));

        String tel = TestSupport.newPhoneNumber();
        phone.setText(tel);
        login.findViewById(R.id.yd_commonlogin_forget_password).performClick();
        // Polls until the stub has issued a code for this number. This proves the valid number
        // reached the server.
        TestSupport.waitFor("verify code", () -> UserEndpoints.lastCode(tel) != null);
        login.findViewById(R.id.yd_login_agreement_box).performClick();
        // The "x" prefix gives a code the server refuses. The agreement box is ticked first so the
        // refusal comes from the server and not from the agreement check, and the game must hear
        // no result at all.
        code.setText("x" + UserEndpoints.lastCode(tel));
        login.findViewById(R.id.yd_login_common_btn).performClick();
        TestSupport.waitFor("code refused", () -> "验证码错误".equals(TestSupport.latestToast()));
        assertNull(TestSupport.gameLog("onLoginResult"));

        code.setText(UserEndpoints.lastCode(tel));
        login.findViewById(R.id.yd_login_common_btn).performClick();
        TestSupport.waitFor("login result", () -> TestSupport.gameLog("onLoginResult 1") != null);
        // The key is "yd" plus the number, e.g. 13800001234 gives "yd13800001234". A successful
        // code login also closes the screen.
        assertEquals("yd" + tel, loginResult(1).getString("key"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void accountLoginShowsEachInputErrorOnItsField() throws Exception {
        TestSupport.startGame();
        LoginSDKActivity login = TestSupport.loginScreen().get();
        // Switches to the account tab, whose username and password fields are used below.
        login.findViewById(R.id.yd_login_common_tip).performClick();
        EditText user = login.findViewById(R.id.yd_commonlogin_username);
        EditText password = login.findViewById(R.id.yd_commonlogin_password);
        // Baseline count, so the end of the test can show that none of the refused inputs sent a
        // login request.
        int sent = BackendStub.requests(USER_HOST, "/usr/login.do").size();

        user.setText("player01");
        password.setText("secret01");
        login.findViewById(R.id.yd_login_common_btn).performClick();
        // Without the agreement box ticked, the click stops at a toast before any field is
        // checked.
        assertEquals("请勾选用户协议", TestSupport.latestToast());

        login.findViewById(R.id.yd_login_agreement_box).performClick();
        // Each call checks one rule. Here it is an empty account; then comes an empty password,
        // then "pl", which is shorter than six, then "se-cret", which has a valid length of seven
        // but holds a hyphen.
        assertFieldError(login, user, "", password, "secret01", user, "请输入账号");
        assertFieldError(login, user, "player01", password, "", password, "请输入密码");
        assertFieldError(login, user, "pl", password, "secret01", user, "账号为6-16位字母或数字");
        assertFieldError(login, user, "player01", password, "se-cret", password, "密码为6-35位字母或数字");
        // Lets pending work finish, so an unchanged count means no request was sent and not just
        // that none had arrived yet.
        TestSupport.settle();
        assertEquals(sent, BackendStub.requests(USER_HOST, "/usr/login.do").size());
    }

    @Test
    public void accountLoginSavesTheAccountAndReportsItToTheGame() throws Exception {
        // startGameAndLogin produced result 1. After logout the screen reopens, and the settle
        // below confirms it did not log in again by itself.
        String tel = loginAgainAfterLogout(TestSupport.startGameAndLogin());
        LoginSDKActivity login = TestSupport.loginScreen().get();
        TestSupport.settle();
        assertEquals("no auto login after logout", 1, TestSupport.gameLogCount("onLoginResult"));

        // a phone account's first password is the number's last six digits
        login.findViewById(R.id.yd_login_agreement_box).performClick();
        // substring(5) of an 11-digit number leaves its last six digits, e.g. 13800001234 gives
        // "001234".
        typeAndLogin(login, tel, tel.substring(5));
        TestSupport.waitFor("login result", () -> TestSupport.gameLogCount("onLoginResult 1") == 2);

        JSONObject result = loginResult(2);
        String uid = result.getString("uid");
        assertEquals("yd" + tel, result.getString("key"));
        assertFalse(result.getString("token").isEmpty());
        assertEquals(PackageUtils.getChannelId(), result.getString("channelId"));
        assertEquals("欢迎yd" + tel + "回来", TestSupport.latestToast());
        // After a password login the SDK keeps a login flag, stores the MD5 of the password under
        // the uid in account_password, and records the uid in cur_account.
        assertTrue(SharedPreferencesUtil.getBooleanValue("login_status", false));
        JSONObject saved = new JSONObject(SharedPreferencesUtil.getStringValue("account_password", "{}"))
                .getJSONObject(uid);
        assertEquals(MD5Utils.md5(tel.substring(5)), saved.getString("passwd"));
        assertEquals(uid, new JSONObject(SharedPreferencesUtil.getStringValue("cur_account", "{}")).getString("uid"));
        assertTrue(login.isFinishing());
        // The user host took the sign; it reached it intact because the form body encodes it (a
        // Base64 sign ends in "=", and may hold "+").
        List<BackendStub.Request> logins = BackendStub.requests(USER_HOST, "/usr/login.do");
        BackendStub.Request sent = logins.get(logins.size() - 1);
        // Prepending "&" lets the match also hit a sign that is the first form field. For example,
        // a sign "ab+c=" must appear as "sign=ab%2Bc%3D".
        assertTrue(sent.body, ("&" + sent.body).contains("&sign=" + URLEncoder.encode(sent.param("sign"), StandardCharsets.UTF_8)));
    }

    @Test
    public void wrongPasswordIsRefusedWithTheServersMessage() throws Exception {
        String tel = loginAgainAfterLogout(TestSupport.startGameAndLogin());
        LoginSDKActivity login = TestSupport.loginScreen().get();
        login.findViewById(R.id.yd_login_agreement_box).performClick();
        typeAndLogin(login, tel, "wrong123");
        TestSupport.waitFor("login failure", () -> TestSupport.gameLog("onLoginResult 0") != null);

        // The failure line carries the server's message, and the same text is toasted. The success
        // count stays at 1 from the first login, and the screen stays open for another try.
        assertEquals("onLoginResult 0 登陆失败: 密码错误", TestSupport.gameLog("onLoginResult 0"));
        assertEquals("密码错误", TestSupport.latestToast());
        assertEquals(1, TestSupport.gameLogCount("onLoginResult 1"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void touristRegisterSavesTheShownAccountAndLogsIn() throws Exception {
        // the player was offered phone binding before (the bind-phone screen after login)
        SharedPreferencesUtil.setBooleanValue("is_show_bindphone", false);
        // Without a saved account the screen opens on the phone tab, where the tourist button is
        // offered.
        TestSupport.startGame();
        LoginSDKActivity login = TestSupport.loginScreen().get();
        // As with the account login, the agreement check comes before any request.
        login.findViewById(R.id.yd_login_tourist_btn).performClick();
        assertEquals("请勾选用户协议", TestSupport.latestToast());

        login.findViewById(R.id.yd_login_agreement_box).performClick();
        login.findViewById(R.id.yd_login_tourist_btn).performClick();
        TestSupport.waitFor("login result", () -> TestSupport.gameLog("onLoginResult 1") != null);

        String name = loginResult(1).getString("key");
        // A tourist name is "yk" plus eight digits, e.g. "yk12345678".
        assertTrue(name, name.matches("yk\\d{8}"));
        assertEquals("快速注册成功", TestSupport.latestToast());
        // The new account is also saved as a picture in the public Pictures directory, with the
        // account name in the file name.
        File shown = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "yd_account_账号：" + name + ".png");
        assertTrue("account picture saved", shown.isFile());
        JSONObject saved = new JSONObject(SharedPreferencesUtil.getStringValue("cur_account", "{}"));
        assertEquals(name, saved.getString("userName"));
        // cur_account records the tourist name with isQR set to 1.
        assertEquals(1, saved.getInt("isQR"));
        assertTrue(login.isFinishing());
    }

    @Test
    public void theSavedAccountLogsInByItselfNextTime() throws Exception {
        ActivityController<GameActivity> game = TestSupport.startGameAndLogin();
        String userName = new JSONObject(SharedPreferencesUtil.getStringValue("cur_account", "{}")).getString("userName");
        int sent = BackendStub.requests(USER_HOST, "/usr/login.do").size();

        // A second login() with a saved account needs no input. It sends exactly one more login
        // request and reports result 2 under the saved user name.
        YdSdk.getInstance().login(game.get());
        LoginSDKActivity login = TestSupport.loginScreen().get();
        TestSupport.waitFor("auto login", () -> TestSupport.gameLogCount("onLoginResult 1") == 2);

        assertEquals(userName, loginResult(2).getString("key"));
        assertEquals(sent + 1, BackendStub.requests(USER_HOST, "/usr/login.do").size());
        assertTrue(login.isFinishing());
    }

    @Test
    public void savedAccountListPicksAndDeletesAccounts() throws Exception {
        ActivityController<GameActivity> game = TestSupport.startGameAndLogin();
        // Builds two saved accounts: the first from the initial login, the second by logging out
        // and logging in a new number by phone. A second logout then leaves the form filled with
        // the most recent one.
        String first = loginAgainAfterLogout(game);
        String second = TestSupport.newPhoneNumber();
        TestSupport.loginByPhone(TestSupport.loginScreen().get(), second);
        loginAgainAfterLogout(game);
        LoginSDKActivity login = TestSupport.loginScreen().get();
        EditText user = login.findViewById(R.id.yd_commonlogin_username);
        EditText password = login.findViewById(R.id.yd_commonlogin_password);
        assertEquals(second, user.getText().toString());

        ListView list = openSavedAccounts(login);
        assertEquals(2, list.getAdapter().getCount());
        // The list is newest first, so the second account sits at position 0.
        assertEquals(second, list.getAdapter().getItem(0));
        // Picking position 1 fills in the first account. The password field shows six asterisks
        // instead of the saved password.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(first, user.getText().toString());
        assertEquals("******", password.getText().toString());

        list = openSavedAccounts(login);
        // Deleting row 1 removes the first account from both the list and account_password. Row 0
        // is then picked to refill the form.
        list.getChildAt(1).findViewById(R.id.yd_userinfo_item_delete_btn).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(SharedPreferencesUtil.getStringValue("account_password", "").contains(first));
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals(second, user.getText().toString());

        // the picked account logs in with its saved password
        login.findViewById(R.id.yd_login_agreement_box).performClick();
        // No password is typed, so the login must use the one saved for the picked account.
        login.findViewById(R.id.yd_login_common_btn).performClick();
        TestSupport.waitFor("login result", () -> TestSupport.gameLogCount("onLoginResult 1") == 3);
        assertEquals("yd" + second, loginResult(3).getString("key"));
    }

    @Test
    public void retrievePasswordSetsANewOneWithTheCodeAndGoesBackToLogin() throws Exception {
        String tel = loginAgainAfterLogout(TestSupport.startGameAndLogin());
        LoginSDKActivity login = TestSupport.loginScreen().get();
        // On the account form this view opens the retrieve-password page. The settle lets that
        // page replace the form before its fields are looked up.
        login.findViewById(R.id.yd_commonlogin_forget_password).performClick();
        TestSupport.settle();
        EditText phone = login.findViewById(R.id.yd_reset_phone);
        EditText code = login.findViewById(R.id.yd_reset_verifyCode);
        EditText password = login.findViewById(R.id.yd_reset_password);
        TextView sendCode = login.findViewById(R.id.yd_reset_btn_code);

        // An unregistered number: the refusal only becomes a toast and is never reported to the
        // game as a login failure.
        phone.setText("13000000000");
        sendCode.performClick();
        TestSupport.settle();
        assertNull("the game hears nothing", TestSupport.gameLog("onLoginResult 0"));
        assertEquals("获取验证码失败：该手机号未注册", TestSupport.latestToast());

        phone.setText(tel);
        sendCode.performClick();
        TestSupport.waitFor("code sent", () -> UserEndpoints.lastCode(tel) != null);
        // While the countdown runs, the button text ends in the seconds unit and the button is
        // disabled, so a second code cannot be requested.
        TestSupport.waitFor("count down", () -> sendCode.getText().toString().endsWith("秒"));
        assertFalse(sendCode.isEnabled());

        // The toggle switches the new-password field to a masked text-password type.
        login.findViewById(R.id.yd_reset_inputtype).performClick();
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT, password.getInputType());
        password.setText("newpass1");
        code.setText("x" + UserEndpoints.lastCode(tel));
        login.findViewById(R.id.yd_reset_confirm_btn).performClick();
        TestSupport.waitFor("wrong code", () -> "验证码错误".equals(TestSupport.latestToast()));

        code.setText(UserEndpoints.lastCode(tel));
        login.findViewById(R.id.yd_reset_confirm_btn).performClick();
        // The reset page hands back to the login form; the form's login button existing again
        // shows that it is on screen.
        TestSupport.waitFor("back to login", () -> login.findViewById(R.id.yd_login_common_btn) != null);
        assertEquals("密码已重置，请重新登录", TestSupport.latestToast());

        login.findViewById(R.id.yd_login_agreement_box).performClick();
        // The reset password now logs in, and it becomes the second success.
        typeAndLogin(login, tel, "newpass1");
        TestSupport.waitFor("login result", () -> TestSupport.gameLogCount("onLoginResult 1") == 2);
    }

    @Test
    public void aCodeRefusalArrivingAfterLeavingRetrievePasswordIsDropped() throws Exception {
        TestSupport.startGame();
        LoginSDKActivity login = TestSupport.loginScreen().get();
        login.findViewById(R.id.yd_login_common_tip).performClick();
        login.findViewById(R.id.yd_commonlogin_forget_password).performClick();
        TestSupport.settle();
        ((EditText) login.findViewById(R.id.yd_reset_phone)).setText("13000000000");
        // The code request for an unregistered number is still pending when the page is left.
        login.findViewById(R.id.yd_reset_btn_code).performClick();
        login.findViewById(R.id.yd_reset_back).performClick();
        // finishRequests delivers the late refusal after the login form is back, and the form must
        // still be showing afterwards.
        TestSupport.finishRequests();
        assertTrue(login.findViewById(R.id.yd_login_common_btn) != null);
    }

    @Test
    public void moreGamesOpensAndItsTitleGoesBack() throws Exception {
        TestSupport.startGame();
        LoginSDKActivity login = TestSupport.loginScreen().get();
        login.findViewById(R.id.yd_login_more_game).performClick();
        TestSupport.settle();
        // The more-games page replaces the login form, so its login button is gone.
        assertNull(login.findViewById(R.id.yd_login_common_btn));

        // Tapping the page title returns to the form, possibly after asynchronous work, so the
        // test waits rather than asserting at once.
        login.findViewById(R.id.yd_more_title).performClick();
        TestSupport.waitFor("login form", () -> login.findViewById(R.id.yd_login_common_btn) != null);
    }

    @Test
    public void agreementAndPrivacyPagesOpenAndAgreeingTicksTheBox() throws Exception {
        TestSupport.startGame();
        LoginSDKActivity login = TestSupport.loginScreen().get();
        CheckBox box = login.findViewById(R.id.yd_login_agreement_box);

        login.findViewById(R.id.yd_login_yinsi_text).performClick();
        // The privacy text opens a page with the privacy URL as its "url" extra.
        assertEquals(AppConfig.userYinsiUrl, TestSupport.nextStarted().getStringExtra("url"));

        login.findViewById(R.id.yd_login_agreement_text).performClick();
        Intent page = TestSupport.nextStarted();
        assertEquals(WebviewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(AppConfig.userAgreementUrl, page.getStringExtra("url"));
        WebviewActivity web = TestSupport.start(WebviewActivity.class, page).get();
        // Agreeing finishes the web page with a result code. The box only changes once that result
        // is handed back to the login activity, which Robolectric does not do by itself, so it is
        // delivered by hand.
        findText(web.getWindow().getDecorView(), "同意").performClick();
        assertTrue(web.isFinishing());
        assertFalse(box.isChecked());
        shadowOf(login).receiveResult(page, shadowOf(web).getResultCode(), null);
        assertTrue(box.isChecked());
    }

    @Test
    public void backClosesTheLoginScreenOnlyWhenTheServerAllowsIt() throws Exception {
        TestSupport.startGame();
        LoginSDKActivity login = TestSupport.loginScreen().get();
        // The back press reads LOGIN_CAN_BACK at that moment, so changing the preference between
        // presses changes the outcome.
        SharedPreferencesUtil.setBooleanValue("LOGIN_CAN_BACK", false);
        login.onBackPressed();
        assertFalse(login.isFinishing());
        SharedPreferencesUtil.setBooleanValue("LOGIN_CAN_BACK", true);
        login.onBackPressed();
        assertTrue(login.isFinishing());
    }

    @Test
    public void oneKeyLoginLogsInTheSimsNumberThroughTheServer() throws Exception {
        // With a SIM environment the started login screen logs in on its own, with no clicks. It
        // sends the SIM number to the phone-login endpoint and reports it with the "yd" prefix.
        PhoneNumberAuthHelper.setEnvAvailableForTest(true);
        TestSupport.startGame();
        LoginSDKActivity login = TestSupport.start(LoginSDKActivity.class, TestSupport.nextStarted()).get();
        TestSupport.waitFor("login result", () -> TestSupport.gameLog("onLoginResult 1") != null);

        assertEquals("yd" + UserEndpoints.SIM_NUMBER, loginResult(1).getString("key"));
        assertFalse(BackendStub.requests(USER_HOST, "/api/v3/usr/phone/login").isEmpty());
        assertTrue(login.isFinishing());
    }

    /** Logs out in the game, asks the SDK to log in again and gives the logged-out account's number. */
    private static String loginAgainAfterLogout(ActivityController<GameActivity> game) throws Exception {
        // The number is taken from cur_account as it stands before logout. The second call reopens
        // the login screen, which the caller then fetches.
        String tel = new JSONObject(SharedPreferencesUtil.getStringValue("cur_account", "{}")).getString("tel");
        YdSdk.getInstance().loginOut(game.get());
        YdSdk.getInstance().login(game.get());
        return tel;
    }

    /**
     * Overwrites both account fields and clicks login. The caller must tick the agreement box
     * first, or only the agreement toast results.
     */
    private static void typeAndLogin(LoginSDKActivity login, String user, String password) {
        ((EditText) login.findViewById(R.id.yd_commonlogin_username)).setText(user);
        ((EditText) login.findViewById(R.id.yd_commonlogin_password)).setText(password);
        login.findViewById(R.id.yd_login_common_btn).performClick();
    }

    /**
     * Clears both errors and sets both texts before clicking. This way a stale error from an
     * earlier call cannot satisfy the checks, and only the named field may carry an error.
     */
    private static void assertFieldError(LoginSDKActivity login, EditText user, String userText,
            EditText password, String passwordText, EditText field, String error) {
        user.setError(null);
        password.setError(null);
        user.setText(userText);
        password.setText(passwordText);
        login.findViewById(R.id.yd_login_common_btn).performClick();
        assertEquals(error, String.valueOf(field.getError()));
        // The other field is chosen by identity, so field must be one of the two EditTexts passed
        // in.
        assertNull((field == user ? password : user).getError());
    }

    private static ListView openSavedAccounts(LoginSDKActivity login) throws Exception {
        // Opens the saved-account popup and takes the latest popup through Robolectric's
        // application shadow.
        login.findViewById(R.id.yd_commonlogin_recoreded_username).performClick();
        TestSupport.settle();
        PopupWindow popup = shadowOf(login.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        // A ListView has no child rows until it is measured and laid out. The fixed 600 by 600
        // size lets getChildAt return the rows the tests click.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 600);
        return list;
    }

    /** The game's nth "onLoginResult 1" JSON. */
    private static JSONObject loginResult(int n) {
        // n is 1-based and counts only success lines with JSON after the prefix, so failures and
        // other game log lines are skipped.
        int seen = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game")) {
            if (item.msg.startsWith("onLoginResult 1 ") && ++seen == n) {
                try {
                    return new JSONObject(item.msg.substring("onLoginResult 1 ".length()));
                } catch (Exception e) {
                    // A result whose payload is not valid JSON fails the test with the raw log
                    // line.
                    throw new AssertionError(item.msg, e);
                }
            }
        }
        // Fewer than n successes have been logged so far.
        throw new AssertionError("no login result " + n);
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals the
     * given string, or null. contentEquals compares the CharSequence, so styled text matches too.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
