/*
 * Handles calls from a web page that read or edit the current account. The account is kept as a
 * JSON string in shared preferences under CUR_ACCOUNT, and every edit is also copied into the
 * ACCOUNT_LIST entry keyed by its uid. Methods answer by posting a Message to the one Handler
 * captured when the singleton is first built. A JS_CALLBACK_CODE message carries the callback as
 * obj and a Bundle holding "callbackMethod" and an optional "param", while a CLOSE_WEB_VIEW
 * message asks for the view to close. getInstance(Handler) must run first; before that,
 * getInstance() returns null and the static handler is unset.
 */
package com.bravitor.user.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bravitor.common.jsbridge.ServerCallback;
import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.YDLogger;
import com.bravitor.common.util.YdApplicationUtil;
import com.bravitor.user.activity.AppConfig;
import com.bravitor.user.activity.LoginSDKActivity;
import com.bravitor.user.listener.YDAccountModel;
import com.bravitor.user.listener.YDAccountSwitchCallback;
import com.bravitor.user.util.PreferenceConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewJsFunction {

    public static Context mContext;
    private static WebViewJsFunction mInstance = null;
    /**
     * Set only by the constructor, so it always holds the handler from the first
     * getInstance(Handler) call.
     */
    private static Handler mHandler;

    /**
     * Returns null until getInstance(Handler) has created the instance.
     */
    public static WebViewJsFunction getInstance() {
        return mInstance;
    }

    /**
     * The handler argument is used only when the instance is first created; later calls ignore it
     * and return the existing instance.
     */
    public static WebViewJsFunction getInstance(Handler handler){
        if (mInstance == null) mInstance = new WebViewJsFunction(handler);
        return mInstance;
    }

    private WebViewJsFunction(Handler handler) {
        mHandler = handler;
        mContext = YdApplicationUtil.getContext();
    }

    /**
     * Posts only a CLOSE_WEB_VIEW message with no callback attached, so the page receives no
     * reply.
     */
    public void closeWebView(ServerCallback callback) {
        Message msg = new Message();
        msg.what = AppConfig.CLOSE_WEB_VIEW;
        mHandler.sendMessage(msg);
    }

    /**
     * Reads the stored account before clearing it, so the switch listener still receives the old
     * uid, password, phone and name. The steps run in order: logout, close the view, reset
     * CUR_ACCOUNT to "{}" and LOGINSTATUS to false, notify the listener, then set isSwitchAccount.
     * Any exception is logged and skips every remaining step, including the flag.
     */
    public void switchAccount(ServerCallback callback) {
        try {
            String cur_account_info = SharedPreferencesUtil.getStringValue(PreferenceConstants.CUR_ACCOUNT, "{}");
            JSONObject userInfo = new JSONObject(cur_account_info);
            LoginSDKActivity.logout();
            closeWebView(callback);
            SharedPreferencesUtil.setStringValue(PreferenceConstants.CUR_ACCOUNT, "{}");
            SharedPreferencesUtil.setBooleanValue(PreferenceConstants.LOGINSTATUS, false);
            YDAccountSwitchCallback accountSwitchCallback = LoginSDKActivity.getSwitchUserCallback();
            // With no registered listener the account is still cleared; only the notification is
            // skipped.
            if (accountSwitchCallback != null) {
                YDAccountModel data = new YDAccountModel();
                // optString yields "" for missing keys, so a stored "{}" produces a model whose
                // fields are all empty strings.
                data.setUid(userInfo.optString("uid"));
                data.setPassword(userInfo.optString("passwd"));
                data.setPhoneNumber(userInfo.optString("tel"));
                data.setAccountName(userInfo.optString("userName"));
                accountSwitchCallback.callback(data);
            }
            LoginSDKActivity.isSwitchAccount = true;
        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }
    }

    /**
     * Writes the same updated JSON to the ACCOUNT_LIST entry for its uid and to CUR_ACCOUNT, so
     * both stay equal. The reply carries no param. A JSONException is logged and no reply is sent.
     */
    public void updatePasswd(ServerCallback callback, String passwd) {
        try {
            String cur_account_info = SharedPreferencesUtil.getStringValue(PreferenceConstants.CUR_ACCOUNT, "{}");
            YDLogger.self("updatePasswd");
            JSONObject userInfo = new JSONObject(cur_account_info);
            userInfo.put("passwd", passwd);
            String uid = userInfo.optString("uid");
            SharedPreferencesUtil.setJsonValue(PreferenceConstants.ACCOUNT_LIST, uid, userInfo);
            SharedPreferencesUtil.setStringValue(PreferenceConstants.CUR_ACCOUNT, userInfo.toString());
            Message msg = new Message();
            msg.obj = callback;
            msg.what = AppConfig.JS_CALLBACK_CODE;
            Bundle b = new Bundle();
            b.putString("callbackMethod", "callback");
            msg.setData(b);
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            Log.e("YD", "exception", e);
        }
    }

    /**
     * Works like updatePasswd, but replaces "tel" instead of "passwd".
     */
    public void updateTelephone(ServerCallback callback, String tel) {
        try {
            String cur_account_info = SharedPreferencesUtil.getStringValue(PreferenceConstants.CUR_ACCOUNT, "{}");
            JSONObject userInfo = new JSONObject(cur_account_info);
            userInfo.put("tel", tel);
            String uid = userInfo.optString("uid");
            SharedPreferencesUtil.setJsonValue(PreferenceConstants.ACCOUNT_LIST, uid, userInfo);

            SharedPreferencesUtil.setStringValue(PreferenceConstants.CUR_ACCOUNT, userInfo.toString());
            Message msg = new Message();
            msg.obj = callback;
            msg.what = AppConfig.JS_CALLBACK_CODE;
            Bundle b = new Bundle();
            b.putString("callbackMethod", "callback");
            msg.setData(b);
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            Log.e("YD", "exception", e);
        }
    }

    /**
     * userName and tel are always overwritten, while the password changes only when a non-empty
     * one is passed. For example, password "" keeps the stored "passwd".
     */
    public void updateUserName(ServerCallback callback, String userName,String tel,String password) {
        try {
            String cur_account_info = SharedPreferencesUtil.getStringValue(PreferenceConstants.CUR_ACCOUNT, "{}");
            JSONObject userInfo = new JSONObject(cur_account_info);
            userInfo.put("userName", userName);
            if (!TextUtils.isEmpty(password)) {
                userInfo.put("passwd",password); // 页面不传密码时保留原密码
            }
            userInfo.put("tel",tel);
            String userId = userInfo.optString("uid");
            SharedPreferencesUtil.setJsonValue(PreferenceConstants.ACCOUNT_LIST, userId, userInfo);
            SharedPreferencesUtil.setStringValue(PreferenceConstants.CUR_ACCOUNT, userInfo.toString());
            Message msg = new Message();
            msg.obj = callback;
            msg.what = AppConfig.JS_CALLBACK_CODE;
            Bundle b = new Bundle();
            b.putString("callbackMethod", "callback");
            msg.setData(b);
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            Log.e("YD", "exception", e);
        }
    }

    /**
     * Builds the reply JSON from the stored account, the app id, preference flags and any bound
     * role. loginStatus is always true, whatever LOGINSTATUS holds. The result goes to the page as
     * the Bundle "param".
     */
    public void getUserInfo(ServerCallback callback) {
        try {
            String cur_account_info = SharedPreferencesUtil.getStringValue(PreferenceConstants.CUR_ACCOUNT, "{}");
            JSONObject userInfo = new JSONObject(cur_account_info);
            String userName = userInfo.optString("userName");
            String tel = userInfo.optString("tel");
            String uid = userInfo.optString("uid");

            String appId = AccountUtils.getAPPID();
            // The key is the AUTO_LOGINED prefix plus the uid, and it defaults to true. A stored
            // false for uid "7" is read from "auto_logined_7" and sent as autoLogin 0.
            boolean autoLogin = SharedPreferencesUtil.getBooleanValue("auto_logined_" + uid, true);
            String platform = "android";
            JSONObject retObject = new JSONObject();
            retObject.put("userName", userName);
            retObject.put("appID", appId);
            retObject.put("platform", platform);
            retObject.put("autoLogin", autoLogin?1:0);
            retObject.put("tel", tel);
            retObject.put("uid", uid);
            retObject.put("loginStatus", true);

            //游戏中绑定角色信息
            String role_info = SharedPreferencesUtil.getStringValue(PreferenceConstants.ROLE_INFO, "");
            if (!TextUtils.isEmpty(role_info)) {
                JSONObject roleInfo = new JSONObject(role_info);
                // Role fields are added only when the stored role JSON has "zoneid". If "roleid"
                // is then missing, getString throws, and the whole reply is dropped after logging.
                if (roleInfo.has("zoneid")) {
                    String zoneid = roleInfo.getString("zoneid");
                    String roleid = roleInfo.getString("roleid");
                    // Empty ids are left out of the reply rather than sent as "".
                    if (!TextUtils.isEmpty(zoneid)) {
                        retObject.put("zoneId", zoneid);
                    }
                    if (!TextUtils.isEmpty(roleid)) {
                        retObject.put("roleId", roleid);
                    }
                }
            }

            // Unset preferences fall back to channelId "yd", identitySwitch true and authState 0.
            String channelId = SharedPreferencesUtil.getStringValue(PreferenceConstants.CHANNELID,"yd");
            retObject.put("channelId",channelId);
            Boolean identitySwitch = SharedPreferencesUtil.getBooleanValue(PreferenceConstants.IDENTITY_SWITCH,true);
            int authState = SharedPreferencesUtil.getIntValue(PreferenceConstants.AUTH_STATE,0);
            retObject.put("identitySwitch",identitySwitch);
            retObject.put("authState",authState);
            Log.d("YD", "getUserInfo:" + channelId + "  " + identitySwitch);
            Message msg = new Message();
            msg.obj = callback;
            msg.what = AppConfig.JS_CALLBACK_CODE;
            Bundle b = new Bundle();
            b.putString("callbackMethod", "callback");
            b.putString("param", retObject.toString());
            msg.setData(b);
            mHandler.sendMessage(msg);
        } catch (JSONException e) {
            Log.e("YD", "exception", e);
        }
    }
    /**
     * param is plain text, not JSON: "sdkV(...), appV(...), appC(...)". It holds the fixed SDK
     * version string and the app's version name and code.
     */
    public void getSdkVersion(ServerCallback callback) {
        Message msg = new Message();
        msg.obj = callback;
        msg.what = AppConfig.JS_CALLBACK_CODE;
        Bundle b = new Bundle();
        b.putString("callbackMethod", "callback");
        b.putString("param", String.format("sdkV(%s), appV(%s), appC(%s)", "4.0.9", PackageUtils.getVersionName(), PackageUtils.getVersionCode()));
        msg.setData(b);
        mHandler.sendMessage(msg);
    }
}
