/* Stand-in for the QuickSDK channel SDK (com.quicksdk): a plain sign-in/billing channel for running this project without the real SDK. */
package com.quicksdk;

import android.os.Handler;
import android.os.Looper;

import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;

/** Holds the channel settings and the game's notifiers; Sdk, User and Payment report through them. */
public class QuickSDK {
    private static final QuickSDK INSTANCE = new QuickSDK();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static boolean showExitDialog = false;

    private boolean isLandScape;
    private InitNotifier initNotifier;
    private LoginNotifier loginNotifier;
    private LogoutNotifier logoutNotifier;
    private SwitchAccountNotifier switchAccountNotifier;
    private PayNotifier payNotifier;
    private ExitNotifier exitNotifier;

    private QuickSDK() {
    }

    public static QuickSDK getInstance() {
        return INSTANCE;
    }

    /** Results reach the notifiers later on the main thread, as from a real SDK. */
    static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    /**
     * Only stored here, as this stub has no screens; the real SDK lays out its sign-in and payment
     * screens by it.
     */
    public QuickSDK setIsLandScape(boolean isLandScape) {
        this.isLandScape = isLandScape;
        return this;
    }

    public QuickSDK setInitNotifier(InitNotifier notifier) {
        this.initNotifier = notifier;
        return this;
    }

    public QuickSDK setLoginNotifier(LoginNotifier notifier) {
        this.loginNotifier = notifier;
        return this;
    }

    public QuickSDK setLogoutNotifier(LogoutNotifier notifier) {
        this.logoutNotifier = notifier;
        return this;
    }

    /**
     * This stub never calls the switch-account notifier; the real SDK does when the player changes
     * account in the channel's own UI.
     */
    public QuickSDK setSwitchAccountNotifier(SwitchAccountNotifier notifier) {
        this.switchAccountNotifier = notifier;
        return this;
    }

    public QuickSDK setPayNotifier(PayNotifier notifier) {
        this.payNotifier = notifier;
        return this;
    }

    public QuickSDK setExitNotifier(ExitNotifier notifier) {
        this.exitNotifier = notifier;
        return this;
    }

    /**
     * Test hook: when true, the channel shows an exit dialog of its own in Sdk.exit, as some
     * channels do.
     */
    public static void setShowExitDialogForTest(boolean show) {
        showExitDialog = show;
    }

    /** Whether the channel has an exit dialog of its own; by default not, so the game shows its own. */
    public boolean isShowExitDialog() {
        return showExitDialog;
    }

    InitNotifier getInitNotifier() {
        return initNotifier;
    }

    LoginNotifier getLoginNotifier() {
        return loginNotifier;
    }

    LogoutNotifier getLogoutNotifier() {
        return logoutNotifier;
    }

    PayNotifier getPayNotifier() {
        return payNotifier;
    }

    ExitNotifier getExitNotifier() {
        return exitNotifier;
    }
}
