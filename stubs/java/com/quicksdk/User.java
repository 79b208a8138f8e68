/* Stand-in for the QuickSDK channel SDK (com.quicksdk): a plain sign-in/billing channel for running this project without the real SDK. */
package com.quicksdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;

import java.util.UUID;

/**
 * Channel account. Each install has one account whose uid is generated on first sign-in and kept
 * in SharedPreferences; every sign-in issues a fresh session token. A test may have the player
 * close the sign-in instead (setCancelledForTest).
 */
public class User {
    private static final User INSTANCE = new User();
    private static boolean cancelledForTest = false;

    private GameRoleInfo gameRoleInfo;

    private User() {
    }

    public static User getInstance() {
        return INSTANCE;
    }

    /** Test hook: when true, the player closes the sign-in and the LoginNotifier hears onCancel. */
    public static void setCancelledForTest(boolean cancelled) {
        cancelledForTest = cancelled;
    }

    /** Signs in the install's account and hands it to the LoginNotifier. */
    public void login(Activity activity) {
        if (cancelledForTest) {
            QuickSDK.post(new Runnable() {
                @Override
                public void run() {
                    LoginNotifier notifier = QuickSDK.getInstance().getLoginNotifier();
                    if (notifier != null) {
                        notifier.onCancel();
                    }
                }
            });
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences("quicksdk_user", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("uid", uid).apply();
        }
        final UserInfo userInfo = new UserInfo();
        userInfo.setUID(uid);
        userInfo.setRealName("quick_" + uid.substring(0, 8));
        userInfo.setToken(UUID.randomUUID().toString().replace("-", ""));
        QuickSDK.post(new Runnable() {
            @Override
            public void run() {
                LoginNotifier notifier = QuickSDK.getInstance().getLoginNotifier();
                if (notifier != null) {
                    notifier.onSuccess(userInfo);
                }
            }
        });
    }

    /** Signs out; the LogoutNotifier is told. */
    public void logout(Activity activity) {
        QuickSDK.post(new Runnable() {
            @Override
            public void run() {
                LogoutNotifier notifier = QuickSDK.getInstance().getLogoutNotifier();
                if (notifier != null) {
                    notifier.onSuccess();
                }
            }
        });
    }

    /** Keeps the game's current role (isCreate: the role was just created). */
    public void setGameRoleInfo(Activity activity, GameRoleInfo gameRoleInfo, boolean isCreate) {
        // Only kept and logged here; the real SDK reports the role on to the channel.
        this.gameRoleInfo = gameRoleInfo;
        Log.d("QuickSDK", (isCreate ? "role created: " : "role: ") + gameRoleInfo);
    }
}
