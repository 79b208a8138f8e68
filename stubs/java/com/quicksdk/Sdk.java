/* Stand-in for the QuickSDK channel SDK (com.quicksdk): a plain sign-in/billing channel for running this project without the real SDK. */
package com.quicksdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;

/** Channel start-up, exit and the activity lifecycle pass-throughs. */
public class Sdk {
    private static final Sdk INSTANCE = new Sdk();
    private static boolean initFailedForTest = false;

    private Sdk() {
    }

    public static Sdk getInstance() {
        return INSTANCE;
    }

    /** Test hook: when true, the channel's init fails and the InitNotifier hears onFailed. */
    public static void setInitFailedForTest(boolean failed) {
        initFailedForTest = failed;
    }

    /** Initialises the channel for the given product; the result reaches the InitNotifier before init returns. */
    public void init(Activity activity, String productCode, String productKey) {
        Log.d("QuickSDK", "init product " + productCode);
        InitNotifier notifier = QuickSDK.getInstance().getInitNotifier();
        if (notifier == null) {
            return;
        }
        if (initFailedForTest) {
            notifier.onFailed("-1", "channel init failed");
        } else {
            notifier.onSuccess();
        }
    }

    /**
     * Leaves the channel; the ExitNotifier is told it may close the game. A channel with an exit
     * dialog of its own asks the player first.
     */
    public void exit(Activity activity) {
        final Runnable notifyExit = new Runnable() {
            @Override
            public void run() {
                ExitNotifier notifier = QuickSDK.getInstance().getExitNotifier();
                if (notifier != null) {
                    notifier.onSuccess();
                }
            }
        };
        if (QuickSDK.getInstance().isShowExitDialog()) {
            new AlertDialog.Builder(activity)
                    .setMessage("确定退出游戏?")
                    .setPositiveButton("退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            notifyExit.run();
                        }
                    })
                    .setNegativeButton("取消", null)
                    .show();
            return;
        }
        QuickSDK.post(notifyExit);
    }

    /**
     * These lifecycle calls are empty in this stub; the real SDK passes each one on to the
     * channel's own SDK.
     */
    public void onCreate(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onRestart(Activity activity) {
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStop(Activity activity) {
    }

    public void onDestroy(Activity activity) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
