/*
 * Wraps each platform request as a static call: most build a parameter map, add a signature
 * computed from that map and the open key, post it URL-encoded, and route the HTTP callback
 * through dealSuccessRequestResult or dealFailRequestResult so the caller's handler receives one
 * Message. Success carries the raw body under "response", and failure carries "errorCode" and
 * "errorMsg". The role report only logs its outcome and the logout report passes no callback,
 * while logout and heartbeat read uid and token from the stored "cur_account" JSON. Because "sign"
 * is built from the map's current contents, every key it must cover has to be put first.
 */
package com.bravitor.user.net;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.bravitor.common.listener.HttpResponseHandler;
import com.bravitor.common.net.SignUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.http.HttpResponseListener;
import com.bravitor.common.util.http.HttpUrlConnectionUtil;
import com.bravitor.user.activity.YdAccount;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class YdUserHttpUsage {
    /**
     * Only this request sends CODE_START to the handler before posting, so a caller can react
     * before the result message arrives through the same handler.
     */
    public static void getChannelId(String appId, final String openKey, final HttpResponseHandler listener) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appID", appId);
        params.put("ext", YdAccount.getInstance().getExtInfo());
        // The signature covers appID and ext only, since it is computed before "sign" is added; it
        // is then URL-encoded before going into the body.
        params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign16(PackageUtils.mapToString(params), openKey)));
        Message msg = listener.obtainMessage();
        msg.what = HttpResponseHandler.CODE_START;
        listener.sendMessage(msg);
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://sdk.platform.example/api/v3/device/media/channel", params, new HttpResponseListener() {
            @Override
            public void onSuccess(final String response) {
                Log.i("YD","request is success " + response);
                YdUserHttpUsage.dealSuccessRequestResult(response, listener);

            }

            @Override
            public void onFail(int responseCode, String responseMsg) {
                Log.e("YD","request fail is : " + responseMsg);
                YdUserHttpUsage.dealFailRequestResult(responseCode, responseMsg, listener);
            }
        });

    }

    /**
     * Shared by the requests that take a handler: the response body goes unparsed under "response"
     * in a CODE_SUCCESS message, which is then sent to the handler.
     */
    public static void dealSuccessRequestResult(final String response, final HttpResponseHandler listener) {
        Message msg = listener.obtainMessage();
        msg.what = HttpResponseHandler.CODE_SUCCESS;
        Bundle bundle = new Bundle();
        bundle.putString("response", response);
        msg.setData(bundle);
        listener.sendMessage(msg);
    }

    /**
     * Failure counterpart: the code and message from onFail go under "errorCode" and "errorMsg" in
     * a CODE_FAILURE message.
     */
    public static void dealFailRequestResult(int errorCode, String errorMsg, HttpResponseHandler listener) {
        Message msg = listener.obtainMessage();
        msg.what = HttpResponseHandler.CODE_FAILURE;
        Bundle bundle = new Bundle();
        bundle.putInt("errorCode", errorCode);
        bundle.putString("errorMsg", errorMsg);
        msg.setData(bundle);
        listener.sendMessage(msg);
    }

    /**
     * Same signed form as getChannelId but without the CODE_START message, so the handler only
     * sees success or failure.
     */
    public static void getRegistLimit(String appId, final String openKey, final HttpResponseHandler listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appID", appId);
        params.put("ext", YdAccount.getInstance().getExtInfo());
        params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign16(PackageUtils.mapToString(params), openKey)));
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://sdk.platform.example/api/v3/user/app/limit/register", params, new HttpResponseListener() {
            @Override
            public void onSuccess(final String response) {
                Log.i("YD","request is success " + response);
                YdUserHttpUsage.dealSuccessRequestResult(response, listener);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                Log.e("YD","request fail is : " + msg);
                YdUserHttpUsage.dealFailRequestResult(errorCode, msg, listener);
            }
        });
    }

    public static void getDownloadUrl(String appId, final String openKey, String channelId, int version, final HttpResponseHandler listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appID", appId);
        params.put("version", version);
        params.put("channelId", channelId);
        // Here the signature covers appID, version and channelId, with no ext; version goes in as
        // an int.
        params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign16(PackageUtils.mapToString(params), openKey)));
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://sdk.platform.example/api/v3/app/version", params, new HttpResponseListener() {
            @Override
            public void onSuccess(final String response) {
                Log.i("YD","request is success " + response);
                YdUserHttpUsage.dealSuccessRequestResult(response, listener);

            }

            @Override
            public void onFail(int errorCode, String msg) {
                Log.e("YD","request fail is : " + msg);
                YdUserHttpUsage.dealFailRequestResult(errorCode, msg, listener);
            }
        });
    }

    /**
     * Sent as a GET with no signature and no ext; platform is always 2 and type is passed through
     * unchanged.
     */
    public static void getYinsiUrl(final String appId, final String channelid, final int type, final HttpResponseHandler listener) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appID", appId);
        params.put("channelid", channelid);
        params.put("platform", 2);
        params.put("type", type);
        HttpUrlConnectionUtil.get("https://sdk.platform.example/api/v3/init/data", params, new HttpResponseListener() {
            @Override
            public void onSuccess(final String response) {
                Log.i("YD","request is success " + response);
                YdUserHttpUsage.dealSuccessRequestResult(response, listener);

            }

            @Override
            public void onFail(int errorCode, String msg) {
                Log.e("YD","request fail is : " + msg);
                YdUserHttpUsage.dealFailRequestResult(errorCode, msg, listener);
            }
        });
    }

    /**
     * Any missing or wrongly typed key in roleInfo throws into the catch below, and the report is
     * dropped with only a log line. The outcome is only logged, and nothing is posted to the
     * handler.
     */
    public static void onEventCreateRole(final String appId, String openKey, String uid, String roleInfo, final HttpResponseHandler listener) {
        try {
            JSONObject contentObj = new JSONObject(roleInfo);
            int actionType;
            String type = contentObj.getString("type");
            // Numeric and named type strings are both accepted, so "3" and "levelUp" both give
            // actionType 2. Any other type returns here, before a request is built, so unknown
            // events are dropped without even a log line.
            switch (type){
                case "1":
                case "enterServer":
                    actionType = 0;//登录游戏
                    break;
                case "2":
                case "createRole":
                    actionType = 1;//创建角色
                    break;
                case "3":
                case "levelUp":
                    actionType = 2;//提升角色等级
                    break;
                default:
                    return;
            }
            // gender stays 0 unless the "gender" string exactly equals one of the two values
            // checked below, which give 1 and 2; any other text, including one with extra spaces,
            // is sent as 0.
            int gender = 0;
            String gendertype = contentObj.getString("gender");
            if (gendertype.equals("男")){
                gender = 1;
            }else if (gendertype.equals("女")){
                gender = 2;
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("actionType", actionType);
            params.put("appID", appId);
            // openId and uid both carry the caller's uid.
            params.put("openId", uid);
            params.put("uid", uid);
            params.put("zoneId", contentObj.getInt("zoneid"));
            params.put("zoneName", contentObj.getString("zonename"));
            params.put("roleId", contentObj.getString("roleid"));
            params.put("roleName", contentObj.getString("rolename"));
            params.put("roleLevel", contentObj.getInt("rolelevel"));
            params.put("vipLevel", contentObj.getInt("vip"));
            params.put("gender", gender);
            params.put("powerValue", contentObj.getLong("power"));

            // A supplied rolecreatetime always wins; without it only a createRole event gets the
            // current time in milliseconds, and enterServer or levelUp reports omit the key.
            if (contentObj.has("rolecreatetime")) {
                params.put("createRoleTimestamp", contentObj.getLong("rolecreatetime"));
            } else if (actionType == 1) {
                params.put("createRoleTimestamp", System.currentTimeMillis());
            }

            params.put("channelId", YdAccount.getInstance().getChannelInfo());
            params.put("ext", YdAccount.getInstance().getExtInfo());
            // The sign is computed while zoneName and roleName are still raw, and only then are
            // those two replaced by URL-encoded copies, so the signature covers the plain names
            // while the body carries the encoded ones; moving the encoding above this line changes
            // what is signed.
            params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign16(PackageUtils.mapToString(params), openKey)));
            params.put("zoneName", ObjectUtil.urlEncode(params.get("zoneName").toString()));
            params.put("roleName", ObjectUtil.urlEncode(params.get("roleName").toString()));
            Log.d("YD", "group role:" + PackageUtils.mapToString(params));
            HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://sdk.platform.example/api/v3/device/log/role", params, new HttpResponseListener() {
                @Override
                public void onSuccess(String response) {
                    Log.i("YD", String.format("group role request success(%s)", response));
                }

                @Override
                public void onFail(int errorCode, String errorMsg) {
                    Log.e("YD", String.format("group role request fail(%s - %s)", errorCode, errorMsg));
                }
            });
        } catch (Exception e) {
            Log.e("YD", "group role exception", e);
        }
    }

    /**
     * Sends a logout report with a null listener, so nothing is posted to any handler. appID and
     * the open key fall back to the values saved under "YD_APP_ID" and "YD_OPEN_KEY" when the
     * static fields on YdAccount are blank.
     */
    public static void onEventLogout() {
        try {
            String appId = ObjectUtil.defaultIfBlank(YdAccount.APPID, SharedPreferencesUtil.getStringValue("YD_APP_ID"));
            String openKey = ObjectUtil.defaultIfBlank(YdAccount.DEVELOPER_KEY, SharedPreferencesUtil.getStringValue("YD_OPEN_KEY"));
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("appID", appId);
            params.put("channelId", YdAccount.getInstance().getChannelInfo());

            // An empty stored value makes the JSONObject constructor throw, and the catch below
            // turns that into a log line, so a missing account means no logout request.
            String userInfoJson = SharedPreferencesUtil.getStringValue("cur_account", "");
            JSONObject object = new JSONObject(userInfoJson);
            String token = object.optString("token");
            String uid = object.optString("uid");
            // A stored "{}" parses but has no token; optString then returns "" and the report is
            // skipped.
            if (TextUtils.isEmpty(token)){
                Log.e("YD","token = null return");
                return;
            }

            params.put("uid", uid);
            params.put("token", token);
            params.put("ext", YdAccount.getInstance().getExtInfo());
            params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign16(PackageUtils.mapToString(params), openKey)));
            HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://sdk.platform.example/api/v3/device/log/logout", params, null);
        } catch (Exception e) {
            Log.e("YD", "createRole error!");
        }
    }

    /**
     * Unlike the other calls, this one lets exceptions reach its caller: malformed stored JSON
     * escapes as an exception, while a blank value or empty token returns early with only a log
     * line. The signature uses YdAccount.DEVELOPER_KEY directly, as no key is passed in.
     */
    public static void heartBeatReport(String appId, Long antiHeartTime, final HttpResponseHandler listener) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("appID", appId);
        String userInfoJson = SharedPreferencesUtil.getStringValue("cur_account", "");

        if (ObjectUtil.isBlank(userInfoJson))
        {
            Log.e("YD","userInfoJson is blank return");
            return;
        }
        JSONObject object = new JSONObject(userInfoJson);
        String token = object.optString("token");
        String uid = object.optString("uid");

        if (TextUtils.isEmpty(token)){
            Log.e("YD","token = null return");
            return;
        }
        params.put("uid", uid);
        params.put("channelId", YdAccount.getInstance().getChannelInfo());
        params.put("token", token);
        params.put("antiHeartTime", antiHeartTime);
        params.put("ext", YdAccount.getInstance().getExtInfo());
        params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign16(PackageUtils.mapToString(params), YdAccount.DEVELOPER_KEY)));
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://sdk.platform.example/api/v3/device/heartbeat/monitor", params, new HttpResponseListener() {
            @Override
            public void onSuccess(final String response) {
                Log.i("YD","request is success " + response);
                YdUserHttpUsage.dealSuccessRequestResult(response, listener);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                Log.e("YD","request fail is : " + msg);
                YdUserHttpUsage.dealFailRequestResult(errorCode, msg, listener);
            }
        });
    }

    //设备激活
    public static void initSDK(String appId, final String openKey, final HttpResponseHandler listener) throws Exception {
        Map<String, Object> params = new HashMap<String, Object>();
        // This endpoint uses a different signing scheme. getSign receives the raw appId, "{}" and
        // ext, while the body carries URL-encoded ext and json. ext is built once, so the sign
        // covers the ext sent even when the consent timer stores ua or oaid meanwhile.
        String requestJson = "{}";
        // The logged ext comes from its own getExtInfo call, so it can differ from the ext
        // captured on the next line that is sent and signed.
        Log.e("YD", "ext:  " + YdAccount.getInstance().getExtInfo());
        String ext = YdAccount.getInstance().getExtInfo();
        params.put("appID", appId);
        params.put("ext", ObjectUtil.urlEncode(ext));
        params.put("json", ObjectUtil.urlEncode(requestJson));
        params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign(appId, requestJson, ext, openKey)));
        // The result goes through the shared success and failure helpers; no CODE_START is sent
        // here.
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://sdk.platform.example/usr/deviceActive.do", params, new HttpResponseListener() {
            @Override
            public void onSuccess(final String response) {
                Log.i("YD","request is success " + response);
                YdUserHttpUsage.dealSuccessRequestResult(response, listener);

            }

            @Override
            public void onFail(int errorCode, String msg) {
                Log.e("YD","request fail is : " + msg);
                YdUserHttpUsage.dealFailRequestResult(errorCode, msg, listener);
            }
        });
    }
}
