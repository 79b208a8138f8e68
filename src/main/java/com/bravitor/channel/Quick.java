/*
 * Adapts the QuickSDK channel to the ChannelModel interface: it forwards app and Activity
 * lifecycle calls to QuickSDK and relays login, logout, switch-account, pay and exit results
 * through one YdCallBack. Login is a chain. init registers the notifiers and starts Sdk; login
 * opens the channel login; LoginNotifier passes the token to toVerify; on a 200 status reportLogin
 * runs, fills ydUid/ydUserName/ydOpenId and reports the result. Payment is a chain too. pay caches
 * the order under its id; getPayOrderId asks the server for an order number; payChannel hands that
 * order to Payment. report feeds role data both to the channel and to the server, and that data is
 * later read back by pay.
 */
package com.bravitor.channel;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.multidex.MultiDex;

import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;
import com.bravitor.common.ChannelModel;
import com.bravitor.common.YdConfigUtil;
import com.bravitor.common.YdTool;
import com.bravitor.common.listener.YdCallBack;
import com.bravitor.common.net.SignUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.ToastUtils;
import com.bravitor.common.util.UserInfoUtils;
import com.bravitor.common.util.http.HttpResponseListener;
import com.bravitor.common.util.http.HttpUrlConnectionUtil;
import com.bravitor.common.util.security.MD5Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton, so every field below is state shared between the asynchronous notifier
 * and HTTP callbacks and the calls made by the game.
 */
public class Quick implements ChannelModel{

    /**
     * Created in attachBaseContext and used by appOnCreate, so attachBaseContext must run first or
     * appOnCreate dereferences null.
     */
    private QuickApplication quickApplication;
    private YdCallBack mYdCallBack;
    /**
     * ydAppId and ydOpenKey are set only by init; ydOpenKey is the key every SignUtils call below
     * signs with, so no request made before init is signed with a real key.
     */
    private String ydAppId;
    private String ydOpenKey;
    /**
     * These three start empty. ydOpenId is first set from the channel UID in LoginNotifier and
     * then overwritten, together with ydUid and ydUserName, by the server response in reportLogin.
     * pay treats a blank ydOpenId as "not logged in".
     */
    private String ydUid = "";
    private String ydUserName = "";
    private String ydOpenId = "";
    /**
     * Built once in init by PackageUtils.buildExt and used as the base JSON that getExtInfo
     * extends with uid and channelId on every call.
     */
    private String extInfo;  //标准sdk ext参数

    /**
     * The role fields hold "123" until submitUserInfo overwrites them from a report; payChannel
     * copies whatever they hold at pay time into GameRoleInfo.
     */
    private String roleId = "123";
    private String roleName = "123";
    private String roleLevel = "123";
    private String serverId = "123";
    private String roleCreateTime = "123";
    private String serverName = "123";
    private String vip = "123";
    private String partyName = "123";
    private String balance = "123";
    /**
     * Set to true only by InitNotifier.onSuccess; login checks it and refuses to open the channel
     * login until the SDK has confirmed init.
     */
    private boolean isInit = false;


    /**
     * Holder idiom: INSTANCE is built when getInstance first touches QuickHolder, and the JVM's
     * class-initialisation lock makes that single construction thread-safe without
     * synchronisation.
     */
    private static final class QuickHolder {
        private static final Quick INSTANCE = new Quick();
    }

    public static Quick getInstance() {
        return Quick.QuickHolder.INSTANCE;
    }

    private Quick() {

    }

    @Override
    public void attachBaseContext(Application application, Context base) {
        // Installs the secondary dex files before any QuickSDK class is loaded through
        // QuickApplication on the next lines.
        MultiDex.install(application);
        quickApplication = new QuickApplication();
        quickApplication.attachBaseContext(base);

    }

    @Override
    public void appOnCreate(Application application) {
        // Completes the QuickApplication lifecycle begun in attachBaseContext; it relies on
        // quickApplication having been created there.
        quickApplication.onCreate();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

    }

    @Override
    public void init(final Activity activity, String appId, String openKey, YdCallBack ydCallBack) {

        // Store the credentials and callback before any notifier can fire, because every callback
        // below reads mYdCallBack and the signing code reads ydOpenKey.
        ydAppId = appId;
        ydOpenKey = openKey;
        this.mYdCallBack = ydCallBack;
        extInfo = PackageUtils.buildExt();
        final String productCode = YdConfigUtil.getStringValueInConfig("ProductCode");
        final String productKey = YdConfigUtil.getStringValueInConfig("ProductKey");

        // Any orientation other than portrait, including an undefined one, is passed to QuickSDK
        // as landscape.
        boolean isLandscape = activity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT;
        YdTool.getInstance().deviceActive(appId, openKey);

        // All notifiers are registered here, before Sdk.init runs on the UI thread below, so the
        // init result and every later login, pay and exit event finds its handler already in
        // place.
        QuickSDK.getInstance().setIsLandScape(isLandscape).setInitNotifier(new InitNotifier() {
            @Override
            public void onSuccess() {
                //初始化成功
                Log.d("YD", "quick: init onSuccess");
                // Set the flag before notifying the game, so a login call made from inside
                // onInitResult already passes the isInit check.
                isInit = true;
                mYdCallBack.onInitResult(1, "init success");
            }

            @Override
            public void onFailed(String code, String msg) {
                /**
                 * code:错误码
                 * msg:错误信息
                 */
                Log.e("YD", String.format("quick: init onFailed(%s - %s)", code, msg));
                // Failure reports 0 and leaves isInit false, so later login calls only show the
                // "not finished" toast.
                mYdCallBack.onInitResult(0, msg);
            }

        }).setLoginNotifier(new LoginNotifier() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        // The channel UID is kept in ydOpenId now so toVerify can send it;
                        // reportLogin replaces it with the openId returned by the server.
                        ydOpenId = userInfo.getUID();
                        ydUserName = userInfo.getRealName();
                        String token = userInfo.getToken();
                        Log.d("YD", String.format("quick: login success(%s - %s)", ydOpenId, ydUserName));
                        // The game is not told about login here; onLoginResult fires only after
                        // both toVerify and reportLogin get a 200 status.
                        toVerify(activity, token, ydOpenId);

                    }

                    @Override
                    public void onCancel() {
                        Log.d("YD", "quick: LoginNotifier onCancel");
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        // Login cancel and failure are only logged; the game gets no onLoginResult
                        // for them.
                        Log.e("YD", String.format("quick: LoginNotifier onFailed(%s - %s)", code, msg));
                    }
                }).setLogoutNotifier(new LogoutNotifier() {
                    @Override
                    public void onSuccess() {
                        // 退出登录成功
                        mYdCallBack.onLogout();
                        // A successful channel logout is reported to the game as both a logout and
                        // an account switch, in that order.
                        mYdCallBack.onSwitchAccount();
                        Log.e("YD", "quick: logout success");
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        // 退出登录失败
                        Log.e("YD", String.format("quick: logout fail(%s - %s)", code, msg));
                    }
                }).setSwitchAccountNotifier(new SwitchAccountNotifier() {
                    @Override
                    public void onSuccess(UserInfo userInfo) {
                         // A successful switch only notifies the game; the new UserInfo is not
                         // verified or reported here.
                         mYdCallBack.onSwitchAccount();
                        Log.d("YD", "quick: switch success");
                    }

                    @Override
                    public void onCancel() {
                        Log.d("YD", "quick: switch cancel");
                    }

                    @Override
                    public void onFailed(String code, String msg) {
                        Log.e("YD", String.format("quick: switch fail(%s - %s)", code, msg));
                    }
                }).setPayNotifier(new PayNotifier() {
                    // Pay results are only logged; nothing is sent to the game callback from these
                    // three handlers.
                    @Override
                    public void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams) {
                        /**
                         * sdkOrderID:SDK订单号
                         * cpOrderID:开发者订单号
                         * extrasParams:下单时传入的extrasParams参数
                         */
                        // 支付成功 
                        Log.d("YD",
                                String.format("quick: pay success(%s - %s - %s)", sdkOrderID, cpOrderID, extrasParams));
                    }

                    @Override
                    public void onCancel(String cpOrderID) {
                        /**
                         * cpOrderID:开发者订单号
                         */
                        // 支付取消 
                        Log.d("YD", String.format("quick: pay cancel(%s)", cpOrderID));
                    }

                    @Override
                    public void onFailed(String cpOrderID, String code, String msg) {
                        /**
                         * cpOrderID:开发者订单号
                         * code:错误码
                         * msg:错误信息
                         */
                        // 支付失败 
                        Log.e("YD", String.format("quick: pay fail(%s - %s - %s)", cpOrderID, code, msg));
                    }
                }).setExitNotifier(new ExitNotifier() {

                    @Override
                    public void onSuccess() {
                        // Reached after Sdk.exit when the SDK's own exit flow succeeds; the
                        // Activity finishes and then the whole process is killed.
                        activity.finish();
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }

                    @Override
                    public void onFailed(String code, String msg) {

                    }
                });

        // Sdk.init and Sdk.onCreate run on the UI thread, so init can be called from any thread;
        // onCreate is given the same Activity that init received.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Sdk.getInstance().init(activity, productCode, productKey);
                Log.d("YD", "quick: init");
                //初始化回调由InitNotifier提供
                //在主Activity的OnCreate中把当前Activity类提交到SDK
                Sdk.getInstance().onCreate(activity);
            }
        });
    }

    /**
     * 登录方法
     *
     * @param activity
     */
    @Override
    public void login(final Activity activity) {
        // isInit is only true after InitNotifier.onSuccess. Before that, the only effect is a
        // toast posted to the UI thread, so this method can also be called off the main thread.
        if (isInit) {
            Log.d("YD", "quick: to login");
            User.getInstance().login(activity);
        } else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ToastUtils.showShort(activity, "quick: 初始化未完成");
                }
            });
        }
    }

    /**
     * 验证登录
     *
     * @param verifyActivity
     * @param token
     * @param userId
     */
    private void toVerify(final Activity verifyActivity, String token, String userId) {
        // The verify body carries userId, productCode, channelCode and token, with a sign added
        // over those four entries.
        final Map<String, Object> map = new HashMap<>();

        try {
            map.put("userId", userId);
            map.put("productCode", YdConfigUtil.getStringValueInConfig("ProductCode"));
            map.put("channelCode", YdConfigUtil.getStringValueInConfig("CHANNEL"));
            map.put("token", token);

            // The sign is computed over the map's string form before "sign" itself is added, so
            // the signature never covers its own value.
            String sign16 = SignUtils.getSign16(PackageUtils.mapToString(map), ydOpenKey);
            map.put("sign", ObjectUtil.urlEncode(sign16));

        } catch (Exception e) {
            // If building the signature throws, the request below is still posted with whatever
            // entries were already put.
            Log.e("YD", "quick: verify exception", e);
        }

        HttpUrlConnectionUtil.postWithUrlEncodeInBody(YdConfigUtil.getStringValueInConfig("ACTION_VERIFY"), map, new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                Log.i("YD", "quick: verify request is success " + result);

                try {
                    JSONObject object = new JSONObject(result);
                    int statusCode = object.getInt("statusCode");

                    // Only statusCode 200 continues to reportLogin; any other status, a missing
                    // key or unparsable JSON stops the chain, and the game gets no login result.
                    if (statusCode == 200) {
                        reportLogin(verifyActivity);
                    }
                } catch (Exception e) {
                    Log.e("YD", "quick: exception", e);
                }

            }

            @Override
            public void onFail(int code, String msg) {
                // Transport failures are only logged, so a failed verify leaves the game waiting
                // with no callback.
                Log.e("YD", String.format("quick: request fail(%s - %s)", code, msg));
            }
        });
    }

    /**
     * 支付方法
     *
     * @param activity
     * @param appId
     * @param openKey
     * @param orderId
     * @param orderName
     * @param ydUserId
     * @param ydRemark
     * @param cpPrice
     * @param reservedParams
     * @param notifyUrl
     */

    @Override
    public void pay(
            Activity activity,
            String appId,
            String openKey,
            String orderId,
            String orderName,
            String ydUserId,
            String ydRemark,
            int cpPrice,
            String reservedParams,
            String notifyUrl) {
        // ydOpenId is blank until LoginNotifier has fired, so this blocks payment before a login.
        if (ObjectUtil.isBlank(ydOpenId)) {
            ToastUtils.showShort(activity, "请先登陆");
            return;
        }
        JSONObject object = new JSONObject();
        try {
            // Price, name and reservedParams are cached as JSON under orderId. When the order
            // response arrives, getPayOrderId looks this entry up by the returned cpOrderNo, so
            // the server must echo orderId back as cpOrderNo.
            object.put("price", cpPrice);
            object.put("orderName", orderName);
            object.put("reservedParams", reservedParams);
        } catch (JSONException e) {
            Log.e("YD", "quick: pay parse exception", e);
        }
        String param = object.toString();
        SharedPreferencesUtil.setStringValue(orderId, param);
        // The notifyUrl argument is not forwarded; the URL used for payment comes from the order
        // response.
        getPayOrderId(activity, orderId, orderName, ydRemark, cpPrice, reservedParams);

    }


    /**
     * 获取订单号
     *
     * @param orderActivity
     * @param orderId
     * @param orderName
     * @param ydRemark
     * @param cpPrice
     * @param reParams
     */
    private void getPayOrderId(final Activity orderActivity,
                               final String orderId,
                               final String orderName,
                               String ydRemark,
                               final int cpPrice, String reParams) {

        // num is only logged; the amount sent to the server is the raw cpPrice string (for example
        // cpPrice 648 logs 6.48 and sends "648").
        float num = cpPrice / 100.0f;
        Log.d("YD", "quick: num = " + num);
        JSONObject object = new JSONObject();
        try {
            object.put("orderNo", orderId);
            object.put("openUserId", ydOpenId);
            object.put("nickName", ydUserName);
            object.put("productNo", ydRemark);
            object.put("appCode", YdConfigUtil.getStringValueInConfig("ProductCode"));
            object.put("amount", cpPrice + "");
            object.put("simpleCode", YdConfigUtil.getStringValueInConfig("CHANNEL"));
            object.put("uid", ydUid);
            object.put("reservedParams", reParams);
            object.put("productName", orderName);
            // Role fields come from the "role_info" JSON that onEventCreateRole saved, so an order
            // placed before any role report carries no zone or role keys.
            object.put("extInfo", "1");

            String roleInfo = SharedPreferencesUtil.getStringValue("role_info", "");
            if (!TextUtils.isEmpty(roleInfo)) {
                JSONObject infoObj = new JSONObject(roleInfo);
                if (infoObj.has("zoneid")) {
                    // getInt throws if zoneid is present but not numeric; the catch below then
                    // skips the rest of the role keys, but the order request is still sent.
                    object.put("zoneId", infoObj.getInt("zoneid"));
                    Log.d("YD", "quick: submitOrder zoneId:" + infoObj.getInt("zoneid"));
                }
                if (infoObj.has("roleid")) {
                    object.put("roleId", infoObj.getString("roleid"));
                    Log.d("YD", "quick: submitOrder roleId:" + infoObj.getString("roleid"));
                }
                if (infoObj.has("zonename")) {
                    object.put("zoneName", infoObj.getString("zonename"));
                    Log.d("YD", "quick: submitOrder zoneName:" + infoObj.getString("zonename"));
                }
                if (infoObj.has("rolename")) {
                    object.put("roleName", infoObj.getString("rolename"));
                    Log.d("YD", "quick: submitOrder roleName:" + infoObj.getString("rolename"));
                }
            }

        } catch (JSONException e) {
            Log.e("YD", "quick: exception", e);
        }

        // ext is built through getExtInfo, so it carries the current ydUid and channel id.
        String ext = getExtInfo(orderActivity);
        String jsonText = object.toString();
        Map<String, Object> params = new HashMap<>();

        params.put("appID", ydAppId);
        // json and ext are URL-encoded for the body, but the sign on the next lines is computed
        // over the raw, unencoded text of both.
        params.put("json", ObjectUtil.urlEncode(jsonText));
        params.put("ext", ObjectUtil.urlEncode(ext));
        String sign = SignUtils.getSign(ydAppId, jsonText, ext, ydOpenKey);
        String urlEncodeSign = ObjectUtil.urlEncode(sign);
        params.put("sign", urlEncodeSign);

        HttpUrlConnectionUtil.postWithUrlEncodeInBody(YdConfigUtil.getStringValueInConfig("ACTION_GET_ORDER"), params, new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                Log.i("YD", "quick: order request is success " + result);
                try {
                    JSONObject object = new JSONObject(result);
                    int statusCode = object.getInt("statusCode");

                    // Only a 200 status with a content object leads to payment; everything else
                    // ends in a log line.
                    if (statusCode == 200) {
                        JSONObject jsonObject = object.getJSONObject("content");
                        String ydOrderId = jsonObject.getString("orderNo");
                        String notifyUrl = jsonObject.getString("notifyUrl");

                        String cpOrderNo = jsonObject.getString("cpOrderNo");
                        // If no order was cached under cpOrderNo, the lookup returns "" and new
                        // JSONObject("") throws, so no payment is started.
                        String savedOrder = SharedPreferencesUtil.getStringValue(cpOrderNo, "");

                        JSONObject savedOrderJson = new JSONObject(savedOrder);
                        int price = savedOrderJson.getInt("price");
                        String orderName = savedOrderJson.getString("orderName");
                        String reservedParams = savedOrderJson.getString("reservedParams");
                        // The price, name and reservedParams come from the local cache rather than
                        // from the response; ydOrderId becomes the channel's CP order id.
                        payChannel(orderActivity, ydOrderId, notifyUrl, price, reservedParams, orderName);
                    }
                } catch (Exception e) {
                    Log.e("YD", "quick: order exception", e);
                }

            }

            @Override
            public void onFail(int code, String msg) {
                Log.e("YD", "quick: order request fail is : " + msg);
            }
        });
    }


    /**
     * 渠道支付方法
     *
     * @param payActivity
     * @param ydOrderId
     * @param url
     * @param cpPrice
     * @param reservedParams
     * @param cpProductName
     */
    private void payChannel(
            Activity payActivity,
            String ydOrderId,
            String url,
            int cpPrice,
            String reservedParams,
            String cpProductName) {

        // Role data comes from the fields last set by submitUserInfo, or from their "123" defaults
        // if no role was reported.
        GameRoleInfo gameRoleInfo = new GameRoleInfo();
        gameRoleInfo.setServerID(serverId);                 //游戏区服ID
        gameRoleInfo.setServerName(serverName);             //游戏区服名称
        gameRoleInfo.setGameRoleName(roleName);             //游戏角色名称
        gameRoleInfo.setGameRoleID(roleId);                 //游戏角色ID
        gameRoleInfo.setGameUserLevel(roleLevel);           //游戏角色等级
        gameRoleInfo.setVipLevel(vip);                      //游戏角色vip等级
        gameRoleInfo.setGameBalance(balance);               //游戏角色游戏币余额
        gameRoleInfo.setPartyName(partyName);               //工会、帮派
        gameRoleInfo.setRoleCreateTime(roleCreateTime);      //角色创建时间

        //商品参数
        OrderInfo orderInfo = new OrderInfo();
        // The channel receives the server's order number, not the game's orderId, as its CP order
        // id.
        orderInfo.setCpOrderID(ydOrderId);               //订单号
        orderInfo.setGoodsName(cpProductName);           //商品名称
        orderInfo.setCount(1);                           //购买数量
        // cpPrice is scaled by 0.01 for both amount and price, for example 648 becomes 6.48, and
        // the count is fixed at 1.
        orderInfo.setAmount(cpPrice * 0.01);             //总金额，单位为元，0.xx代表小于1元
        orderInfo.setGoodsID("1");                       //商品ID
        orderInfo.setGoodsDesc(cpProductName);           //商品描述
        orderInfo.setPrice(cpPrice * 0.01);              //价格

        orderInfo.setExtrasParams(reservedParams);


        // The outcome arrives asynchronously through the PayNotifier registered in init.
        Payment.getInstance().pay(payActivity, orderInfo, gameRoleInfo);
    }


    /**
     * 登录上报登录信息
     *
     * @param loginActivity
     */
    private void reportLogin(final Activity loginActivity) {

        // The report carries appID, ext, nickName, simpleCode, openUserId and channelId, plus a
        // sign over all of them.
        Map<String, Object> params = new HashMap<>();
        params.put("appID", ydAppId);
        params.put("ext", getExtInfo(loginActivity));
        //游戏根据自己的情况编码拼装
        params.put("nickName", ObjectUtil.urlEncode(ydUserName));
        params.put("simpleCode", YdConfigUtil.getStringValueInConfig("CHANNEL"));
        params.put("openUserId", ydOpenId);
        params.put("channelId", getChannelInfo(loginActivity));
        String sign16 = SignUtils.getSign16(PackageUtils.mapToString(params), ydOpenKey);
        // After signing, nickName is encoded a second time, so the body carries the name encoded
        // twice while the sign matches the once-encoded form.
        params.put("nickName", ObjectUtil.urlEncode(params.get("nickName").toString()));
        params.put("sign", ObjectUtil.urlEncode(sign16));

        HttpUrlConnectionUtil.postWithUrlEncodeInBody(YdConfigUtil.getStringValueInConfig("ACTION_REPORT_LOGIN"), params, new HttpResponseListener() {
            @Override
            public void onSuccess(String result) {
                Log.i("YD", "quick: report login request is success " + result);

                try {
                    JSONObject jsonObject = new JSONObject(result);
                    int statusCode = jsonObject.getInt("statusCode");

                    if (statusCode == 200) {
                        JSONObject contentObj = jsonObject.getJSONObject("content");

                        // On success the server's uid, userName and openId replace the channel
                        // values in the shared fields that pay, getExtInfo and onEventCreateRole
                        // read.
                        ydUid = contentObj.getString("uid");
                        ydUserName = contentObj.getString("userName");
                        ydOpenId = contentObj.getString("openId");
                        // getString throws if any of these keys is missing; the outer catch then
                        // stops before onLoginResult, so the game is told nothing.
                        String authState = contentObj.getString("authState");
                        String age = contentObj.getString("age");
                        String birthday = contentObj.getString("birthday");
                        String uToken = contentObj.getString("token");

                        JSONObject backInfo = new JSONObject();
                        try {
                            backInfo.put("uid", ydUid);
                            // The user name is passed to the game under the key "key".
                            backInfo.put("key", ydUserName);
                            backInfo.put("openId", ydOpenId);
                            backInfo.put("authState", authState);
                            backInfo.put("birthday", birthday);
                            backInfo.put("age", age);
                            backInfo.put("token", uToken);
                            backInfo.put("channelId", getChannelInfo(loginActivity));
                        } catch (JSONException e) {
                            Log.e("YD", "quick: report login exception", e);
                        }

                        // The game is notified first, and the account is persisted afterwards; an
                        // exception while saving does not undo the callback.
                        mYdCallBack.onLoginResult(1, backInfo.toString());
                        saveUserInfoInLogin(loginActivity, contentObj);
                    }
                } catch (Exception e) {
                    Log.e("YD", "quick: exception", e);
                }
            }

            @Override
            public void onFail(int code, String msg) {
                Log.e("YD", String.format("quick: report login request fail(%s - %s)", code, msg));
                // Transport failure is shown to the user as a long toast with the code and
                // message, and the game gets no login callback.
                Toast.makeText(loginActivity, "登录异常 错误码:" + code + "  错误信息:" + msg, Toast.LENGTH_LONG).show();
            }
        });

    }


    /**
     * 角色提交
     *
     * @param infoActivity
     * @param data
     */
    public void submitUserInfo(Activity infoActivity, String data) {

        // Maps the game's role-report JSON onto GameRoleInfo and updates the role fields that
        // payChannel reads later.
        try {
            JSONObject jsonObject = new JSONObject(data);
            String stype = jsonObject.getString("type");
            String type;
            // Numeric and named type codes are accepted as equals: "1"/"enterServer",
            // "2"/"createRole" and "3"/"levelUp".
            switch (stype) {
                case "1":
                case "enterServer":
                    type = "enter";
                    break;
                case "2":
                case "createRole":
                    type = "create";
                    break;
                case "3":
                case "levelUp":
                    type = "upgrade";
                    break;
                default:
                    // An unknown type returns before any field changes, so the stored role data
                    // stays as it was.
                    return;
            }

            // zoneid must be numeric; it is stored as text, for example 5 becomes "5".
            serverId = "" + jsonObject.getInt("zoneid");                        //游戏区服ID
            roleId = jsonObject.getString("roleid");                            //游戏角色ID
            roleName = jsonObject.getString("rolename");                        //游戏角色名称
            roleLevel = jsonObject.getString("rolelevel");                      //游戏角色等级
            serverName = jsonObject.getString("zonename");                      //游戏服务器名称
            vip = jsonObject.getString("vip");                                  //VIP
            partyName = jsonObject.getString("partyname");                      //工会
            // These eight keys are required. The first one missing throws, and the fields assigned
            // before it keep their new values while the rest keep their old ones.
            balance = jsonObject.getString("balancenum");                       //金币

            GameRoleInfo gameRoleInfo = new GameRoleInfo();
            gameRoleInfo.setServerID(serverId);                                         //游戏区服ID
            gameRoleInfo.setServerName(serverName);                                     //游戏区服名称
            gameRoleInfo.setGameRoleName(roleName);                                     //游戏角色名称

            gameRoleInfo.setGameRoleID(roleId);                                         //游戏角色ID
            gameRoleInfo.setGameBalance(jsonObject.getString("balancenum"));            //游戏角色游戏币余额
            gameRoleInfo.setVipLevel(jsonObject.getString("vip"));                      //游戏角色vip等级
            gameRoleInfo.setGameUserLevel(roleLevel);                                   //游戏角色等级
            gameRoleInfo.setPartyName(jsonObject.getString("partyname"));               //工会、帮派

            // When rolecreatetime is absent, only a create report gets the current time; enter and
            // upgrade reports leave the time unset on the SDK object and keep the previous
            // roleCreateTime field.
            if (jsonObject.has("rolecreatetime")) {
                roleCreateTime = "" + jsonObject.getLong("rolecreatetime");
                gameRoleInfo.setRoleCreateTime(""+jsonObject.getLong("rolecreatetime"));        //角色创建时间
            } else if ("create".equals(type)) {
                roleCreateTime = "" + System.currentTimeMillis();
                gameRoleInfo.setRoleCreateTime(roleCreateTime);
            }

            // partyid, gender and power have no fallback, so a report without them never reaches
            // setGameRoleInfo.
            gameRoleInfo.setPartyId(jsonObject.getString("partyid"));                           //工会ID
            gameRoleInfo.setGameRoleGender(jsonObject.getString("gender"));                     //性别
            gameRoleInfo.setGameRolePower(jsonObject.getString("power"));                       //角色战力

            // Each optional party or profession key falls back to another key: the role id, the
            // role name, professionid or profession. The fallback key must then be present.
            if (jsonObject.has("partyroleid")) {
                gameRoleInfo.setPartyRoleId(jsonObject.getString("partyroleid"));               //工会角色ID
            } else {
                gameRoleInfo.setPartyRoleId(jsonObject.getString("roleid"));
            }
            if (jsonObject.has("partyrolename")) {
                gameRoleInfo.setPartyRoleName(jsonObject.getString("partyrolename"));           //公会角色名称
            } else {
                gameRoleInfo.setPartyRoleName(jsonObject.getString("rolename"));
            }
            if (jsonObject.has("professionroleid")) {
                gameRoleInfo.setProfessionId(jsonObject.getString("professionroleid"));         //职业ID
            } else {
                gameRoleInfo.setProfessionId(jsonObject.getString("professionid"));
            }
            if (jsonObject.has("professionrolename")) {
                gameRoleInfo.setProfession(jsonObject.getString("professionrolename"));         //职业名称
            } else {
                gameRoleInfo.setProfession(jsonObject.getString("profession"));
            }

            gameRoleInfo.setFriendlist("无");                                                    //好友关系列表
            Log.d("YD", String.format("quick: submit userinfo(%s)", gameRoleInfo));
            // The last argument tells the SDK whether this report is a role creation; only type
            // "create" passes true.
            User.getInstance().setGameRoleInfo(infoActivity, gameRoleInfo, "create".equalsIgnoreCase(type));

        } catch (JSONException e) {
            Log.e("YD", "quick: submit userinfo exception", e);
        }
    }

    public void onEventCreateRole(final Activity activity, String paramsInfo) {
        // The raw JSON is saved before it is parsed or checked, so even an unknown type replaces
        // the "role_info" that getPayOrderId reads.
        SharedPreferencesUtil.setStringValue("role_info", paramsInfo);

        try {
            JSONObject jsonObject = new JSONObject(paramsInfo);
            String stype = jsonObject.getString("type");
            int actionType;
            switch (stype) {
                case "1":
                case "enterServer":
                    actionType = 0;
                    break;
                case "2":
                case "createRole":
                    actionType = 1;
                    break;
                case "3":
                case "levelUp":
                    actionType = 2;
                    break;
                default:
                    return;
            }
            String gendertype = jsonObject.getString("gender");
            int gender = 0;
            // The gender text is matched exactly against the two strings to give 1 or 2; anything
            // else is sent as 0.
            if (gendertype.equals("男")) {
                gender = 1;
            } else if (gendertype.equals("女")) {
                gender = 2;
            }

            // The same three type codes map to actionType 0, 1 and 2 for the server, in the same
            // order as submitUserInfo.
            Map<String, Object> params = new HashMap<>();

            params.put("actionType", actionType);
            params.put("appID", ydAppId);
            params.put("openId", ydOpenId);
            params.put("uid", ydUid);

            params.put("zoneId", jsonObject.getInt("zoneid"));
            params.put("zoneName", jsonObject.getString("zonename"));
            params.put("roleId", jsonObject.getString("roleid"));
            params.put("roleName", jsonObject.getString("rolename"));
            // rolelevel, vip and power must be numbers or numeric strings here, although
            // submitUserInfo reads them as text.
            params.put("roleLevel", jsonObject.getInt("rolelevel"));
            params.put("vipLevel", jsonObject.getInt("vip"));
            params.put("gender", gender);
            params.put("powerValue",jsonObject.getLong("power"));

            //创建角色时间为空  判断是否是创建角色
            if (jsonObject.has("rolecreatetime")) {
                // createRoleTimestamp is sent only when the report supplies it or when actionType
                // is 1; enter and upgrade reports without it omit the key.
                params.put("createRoleTimestamp", jsonObject.getLong("rolecreatetime"));            //创建角色时间戳
            } else if (actionType == 1) {
                params.put("createRoleTimestamp", System.currentTimeMillis());
            }

            params.put("channelId", getChannelInfo(activity));
            // ext is URL-encoded before signing, so unlike zoneName and roleName, the sign covers
            // its encoded form.
            params.put("ext", ObjectUtil.urlEncode(getExtInfo(activity)));

            // 签名基于未编码的区服名和角色名，之后再对二者编码
            String sign16 = SignUtils.getSign16(PackageUtils.mapToString(params), ydOpenKey);
            // zoneName and roleName are encoded after the sign was computed on their raw values.
            params.put("zoneName", ObjectUtil.urlEncode(params.get("zoneName").toString()));
            params.put("roleName", ObjectUtil.urlEncode(params.get("roleName").toString()));
            params.put("sign", ObjectUtil.urlEncode(sign16));

            Log.d("YD", "quick: role:" + PackageUtils.mapToString(params));

            // The server's reply is only logged; nothing in the game state depends on it.
            HttpUrlConnectionUtil.postWithUrlEncodeInBody(YdConfigUtil.getStringValueInConfig("ACTION_CREATE_ROLE"), params, new HttpResponseListener() {
                @Override
                public void onSuccess(String result) {
                    Log.i("YD", "quick: role request is success " + result);
                }

                @Override
                public void onFail(int code, String msg) {
                    Log.e("YD", String.format("quick: role request fail(%s - %s)", code, msg));
                }
            });


        } catch (Exception e) {
            // Any failure, including a JSON error, skips the role report silently apart from this
            // log line.
            Log.e("YD", "quick: role error!", e);
        }

    }

    /**
     * 保存用户信息
     *
     * @param loginActivity
     * @param loginBackInfo
     */
    private void saveUserInfoInLogin(Activity loginActivity, JSONObject loginBackInfo) {
        // Keeps a per-uid account map in "account_password", marks the login as current and
        // mirrors the whole map to a file.
        try {
            String userName = loginBackInfo.optString("userName");
            String token = loginBackInfo.optString("token");
            String uid = loginBackInfo.optString("uid");
            String openId = loginBackInfo.optString("openId");
            String caller = "quickRegist";

            // A missing entry defaults to "{}", so the first login starts from an empty map.
            String accounts = SharedPreferencesUtil.getStringValue("account_password", "{}");
            JSONObject jsonInfo = new JSONObject(accounts);
            JSONObject user = jsonInfo.optJSONObject(uid);
            // passwd is the last six characters of userName, stored only as its MD5.
            String passwd = userName.substring(userName.length() - 6);
            long loginTime = System.currentTimeMillis();

            // 账号信息为null 说明是新用户 新建一个 存入文件
            if (null == user) {
                // A uid with no entry gets a full record; isQR 1 and caller "quickRegist" are set
                // only when the record is created.
                JSONObject userInfo = new JSONObject();
                userInfo.put("passwd", MD5Utils.md5(passwd));
                userInfo.put("tel", "");
                userInfo.put("token", token);
                userInfo.put("userName", userName);
                userInfo.put("uid", uid);
                userInfo.put("loginTime", loginTime);
                userInfo.put("isQR", 1);
                userInfo.put("caller", caller);

                jsonInfo.put(uid, userInfo);

                SharedPreferencesUtil.setStringValue("cur_account", userInfo.toString());
                SharedPreferencesUtil.setJsonValue("account_password", uid, userInfo);

            } else {

                // A known uid keeps its passwd, tel, isQR and caller; only name, token and
                // loginTime are refreshed.
                user.put("userName", userName);
                user.put("token", token);
                user.put("loginTime", loginTime);

                jsonInfo.put(uid, user);
                SharedPreferencesUtil.setStringValue("cur_account", user.toString());
                SharedPreferencesUtil.setJsonValue("account_password", uid, user);
            }

            // The login_status flag is set here and cleared by loginOut.
            SharedPreferencesUtil.setBooleanValue("login_status", true);
            // The file gets the full map, jsonInfo, including the entry just added or updated, not
            // only the current account.
            UserInfoUtils.writeTxtToFile(jsonInfo.toString(), UserInfoUtils.getUserInfoPath(loginActivity), "y_uid");

        } catch (JSONException e) {
            Log.e("YD", "quick: save userinfo exception", e);
        }

    }

    /**
     * 扩展必须数据
     *
     * @param activity
     * @return
     */
    public String getExtInfo(Activity activity) {

        // The result is extInfo with uid and channelId added, so it reflects ydUid at call time;
        // before reportLogin sets ydUid it sends the empty uid.
        String channelId = getChannelInfo(activity);

        try {
            JSONObject jsonObject = new JSONObject(extInfo);

            jsonObject.put("uid", ydUid);
            jsonObject.put("channelId", channelId);
            Log.d("YD", "quick: channelId = " + channelId);
            return jsonObject.toString();
        } catch (JSONException e) {
            Log.e("YD", "quick: getExtInfo parse ext info error!");
            // On a parse failure the unmodified extInfo is returned, without uid or channelId.
            return extInfo;
        }
    }

    @Override
    public void report(Activity activity, String data) {
        // The same data drives both steps: first the channel role info and payChannel's fields,
        // then the server role report and the "role_info" cache.
        submitUserInfo(activity, data);
        onEventCreateRole(activity, data);
    }

    @Override
    public void exit(Activity activity) {
        Log.e("YD", "quick: isShowExitDialog : " + QuickSDK.getInstance().isShowExitDialog());
        // When QuickSDK shows its own exit dialog, its ExitNotifier handles finish and kill;
        // otherwise the local dialog below does.
        if (QuickSDK.getInstance().isShowExitDialog()) {
            Sdk.getInstance().exit(activity);
        } else {
            exitDialog(activity);
        }
    }


    /**
     * Confirming calls Sdk.exit, then finishes the Activity and kills the process; the negative
     * button only closes the dialog.
     */
    public void exitDialog(Activity activity) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        dialogBuilder.setTitle("是否退出游戏");
        dialogBuilder.setMessage("大佬再玩一会吧 ~~~");
        dialogBuilder.setPositiveButton("确定退出", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Sdk.getInstance().exit(activity);
                activity.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
        dialogBuilder.setNegativeButton("再玩一会", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialogBuilder.create().show();
    }

    /**
     * 以下方法在对应的生命周期方法中调用QuickSDK提供的对应方法
     */
    @Override
    public void onStart(Activity activity) {
        // These forwards pass each Activity lifecycle event straight to Sdk; onNewIntent passes
        // only the Intent.
        Sdk.getInstance().onStart(activity);
    }

    @Override
    public void onStop(Activity activity) {
        Sdk.getInstance().onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        Sdk.getInstance().onDestroy(activity);
    }

    @Override
    public void onNewIntent(Activity activity, Intent intent) {
        Sdk.getInstance().onNewIntent(intent);
    }

    @Override
    public void onRestart(Activity activity) {
        Sdk.getInstance().onRestart(activity);
    }


    @Override
    public void onPause(Activity activity) {
        Sdk.getInstance().onPause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        Sdk.getInstance().onResume(activity);
    }

    @Override
    public void loginOut(Activity activity) {
        //在需要的地方调用
        Log.e("YD", "quick: logout");
        // The channel logout result arrives through the LogoutNotifier. The two flags are cleared
        // immediately, whatever that result turns out to be.
        User.getInstance().logout(activity);
        SharedPreferencesUtil.setBooleanValue("auto_login", false);
        SharedPreferencesUtil.setBooleanValue("login_status", false);
    }


    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Sdk.getInstance().onActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        final String productCode = YdConfigUtil.getStringValueInConfig("ProductCode");
        final String productKey = YdConfigUtil.getStringValueInConfig("ProductKey");

        // Every permission result triggers Sdk.init again with the configured codes; the result is
        // delivered to the InitNotifier registered in init, which sets isInit again.
        Sdk.getInstance().init(activity, productCode, productKey);
        Log.d("YD", "quick: result init");
        //初始化回调由InitNotifier提供
    }

    /**
     * 扩展必须数据中的渠道存储方式一致调用
     *
     * @param activity
     * @return
     */
    @Override
    public String getChannelInfo(Activity activity) {
        // Every channelId in ext, login reports and role reports comes from this single config
        // value.
        return YdConfigUtil.getStringValueInConfig("CHANNEL");
    }
}
