/*
 * Sends the account requests over HTTP: login, registration, password reset, verification codes,
 * device activation, game binding, real-name, coupons, one-key login, share and notices. Each
 * parsed response is handed back as a JsonResult. The JSON-string calls wrap their payload through
 * buildRequestBody, which signs appID, json and the shared ext string with the open key. The map
 * calls post the map the caller built, as it stands. On success, getStringJsonResult parses the
 * body and dealRequestResult posts it to the main-thread Handler, tagged with a MessageType and
 * the current fragment. Failures are only logged, so on a network error the caller receives no
 * message.
 */
package com.bravitor.user.net;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bravitor.common.net.JsonResult;
import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.GlobalUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.http.HttpResponseListener;
import com.bravitor.common.util.http.HttpUrlConnectionUtil;
import com.bravitor.common.util.security.GlobalSecurityUtils;
import com.bravitor.user.activity.AppConfig;
import com.bravitor.user.ui.BaseFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求处理类
 */

public class LoginServiceProxy {

    /**
     * Volatile, so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile LoginServiceProxy sInstance;

    /**
     * Receives every response except getCode's. It is set by the first getInstance call and never
     * replaced afterwards.
     */
    private Handler mainThreadHandler;
    /**
     * Goes into each result's bundle under "activity". It stays null until setCurFragment is
     * called, and in that case null is what goes into the bundle.
     */
    private BaseFragment mCurFragment = null;
    /**
     * Static and shared by every request. Each getInstance call overwrites it, and
     * buildRequestBody puts it both in the signed string and in the body.
     */
    private static String ext_json = "";

    private LoginServiceProxy(Handler mainThreadHandler) {
        this.mainThreadHandler = mainThreadHandler;
    }

    /**
     * Rebuilds ext_json on every call, even when the instance already exists. The handler argument
     * only takes effect on the very first call; handlers passed later are ignored.
     */
    public static LoginServiceProxy getInstance(Handler mainThreadHandler) {
        ext_json = PackageUtils.buildExt();
        if (sInstance == null) {
            synchronized (LoginServiceProxy.class) {
                if (sInstance == null) {
                    sInstance = new LoginServiceProxy(mainThreadHandler);
                }
            }
        }

        return sInstance;
    }

    /**
     * The fragment is read when a response arrives, not when the request starts. If this is called
     * in between, the result is reported with the newer fragment.
     */
    public void setCurFragment(BaseFragment fragment) {
        mCurFragment = fragment;
    }

    /**
     * 登录
     *
     */
    public void login(final String json, final String caller) {
        // The caller string is copied into the JsonResult, so the receiver can tell which entry
        // point asked for the login.
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.gamecenter.example/usr/login.do",
                buildRequestBody(json), new HttpResponseListener() {

                    @Override
                    public void onSuccess(String result) {// 根据返回的状态码，作出相应的处理
                        dealRequestResult(json, result, MessageType.LOGIN, caller);
                    }

                    @Override
                    public void onFail(int errorCode, String msg) {
                        // The failure is only logged; nothing is posted to any handler, so the UI
                        // waits without a result.
                        Log.e("YD", "request fail is : " + msg);
                    }
                });
    }



    /**
     * 快速模式注册
     */
    public void quickRegister(final String json) {
        // Reported as QUICK_REGIST with the fixed caller "quickRegister".
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.gamecenter.example/usr/registOne.do",
                buildRequestBody(json), new HttpResponseListener() {
                    @Override
                    public void onSuccess(String s) {
                        dealRequestResult(json, s, MessageType.QUICK_REGIST,
                                "quickRegister");
                    }

                    @Override
                    public void onFail(int i, String s) {
                        Log.e("YD", "request fail is : " + s);
                    }
                });
    }

    /**
     * 设备激活
     */
    public void deviceActive(final String json) {
        // Unlike the other signed calls, this one posts to the pay host, but it is signed and
        // reported in the same way.
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://pay.gamecenter.example/pay/initalVerify.do",
                buildRequestBody(json), new HttpResponseListener() {
                    @Override
                    public void onSuccess(String s) {
                        dealRequestResult(json, s, MessageType.DEVICE_ACTIVE,
                                "deviceActive");
                    }

                    @Override
                    public void onFail(int i, String s) {
                        Log.e("YD", "request fail is : " + s);
                    }
                });
    }

    /**
     * 获取验证码
     */
    public void getCode(final String json, final Handler codeTimerHandler) {
        // Skips dealRequestResult. The message goes to codeTimerHandler with what set to
        // RETRIEVE_GETCODE instead of the server callback code, and no fragment bundle is
        // attached.
        HttpUrlConnectionUtil.postWithUrlEncodeInBody(
                "https://user.gamecenter.example/common/sendVerifyCode.do", buildRequestBody(json),
                new HttpResponseListener() {

                    @Override
                    public void onSuccess(String result) {
                        // The result goes to codeTimerHandler (count down or failure toast); the
                        // main handler would pass it on to the game as a login result.
                        try {
                            codeTimerHandler.sendMessage(codeTimerHandler.obtainMessage(MessageType.RETRIEVE_GETCODE,
                                    getStringJsonResult(json, result, MessageType.RETRIEVE_GETCODE, "getCode")));
                        } catch (JSONException e) {
                            // When the body is not JSON, codeTimerHandler gets no message at all,
                            // so its countdown is never told of success or failure.
                            Log.e("YD", "getCode json exception", e);
                        }
                    }

                    @Override
                    public void onFail(int errorCode, String msg) {
                        Log.e("YD", "request fail is : " + msg);
                    }
                });
    }

    /**
     * 绑定游戏用户id
     *
     */
    public void bindGameUserId(final String json) {
        // Reported as BIND_GAME_USERID through the main handler.
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.gamecenter.example/usr/bindGame.do",
                buildRequestBody(json), new HttpResponseListener() {

                    @Override
                    public void onSuccess(String result) {
                        dealRequestResult(json, result,
                                MessageType.BIND_GAME_USERID, "bindGameUserId");
                    }

                    @Override
                    public void onFail(int errorCode, String msg) {
                        Log.e("YD", "request fail is : " + msg);
                    }
                });
    }

    /**
     * Wraps the parsed result in a Message whose what is HTTP_SERVER_CALLBACK_CODE, with the
     * JsonResult in obj and mCurFragment in the data bundle. If mainThreadHandler is null, the
     * parsed result is silently dropped. A body that is not JSON raises JSONException in parsing;
     * it is logged and no message is sent.
     */
    private void dealRequestResult(String requestJson, String result,
            int msgType, String caller) {
        try {
            JsonResult<String> jsonResult = getStringJsonResult(requestJson,
                    result, msgType, caller);
            if (mainThreadHandler != null) {
                Message msg = new Message();
                msg.what = AppConfig.HTTP_SERVER_CALLBACK_CODE;
                msg.obj = jsonResult;
                Bundle bundle = new Bundle();
                bundle.putSerializable("activity", mCurFragment);
                msg.setData(bundle);
                mainThreadHandler.sendMessage(msg);
            }
        } catch (JSONException e) {
            Log.e("YD", "dealRequestResult json exception", e);
        }
    }

    /**
     * Maps the server envelope onto JsonResult. statusCode becomes the code, and content becomes
     * either data or message. The type and caller are set first, so they are present however
     * parsing goes. A missing statusCode leaves the code at JsonResult's own default.
     */
    private static JsonResult<String> getStringJsonResult(String requestJson,
            String result, int msgType, String caller) throws JSONException {
        JsonResult<String> jsonResult = new JsonResult<String>();
        jsonResult.setType(msgType);
        jsonResult.setCaller(caller);
        // Throws JSONException for a body that is not JSON. Both callers catch it.
        JSONObject jsonObject = new JSONObject(result);
        if (jsonObject.has("statusCode")) {
            jsonResult.setCode(jsonObject.getInt("statusCode"));
        }

        if (jsonObject.has("content")) {
            // Must follow the statusCode step, because isSuccess is judged on the code just read.
            // Swapping the blocks would sort content by the default code instead.
            if (jsonResult.isSuccess()) {
                // getString returns the value as text. If content is a nested object, receivers
                // get its JSON text and must parse it again.
                jsonResult.setData(jsonObject.getString("content"));
            } else {
                jsonResult.setMessage(jsonObject.getString("content"));
            }
        }

        // The request payload is attached for context only. If it is not valid JSON, the error is
        // logged and the result is still returned, just without request data.
        if (ObjectUtil.isNotBlank(requestJson)) {
            try {
                jsonResult.setRequestData(new JSONObject(requestJson));
            } catch (JSONException je) {
                Log.e("YD", "getStringJsonResult set request data exception", je);
            }
        }
        return jsonResult;
    }

    /**
     * Reads the ext_json left by the last getInstance call, so getInstance must have run first.
     * Otherwise ext is the empty initial value in both the signature and the body.
     */
    public Map<String, Object> buildRequestBody(String json) {
        // For example, appID 1001, json {"u":"a"} and ext e1 give 1001&{"u":"a"}&e1. The body
        // below sends these same three values, so the signed string has to keep this order and
        // these separators. The form body carries them URL-encoded, as a Base64 sign may hold "+".
        String total = AccountUtils.getAPPID() + "&" + json + "&" + ext_json;

        // The open key is used only to compute the sign and never goes into the body. The server
        // can only check the sign if it rebuilds the same joined string.
        String sign = GlobalSecurityUtils.getSign(total,
                GlobalUtils.getOpenKey());
        // A debug switch kept in shared preferences that defaults to false. When it is on, the
        // joined string and the sign are logged, but the key is not.
        boolean printSign = SharedPreferencesUtil
                .getBooleanValue("PRINT_SIGN", false);
        if (printSign) {
            // 签名密钥不写入日志
            Log.d("YD",String.format("签名(%s + %s) = (%s)", total, "***", sign));
        }
        // appID goes in as the raw value while json, ext and sign are URL-encoded.
        Map<String, Object> body = new HashMap<String, Object>();
        body.put("appID", AccountUtils.getAPPID());
        body.put("json", ObjectUtil.urlEncode(json));
        body.put("ext", ObjectUtil.urlEncode(ext_json));
        body.put("sign", ObjectUtil.urlEncode(sign));
        return body;
    }


    /**
     * 注册
     *
     */
    public void regist(final String json) {
        // Signed like login and reported as REGIST with the caller "regist".
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.gamecenter.example/usr/regist.do",
                buildRequestBody(json), new HttpResponseListener() {

                    @Override
                    public void onSuccess(String result) {
                        dealRequestResult(json, result, MessageType.REGIST,
                                "regist");
                    }

                    @Override
                    public void onFail(int errorCode, String msg) {
                        Log.e("YD", "request fail is : " + msg);
                    }
                });
    }

    /**
     * 重置密码
     *
     */
    public void retrieve(final String json) {
        // Reported as RETRIEVE, which is distinct from RETRIEVE_GETCODE, the type getCode uses for
        // the code request of the same flow.
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.gamecenter.example/usr/resetPasswd.do",
                buildRequestBody(json), new HttpResponseListener() {

                    @Override
                    public void onSuccess(String result) {
                        dealRequestResult(json, result, MessageType.RETRIEVE,
                                "retrieve");
                    }

                    @Override
                    public void onFail(int errorCode, String msg) {
                        Log.e("YD", "request fail is : " + msg);
                    }
                });
    }

    // 提交身仹证信息v3
    public void submit(final Map<String, Object> map) {
        // The map is posted without buildRequestBody, so any appID, ext or sign fields must
        // already be in it. The same map, converted to JSON, is attached to the result as its
        // request data.
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.gamecenter.example/api/v3/user/identity/submit",
                map, new HttpResponseListener() {
                    @Override
                    public void onSuccess(String s) {
                        // The caller tag "realname" is shared by several map calls. Receivers must
                        // use the message type to tell them apart.
                        dealRequestResult(new JSONObject(map).toString(), s,
                                MessageType.REALNAME, "realname");
                    }

                    @Override
                    public void onFail(int i, String s) {
                        Log.e("YD", "request fail is : " + s);
                    }
                });
    }

    // 领取优惠劵v3
    public void receiveCoupon(final Map<String, Object> map) {
        // Reported as COUPON but with the caller "realname", the same tag used by the
        // verification, token and phone-registration calls.
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.gamecenter.example/api/v3/user/coupon/receive", map,
                new HttpResponseListener() {
                    @Override
                    public void onSuccess(String s) {
                        dealRequestResult(new JSONObject(map).toString(), s,
                                MessageType.COUPON, "realname");
                    }

                    @Override
                    public void onFail(int i, String s) {
                        Log.e("YD", "request fail is : " + s);
                    }
                });
    }

    // 获取验证码v3
    public void getVerifi(final Map<String, Object> map) {
        // Reported as VERIFICATION through the main handler. This is separate from getCode, which
        // reports to its own timer handler.
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.gamecenter.example/api/v3/user/verify/code",
                map, new HttpResponseListener() {
                    @Override
                    public void onSuccess(String s) {
                        dealRequestResult(new JSONObject(map).toString(), s,
                                MessageType.VERIFICATION, "realname");
                    }

                    @Override
                    public void onFail(int i, String s) {
                        Log.e("YD", "request fail is : " + s);
                    }
                });
    }

    // 一键登录-----获取秘钥
    public void getOneKeyToken(final Map<String, Object> map) {
        // Reported as ONEKEYTOKEN with the caller "realname".
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.gamecenter.example/api/v3/app/usr/phone/secret",
                map, new HttpResponseListener() {
                    @Override
                    public void onSuccess(String s) {
                        dealRequestResult(new JSONObject(map).toString(), s,
                                MessageType.ONEKEYTOKEN, "realname");
                    }

                    @Override
                    public void onFail(int i, String s) {
                        Log.e("YD", "request fail is : " + s);
                    }
                });
    }

    // 一键登录/登录v3
    public void getOneKeyLogin(final Map<String, Object> map) {
        // Tagged LOGIN rather than ONEKEYLOGIN, so the receiver handles it like the password
        // login. Only the caller "onekeylogin" tells the two apart.
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.gamecenter.example/api/v3/usr/phone/login",
                map, new HttpResponseListener() {
                    @Override
                    public void onSuccess(String s) {
                        dealRequestResult(new JSONObject(map).toString(), s,
                                MessageType.LOGIN, "onekeylogin");
                    }

                    @Override
                    public void onFail(int i, String s) {
                        Log.e("YD", "request fail is : " + s);
                    }
                });
    }

    // SDK通知渠道透传登录信息
    public void getChannelLogin(final Map<String, Object> map) {
        // Also tagged LOGIN; the caller "channellogin" is what separates it from the other two
        // login paths.
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.gamecenter.example/api/v3/union/notice/login",
                map, new HttpResponseListener() {
                    @Override
                    public void onSuccess(String s) {
                        dealRequestResult(new JSONObject(map).toString(), s,
                                MessageType.LOGIN, "channellogin");
                    }

                    @Override
                    public void onFail(int i, String s) {
                        Log.e("YD", "request fail is : " + s);
                    }
                });
    }

    // 手机号注册v3
    public void telRegist(final Map<String, Object> map) {
        // Reported as TELREGIST with the caller "realname".
        HttpUrlConnectionUtil.postWithUrlEncodeInBody("https://user.gamecenter.example/api/v3/user/register/phone", map,
                new HttpResponseListener() {
                    @Override
                    public void onSuccess(String s) {
                        dealRequestResult(new JSONObject(map).toString(), s,
                                MessageType.TELREGIST, "realname");
                    }

                    @Override
                    public void onFail(int i, String s) {
                        Log.e("YD", "request fail is : " + s);
                    }
                });
    }

    // 分享V3
    public void toShare() {
        // Builds its own query parameters and sends a GET. inviteNew is always 1, and the
        // parameter map is echoed back as the request data.
        final Map<String, Object> params = new HashMap<String, Object>();
        params.put("appID", AccountUtils.getAPPID());
        params.put("inviteNew", 1);
        params.put("channelId", PackageUtils.getChannelId());
        HttpUrlConnectionUtil.get("https://user.gamecenter.example/api/v3/app/info/invitation", params,
                new HttpResponseListener() {
                    @Override
                    public void onSuccess(String s) {
                        dealRequestResult(new JSONObject(params).toString(), s,
                                MessageType.SHARE, "share");
                    }

                    @Override
                    public void onFail(int i, String s) {
                        Log.e("YD", "request fail is : " + s);
                    }
                });
    }

    // 公告v3
    public void getAnnouncement() {
        // A GET whose only parameter is appID. The result comes back as ANNOUNCEMENT through the
        // main handler.
        final Map<String, Object> params = new HashMap<>();
        params.put("appID", AccountUtils.getAPPID());
        HttpUrlConnectionUtil.get("https://user.gamecenter.example/api/v3/app/notice", params,
                new HttpResponseListener() {
                    @Override
                    public void onSuccess(String s) {
                        dealRequestResult(new JSONObject(params).toString(), s,
                                MessageType.ANNOUNCEMENT, "announcement");
                    }

                    @Override
                    public void onFail(int i, String s) {
                        Log.e("YD", "request fail is : " + s);
                    }
                });
    }

}
