package com.bravitor.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.bravitor.common.listener.YdCallBack;

/**
 * Contract every channel SDK adapter implements. YdSdk builds the implementation by reflection
 * from a class name through its static getInstance and forwards each call to it.
 */
public interface ChannelModel {

    /**
     * sdk 初始化
     * @param activity 当前activity
     * @param appId 游戏APPID
     * @param appKey 游戏APPKEY
     * @param ydCallBack 返回结果
     */
    void init(Activity activity, String appId, String appKey, YdCallBack ydCallBack);

    /**
     * 登录接口
     * @param activity 当前activity
     */
    void login(Activity activity);

    /**
     * 支付方法
     * @param activity    当前activity
     * @param appId       游戏APPID
     * @param openKey     游戏密钥
     * @param orderId     订单编号
     * @param orderName   商品名称
     * @param userId      用户编号
     * @param productNo   商品编号
     * @param price       商品价格
     * @param userParam   用户参数
     * @param callbackUrl 游戏接收回调的地址
     */
    void pay(Activity activity, String appId, String openKey, String orderId, String orderName,
             String userId, String productNo, int price, String userParam, String callbackUrl);

    /**
     * 数据上报
     * @param activity 当前activity
     * @param data 上报的数据
     */
    void report(Activity activity, String data);


    /**
     * 获取渠道侧的用户信息
     * @param activity 当前activity
     * @return 渠道侧的用户信息
     */
    String getChannelInfo(Activity activity);


    /**
     * 渠道侧注销用户
     * @param activity 当前activity
     */
    void loginOut(Activity activity);

    /**
     * 渠道侧退出游戏
     * @param activity 当前activity
     */
    void exit(Activity activity);

    // region Activity 生命周期回调

    void onStart(Activity activity);

    /**
     * YdSdk passes these lifecycle callbacks straight through, so the host activity must call the
     * matching YdSdk methods from its own lifecycle.
     */
    void onResume(Activity activity);

    void onNewIntent(Activity activity, Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults);

    void onPause(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onRestart(Activity activity);
    // endregion

    // region Application 生命周期回调
    default void attachBaseContext(Application application, Context base){}

    /**
     * Called from Application.onCreate, after attachBaseContext has already created the channel
     * instance.
     */
    void appOnCreate(Application application);

    /**
     * No-op by default, so channels that do not react to configuration changes need not override
     * it.
     */
    default void onConfigurationChanged(Configuration newConfig){}
    // endregion
}
