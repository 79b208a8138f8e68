package com.galrarex.tfxyjel05zk14;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.common.PrivacyActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import stubserver.BackendStub;

/** Starts the app the way a user does and waits for what the SDK does in the background. */
final class TestSupport {
    private TestSupport() {
    }

    /** Runs main-looper work and lets the SDK's background requests finish until cond holds. */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Runs the main looper while background work settles, for checks that something did not happen. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The first game log line starting with prefix, or null. */
    static String gameLog(String prefix) {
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
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /**
     * Starts the backend stand-in, then the app from its launcher as a user who agreed to the
     * privacy terms before, and returns the game activity once the SDK reported init.
     */
    static ActivityController<GameActivity> startGame() throws Exception {
        BackendStub.start();
        SharedPreferencesUtil.setBooleanValue("is_agree", true);
        Robolectric.buildActivity(PrivacyActivity.class).setup();
        Intent game = nextStarted();
        ActivityController<GameActivity> controller =
                Robolectric.buildActivity(GameActivity.class, game).setup();
        waitFor("init result", () -> gameLog("onInitResult") != null);
        return controller;
    }
}
