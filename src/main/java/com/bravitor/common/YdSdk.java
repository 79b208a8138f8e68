/*
 * Single shared facade that picks a channel implementation by reflection and forwards the game's
 * calls to it. attachBaseContext runs the setup chain (application context, privacy handling,
 * config load, channel choice) and then hands the call to the channel; the other calls forward,
 * some after checking that setup ran. init asks YdTool for a switch code and may rebuild the
 * channel and payment objects from it before initializing the channel. pay goes to the separate
 * payment object when one exists and to the channel otherwise.
 */
package com.bravitor.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.bravitor.common.listener.OnResultListener;
import com.bravitor.common.listener.YdCallBack;
import com.bravitor.common.privacy.YdPrivacyUtil;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.YdApplicationUtil;

/**
 * 接入融合 SDK 统一入口
 * <p>
 *     需要在游戏 Application 的attachBaseContext中调用 {@link #attachBaseContext(Application, Context)}
 *     在Oncreate 中调用 {@link #appOnCreate(Application)}
 *     不然会导致闪退问题
 * </p>
 *
 */
public class YdSdk {

    private YdSdk(){}

    /**
     * Stays 0 until the answer arrives in init, so the first channel choice made in
     * attachBaseContext always takes the default branch.
     */
    private int switchCode = 0;
    /**
     * Class name read from config key MAIN, with com.bravitor.user.YdUser passed as the default.
     */
    private String channelInfo;
    private ChannelModel channelInstance;
    /**
     * Typed as Object because its pay method is looked up by name at call time rather than through
     * an interface.
     */
    private Object ydPayInstance;

    public static YdSdk getInstance() {
        return YdSdkHolder.INSTANCE;
    }

    /**
     * The JVM loads this holder class on the first getInstance call, so the instance is created
     * lazily and exactly once without explicit locking.
     */
    private static final class YdSdkHolder {
        private static final YdSdk INSTANCE = new YdSdk();
    }

    // ----------------------------------------- 私有方法 -----------------------------------------

    private void initYd(Application application) {
        // 设置获取 application
        YdApplicationUtil.setContext(application);
        // 处理隐私合规
        YdPrivacyUtil.handleAgree(application);
        // 读取配置文件
        YdConfigUtil.loadConfigFile();
        // 获取渠道sdk
        channelInfo = YdConfigUtil.getStringValueInConfig("MAIN", "com.bravitor.user.YdUser");
        // 创建渠道类
        instanceChannelModel();
    }

    /**
     * 根据开关进行实例化对应的渠道 及 支付类
     */
    private void instanceChannelModel() {
        // payPath starts null, so a case that sets none leaves no payment object; channelModelPath
        // is assigned in every case.
        String channelModelPath, payPath = null;
        // Code 1 forces YdUser with YdPay whatever the config says; code 2 keeps the configured
        // channel and adds YdPay; any other code keeps the configured channel and adds YdPay only
        // if that channel is YdUser. Example: MAIN names another class and the code is 0, so no
        // payment object is made and pay falls back to the channel.
        switch (switchCode) {
            case 1:
                channelModelPath = "com.bravitor.user.YdUser";
                payPath = "com.bravitor.pay.YdPay";
                break;
            case 2:
                channelModelPath = channelInfo;
                payPath = "com.bravitor.pay.YdPay";
                break;
            default:
                channelModelPath = channelInfo;
                if("com.bravitor.user.YdUser".equals(channelInfo)) {
                    payPath = "com.bravitor.pay.YdPay";
                }
                break;
        }

        // 创建渠道类
        Object channel = ObjectUtil.staticInvokeAndInstance(channelModelPath, "getInstance");

        // Throwing here fails during attachBaseContext at app start, or on the main thread after the
        // server's answer when the switch code changes.
        if(!(channel instanceof ChannelModel)) {
            throw new IllegalArgumentException(String.format("渠道(%s)类实例化失败或未实现 %s 接口", channelModelPath, ChannelModel.class.getName()));
        } else if (channel != channelInstance){
            this.channelInstance = (ChannelModel) channel;
        }

        // 创建支付类
        if(ObjectUtil.isBlank(payPath)) {
            // Dropping the old payment object makes pay route to the channel.
            ydPayInstance = null;
        } else {
            // Any non-null result is accepted here; its pay method is only resolved when pay() is
            // called.
            Object payInstance = ObjectUtil.staticInvokeAndInstance(payPath, "getInstance");
            if(ObjectUtil.isNull(payInstance)) {
                throw new IllegalArgumentException(String.format("支付(%s)类无静态 getInstance 方法, 构造方法也不是 public, 无法实例化", payPath));
            } else if (payInstance != ydPayInstance) {
                ydPayInstance = payInstance;
            }
        }

    }

    // ----------------------------------------- public -----------------------------------------
    public void attachBaseContext(Application application, Context base) {
        // Must come before the channel call, since channelInstance is null until initYd sets it.
        initYd(application);
        channelInstance.attachBaseContext(application, base);
    }

    public void appOnCreate(Application application) {
        // Relies on attachBaseContext having already set channelInstance.
        channelInstance.appOnCreate(application);
    }

    /**
     * A null channel means attachBaseContext never ran, and the message tells the game how to call
     * it.
     */
    private void checkHasCreate() {
        if(ObjectUtil.isNull(channelInstance)) {
            throw new IllegalStateException("请务必在 Application 的 attachBaseContext 中调用「YdSdk.getInstance().attachBaseContext(this, base);」");
        }
    }

    /**
     * 处理配置变化。
     */
    public void onConfigurationChanged(Configuration newConfig) {
        checkHasCreate();
        channelInstance.onConfigurationChanged(newConfig);
    }

    public void init(Activity activity, String appId, String openKey, YdCallBack ydCallBack) {
        checkHasCreate();
        // The switch code comes from YdTool's request made with this appId and openKey, and
        // channel init waits for that answer.
        YdTool.getInstance().getSdkSwitchParam(appId, openKey, new OnResultListener() {
            @Override
            public void onResult(int code, String msg) {
                // The server result may come back on any thread, so the channel swap and channel
                // init are posted to the main thread, where the game's other calls read them.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The channel and payment objects are rebuilt only when the code changes. They
                        // are swapped before the init below, so init reaches the newly chosen channel; a
                        // new channel first gets the application calls it missed at app start.
                        if(code !=switchCode) {
                            // Stored before rebuilding because instanceChannelModel reads
                            // switchCode to choose the classes.
                            switchCode = code;
                            ChannelModel before = channelInstance;
                            instanceChannelModel();
                            if (channelInstance != before) {
                                Application application = YdApplicationUtil.getApplication();
                                channelInstance.attachBaseContext(application, application.getBaseContext());
                                channelInstance.appOnCreate(application);
                            }
                        }
                        channelInstance.init(activity,appId,openKey,ydCallBack);
                    }
                });


            }
        });
    }

    public void login(Activity activity) {
        checkHasCreate();
        channelInstance.login(activity);
    }

    public void pay(Activity activity, String appId, String openKey, String orderId, String orderName, String userId, String productNo, int price, String userParam, String callbackUrl) {
        checkHasCreate();
        if(ObjectUtil.isNotNull(ydPayInstance)) {
            // Reflective call by method name with the same ten arguments; price is boxed to
            // Integer for it.
            ObjectUtil.invokePublicMethod(ydPayInstance, "pay", activity, appId, openKey, orderId, orderName, userId, productNo, price, userParam, callbackUrl);
        } else {
            channelInstance.pay(activity, appId, openKey, orderId, orderName, userId, productNo, price, userParam, callbackUrl);
        }
    }

    public void report(Activity activity, String data) {
        checkHasCreate();
        channelInstance.report(activity, data);
    }

    public String getChannelInfo(Activity activity) {
        return channelInstance.getChannelInfo(activity);
    }

    public void loginOut(Activity activity) {
        channelInstance.loginOut(activity);
    }

    public void exit(Activity activity) {
        channelInstance.exit(activity);
    }

    public void onStart(Activity activity) {
        channelInstance.onStart(activity);
    }

    public void onResume(Activity activity) {
        channelInstance.onResume(activity);
    }

    public void onNewIntent(Activity activity, Intent intent) {
        channelInstance.onNewIntent(activity,intent);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data){
        channelInstance.onActivityResult(activity,requestCode,resultCode,data);
    }

    public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults){
        channelInstance.onRequestPermissionsResult(activity,requestCode,permissions,grantResults);
    }

    public void onPause(Activity activity) {
        channelInstance.onPause(activity);
    }

    public void onStop(Activity activity) {
        channelInstance.onStop(activity);
    }

    public void onDestroy(Activity activity) {
        channelInstance.onDestroy(activity);
    }

    public void onRestart(Activity activity) {
        channelInstance.onRestart(activity);
    }

    /**
     * Goes straight to YdTool; no channel is involved.
     */
    public void checkSensitiveWords(String appId, String openKey, String words, OnResultListener onResultListener){
        YdTool.getInstance().checkSensitiveWords(appId, openKey,words,onResultListener);
    }

    public void openPrivacy(Activity activity, int type){
        YdTool.getInstance().openPrivacy(activity,type);
    }
}
