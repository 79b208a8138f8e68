/*
 * Helpers for Robolectric tests that drive the app as a player would and wait on the SDK's
 * asynchronous work. Each wait polls: it idles the paused main looper so that posted callbacks
 * run, then checks a condition against Game-tagged log lines, toasts or the queue of started
 * activities. startGame, loginScreen and loginByPhone must run in that order, because each one
 * takes the intent that the step before it queued. finishRequests empties the SDK's request pool
 * so that no answer arrives during a later test.
 */
package com.galrarex.tfxyjel05zk14;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.http.ThreadLoopUtils;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.common.PrivacyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.BackendStub;
import stubserver.UserEndpoints;

/** Starts the app the way a user does and waits for what the SDK does in the background. */
final class TestSupport {
    private TestSupport() {
    }

    /** Runs main-looper work and lets the SDK's background requests finish until cond holds. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        // The 15-second deadline is wall-clock time, not looper time, so slow background requests
        // count against it.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling before the check means callbacks that background threads posted since the
            // last round have already run when cond is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            // The sleep gives background threads time to make progress, because idle() runs only
            // what is already queued on the main looper.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs the main looper while background work settles, for checks that something did not happen. */
    static void settle() throws InterruptedException {
        // 25 rounds of 20 ms give background work about half a second, with no condition that ends
        // the loop early. A negative check made before this point could pass only because a late
        // callback had not yet arrived.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Lets the SDK's requests under way (and what they post) finish here, so their answers reach no later test. */
    static void finishRequests() throws InterruptedException {
        settle();
        // The cast assumes that poolExecutor hands back a ThreadPoolExecutor. Any other executor
        // fails here with a ClassCastException.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) ThreadLoopUtils.poolExecutor();
        // getActiveCount counts only threads that are running a task, which is why settle runs
        // both before and after this wait.
        waitFor("requests", () -> pool.getActiveCount() == 0);
        // The second settle runs the callbacks that the finished requests posted to the main
        // looper.
        settle();
    }

    /** The first game log line starting with prefix, or null. */
    static String gameLog(String prefix) {
        // The search starts at the oldest entry, so when several lines match, the earliest one is
        // returned.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game")) {
            if (item.msg.startsWith(prefix)) {
                return item.msg;
            }
        }
        return null;
    }

    static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The activity the app last started, or null. */
    static Intent nextStarted() {
        // Each call removes the intent it returns, so two calls in a row give two successive
        // starts, and a second call with nothing new gives null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        // setup() drives the activity through create, start, resume and visible before returning.
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Starts the backend stand-in, then the app from its launcher as a user who agreed to the
     * privacy terms before, and returns the game activity once the SDK reported init.
     */
    static ActivityController<GameActivity> startGame() throws Exception {
        BackendStub.start();
        // This is set before the launcher activity is built, so its setup already sees the earlier
        // agreement.
        SharedPreferencesUtil.setBooleanValue("is_agree", true);
        Robolectric.buildActivity(PrivacyActivity.class).setup();
        Intent game = nextStarted();
        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class, game).setup();
        // Init is reported asynchronously, so the game activity is returned only after the Game
        // log shows onInitResult.
        waitFor("init result", () -> gameLog("onInitResult") != null);
        return controller;
    }

    /** How many game log lines start with prefix. */
    static int gameLogCount(String prefix) {
        // Callers get a count rather than a single line so they can compare it before and after an
        // action, because older matching lines stay in the log.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game")) {
            if (item.msg.startsWith(prefix)) {
                n++;
            }
        }
        return n;
    }

    /**
     * Starts the game, registers a new phone number on its login screen with a verify code, as a
     * player does, and returns the game activity once the game got "onLoginResult 1". The account
     * has a phone, so no bind-phone, real-name or coupon screen follows.
     */
    static ActivityController<GameActivity> startGameAndLogin() throws Exception {
        ActivityController<GameActivity> game = startGame();
        // loginScreen takes the login intent that the game queued during startGame.
        loginByPhone(loginScreen().get(), newPhoneNumber());
        return game;
    }

    /** The login screen the game just asked for, once its login form shows. */
    static ActivityController<LoginSDKActivity> loginScreen() throws Exception {
        ActivityController<LoginSDKActivity> login = start(LoginSDKActivity.class, nextStarted());
        // The form is filled in asynchronously, so findViewById gives null until the button
        // exists.
        waitFor("login form", () -> login.get().findViewById(R.id.yd_login_common_btn) != null);
        return login;
    }

    static String newPhoneNumber() {
        // nextInt(90000000) gives 0 to 89999999, so the suffix always has 8 digits from 10000000
        // to 99999999; for example, 0 yields "13910000000". Two calls can repeat a number.
        return "139" + (10000000 + new Random().nextInt(90000000));
    }

    /** On the login form: phone tab, number, verify code from the inbox, agreement, login. */
    static void loginByPhone(LoginSDKActivity login, String tel) throws Exception {
        login.findViewById(R.id.yd_login_phone_tip).performClick();
        ((EditText) login.findViewById(R.id.yd_phonelogin_username)).setText(tel);
        // This click sends the verify-code request, and the wait below polls UserEndpoints until a
        // code for tel exists.
        login.findViewById(R.id.yd_commonlogin_forget_password).performClick();
        waitFor("verify code", () -> UserEndpoints.lastCode(tel) != null);
        ((EditText) login.findViewById(R.id.yd_phonelogin_password)).setText(UserEndpoints.lastCode(tel));
        login.findViewById(R.id.yd_login_agreement_box).performClick();
        // The count is taken before the click, so an onLoginResult line from an earlier login
        // cannot satisfy the wait.
        int before = gameLogCount("onLoginResult 1");
        login.findViewById(R.id.yd_login_common_btn).performClick();
        waitFor("login result", () -> gameLogCount("onLoginResult 1") > before);
    }
}
