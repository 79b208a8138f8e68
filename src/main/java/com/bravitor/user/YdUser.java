/*
 * Bridges a game to the account SDK: it stores the app id, open key, game activity and game
 * callback passed to init, then forwards login, logout, real-name, role and lifecycle calls to
 * LoginSDKActivity and YdAccount. Results return to the game through the single YdCallBack kept in
 * a static field, which HeartBeatReport also reads along with the stored activity. init has to run
 * before login, loginOut or a switch-account notice, because those call the stored callback
 * without a null check. The exit dialog ends the whole process once the player confirms.
 */
package com.bravitor.user;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Process;
import android.support.multidex.MultiDex;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;

import com.bravitor.common.ChannelModel;
import com.bravitor.common.listener.YdCallBack;
import com.bravitor.common.util.AppUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.YdApplicationUtil;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.activity.YdAccount;
import com.bravitor.user.listener.YDAccountCallback;
import com.bravitor.user.listener.YDAccountModel;
import com.bravitor.user.listener.YDAccountSwitchCallback;
import com.bravitor.user.net.YdUserHttpUsage;
import com.bravitor.user.ui.BoxDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class YdUser implements ChannelModel {

    /**
     * Process-wide guard so setUdid and the repeated initChannel run at most once, whether
     * triggered by request code 204/205 or by a WRITE_EXTERNAL_STORAGE entry in a permission
     * result.
     */
    public static boolean isGetPre = false;
    /**
     * Static, so every path reports to the callback from the latest init call, including the
     * forwarded switch-account event.
     */
    public static YdCallBack mYdCallBack;
    /**
     * Kept static because HeartBeatReport builds its dialogs and starts a new login on this
     * activity.
     */
    public static Activity ydActivity;
    public static String ydAppId;
    public static String ydOpenKey;
    /**
     * Stays null until a login succeeds, so a report made before that sends a null user id to
     * createRole.
     */
    public String curYdUserId;
    /**
     * Manifest meta-data key that getChannelInfo checks before any fallback.
     */
    public static String CHANNELID ="yd_channelId";
    public String packageName;


    /**
     * The instance is created when getInstance first loads this holder class, so there is exactly
     * one YdUser per class loader.
     */
    private static final class YdHolder {
        private static final YdUser INSTANCE = new YdUser();
    }

    public static YdUser getInstance() {
        return YdHolder.INSTANCE;
    }

    private YdUser() {


    }

    @Override
    public void attachBaseContext(Application application, Context base) {
        // Must run in attachBaseContext, before any class from a secondary dex is touched.
        MultiDex.install(application);
    }

    @Override
    public void appOnCreate(Application application) {
       // Looks up the feedback media class by name. It calls initMedia only if the lookup gives a
       // non-null instance. Any Throwable, such as one from the class being absent, is logged and
       // swallowed so application start carries on.
       try {
            Object channelObj = ObjectUtil.staticInvokeAndInstance("com.bravitor.feedback.MediaSdk", "getInstance");
            if (ObjectUtil.isNotNull(channelObj)) {
                ObjectUtil.invokePublicMethod(channelObj, "initMedia", YdApplicationUtil.getApplication(), PackageUtils.getChannelId());
                Log.d("YD", "init media");
            }
        }catch (Throwable e){
            Log.e("YD","feedback media: init exception");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void init(Activity activity, String appId, String openKey, final YdCallBack ydCallBack) {
        // The parameters go into static fields for later calls and HeartBeatReport.
        mYdCallBack = ydCallBack;
        ydActivity = activity;
        ydAppId = appId;
        ydOpenKey = openKey;
        // These persisted copies are what HeartBeatReport falls back to when YdAccount.APPID is
        // blank.
        SharedPreferencesUtil.setStringValue("YD_APP_ID", appId);
        SharedPreferencesUtil.setStringValue("YD_OPEN_KEY", openKey);
        packageName = ydActivity.getPackageName();
        SharedPreferencesUtil.setBooleanValue("is_agree", true);
        YdAccount.getInstance().initChannel(ydActivity, ydAppId, ydOpenKey);
        // Success (code 1) is reported right after initChannel returns; the result of channel
        // setup is not checked here.
        mYdCallBack.onInitResult(1, "init success");
        Log.e("YD","init success");
        // HeartBeatReport.switchAccount invokes whatever getSwitchUserCallback returns with the
        // previous account. The callback registered here only tells the game to switch and ignores
        // that account data.
        LoginSDKActivity.registerSwitchUserCallback(new YDAccountSwitchCallback() {
            @Override
            public void callback(YDAccountModel curAccountInfo) {
                mYdCallBack.onSwitchAccount();
            }
        });

    }

    public void goRealName(final Activity activity) {
        // Every result callback is empty, so the caller gets no outcome. HeartBeatReport uses this
        // for the 463/465 notice codes.
        LoginSDKActivity.realNameAuthentication(activity, new YDAccountCallback()
        {
            @Override
            public void onResult(String result) {}

            @Override
            public void onSuccess(int type, YDAccountModel account) {}

            @Override
            public void onError(int type, int code, String message) {}

            @Override
            public void onCancel() {}
        });

    }

    @Override
    public void login(Activity activity) {
        // Result code 0 carries a readable reason on cancel or error. Code 1 carries the account
        // as a JSON string.
        LoginSDKActivity.login(activity, ydAppId, ydOpenKey, new YDAccountCallback()
        {
            @Override
            public void onCancel() {
                mYdCallBack.onLoginResult(0, "取消登陆");
            }

            @Override
            public void onError(int type, int code, String message) {
                mYdCallBack.onLoginResult(0, "登陆失败: " + message);
            }

            @Override
            public void onResult(String result) {}

            @Override
            public void onSuccess(int type, YDAccountModel account) {
                // The account name is sent under the key "key", not under a name-based key. If
                // building the JSON throws, the game gets no login result at all.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("uid", account.uid);
                    jsonObject.put("key", account.accountName);
                    jsonObject.put("birthday", account.birthday);
                    jsonObject.put("authState", account.authState);
                    jsonObject.put("openId", account.openId);
                    jsonObject.put("channelId", PackageUtils.getChannelId());
                    jsonObject.put("token", account.getToken());
                    jsonObject.put("sign", account.sign);
                    jsonObject.put("ts", account.ts);
                    // Saved before notifying the game so a report made from inside onLoginResult
                    // already has the user id.
                    curYdUserId = account.uid;
                    mYdCallBack.onLoginResult(1, jsonObject.toString());
                    Log.i("YD", String.format("yd user login accountInfo(%s)", account.uid));
                } catch (JSONException e) {
                    Log.e("YD", "yd user login exception", e);
                }
            }

        });

    }

    @Override
    public void pay(Activity activity, String appId, String openKey, String orderId, String orderName, String userId, String productNo, int price, String userpara, String callbackUrl) {

    }

    @Override
    public void report(Activity activity, String roleInfo) {
        Log.e("YD", "submit userInfo success :" + roleInfo);
        // The role text is persisted as given and then sent to createRole together with the id
        // from the last successful login.
        SharedPreferencesUtil.setStringValue("role_info",roleInfo);
        YdAccount.getInstance().createRole(curYdUserId, roleInfo);
    }


    @Override
    public void exit(Activity activity) {
        // A null activity is ignored, so no dialog appears and the app is not closed.
        if (activity != null) {
            exitDialog(activity);
        }
    }

    @Override
    public void onStart(Activity activity) {

    }

    @Override
    public void onStop(Activity activity) {

    }

    @Override
    public void onDestroy(Activity activity) {

    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {

    }

    @Override
    public void onRestart(Activity activity) {

    }

    @Override
    public void onPause(Activity activity) {
        LoginSDKActivity.pause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        LoginSDKActivity.resume(activity);
    }

    @Override
    public void loginOut(Activity activity) {
        // The SDK logout runs before onLogout so the game is notified only after the session is
        // cleared.
        LoginSDKActivity.logout();
        mYdCallBack.onLogout();
    }

    public boolean bindGameUserId(String gameUserId) {
        return LoginSDKActivity.bindGameUserId(gameUserId);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        LoginSDKActivity.gameActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        Log.e("YD", "permissions requestCode = " + requestCode);
        // For request codes 204 and 205, init success is reported on every call, but the device id
        // and channel setup are redone only the first time.
        if (requestCode == 204 || requestCode == 205) {
            if (!isGetPre) {
                isGetPre = true;
                YdAccount.getInstance().setUdid();
                YdAccount.getInstance().initChannel(ydActivity, ydAppId, ydOpenKey);
            }
            if (mYdCallBack != null) {
                mYdCallBack.onInitResult(1, "init success");
                Log.e("YD","init success");
            }
        }
        // Only the names in permissions are checked; grantResults is never read, so a denied
        // WRITE_EXTERNAL_STORAGE still triggers the one-time setup.
        for (String permission : permissions) {
            Log.e("YD", permission);
            if (permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (!isGetPre) {
                    isGetPre = true;
                    Log.e("YD", "permissions :" + isGetPre);
                    YdAccount.getInstance().setUdid();
                    YdAccount.getInstance().initChannel(ydActivity, ydAppId, ydOpenKey);
                }
            }
        }
        // For example, requestCode 1001 reports init success without touching the device id or the
        // channel.
        if (requestCode == 1001) {
            if (mYdCallBack != null) {
                mYdCallBack.onInitResult(1, "init success");
                Log.e("YD", "init success");
            }
        }
    }

    @Override
    public String getChannelInfo(Activity activity) {
        // Lookup order: manifest meta-data, then PackageUtils.getChannelId, then the literal "yd".
        // TextUtils.isEmpty treats null and "" alike at each step.
        String sdkChannelId = AppUtils.getStringMetaData(activity,CHANNELID);
        Log.e("YD","getStringMetaData: "+sdkChannelId);

        if (TextUtils.isEmpty(sdkChannelId)) {

            sdkChannelId = PackageUtils.getChannelId();
            Log.e("YD","getCHANNELID: "+sdkChannelId);
            if (TextUtils.isEmpty(sdkChannelId)) {
                sdkChannelId = "yd";
                Log.e("YD","sdkChannelId.isEmpty: "+sdkChannelId);
            }
        }
        Log.e("YD", "cp getChannelInfo: " + sdkChannelId);
        return sdkChannelId;

    }

    public void exitDialog(final Activity activity) {
        final BoxDialog myDialog = new BoxDialog(activity);
        Window window = myDialog.getWindow();
        android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();

        window.setGravity(Gravity.CENTER);
        window.setAttributes(layoutParams);
        // A transparent window background lets the dialog's own layout draw its shape.
        window.setBackgroundDrawable(new ColorDrawable(0));

        myDialog.setTitle("提 示");
        myDialog.setMessage(" 确认退出游戏吗？");
        myDialog.setYesOnclickListener("确认", new BoxDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                // The logout event, dismiss and finish must come before killProcess, because
                // nothing after it runs.
                YdUserHttpUsage.onEventLogout();
                myDialog.dismiss();
                activity.finish();
                Process.killProcess(Process.myPid());
            }
        });
        myDialog.setNoOnclickListener("取消", new BoxDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                myDialog.dismiss();
            }
        });

        myDialog.show();
    }
}
