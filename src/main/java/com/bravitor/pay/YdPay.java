/*
 * Entry point of a payment flow, held as a lazily created singleton. pay stores the app id and
 * open key in static fields, checks them and the order arguments, drops rapid repeats, then starts
 * YdCheckoutActivity with the order as extras. Order ids kept as keys of the "pay_order"
 * preference are later re-queried by queryPayResult. Each response reaches dealWithPayResult
 * through glWXHandler; that method removes the order and, for a paid order flagged for callback,
 * reports the amount by reflection to a MediaSdk instance. APPID and DEVELOPER_KEY are shared
 * static state, so queries use whatever the latest pay call wrote.
 */
package com.bravitor.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bravitor.common.listener.HttpResponseHandler;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.ToastUtils;
import com.bravitor.pay.common.OnYdPayListener;
import com.bravitor.pay.net.YdPayHttpUsage;

import java.lang.reflect.Constructor;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class YdPay {
    private OnYdPayListener payListener;
    private long lastClickTime = 0;
    public static String APPID = "";
    public static String DEVELOPER_KEY = "";
    private static boolean isInitSucc = true;

    private YdPay() {
    }

    /**
     * The holder class is initialised on the first call, so the single instance is built once,
     * lazily, under the JVM's class-initialisation locking.
     */
    public static YdPay getInstance() {
        return YdPayHolder.INSTANCE;
    }

    private static final class YdPayHolder {
        private static final YdPay INSTANCE = new YdPay();
    }

    public String getExtInfo() {
        return PackageUtils.buildExt();
    }

    public String getChannelInfo() {
        return "";
    }

    /**
     * Does nothing while payListener is null.
     */
    public void onPayResult(int statusCode, String message) {
        if(payListener != null){
            payListener.onPayResult(statusCode, message);
        }
    }

    /**
     * Checks run in this order: logged-in uid, stored app id and key, then order fields and a
     * positive price. Any failure returns without starting the checkout. The id and key are
     * written to the statics before they are checked, so even a rejected call replaces the values
     * later used by queryPayResult.
     */
    public void pay(Context ctx, String appId, String openKey, String orderId, String orderName,
                    String userId, String productNo, int price, String userpara, String callbackUrl) {

        String uid = PackageUtils.getYdAccountUid();
        if(ObjectUtil.isBlank(uid)){
            ToastUtils.showShort(ctx, "请先登陆");
            return;
        }
        YdPay.APPID = appId;
        YdPay.DEVELOPER_KEY = openKey;
        boolean checked = YdPay.checkSdkInit();
        if(!checked){
            Log.e("YD", "YdPay.pay接口调用失败，请首先调用初始化.");
            return;
        }
        // Passing price selects the five-argument overload, which adds the price check.
        checked = YdPay.checkExtra(orderId, orderName, userId, productNo, price);
        if(!checked){
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数.");
            return;
        }
        // ignore repeated calls within 200 ms
        long curClickTime = System.currentTimeMillis();
        // lastClickTime starts at 0, so the first call always passes. After a call accepted at
        // time t, a call at t+150 ms is dropped and one at t+201 ms proceeds. lastClickTime moves
        // only when a call gets past this check.
        if ((curClickTime - lastClickTime) <= 200) {
            return;
        }
        lastClickTime = curClickTime;

        Intent intent = new Intent(ctx,YdCheckoutActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("orderId", orderId);
        intent.putExtra("orderName", orderName);
        intent.putExtra("productNo", productNo);
        intent.putExtra("price",price);
        intent.putExtra("callbackUrl", callbackUrl);
        // The extra is omitted when userpara is null or empty, so the checkout screen then finds
        // no "userpara" value.
        if (!TextUtils.isEmpty(userpara)){
            intent.putExtra("userpara",userpara);
        }
        ctx.startActivity(intent);
    }

    /**
     * Logs only the first failing condition and returns false.
     */
    public static boolean checkSdkInit() {
        if (TextUtils.isEmpty(APPID)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检查APPID.");
            return false;
        }
        if (TextUtils.isEmpty(DEVELOPER_KEY)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检查OPENKEY.");
            return false;
        }
        if(!isInitSucc){
            Log.e("YD", "YdPay.pay接口调用失败，请检查包签名的MD5值是否在后台配置.");
            return false;
        }
        return true;
    }

    private static boolean checkExtra(String orderId, String orderName,
                                     String userId, String productNo){
        if (TextUtils.isEmpty(orderId)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(orderId).");
            return false;
        }
        if (TextUtils.isEmpty(orderName)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(orderName).");
            return false;
        }
        if (TextUtils.isEmpty(userId)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(userId).");
            return false;
        }
        if (TextUtils.isEmpty(productNo)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(productNo).");
            return false;
        }
        return true;
    }

    private static boolean checkExtra(String orderId, String orderName,
                                     String userId, String productNo, int price){
        if (TextUtils.isEmpty(orderId)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(orderId).");
            return false;
        }
        if (TextUtils.isEmpty(orderName)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(orderName).");
            return false;
        }
        if (TextUtils.isEmpty(userId)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(userId).");
            return false;
        }
        if (TextUtils.isEmpty(productNo)) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(productNo).");
            return false;
        }
        // Zero and negative prices are both rejected.
        if (price <= 0) {
            Log.e("YD", "YdPay.pay接口调用失败，请检测传入参数(price).");
            return false;
        }
        return true;
    }

    private void closeAndroidPDialog() {
        try {
            Class<?> aClass = Class.forName("android.content.pm.PackageParser$Package");
            Constructor<?> declaredConstructor = aClass.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }
    }

    public void queryPayResult() {
        // The default "{}" parses to an empty object, so no query is sent when nothing is stored.
        // Only the keys (trade numbers) are read; the stored values are ignored.
        String payOrderInfo = SharedPreferencesUtil.getStringValue("pay_order", "{}");
        try {
            if (!TextUtils.isEmpty(payOrderInfo)) {
                JSONObject OrderInfo = new JSONObject(payOrderInfo);
                Iterator<String> iter = OrderInfo.keys();

                while (iter.hasNext()) {
                    String outTradeNo = iter.next();
                    // Sends one query per stored order, and all of them share glWXHandler, so
                    // their responses may arrive in any order.
                    YdPayHttpUsage.orderResultQuery(APPID, DEVELOPER_KEY, outTradeNo, glWXHandler);
                }
            }
        } catch (Exception e) {
            Log.e("YD", "queryPayResult error:" + e);
        }
    }

    /**
     * Built on the main looper and shared by every query that queryPayResult issues.
     */
    final HttpResponseHandler glWXHandler = new HttpResponseHandler(Looper.getMainLooper()) {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(String response) {
            Log.e("YD", "glWXHandler response : " + response);
            try {
                JSONObject obj = new JSONObject(response);
                // Only a statusCode of 200 is handled, and only the first entry of "orders". A
                // missing field or bad JSON logs the same failure message as a non-200 code.
                if(obj.getInt("statusCode") == 200){
                    JSONArray jArray = obj.getJSONArray("orders");
                    if(jArray.length() > 0){
                        JSONObject jsonData = jArray.getJSONObject(0);
                        dealWithPayResult(jsonData);
                    }
                }else{
                    Log.e("YD", "GL WX Query Pay Result Failure!");
                }
            } catch (Exception e) {
                Log.e("YD", "GL WX Query Pay Result Failure!");
            }
        }

        @Override
        public void onFailure(int errorCode) {
            Log.e("YD", "glWXHandler onFailure errorCode:" + errorCode);
        }
    };

    /**
     * The opt getters give 0 or "" for missing fields. The order is removed from "pay_order"
     * whatever its status, so an unpaid order is not queried again.
     */
    public void dealWithPayResult(JSONObject jsonData){
        int statusStr = jsonData.optInt("status");
        String outTradeNo = jsonData.optString("outTradeNo");
        int amount = jsonData.optInt("amount");
        int needCallBall = jsonData.optInt("needCallBall");
        SharedPreferencesUtil.removeJsonKey("pay_order", outTradeNo);
        // Both fields must be exactly 1; a missing field reads as 0 and skips the report.
        if(statusStr == 1 && needCallBall ==1){
            try {
                // Throwable is caught, so a missing MediaSdk class or method is only logged and
                // does not stop payment handling.
                Object channelObj = ObjectUtil.staticInvokeAndInstance("com.bravitor.feedback.MediaSdk", "getInstance");
                if (ObjectUtil.isNotNull(channelObj)) {
                    ObjectUtil.invokePublicMethod(channelObj, "mediaPay", amount);
                    Log.d("YD", String.format("feedback media: pay(%s)", amount));
                }
            } catch (Throwable t) {
                Log.e("YD", String.format("feedback media: pay(%s) exception", amount));
            }
        }
    }

    /**
     * Returns true only when the stored year, month and day all equal today's. Any stored value of
     * 0, the default when nothing was written, returns false.
     */
    public boolean compareDate(){
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12, the same form that
        // setActiveTime stores.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int previous_year = SharedPreferencesUtil.getIntValue("year", 0);
        int previous_month = SharedPreferencesUtil.getIntValue("month", 0);
        int previous_day = SharedPreferencesUtil.getIntValue("day", 0);
        if(previous_year == 0 || previous_month == 0 || previous_day == 0){
            return false;
        }
        if(previous_year == year && previous_month == month && previous_day == day){
            return true;
        }
        return false;
    }

    /**
     * Writes today's date in the form that compareDate reads, with the month counted from 1.
     */
    private void setActiveTime(){
        Calendar calendar = Calendar.getInstance();
        SharedPreferencesUtil.setIntValue("year", calendar.get(Calendar.YEAR));
        SharedPreferencesUtil.setIntValue("month", calendar.get(Calendar.MONTH) + 1);
        SharedPreferencesUtil.setIntValue("day", calendar.get(Calendar.DAY_OF_MONTH));
    }
}
