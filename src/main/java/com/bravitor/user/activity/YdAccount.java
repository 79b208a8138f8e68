/*
 * Sets up the account SDK by first finding a usable channel id and then sending a batch of startup
 * requests, one of which can lead to an in-app update dialog. initChannel stores the app id and
 * key in static fields, then tries several channel sources in turn: cached preferences, a server
 * reply, a feedback media class reached by reflection, and manifest meta-data; it calls initSDK
 * once the search ends. initSDK sends the registration-limit, agreement-URL, update-check and
 * first-launch activation requests, and their main-looper handlers write results into preferences
 * or AppConfig. The update path shows a DownloadDialog, runs a DownloadTask and hands the
 * downloaded package to the system installer, with the dialog, URL and package Uri kept in
 * instance fields that the listeners share. Every step uses YdUser.ydActivity, so it must be set
 * before these methods run.
 */
package com.bravitor.user.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import com.bravitor.common.listener.DownloadListener;
import com.bravitor.common.listener.HttpResponseHandler;
import com.bravitor.common.net.DownloadTask;
import com.bravitor.common.util.DeviceUtils;
import com.bravitor.common.util.MultiChannelPackageUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.UserInfoUtils;
import com.bravitor.common.util.YDLogger;
import com.bravitor.common.util.YdApplicationUtil;
import com.bravitor.user.YdUser;
import com.bravitor.user.net.ErrorCode;
import com.bravitor.user.net.YdUserHttpUsage;
import com.bravitor.user.ui.DownloadDialog;

import java.io.File;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class YdAccount {

    /**
     * Set by initChannel and read by initSDK and createRole; while still empty, initSDK falls back
     * to the stored YD_APP_ID and YD_OPEN_KEY preferences.
     */
    public static String APPID = "";
    public static String DEVELOPER_KEY = "";
    /**
     * Written by initSDK itself and by several response handlers, so its value depends on which of
     * them ran last.
     */
    public static boolean isInitSucc = false;
    /**
     * True from the moment the update dialog is shown until the user declines or the dialog is
     * dismissed.
     */
    public static boolean isDownloading= false;
    /**
     * Replaced on each showDownloadDialog call; downloadListener writes progress into it, so a
     * dialog must have been shown before any download callback arrives.
     */
    public DownloadDialog myDialog;
    public String mDownloadUrl;
    /**
     * Uri of the last downloaded package, kept so the dialog's install button can launch the
     * installer again later.
     */
    private Uri mUri;



    /**
     * Holder idiom: the JVM initializes this nested class only on the first getInstance call,
     * which makes creation of the single instance lazy and thread-safe without locking.
     */
    private static final class AccountObjHolder {
        private static final YdAccount OBJ = new YdAccount();
    }

    public static YdAccount getInstance() {
        return AccountObjHolder.OBJ;
    }

    private YdAccount() {}

    /**
     * One handler shared by every createRole call; a reply that parses sets isInitSucc to true
     * whatever its statusCode, while parse errors and HTTP failures are only logged.
     */
    private HttpResponseHandler createRoleListener = new HttpResponseHandler(Looper.getMainLooper()) {
        @Override
        public void onStart() {}
        @Override
        public void onSuccess(String response) {
            Log.d("YD", "report response:" + response);
            try {
                JSONObject retObj = new JSONObject(response);
                if (retObj.getInt("statusCode") == ErrorCode.SUCCESS_CODE) {
                    isInitSucc = true;
                } else {
                    isInitSucc = true;
                }
            } catch (Exception tx) {
                Log.e("YD", "Bravitor report exception", tx);
            }
        }

        @Override
        public void onFailure(int errorCode) {
            Log.e("YD", "Bravitor report fail:" + errorCode);
        }
    };

    /**
     * 通过appId和openKey获取渠道ID，然后初始化SDK
     */
    public void initChannel(Context activity, String appId, String openKey){
        // Returns without storing anything when any argument is missing, so APPID and
        // DEVELOPER_KEY keep their earlier values.
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(openKey) || activity == null) {
            Log.e("YD","支付SDK初始化失败，请检测传入参数是否为空");
            return;
        }
        // Stored before any request is made, so initSDK and createRole can read them.
        APPID = appId;
        DEVELOPER_KEY = openKey;

        // A channel accepted and cached on an earlier launch skips the whole server and fallback
        // search.
        String channelInCache = SharedPreferencesUtil.getStringValue("channelId");
        if (hasChannel(channelInCache)) {
            initSDK();
            return;
        }
        try {
            YdUserHttpUsage.getChannelId(appId, openKey, new HttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(String response) {
                    Log.d("YD","response:"+response);
                    try {
                        JSONObject retObj = new JSONObject(response);
                        // Only a success status that carries an acceptable channel ends the search
                        // here; a JSON error or a rejected value falls through to the next source.
                        if (retObj.getInt("statusCode") == ErrorCode.SUCCESS_CODE){
                            String channelId = retObj.getJSONObject("content").getString("channelId");
                            Log.d("YD", String.format("channel in bravitor(%s)", channelId));
                            if (hasChannel(channelId)) {
                                SharedPreferencesUtil.setStringValue("channelId", channelId);
                                initSDK();
                                return;
                            }
                        }
                    } catch (Exception tx) {
                        Log.e("YD","bravitor get channel failure", tx);
                    }

                    try {
                        // The feedback media object is found and called by name through
                        // reflection; anything thrown on the way is caught as Throwable below, so
                        // the search always reaches the meta-data step.
                        Object mediaSdk = ObjectUtil.staticInvokeAndInstance(
                                "com.bravitor.feedback.MediaSdk",
                                "getInstance");
                        if (ObjectUtil.isNotNull(mediaSdk)) {
                            String channelId = ObjectUtil.toStr(ObjectUtil.invokePublicMethod(
                                    mediaSdk,
                                    "getChannel",
                                    YdUser.ydActivity));
                            Log.d("YD", String.format("channel in feedback media(%s)", channelId));
                            if (hasChannel(channelId)) {
                                SharedPreferencesUtil.setStringValue("channelId", channelId);
                                initSDK();
                                return;
                            }
                        }
                    } catch (Throwable t) {
                        Log.e("YD","bravitor feedback media: getChannel exception", t);
                    }

                    // Last source: the channel comes from the manifest meta-data and is cached
                    // only if hasChannel accepts it, but initSDK runs either way.
                    String channel = MultiChannelPackageUtils.getChannelFromMeta(YdApplicationUtil.getContext());
                    Log.d("YD", String.format("channel in meta(%s)", channel));
                    if (hasChannel(channel)) {
                        SharedPreferencesUtil.setStringValue("channelId", channel);
                    }
                    initSDK();
                }

                @Override
                public void onFailure(int errorCode) {
                    // A failed channel request still initializes the SDK, only without caching a
                    // channel.
                    Log.e("YD","bravitor initSDK onFailure errorCode:" + errorCode);
                    initSDK();
                }
            });
        } catch (Exception e) {
            Log.e("YD","bravitor get channel exception", e);
        }


    }

    /**
     * Rejects a blank value and four placeholder names, ignoring case; for example "Toutiao" gives
     * false and "abc123" gives true.
     */
    private boolean hasChannel(String channel) {
        if (ObjectUtil.isBlank(channel)) {
            return false;
        }
        if ("yd".equalsIgnoreCase(channel)) {
            return false;
        }
        if ("bravitor".equalsIgnoreCase(channel)) {
            return false;
        }
        if ("gdt".equalsIgnoreCase(channel)) {
            return false;
        }
        if ("toutiao".equalsIgnoreCase(channel)) {
            return false;
        }
        return true;
    }

    /**
     * 给本地设备设置UDID
     */
    public void setUdid(){
        // The device id is generated only when none is stored; it is then saved both in
        // preferences and in a text file under the external storage path.
        String  ydKey = "YD_yddid";
        String savedUdid = SharedPreferencesUtil.getStringValue(ydKey);
        if (ObjectUtil.isBlank(savedUdid)) {
            String udid = DeviceUtils.getDeviceUUID();
            SharedPreferencesUtil.setStringValue(ydKey, udid);

            String path = UserInfoUtils.getUdidInfoPath(YdUser.ydActivity, "/Android/qsdb/");
            String fileName = "y_yddid";
            UserInfoUtils.writeTxtToFile(udid, path, fileName);
        }
    }


    /**
     * 初始化SDK
     */

    public void initSDK(){
        // This channel value is used only for the agreement-URL request below.
        String channelId = getChannelInfo();//渠道
        Log.e("YD","reYunAppKey channelId: "+ channelId);
        YDLogger.traceLogging();
        try{
            // When initSDK runs without a prior initChannel, the static fields are blank and the
            // credentials come from preferences instead.
            String appId = ObjectUtil.defaultIfBlank(APPID, SharedPreferencesUtil.getStringValue("YD_APP_ID"));
            String devKey = ObjectUtil.defaultIfBlank(DEVELOPER_KEY, SharedPreferencesUtil.getStringValue("YD_OPEN_KEY"));

            // The four requests are started one after another without waiting for each other, so
            // their handlers can finish in any order.
            YdUserHttpUsage.getRegistLimit(appId, devKey, new HttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(String response) {
                    Log.e("YD","limitRegister: "+ response);
                    try {
                        JSONObject retObj = new JSONObject(response);
                        if (retObj.getInt("statusCode") == ErrorCode.SUCCESS_CODE){
                            // The server's oneRegisterSwitch is stored under the key
                            // limit_register; a non-success status leaves any earlier stored value
                            // in place.
                            int limitRegister = retObj.getJSONObject("content").getInt("oneRegisterSwitch");
                            SharedPreferencesUtil.setIntValue("limit_register", limitRegister);
                        }

                    } catch (Exception tx) {
                        Log.e("YD","limitRegister failure, caused by ", tx);
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    Log.e("YD", "Bravitor Pay initSDK onFailure errorCode:" + errorCode);
                }
            });

            YdUserHttpUsage.getYinsiUrl(appId, channelId, 1, new HttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(String response) {
                    Log.e("YD","YinsiSDKListener: "+ response);
                    try {
                        JSONObject retObj = new JSONObject(response);
                        if (retObj.getInt("statusCode") == ErrorCode.SUCCESS_CODE){
                            // Only entries with status 1 and a non-empty url are used; type 1 sets
                            // userYinsiUrl and any other type sets userAgreementUrl, and a later
                            // entry of the same kind overwrites an earlier one.
                            JSONArray  agreeInfos = retObj.getJSONObject("content" ).getJSONArray("agreeInfos");
                            if(agreeInfos.length() > 0){
                                for(int i =0;i < agreeInfos.length();i++){
                                    int status = agreeInfos.getJSONObject(i).getInt("status");
                                    if(status == 1){
                                        String url = agreeInfos.getJSONObject(i).getString("url");
                                        if(!TextUtils.isEmpty(url)){
                                            int type = agreeInfos.getJSONObject(i).getInt("type");
                                            if(type == 1){
                                                AppConfig.userYinsiUrl = url;
                                                Log.e("YD","AppConfig.userYinsiUrl: "+  AppConfig.userYinsiUrl);
                                            }else{
                                                AppConfig.userAgreementUrl = url;
                                                Log.e("YD","AppConfig.userAgreementUrl: "+  AppConfig.userAgreementUrl);
                                            }
                                        }

                                    }
                                }
                            }
                        }

                    } catch (Exception tx) {
                        Log.e("YD","YinsiSDKListener failure, caused by ", tx);
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    Log.e("YD", "Bravitor Pay initSDK onFailure errorCode:" + errorCode);
                }
            });

            YdUserHttpUsage.getDownloadUrl(appId, devKey, PackageUtils.getChannelId(),PackageUtils.getVersionCode(), new HttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(String response) {
                    Log.e("YD","downloadSDKListener: "+ response);
                    try {
                        JSONObject retObj = new JSONObject(response);
                        if (retObj.getInt("statusCode") == ErrorCode.SUCCESS_CODE) {
                            JSONObject jsonObject = retObj.getJSONObject("content");
                            String downloadUrl = jsonObject.getString("updateUrl");
                            int  version = jsonObject.getInt("version");
                            int updateSwitch = jsonObject.getInt("updateSwitch");
                            String updateDesc =jsonObject.getString("versionDesc");
                            // 强制更新每次弹出，否则每天最多弹出一次
                            if(updateSwitch == 1){
                                showDownloadDialog(updateDesc, downloadUrl, updateSwitch);
                            }else{
                                if(!compareDate()){
                                    showDownloadDialog(updateDesc, downloadUrl, updateSwitch);
                                }
                            }

                        }else{
                            // A non-success reply removes previously downloaded .apk files from
                            // the app's download folder.
                            deleteApk();
                        }

                    } catch (Exception tx) {
                        Log.e("YD","downloadSDKListener failure, caused by ", tx);
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    Log.e("YD", "Bravitor Pay initSDK onFailure errorCode:" + errorCode);
                }
            });

            // Activation is sent once per installation; the flag is set on any HTTP success, even
            // when statusCode is not the success code.
            boolean isActivated = SharedPreferencesUtil.getBooleanValue("is_device_active", false);
            if (!isActivated) {
            YdUserHttpUsage.initSDK(appId, devKey, new HttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onStart() {
                }

                @Override
                public void onSuccess(String response) {
                    Log.e("YD","response:"+response);
                    SharedPreferencesUtil.setBooleanValue("is_device_active", true);
                    try {
                        JSONObject retObj = new JSONObject(response);
                        isInitSucc = retObj.getInt("statusCode") == ErrorCode.SUCCESS_CODE;
                    } catch (Exception tx) {
                        Log.e("YD","yd init exception", tx);
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    Log.e("YD", "Bravitor Pay initSDK onFailure errorCode:" + errorCode);
                }
            });
                // When no account is stored, it is restored from the y_uid file, if that file has
                // content.
                String account = SharedPreferencesUtil.getStringValue("account_password", "");
                if (TextUtils.isEmpty(account)) {
                    String userInfo = UserInfoUtils.readTxtFile(YdUser.ydActivity, "y_uid");
                    if (!TextUtils.isEmpty(userInfo)) {
                        SharedPreferencesUtil.setStringValue("account_password", userInfo);
                        Log.e("YD", "account:"+ account);
                    }
                }
            }
            // Set as soon as the requests have been sent, before any reply arrives; a later
            // activation reply can still overwrite it with false.
            isInitSucc = true;

        } catch (Exception e) {
            // Any synchronous exception while building or sending the requests marks
            // initialization as failed.
            isInitSucc = false;
            Log.e("YD","init exception",e);
        }

    }

    public String getExtInfo() {
        return PackageUtils.buildExt();
    }

    /**
     * 获取渠道信息
     */
    public String getChannelInfo() {

        return PackageUtils.getChannelId();
    }

    /**
     * 游点action 安装游戏
     */
    private void installGame(Uri uri) {
            // The read and write grant flags let the package installer open the content Uri
            // produced by the download.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            YdUser.ydActivity.startActivity(intent);
    }

    /**
     * 显示新版本下载对话框
     */
    public void showDownloadDialog(final String info, final String downloadUrl, final int updateSwitch) {

        // Records today's date before showing the dialog, and compareDate later reads that date to
        // hold back non-forced prompts for the rest of the day.
        setActiveTime();
        isDownloading = true;
        mDownloadUrl = downloadUrl;
        myDialog = new DownloadDialog(YdUser.ydActivity,updateSwitch);

        final Window window = myDialog.getWindow();
        final WindowManager.LayoutParams layoutParams = window.getAttributes();

        window.setGravity(Gravity.CENTER);
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        myDialog.setTitle("发现新版本，现在更新?");
        myDialog.setMessage(info);
        // Each tap on yes starts a new DownloadTask that reports progress to the shared
        // downloadListener.
        myDialog.setYesOnclickListener(new DownloadDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                DownloadTask downloadTask = new DownloadTask(YdUser.ydActivity,downloadListener);
                downloadTask.execute(downloadUrl);
            }
        });
        myDialog.setNoOnclickListener(new DownloadDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                isDownloading = false;
                myDialog.dismiss();
            }
        });
        // Any dismissal, whether from a button or the system, clears isDownloading.
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface dialog) {
                isDownloading = false;
                myDialog.dismiss();

            }
        });
        myDialog.show();
    }

    /**
     * Returns true only when the stored year, month and day all equal today's. If any stored part
     * is 0, meaning nothing was recorded yet, it returns false, so the first non-forced update
     * check always shows the dialog.
     */
    public boolean compareDate(){
        boolean isCurrentDay = true;
        Calendar calendar = Calendar.getInstance();
        int current_year = calendar.get(Calendar.YEAR);
        // Calendar months start at 0, so one is added here to match the 1-based month that
        // setActiveTime stores.
        int current_month = calendar.get(Calendar.MONTH)+1;
        int current_day = calendar.get(Calendar.DAY_OF_MONTH);
        int previous_year = SharedPreferencesUtil.getIntValue( "year", 0);
        int previous_month = SharedPreferencesUtil.getIntValue( "month", 0);
        int previous_day = SharedPreferencesUtil.getIntValue( "day", 0);
        if( previous_year == 0 || previous_month == 0 ||  previous_day == 0){
            return false;
        }
        if( previous_year != current_year || previous_month != current_month || previous_day != current_day){
            isCurrentDay = false;
        }
        return isCurrentDay;
    }

    /**
     * Stores the current date in three integer preferences, using the same 1-based month that
     * compareDate expects.
     */
    private void setActiveTime(){
        Calendar calendar = Calendar.getInstance();
        int  year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH)+1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);

        SharedPreferencesUtil.setIntValue("year", year);
        SharedPreferencesUtil.setIntValue("month", month);
        SharedPreferencesUtil.setIntValue("day", day);

    }

    /**
     * Deletes every file whose name contains ".apk" anywhere, not only at the end of the name.
     */
    private void deleteApk(){
        String path = YdUser.ydActivity.getExternalFilesDir("download").getAbsolutePath();
        File file = new File(path);
        for (File f : file.listFiles()) {
            if(f.getName().contains(".apk")){
                Log.e("YD","contains .apk"+f.getName());
                f.delete();
            }
        }
    }

    /**
     * Callbacks from DownloadTask; each one updates the current myDialog and sets what its install
     * button does.
     */
    private DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onProgress(int progress) {

            myDialog.setDownloadProgress("正在下载:" + progress + "%，请勿退出");
        }

        @Override
        public void onFailed() {

            // On failure the install button becomes a retry that downloads mDownloadUrl again with
            // the same listener.
            myDialog.reSetTitle("下载失败，请检查网络");
            myDialog.setDownloadProgress("点击重试");
            myDialog.setOnInstallListener(new DownloadDialog.onInstallListener() {
                @Override
                public void onInstallOnclick() {
                    DownloadTask downloadTask = new DownloadTask(YdUser.ydActivity,downloadListener);
                    downloadTask.execute(mDownloadUrl);
                }
            });
        }

        @Override
        public void onCanceled(Uri uri) {

             // A Uri passed here is stored and sent straight to the installer, and the button then
             // offers to install it again.
             mUri = uri;
             installGame(uri);
             myDialog.setDownloadProgress("立即更新");
             myDialog.setOnInstallListener(new DownloadDialog.onInstallListener() {
             @Override
                public void onInstallOnclick() {
                installGame(mUri);
                  }
             });
        }

        @Override
        public void onSuccess(Uri uri) {

            // The Uri is kept before the button is set up, so later taps install the same package;
            // the installer also opens right away without a tap.
            mUri = uri;
            myDialog.reSetTitle("下载完成");
            myDialog.setDownloadProgress("安装新版本");
            myDialog.setOnInstallListener(new DownloadDialog.onInstallListener() {
                @Override
                public void onInstallOnclick() {
                    installGame(mUri);
                }
            });

           installGame(uri);
        }
    };

    /**
     * Uses the static credentials directly with no fallback to preferences, so they are empty
     * unless initChannel has run; the reply goes to the shared createRoleListener.
     */
    public void createRole(String uid,String roleInfo) {

        YdUserHttpUsage.onEventCreateRole(APPID, DEVELOPER_KEY, uid, roleInfo, createRoleListener);
    }
}
