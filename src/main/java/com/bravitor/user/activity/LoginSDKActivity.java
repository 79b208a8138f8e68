/*
 * Runs the SDK's login screen as an Android activity and connects the game's calls, the network
 * replies and the screens shown. The static entry points login and realNameAuthentication store
 * the caller activity, its application context and the game callback in static fields, then start
 * this activity. initView records the orientation, builds the web view and the service proxy,
 * reports device activation and requests a one-key token. Replies arrive on mainHandler, and its
 * HTTP_SERVER_CALLBACK_CODE branch sends each JsonResult by type to storage, to a fragment switch
 * or finish, and to YDAccountCallback. Nearly all state is static, so initView must run before the
 * handler branches or the static navigation helpers that reach through loginActivity.
 */
package com.bravitor.user.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.mobile.auth.gatewayauth.AuthRegisterXmlConfig;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.mobile.auth.gatewayauth.TokenResultListener;
import com.mobile.auth.gatewayauth.model.TokenRet;
import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate;
import com.bravitor.common.YdConfigUtil;
import com.bravitor.common.jsbridge.Marshallable;
import com.bravitor.common.jsbridge.MarshallableString;
import com.bravitor.common.jsbridge.ServerCallback;
import com.bravitor.common.net.JsonResult;
import com.bravitor.common.net.SignUtils;
import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.DimenUtils;
import com.bravitor.common.util.GlobalUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.ScreenUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.ToastUtils;
import com.bravitor.common.util.UserInfoUtils;
import com.bravitor.common.util.YdApplicationUtil;
import com.bravitor.common.util.security.MD5Utils;
import com.bravitor.user.common.BaseActivity;
import com.bravitor.user.listener.OnLoginFragmentListener;
import com.bravitor.user.listener.YDAccountCallback;
import com.bravitor.user.listener.YDAccountModel;
import com.bravitor.user.listener.YDAccountSwitchCallback;
import com.bravitor.user.net.LoginServiceProxy;
import com.bravitor.user.net.MessageType;
import com.bravitor.user.net.YdUserHttpUsage;
import com.bravitor.user.ui.AuthenticationNoticeFragment;
import com.bravitor.user.ui.BaseFragment;
import com.bravitor.user.ui.BindingFragment;
import com.bravitor.user.ui.CouponFragment;
import com.bravitor.user.ui.FloatView;
import com.bravitor.user.ui.LoginFragment;
import com.bravitor.user.ui.MoregameFragment;
import com.bravitor.user.ui.RealNameFragment;
import com.bravitor.user.ui.RetrieveFragment;
import com.bravitor.user.ui.ShareFloatView;
import com.bravitor.user.ui.UserCenterWebView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 称号：登录界面
 */
public class LoginSDKActivity extends BaseActivity implements OnLoginFragmentListener {

    /**
     * The running instance, assigned near the start of initView. Static helpers such as
     * goBindFragment, getOrientation and several handler branches call through it, so they assume
     * an instance has been created; after finish it still points at the last one.
     */
    private static LoginSDKActivity loginActivity;

    /**
     * Floating ball shown after a successful login. toShowFloat creates it, and the
     * DESTROY_USER_CENTER_FLOAT_VIEW and CLOSE_FLOAT_BALL branches destroy it. It is static so the
     * static logout path can still reach it after this activity has finished.
     */
    private static FloatView mFloatViewInstance;

    /**
     * Share floating view. The SHARE reply creates it when invitationSwitch is 1 and destroys it
     * otherwise.
     */
    private static ShareFloatView mShareFloatViewInstance;

    /**
     * Game callback stored by login or realNameAuthentication. It receives onSuccess, onError and
     * onResult without a null check, so one of those entry points must have run before any reply
     * or notify message is handled.
     */
    private static YDAccountCallback mYDAccountCallback;

    /**
     * Account-switch callback; within this class it is only stored and returned.
     */
    private static YDAccountSwitchCallback mYDAccountSwitchCallback;

    /**
     * Application context of the caller activity, used for toasts and string resources in the
     * reply handling.
     */
    private static Context mContext = null;

    /**
     * The game's own activity, not this one. Dialogs, the user-center web view, the auth helper,
     * the progress dialog and the saved credential images are all built on it.
     */
    private static Activity mActivity = null;

    /**
     * Set true in initView once mServiceProxy exists. bindGameUserId and reBindGameUserId test it
     * so they do not call a proxy that was never obtained.
     */
    private static boolean isInitSuccess = false;

    /**
     * Set true on the successful login and registration branches of httpServerCallback; nothing in
     * this class resets it.
     */
    private static boolean login_flag = false;

    /**
     * True only when the screen was opened through realNameAuthentication. initView then skips the
     * one-key token request, and initEvent opens RealNameFragment instead of the login flow.
     */
    private static boolean authentication_flag = false;

    /*
     *横竖屏标识(0：横屏、1：竖屏)
     */
    public static int orientation = 1;

    /*
     *是否切换账号标识
     */
    public static boolean isSwitchAccount = false;

    /**
     * Flow identifiers passed as the first argument of YDAccountCallback.onSuccess and onError, so
     * the game can tell which request produced the result.
     */
    public static final int CALLBACK_TYPE_LOGIN = 0;

    public static final int CALLBACK_TYPE_REGISTER = 1;

    public static final int CALLBACK_TYPE_RETRIEVE = 2;

    public static final int CALLBACK_TYPE_QUICK_REGISTER = 3;

    /**
     * Spinner created lazily by showLoadingDialog and reused for later calls.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Service proxy obtained with mainHandler in initView; the JsonResult replies processed by
     * httpServerCallback come back on that handler.
     */
    public static LoginServiceProxy mServiceProxy;

    /**
     * Fragment last placed in the content container. onBackPressed and exit read its type to
     * decide whether to finish the activity.
     */
    private BaseFragment currentFragment;

    /** 一键登录token结果监听 */
    private TokenResultListener mTokenResultListener;
    /** 阿里云本机号码一键登录*/
    private PhoneNumberAuthHelper mPhoneNumberAuthHelper;

    /**
     * Cached fragments that startFragment reuses. Each gets its listener and handler once, when
     * first created, and keeps the orientation it was built with.
     */
    private RetrieveFragment mRetrieveFragment;

    private LoginFragment mLoginFragment;

    private BindingFragment mBindingFragment;

    private AuthenticationNoticeFragment mAuthenticationNoticeFragment;

    private MoregameFragment mMoregameFragment;


    /**
     * Pop-up web view driven by the OPEN_WEB_VIEW and CLOSE_WEB_VIEW messages.
     */
    private static UserCenterWebView mUserCenterWebView;

    /**
     * Bound to the main looper, so every branch runs on the UI thread, and fragment transactions,
     * toasts and dialogs are legal even when the message was sent from a network thread. The
     * handler is static and outlives the activity, so branches that use loginActivity act on
     * whatever instance was stored last.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(Message msg) {
            Log.i("YD", String.format("group handle(%s - %s)", msg, msg.getData()));
            int code = msg.what;
            // Closes the web view that OPEN_WEB_VIEW showed; mUserCenterWebView is only assigned
            // in initView.
            if (code == AppConfig.CLOSE_WEB_VIEW) {
                mUserCenterWebView.removePoppedView();
            } else if (code == AppConfig.OPEN_WEB_VIEW) {
                // The sender must put the page address in the message bundle under "url".
                String url = msg.getData().getString("url");
                mUserCenterWebView.show(url);
            } else if (code == AppConfig.DESTROY_USER_CENTER_FLOAT_VIEW) {//退出登录
                if(mFloatViewInstance != null){
                    mFloatViewInstance.destroy();
                    mFloatViewInstance = null;
                }
                SharedPreferencesUtil.setBooleanValue("login_status", false);
            } else if (code == AppConfig.JS_CALLBACK_CODE) {
                // msg.obj must be a ServerCallback, and the bundle must carry "callbackMethod" and
                // "param". The param string is wrapped as a Marshallable before the callback is
                // invoked.
                ServerCallback serverCallback = (ServerCallback) msg.obj;
                Bundle b = msg.getData();
                String callback = b.getString("callbackMethod");
                String param = b.getString("param");
                Marshallable callbackParam = new MarshallableString(param);
                serverCallback.invoke(callback, callbackParam);
            } else if (code == AppConfig.HTTP_SERVER_CALLBACK_CODE) {
                // All network replies come through here as JsonResult objects in msg.obj.
                httpServerCallback(msg);
            } else if (code == AppConfig.GO_BINDING_PHONE_FRAGMENT) {

            } else if (code == AppConfig.USERCENTER_NOTIFY) {

                // Passes the birthday string from the bundle straight to the game's onResult.
                String birthday = msg.getData().getString("birthday");
                mYDAccountCallback.onResult(birthday);
            }else if(code == AppConfig.CLOSE_FLOAT_BALL){//退出登录
                if(mFloatViewInstance != null){
                    mFloatViewInstance.destroy();
                    mFloatViewInstance = null;
                }
            }else if(code == AppConfig.RESTART_LOGINFRAGMENT){//显示登陆界面
                // startFragment only looks at the argument's type, so the cached mLoginFragment is
                // shown, not this new instance.
                loginActivity.startFragment(LoginFragment.newInstance(orientation));
            }else if(code == 101){
                // Opens the one-key auth page with a 5000 timeout. It needs sdkInit to have
                // created mPhoneNumberAuthHelper first.
                loginActivity.getLoginToken(5000);
            }else if(code == 1001){
                // Shows stored coupons if there are any, otherwise closes the login screen.
                loginActivity.goCouponFragmentOrFinish();
            }
        }
    };

    /**
     * Set true only when the token listener receives code 600024.
     */
    public boolean checkEnvAvailable = false;

    @Override
    @SuppressWarnings("deprecation")
    public void initView() {
        // requestWindowFeature must come before setContentView, because Android rejects window
        // feature requests once content is set. loginActivity is assigned before anything that
        // could post to mainHandler. The orientation that login() forced to 0 is overwritten here
        // from the real configuration: landscape gives 0, anything else gives 1.
        Log.i("YD", "loginActivity.initView");
        Configuration configuration = this.getResources().getConfiguration();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        loginActivity = this;
        if(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE){
            orientation = 0;
        }else{
            orientation = 1;
        }
        //设置全屏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Locks the window to the orientation just detected, so the fragments sized for it are not
        // rebuilt by a rotation.
        GlobalUtils.setScreenOrientation(this,orientation);
        //设置显示窗口
        ResUtils.setPkgName("com.bravitor.user.group");
        setContentView(ResUtils.getLayout("yd_activity_login"));
        // Window size depends on orientation: landscape uses 0.85 by 0.65 of the screen, portrait
        // uses 0.9.
        if(orientation == 0){
            GlobalUtils.setDisplayParams(this,0.85,0.65);
        }else if(orientation == 1){
            GlobalUtils.setDisplayParams(this,0.9);
        }else{
            GlobalUtils.setDisplayParams(this);
        }
        //初始化网页弹出窗口
        mUserCenterWebView = UserCenterWebView.getInstance(mActivity,mainHandler);
        // The web view is a shared instance built on the game activity, so it is told the current
        // orientation each time this screen starts.
        mUserCenterWebView.setOrientation(orientation);
        //初始化service发送handler
        mServiceProxy = LoginServiceProxy.getInstance(mainHandler);
        // Set here, after mServiceProxy is obtained, because the bind helpers rely on this flag to
        // know the proxy exists.
        isInitSuccess = true;
        // Activation payload, for example {"platform":2,"packageName":"<pkg>","sign":"<apk
        // sign>"}. The reply is handled by the DEVICE_ACTIVE branch, which sets
        // YdAccount.isInitSucc.
        String apkSign = PackageUtils.getSign();
        String packageName = YdApplicationUtil.getPackageName();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("platform",2);
            jsonObject.put("packageName",packageName);
            jsonObject.put("sign",apkSign);
            mServiceProxy.deviceActive(jsonObject.toString());
        } catch (JSONException e) {
            Log.e("YD", "exception", e);
        }
        // The one-key flow starts only for a normal login. Its reply reaches the ONEKEYTOKEN
        // branch, which either calls sdkInit or falls back to the login fragment.
        if(!authentication_flag){
            aliToken();
        }
        // Stops any running heartbeat countdown and resets HeartBeatReport.timer to 2000 while the
        // login screen is up; onDestroy later calls HeartBeatReport.toGetTimeInterval.
        if(HeartBeatReport.countDownTimer != null){
            HeartBeatReport.countDownTimer.cancel();
            Log.e("YD","countDownTimer.cancel");
        }
        HeartBeatReport.timer = 2000;
    }

    @Override
    public void initData() {
    }

    @Override
    public void initEvent() {
        // Real-name mode only. If a heartbeat timeout set TIMEOUT_FLAG, the fragment opens with
        // identityBoxSwitch 1 and the flag is cleared, so the next opening uses 0.
        if(authentication_flag){
            if(HeartBeatReport.TIMEOUT_FLAG){
                goRealNameFragment(1);
                HeartBeatReport.TIMEOUT_FLAG = false;
            }else{
                goRealNameFragment(0);
            }
        }
    }

    /**
     * 登录打开界面接口
     * @param activity 入参，上下文Context
     * @param appId 游点平台分配的appId
     * @param openKey 游点给游戏方客户分配的openkey
     * @param ydAccountCallback 定义回调接口
     */
    public static void login(Activity activity, String appId, String openKey, YDAccountCallback ydAccountCallback) {
        // Clears the real-name mode and stores appId and openKey, which aliToken and onekeyLogin
        // later use for signing. startActivity only queues the launch, so initView runs after this
        // method returns. If login_status is still true from an earlier session, a logout event is
        // reported first.
        authentication_flag = false;
        Intent intent = new Intent(activity,LoginSDKActivity.class);
        orientation = 0;
        intent.putExtra("orientation", orientation);
        AccountUtils.setAPPID(appId);
        AccountUtils.setOpenKey(openKey);
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mYDAccountCallback = ydAccountCallback;
        ScreenUtils.initScreenUtils(mContext);
        activity.startActivity(intent);
        boolean isLogin = SharedPreferencesUtil.getBooleanValue("login_status",false);
        if(isLogin){
            YdUserHttpUsage.onEventLogout();
        }
    }


    /**
     * 实名认证入口
     * @param activity 上下文
     * @param ydAccountCallback 回调函数
     */
    public static void realNameAuthentication(Activity activity, YDAccountCallback ydAccountCallback ){
        // Same launch as login but in real-name mode. It does not touch appId or openKey, so the
        // values from an earlier login call remain in effect.
        authentication_flag = true;
        Intent intent = new Intent(activity,LoginSDKActivity.class);
        orientation = 0;
        intent.putExtra("orientation", orientation);
        mActivity = activity;
        mContext = activity.getApplicationContext();
        mYDAccountCallback = ydAccountCallback;
        ScreenUtils.initScreenUtils(mContext);
        activity.startActivity(intent);
    }

    /**获取登陆接口回调函数
     * @return
     */
    public static YDAccountCallback getLoginCallback(){
        return mYDAccountCallback;
    }

    /**获取屏幕方向
     * 1为竖屏，2为横屏
     * @return
     */
    public static int getOrientation(){
        // Returns Android's Configuration.orientation constant (portrait 1, landscape 2), not the
        // 0/1 scheme of the orientation field. It needs loginActivity to be set.
        Configuration configuration = loginActivity.getResources().getConfiguration();
        return configuration.orientation;
    }

    /**
     * 暂停监听接口，如果游戏中有对应的监听才需要，如果没有，并不需要调用该接口
     * @param activity 入参，上下文Context
     */
    public static void pause(Activity activity){

    }

    /**
     * 恢复监听接口，如果游戏中有对应的监听才需要，如果没有，并不需要调用该接口
     * @param activity 入参，上下文Context
     */
    public static void resume(Activity activity){

    }

    /**
     * 注册切换账号监听
     * @param ydAccountSwitchCallback 切换账号回调函数
     */
    public static void registerSwitchUserCallback(YDAccountSwitchCallback ydAccountSwitchCallback){
        mYDAccountSwitchCallback = ydAccountSwitchCallback;
    }

    /**得到切换账号回调函数
     * @return
     */
    public static YDAccountSwitchCallback getSwitchUserCallback(){
        return mYDAccountSwitchCallback;
    }

    /**
     * 退出登录接口
     */
    public static void logout() {
        // cur_account defaults to "{}", so with no stored account the uid is empty and the key
        // written is "auto_logined_". Setting the key false makes the one-key listener skip
        // auto-login for this uid next time. Teardown is posted to mainHandler, so the float ball
        // and login_status are cleared on the UI thread after this method returns.
        String cur_account_info = SharedPreferencesUtil.getStringValue("cur_account","{}");
        try {
            JSONObject userInfo = new JSONObject(cur_account_info);
            String uid = userInfo.optString("uid");
            SharedPreferencesUtil.setBooleanValue("auto_logined_" +uid, false);
        } catch (JSONException e) {
            Log.e("YD", "exception", e);
        }
        YdUserHttpUsage.onEventLogout();
        HeartBeatReport.timer = 2000;
        mainHandler.sendEmptyMessage(AppConfig.DESTROY_USER_CENTER_FLOAT_VIEW);
    }

    /**
     * 绑定游戏用户uid
     * @param gameUserId 游戏用户id
     * @return 是否成功
     */
    public static boolean bindGameUserId(String gameUserId) {
        // Returns true as soon as the request is queued, not when the server accepts it. A server
        // failure makes the BIND_GAME_USERID branch keep the request in bind_game_info for
        // reBindGameUserId. Example request: {"userName":"u1","uid":"42","gameUid":"g7"}.
        if (!isInitSuccess) return false;

        try {
            boolean isLogin = SharedPreferencesUtil.getBooleanValue("login_status");
            if (!isLogin){
                return false;
            }
            String userInfoJson = SharedPreferencesUtil.getStringValue("cur_account","");
            if (ObjectUtil.isBlank(userInfoJson)) return false;
            JSONObject object = new JSONObject(userInfoJson);
            String userName = object.optString("userName");
            String uid = object.optString("uid");
            JSONObject reqObject = new JSONObject();
            reqObject.put("userName",userName);
            reqObject.put("uid",uid);
            reqObject.put("gameUid",gameUserId);
            mServiceProxy.bindGameUserId(reqObject.toString());
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
    /**
     * 重新提交之前绑定失败的游戏用户信息
     */
    public static void reBindGameUserId() {
        // Resends the stored request JSON unchanged. The BIND_GAME_USERID branch clears it on
        // success, and httpServerCallback calls this method after each successful login.
        if (!isInitSuccess) return;
        String gameInfoJson = SharedPreferencesUtil.getStringValue("bind_game_info");
        if (ObjectUtil.isBlank(gameInfoJson)) return;
        mServiceProxy.bindGameUserId(gameInfoJson);

    }

    @Override
    public void onBackPressed() {
        // Back does nothing unless LOGIN_CAN_BACK is stored as true. After the default handling,
        // the login and coupon fragments also finish the activity; the real-name and binding
        // fragments get no extra step.
        boolean loginCanBack = SharedPreferencesUtil.getBooleanValue("LOGIN_CAN_BACK", false);
        if (!loginCanBack) return;
        super.onBackPressed();

        if (currentFragment instanceof LoginFragment) {
            finish();
        } else if (currentFragment instanceof RealNameFragment){

        }else if (currentFragment instanceof BindingFragment){

        }else if (currentFragment instanceof CouponFragment) {
            loginActivity.finish();
        }
    }

    @Override
    public void startFragment(Fragment fragment){
        // For the five cached types, the passed instance is used only as a type tag and is
        // replaced by the cached one. The cached one is created once with the orientation at that
        // time and given this activity as listener plus mainHandler. The proxy learns the current
        // fragment before the transaction is committed.
        if (fragment instanceof LoginFragment) {
            if(mLoginFragment == null){
                mLoginFragment = LoginFragment.newInstance(orientation);
                mLoginFragment.setOnLoginFragmentListener(this);
                mLoginFragment.setMainHandler(mainHandler);
            }
            currentFragment = mLoginFragment;
            fragment = currentFragment;
        }else if (fragment instanceof BindingFragment){
            if (mBindingFragment == null){
                mBindingFragment = BindingFragment.newInstance(orientation);
                mBindingFragment.setOnLoginFragmentListener(this);
                mBindingFragment.setMainHandler(mainHandler);
            }
            currentFragment = mBindingFragment;
            fragment = currentFragment;
        }else if (fragment instanceof MoregameFragment){
            if (mMoregameFragment == null){
                mMoregameFragment = MoregameFragment.newInstance(orientation);
                mMoregameFragment.setOnLoginFragmentListener(this);
                mMoregameFragment.setMainHandler(mainHandler);
            }
            currentFragment = mMoregameFragment;
            fragment = currentFragment;
        }else if (fragment instanceof RetrieveFragment){
            if (mRetrieveFragment == null){
                mRetrieveFragment = RetrieveFragment.newInstance(orientation);
                mRetrieveFragment.setOnLoginFragmentListener(this);
                mRetrieveFragment.setMainHandler(mainHandler);
            }
            currentFragment = mRetrieveFragment;
            fragment = currentFragment;
        }else if (fragment instanceof AuthenticationNoticeFragment){
            if(mAuthenticationNoticeFragment == null){
                mAuthenticationNoticeFragment = AuthenticationNoticeFragment.newInstance("");
                mAuthenticationNoticeFragment.setOnLoginFragmentListener(this);
                mAuthenticationNoticeFragment.setMainHandler(mainHandler);
            }
            currentFragment = mAuthenticationNoticeFragment;
            fragment = currentFragment;
        }
        mServiceProxy.setCurFragment(currentFragment);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        // commitAllowingStateLoss lets a switch triggered by a late network reply go through even
        // after onSaveInstanceState, instead of throwing IllegalStateException; the cost is that
        // this switch may not survive state restoration.
        fragmentTransaction.replace(ResUtils.getId("yd_activity_login_content"),fragment).commitAllowingStateLoss();
    }
    private static boolean needBindingPhoneFragment(){
        // One-shot switch: it defaults to true, and the first call stores false, so only the first
        // call ever returns true. The login branch checks it last in its condition, so it is only
        // used up when the phone number is empty.
        boolean isShowBindPhone = SharedPreferencesUtil.getBooleanValue("is_show_bindphone",true);
        if(isShowBindPhone){
            SharedPreferencesUtil.setBooleanValue("is_show_bindphone",false);
        }
        return isShowBindPhone;
    }
    public static void goBindFragment(){
        // Unlike startFragment, this builds a fresh BindingFragment on every call and leaves
        // mBindingFragment untouched.
        FragmentTransaction fragmentTransaction = loginActivity.getSupportFragmentManager().beginTransaction();
        BindingFragment bindingFragment = BindingFragment.newInstance(orientation);
        bindingFragment.setOnLoginFragmentListener(loginActivity);
        bindingFragment.setMainHandler(mainHandler);
        loginActivity.currentFragment = bindingFragment;
        mServiceProxy.setCurFragment(loginActivity.currentFragment);
        fragmentTransaction.replace(ResUtils.getId("yd_activity_login_content"), bindingFragment).commitAllowingStateLoss();
    }

    /**
     * The notice fragment receives the raw login response JSON string.
     */
    public static void goAuthenticationNoticeFragment(String realnameInfo){
        FragmentTransaction fragmentTransaction = loginActivity.getSupportFragmentManager().beginTransaction();
        AuthenticationNoticeFragment authenticationNoticeFragment = AuthenticationNoticeFragment.newInstance(realnameInfo);
        authenticationNoticeFragment.setOnLoginFragmentListener(loginActivity);
        authenticationNoticeFragment.setMainHandler(mainHandler);
        loginActivity.currentFragment = authenticationNoticeFragment;
        mServiceProxy.setCurFragment(loginActivity.currentFragment);
        fragmentTransaction.replace(ResUtils.getId("yd_activity_login_content"), authenticationNoticeFragment).commitAllowingStateLoss();
    }

    /**
     * couponInfo is the coupon list JSON array string stored under cur_coupon_list.
     */
    public static void goCouponFragment(String couponInfo){
        FragmentTransaction fragmentTransaction = loginActivity.getSupportFragmentManager().beginTransaction();
        CouponFragment couponFragment = CouponFragment.newInstance(couponInfo);
        couponFragment.setOnLoginFragmentListener(loginActivity);
        couponFragment.setMainHandler(mainHandler);
        loginActivity.currentFragment = couponFragment;
        mServiceProxy.setCurFragment(loginActivity.currentFragment);
        fragmentTransaction.replace(ResUtils.getId("yd_activity_login_content"), couponFragment).commitAllowingStateLoss();
    }

    /**
     * identityBoxSwitch comes from initEvent, which passes 1 after a heartbeat timeout and 0
     * otherwise.
     */
    public static void goRealNameFragment(int identityBoxSwitch){
        FragmentTransaction fragmentTransaction = loginActivity.getSupportFragmentManager().beginTransaction();
        RealNameFragment realNameFragment = RealNameFragment.newInstance(identityBoxSwitch);
        realNameFragment.setOnLoginFragmentListener(loginActivity);
        realNameFragment.setMainHandler(mainHandler);
        loginActivity.currentFragment = realNameFragment;
        mServiceProxy.setCurFragment(loginActivity.currentFragment);
        fragmentTransaction.replace(ResUtils.getId("yd_activity_login_content"), realNameFragment).commitAllowingStateLoss();
    }


    @Override
    public void exit(boolean isFinishAll) {
        // From the login fragment, or when asked to close everything, the activity finishes.
        // Otherwise RESTART_LOGINFRAGMENT is posted, so the login fragment replaces the current
        // one after the caller's own message handling returns; the RETRIEVE success path uses
        // this.
        if (currentFragment instanceof LoginFragment){
            finish();
        }else if (isFinishAll) {
            finish();
        }else{
            mainHandler.sendEmptyMessage(AppConfig.RESTART_LOGINFRAGMENT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result is forwarded to the login fragment. If none exists yet, one is
        // created here without the listener and handler that startFragment attaches.
        super.onActivityResult(requestCode, resultCode, data);
        if(mLoginFragment == null){
            mLoginFragment = LoginFragment.newInstance(orientation);
        }
        mLoginFragment.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 游戏方转发的onActivityResult，非必要接口，当前为空实现
     * @param requestCode
     * @param resultCode
     * @param data
     */

    public static void gameActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Destroys any existing ball before creating a new one, so two logins do not leave two balls
     * on screen. It then asks for share settings and the announcement, whose replies reach the
     * SHARE and ANNOUNCEMENT branches.
     */
    public void toShowFloat(){
        if(mFloatViewInstance != null){
            mFloatViewInstance.destroy();
            mFloatViewInstance = null;
        }
        mFloatViewInstance = FloatView.getInstance(mContext,mActivity,mainHandler);
        mServiceProxy.toShare();
        mServiceProxy.getAnnouncement();
    }

    public static void createAlertDialog(String content){
        // Built on the game activity, so it can appear after the login screen has finished.
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        View v = LayoutInflater.from(mActivity).inflate(ResUtils.getLayout("yd_announcement"), null);
        final Dialog dialog = builder.create();
        Button close = (Button) v.findViewById(ResUtils.getId("yd_announcement_close"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        WebView page_announcement = (WebView)v.findViewById(ResUtils.getId("yd_announcement_page"));
        page_announcement.setVerticalScrollBarEnabled(true);
        // The announcement is HTML and is loaded with a null base URL.
        page_announcement.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
        // The dialog's window attributes and content view are set after show(), overriding the
        // builder's default content with the inflated layout at a fixed height of 500dp converted
        // to pixels, centred. The transparent background lets the layout's own background show.
        dialog.show();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.height = DimenUtils.dp2px(mActivity, 500);// 高
        window.setGravity(Gravity.CENTER);
        window.setAttributes(lp);
        window.setContentView(v);
        window.setBackgroundDrawableResource(android.R.color.transparent);
    }

    /**
     * Stores the logged-in account in the "account_password" JSON object keyed by uid, and copies
     * the same record to cur_account. When the reply carries request data, the password comes from
     * the request. For an existing account on a "login" call, it is replaced only when the new
     * value equals neither the stored value nor has an MD5 equal to it. Example: stored
     * md5("abc"); sending "abc" or md5("abc") keeps it, and sending "xyz" replaces it.
     */
    private static void saveUserInfoInLogin(JsonResult jsonResult) {
        try {
            JSONObject requestJson = jsonResult.getRequestData();
            JSONObject loginBackInfo = new JSONObject((String) jsonResult.getData());
            String userName = loginBackInfo.optString("userName");
            String tel = loginBackInfo.optString("tel");
            String token = loginBackInfo.optString("token");
            String uid = loginBackInfo.optString("uid");
            String caller = jsonResult.getCaller();
            if (requestJson != null) {
                String accountList = SharedPreferencesUtil.getStringValue("account_password", "{}");
                JSONObject userListJson = new JSONObject(accountList);
                JSONObject userInfo = userListJson.optJSONObject(uid);
                String password = requestJson.optString("passwd");
                long systemTime = System.currentTimeMillis();
                if (null == userInfo) {
                    JSONObject newUserJson = new JSONObject();
                    newUserJson.put("passwd", password);
                    newUserJson.put("tel", tel);
                    newUserJson.put("token", token);
                    newUserJson.put("userName", userName);
                    newUserJson.put("uid", uid);
                    newUserJson.put("loginTime", systemTime);//记录本地生成登录时间
                    // isQR marks accounts created by quick registration (1) apart from all others
                    // (0).
                    if (caller != null && caller.equals("quickRegist")) {
                        newUserJson.put("isQR", 1);//1表示快速注册创建的帐户
                    } else {
                        newUserJson.put("isQR", 0);//0表示非快速注册创建的帐户
                    }
                    newUserJson.put("caller", caller);
                    userListJson.put(uid, newUserJson);
                    SharedPreferencesUtil.setStringValue("cur_account", newUserJson.toString());
                    SharedPreferencesUtil.setJsonValue("account_password", uid, newUserJson);
                } else {
                    // Register, quick register and retrieve always overwrite the stored password,
                    // because those calls define a new one.
                    if (caller != null && (caller.equals("quickRegist") || caller.equals("register") || caller.equals("retrieve"))) {
                        userInfo.put("passwd", password);
                    } else if (caller != null && caller.equals("login")) {
                        String oldPasswd = userInfo.optString("passwd");
                        if (!password.equals(oldPasswd)) {
                            String newPassword = MD5Utils.md5(password);
                            if (!oldPasswd.equals(newPassword)) {
                                userInfo.put("passwd", password); //如果不等，就替换旧得密码
                            }
                        }
                    }
                    userInfo.put("userName", userName);
                    userInfo.put("tel", tel);
                    userInfo.put("token", token);
                    userInfo.put("loginTime", systemTime); //更新帐户数据里面登录时间
                    userListJson.put(uid, userInfo);
                    SharedPreferencesUtil.setStringValue("cur_account", userInfo.toString());
                    SharedPreferencesUtil.setJsonValue("account_password", uid, userInfo);
                }
                SharedPreferencesUtil.setBooleanValue("login_status", true);
            } else {
                // Without request data the password comes from the response. callerCopy keeps the
                // real caller and caller is set to "register", so the equals(caller) test below
                // matches a "register" caller. An empty password falls back to the MD5 of the last
                // six characters of userName; for example "user123456" stores md5("123456").
                String uidKey = "uid";
                String callerCopy = caller;
                caller = "register";
                String accountList = SharedPreferencesUtil.getStringValue("account_password", "{}");
                JSONObject userListJson = new JSONObject(accountList);
                JSONObject userInfo = userListJson.optJSONObject(uid);
                String password = loginBackInfo.optString("passwd");
                if (TextUtils.isEmpty(password)){
                    password = MD5Utils.md5(userName.substring(userName.length() - 6));
                }
                long systemTime = System.currentTimeMillis();
                if (null == userInfo) {
                    JSONObject newUserJson = new JSONObject();
                    newUserJson.put("passwd", password);
                    newUserJson.put("tel", tel);
                    newUserJson.put("token", token);
                    newUserJson.put("userName", userName);
                    newUserJson.put(uidKey, uid);
                    newUserJson.put("loginTime", systemTime);//记录本地生成登录时间
                    if (callerCopy != null && callerCopy.equals("quickRegist")) {
                        newUserJson.put("isQR", 1);
                    } else {
                        newUserJson.put("isQR", 0);
                    }
                    newUserJson.put("caller", callerCopy);
                    userListJson.put(uid, newUserJson);
                    SharedPreferencesUtil.setStringValue("cur_account", newUserJson.toString());
                    SharedPreferencesUtil.setJsonValue("account_password", uid, newUserJson);
                } else {
                    if (callerCopy != null && (callerCopy.equals("quickRegist") || callerCopy.equals(caller) || callerCopy.equals("retrieve"))) {
                        userInfo.put("passwd", password);
                    } else if (callerCopy != null && callerCopy.equals("login")) {
                        String oldPasswd = userInfo.optString("passwd");
                        if (!password.equals(oldPasswd)) {
                            String newPassword = MD5Utils.md5(password);
                            if (!oldPasswd.equals(newPassword)) {
                                userInfo.put("passwd", password); //如果不等，就替换旧得密码
                            }
                        }
                    }
                    userInfo.put("userName", userName);
                    userInfo.put("tel", tel);
                    userInfo.put("token", token);
                    userInfo.put("loginTime", systemTime); //更新帐户数据里面登录时间
                    userListJson.put(uid, userInfo);
                    SharedPreferencesUtil.setStringValue("cur_account", userInfo.toString());
                    SharedPreferencesUtil.setJsonValue("account_password", uid, userInfo);
                }
                SharedPreferencesUtil.setBooleanValue("login_status", true);
            }
            // After either branch, the whole account list is re-read and written to the user info
            // file under "y_uid".
            String accountList = SharedPreferencesUtil.getStringValue("account_password", "{}");
            UserInfoUtils.writeTxtToFile(accountList, UserInfoUtils.getUserInfoPath(mActivity), "y_uid");
        } catch (JSONException e) {
            Log.e("YD", "exception", e);
        }
    }

    /**
     * Picks the toast text. A failed result uses the server message unless it is null or empty; a
     * successful result always gets the default. Example: failure with message "" gives
     * defaultMsg, and failure with "bad password" gives "bad password".
     */
    private static String parseErrorMsg(JsonResult jsonResult,String defaultMsg){
        if(!jsonResult.isSuccess()){
            String errorMsg = jsonResult.getMessage();
            if(errorMsg == null || errorMsg.equals("")){
                errorMsg = defaultMsg;
            }
            return errorMsg;
        }else{
            return defaultMsg;
        }
    }

    /**
     * Routes one network reply by type. LOGIN, REGIST, RETRIEVE and QUICK_REGIST fall through to
     * the game-callback block at the end, with callbackType naming the flow. All other types
     * return early, as do one-key logins that chain a second login. A JSONException in the routing
     * block returns before the game is told anything.
     */
    private static void httpServerCallback(Message msg) {
        Object event = msg.obj;
        if (event instanceof JsonResult) {
            JsonResult jsonResult = (JsonResult) event;
            int type = jsonResult.getType();
            String caller = jsonResult.getCaller();
            String callResultData = (String) jsonResult.getData();
            Log.d("YD", String.format("http server callback(%s - %s - %s)", type, jsonResult.isSuccess(), caller));
            int callbackType = CALLBACK_TYPE_LOGIN;
            try {
                if(type == MessageType.LOGIN) { //登录
                    // Success alone is not enough: the response data must also be non-empty, or
                    // the failure path below runs.
                    if(jsonResult.isSuccess() && callResultData != null && !callResultData.equals("")) {
                        // The account is saved before the float ball and the later steps, so
                        // cur_account already holds this user when they read it.
                        saveUserInfoInLogin(jsonResult);
                        loginActivity.toShowFloat();
                        JSONObject loginInfo = new JSONObject(callResultData);
                        Log.e("YD","loginInfo received");
                        String tel = loginInfo.optString("tel");
                        String userName = loginInfo.optString("userName");
                        loginInfo.optString("uid");
                        String cur_coupon_list = "";
                        // Coupon data is written only when present. Without it the earlier
                        // cur_coupon_list stays stored for goCouponFragmentOrFinish, while the
                        // local cur_coupon_list stays empty for the choice below.
                        if(loginInfo.has("userCoupons")){
                            cur_coupon_list = loginInfo.getString("userCoupons");
                            SharedPreferencesUtil.setStringValue("cur_coupon_list",cur_coupon_list);
                        }
                        if(loginInfo.has("couponUrl")){
                            String couponUrl = loginInfo.getString("couponUrl");
                            SharedPreferencesUtil.setStringValue("cur_coupon_url",couponUrl);
                        }
                        // optInt and optBoolean return 0 and false for missing keys, so a response
                        // without these fields turns the identity check off and stores authState
                        // 0.
                        HeartBeatReport.age = loginInfo.optInt("age");
                        int authState = loginInfo.optInt("authState");
                        boolean identitySwitch = loginInfo.optBoolean("identitySwitch");  //true:表示开启  /false:表示关闭
                        int antiAddictionSwitch = loginInfo.optInt("antiAddictionSwitch"); //防沉迷开关 0:未启用 /1：已启用
                        SharedPreferencesUtil.setBooleanValue("identitySwitch", identitySwitch);
                        SharedPreferencesUtil.setIntValue("authState", authState);
                        SharedPreferencesUtil.setIntValue("antiAddictionSwitch", antiAddictionSwitch);
                        int identityBoxSwitch = loginInfo.optInt("identityBoxSwitch");

                        if(caller.equals("login")) {
                            String welcome = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_welcome"));
                            String comeback = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_comeback"));
                            ToastUtils.showLong(mContext, welcome + userName + comeback);
                        } else if(caller.equals("onekeylogin")) {
                            String welcome = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_welcome"));
                            String comeback = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_comeback"));
                            ToastUtils.showLong(mContext, welcome + userName + comeback);
                            // A non-zero loginType on a one-key login notifies the feedback
                            // module, saves a credential image, and immediately sends a second
                            // login with caller "telRegist". It then returns, skipping navigation
                            // and the game callback; the reply to the second login comes back
                            // through this branch.
                            int loginType = loginInfo.getInt("loginType");
                            if(loginType != 0){
                                try{
                                    // The feedback module is called by reflection so it can be
                                    // absent from the build. Catching Throwable also covers
                                    // class-loading and linkage errors.
                                    Object channelObj = ObjectUtil.staticInvokeAndInstance("com.bravitor.feedback.MediaSdk","getInstance");
                                    if(ObjectUtil.isNotNull(channelObj)){
                                        ObjectUtil.invokePublicMethod(channelObj,"onRegister");
                                        Log.d("YD", "feedback media: onReg");
                                    }
                                }catch (Throwable t){
                                    Log.e("YD", "feedback media: onReg exception");
                                }
                                String passwd = loginInfo.optString("passwd");
                                UserInfoUtils.saveUserInfoBitmap(mActivity, userName, passwd);
                                Log.e("YD","onekeylogin : " + userName);
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("userName",userName);
                                jsonObject.put("passwd",passwd);
                                mServiceProxy.login(jsonObject.toString(),"telRegist");
                                login_flag = true;
                                return;
                            }
                        } else if (caller.equals("channellogin")){
                            String welcome = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_welcome"));
                            String comeback = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_comeback"));
                            ToastUtils.showLong(mContext, welcome + userName + comeback);
                            Log.e("YD","channellogin info received");
                            int loginType = loginInfo.getInt("loginType");
                            if(loginType != 0){
                                try{
                                    Object channelObj = ObjectUtil.staticInvokeAndInstance("com.bravitor.feedback.MediaSdk","getInstance");
                                    if(ObjectUtil.isNotNull(channelObj)){
                                        ObjectUtil.invokePublicMethod(channelObj,"onRegister");
                                        Log.d("YD", "feedback media: onRegis");
                                    }
                                }catch (Throwable t){
                                    Log.e("YD", "feedback media: onRegis exception");
                                }
                                // Channel logins save their credential image with a fixed password
                                // string instead of one from the response.
                                String passwd = "1b6e15";
                                UserInfoUtils.saveUserInfoBitmap(mActivity, userName, passwd);
                                Log.e("YD","onekeylogin : " + userName);
                            }
                        }
                        login_flag = true;
                        // Order of screens: the identity notice when identitySwitch is on,
                        // authState is 0 and identityBoxSwitch is 0 or 1; then coupons if a
                        // non-empty list arrived and canshow_coupon_list allows it; then phone
                        // binding if tel is empty and the one-shot flag is still set; else finish.
                        // Example: identitySwitch true, identityBoxSwitch 2, authState 0 skips the
                        // notice and goes to the coupon check.
                        if(identitySwitch && identityBoxSwitch == 1 && authState == 0){
                            goAuthenticationNoticeFragment(callResultData);
                        }else if(identitySwitch && identityBoxSwitch == 0 && authState == 0){
                            goAuthenticationNoticeFragment(callResultData);
                        }else if(cur_coupon_list != null && !TextUtils.isEmpty(cur_coupon_list) && SharedPreferencesUtil.getBooleanValue("canshow_coupon_list",true)){
                            // A coupon string that is not a JSON array throws here, and the outer
                            // catch returns without the game callback. "[]" finishes the activity.
                            JSONArray content = new JSONArray(cur_coupon_list);
                            if(content.length() > 0){
                                goCouponFragment(cur_coupon_list);
                            }else{
                                loginActivity.finish();
                            }
                        }else if((TextUtils.isEmpty(tel) || tel.equals("")) && needBindingPhoneFragment()){
                            goBindFragment();
                        }else{
                            loginActivity.finish();
                        }
                        // Runs after the screen choice so any game-uid binding that failed earlier
                        // is retried once the user is logged in again.
                        reBindGameUserId();
                    } else {
                        // Only a plain "login" failure shows a toast. auto_logining is cleared for
                        // every failed login so an automatic attempt is not left marked as
                        // running.
                        if (caller.equals("login")) {
                            String str = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_login"));
                            String errorMsg = parseErrorMsg(jsonResult,str);
                            ToastUtils.showLong(mContext,errorMsg);
                        }
                        SharedPreferencesUtil.setBooleanValue("auto_logining",false);
                    }
                } else if (type == MessageType.REGIST) {//注册
                    // On success the request's credentials are sent as a "register" login before
                    // loginType is read. If the request lacks loginType, the login has still been
                    // sent, but the JSONException skips the game callback for the registration.
                    callbackType = CALLBACK_TYPE_REGISTER;
                    if(!jsonResult.isSuccess()){
                        String str = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_regist"));
                        String errorMsg = parseErrorMsg(jsonResult,str);
                        ToastUtils.showLong(mContext,errorMsg);
                    } else {
                        JSONObject requestJson = jsonResult.getRequestData();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userName",requestJson.optString("userName"));
                        jsonObject.put("passwd",requestJson.optString("passwd"));
                        String str = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_success_in_registing"));
                        ToastUtils.showLong(mContext, str);
                        mServiceProxy.login(jsonObject.toString(),"register");
                        String uName = "账号：" + requestJson.getString("userName");
                        String pWord = "恢复码：" + requestJson.getString("passwd");
                        int loginType = requestJson.getInt("loginType");
                        if(loginType != 0){
                            try{
                                Object channelObj = ObjectUtil.staticInvokeAndInstance("com.bravitor.feedback.MediaSdk","getInstance");
                                if(ObjectUtil.isNotNull(channelObj)){
                                    ObjectUtil.invokePublicMethod(channelObj,"onRegister");
                                    Log.d("YD", "feedback media: reg");
                                }
                            }catch (Throwable t){
                                Log.e("YD", "feedback media: reg exception");
                            }
                            UserInfoUtils.saveUserInfoBitmap(mActivity, uName, pWord);
                        }
                        login_flag = true;
                    }
                } else if (type == MessageType.RETRIEVE) {//重置密码
                    // On success the current account is cleared to "{}" and exit(false) brings
                    // back the login fragment, so the user signs in again with the new password.
                    callbackType = CALLBACK_TYPE_RETRIEVE;
                    if(jsonResult.isSuccess()) {
                        JSONObject requestJson = jsonResult.getRequestData();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userName",requestJson.getString("tel"));
                        jsonObject.put("passwd",requestJson.getString("passwd"));
                        String str = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_success_in_retrieving"));
                        ToastUtils.showLong(mContext, str);
                        SharedPreferencesUtil.setStringValue("cur_account","{}");
                        loginActivity.exit(false);
                    }else{
                        String str = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_retrieve"));
                        String errorMsg = parseErrorMsg(jsonResult,str);
                        ToastUtils.showLong(mContext,errorMsg);
                    }
                } else if(type == MessageType.QUICK_REGIST){//快速注册
                    // The quick-login control on the fragment passed in the bundle under
                    // "activity" is enabled again whether or not registration succeeded.
                    Bundle bundle = msg.getData();
                    BaseFragment fragment = (BaseFragment) bundle.getSerializable("activity");
                    if(fragment instanceof LoginFragment){
                        ((LoginFragment) fragment).enableQuickLogin();
                    }
                    Log.e("YD","quick register result received");
                    callbackType = CALLBACK_TYPE_QUICK_REGISTER;
                    // Success logs in with the returned credentials as "quickRegist", which makes
                    // saveUserInfoInLogin set isQR 1. Unlike the other registration paths, the
                    // feedback module is notified with no loginType check.
                    if(jsonResult.isSuccess() && ObjectUtil.isNotBlank(callResultData)){
                        JSONObject responseJson = new JSONObject(callResultData);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userName",responseJson.getString("userName"));
                        jsonObject.put("passwd",responseJson.getString("passwd"));
                        String str = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_success_in_quick_registing"));
                        ToastUtils.showLong(mContext, str);
                        SharedPreferencesUtil.setBooleanValue("is_quick_register", true);
                        mServiceProxy.login(jsonObject.toString(),"quickRegist");
                        String uName = "账号：" + responseJson.getString("userName");
                        String pWord = "恢复码：" + responseJson.getString("passwd");
                        try{
                            Object channelObj = ObjectUtil.staticInvokeAndInstance("com.bravitor.feedback.MediaSdk","getInstance");
                            if(ObjectUtil.isNotNull(channelObj)){
                                ObjectUtil.invokePublicMethod(channelObj,"onRegister");
                                Log.d("YD", "feedback media: regis");
                            }
                        }catch (Throwable t){
                            Log.e("YD", "feedback media: regis exception");
                        }
                        UserInfoUtils.saveUserInfoBitmap(mActivity, uName, pWord);
                        login_flag = true;
                    }else{
                        String str = mContext.getResources().getString(ResUtils.getString("yd_login_sdk_activity_fail_to_quick_regist"));
                        String errorMsg = parseErrorMsg(jsonResult,str);
                        ToastUtils.showLong(mContext,errorMsg);
                    }
                } else if(type == MessageType.BIND_GAME_USERID){
                    // Success clears the pending bind; failure stores the original request so
                    // reBindGameUserId can resend it. Both return before the game callback.
                    if(jsonResult.isSuccess()){
                        SharedPreferencesUtil.setStringValue("bind_game_info","");
                    }else{
                        parseErrorMsg(jsonResult,"Bind GameuserId Fail!");
                        JSONObject requestJson = jsonResult.getRequestData();
                        if(requestJson != null){
                            SharedPreferencesUtil.setStringValue("bind_game_info",requestJson.toString());
                        }
                    }
                    return;
                }else if(type == MessageType.REALNAME){
                    // The game receives the raw response before parsing. age and the stored
                    // authState are updated only when the response has "age", and authState then
                    // comes from its "result" field.
                    if(jsonResult.isSuccess()){
                        Log.e("YD","rsponseJson:" + callResultData);
                        Bundle bundle = msg.getData();
                        BaseFragment fragment = (BaseFragment) bundle.getSerializable("activity");
                        mYDAccountCallback.onResult(callResultData);
                        if(callResultData != null && !callResultData.equals("")) {
                            JSONObject responseJson = new JSONObject(callResultData);
                            if(responseJson.has("age")){
                                HeartBeatReport.age = responseJson.getInt("age");
                                int authState = responseJson.getInt("result");
                                SharedPreferencesUtil.setIntValue("authState", authState);
                            }
                        }

                        // If the fragment that made the request is gone or detached, navigation
                        // stops, though the game has already been told.
                        if(fragment == null || fragment.getActivity() == null){
                            return;
                        }
                        loginActivity.goCouponFragmentOrFinish();
                    }else{
                        ToastUtils.showLong(mContext,jsonResult.getMessage());
                    }
                    return;
                } else if (type == MessageType.VERIFICATION){
                    // The toast text is the response's "message" field. If it is missing,
                    // getString throws and the outer catch logs and returns.
                    if(callResultData != null && !callResultData.equals("")){
                        JSONObject responseJson = new JSONObject(callResultData);
                        String message = responseJson.getString("message");
                        ToastUtils.showLong(mContext,message);
                        Log.e("YD","message:" + message);
                    }else{
                        ToastUtils.showLong(mContext,"获取验证码异常");
                    }
                    return;
                }else if(type == MessageType.COUPON){
                    if(jsonResult.isSuccess()){
                        Log.e("YD","message:" + jsonResult.getMessage());
                        // On success the server's text is the content (the data); the message is only set on a failure.
                        String message = callResultData;
                        ToastUtils.showLong(mContext,message);
                        Bundle bundle = msg.getData();
                        BaseFragment fragment = (BaseFragment) bundle.getSerializable("activity");
                        // Closes the activity that hosts the requesting fragment, if that fragment
                        // is still attached.
                        if(fragment != null && fragment.getActivity() != null){
                            fragment.getActivity().finish();
                        }
                    }
                    return;
                }else if(type == MessageType.ONEKEYTOKEN){
                    // Any missing piece, such as empty data or an empty secretKey, falls back to
                    // the password login fragment instead of the one-key page.
                    if (ObjectUtil.isBlank(callResultData)){
                        loginActivity.startFragment(LoginFragment.newInstance(orientation));
                        return;
                    }
                    String secretKey = new JSONObject(callResultData).getString("secretKey");
                    Log.e("YD","one key secretKey received");
                    if(ObjectUtil.isBlank(secretKey)){
                        loginActivity.startFragment(LoginFragment.newInstance(orientation));
                    }else{
                        // The key is stored before sdkInit, so it is kept even if setting up the
                        // auth page throws.
                        SharedPreferencesUtil.setStringValue("onekeylogin_token",secretKey);
                        try{
                            loginActivity.sdkInit(secretKey);
                        }catch (Exception e){
                            Log.e("YD","one key to login exception",e);
                            loginActivity.startFragment(LoginFragment.newInstance(orientation));
                        }
                    }
                    return;
                }else if(type == MessageType.TELREGIST){

                    // Like REGIST, but the credentials come from the response. The chained login
                    // uses caller "telRegist", and the branch returns without the game callback.
                    if (jsonResult.isSuccess() && ObjectUtil.isNotBlank(callResultData)){
                        JSONObject responseJson = new JSONObject(callResultData);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("userName",responseJson.getString("userName"));
                        jsonObject.put("passwd",responseJson.getString("passwd"));
                        String uName = "账号：" + responseJson.getString("userName");
                        String pWord = "恢复码：" + responseJson.getString("passwd");
                        int loginType = responseJson.getInt("loginType");
                        if(loginType != 0){
                            try{
                                Object channelObj = ObjectUtil.staticInvokeAndInstance("com.bravitor.feedback.MediaSdk","getInstance");
                                if(ObjectUtil.isNotNull(channelObj)){
                                    ObjectUtil.invokePublicMethod(channelObj,"onRegister");
                                    Log.d("YD", "feedback media: register");
                                }
                            }catch (Throwable t){
                                Log.e("YD", "feedback media: register exception");
                            }
                            UserInfoUtils.saveUserInfoBitmap(mActivity, uName, pWord);
                        }
                        mServiceProxy.login(jsonObject.toString(),"telRegist");
                        login_flag = true;

                    }else{
                        ToastUtils.showShort(mContext,jsonResult.getMessage());
                    }
                    return;
                }else if(type == MessageType.DEVICE_ACTIVE){
                    // Stores the activation result in YdAccount.isInitSucc for code outside this
                    // class; a failure is logged as a signature check failure.
                    if(jsonResult.isSuccess()){
                        YdAccount.isInitSucc = true;
                        Log.e("YD","DEVICE_ACTIVE:" + jsonResult.getCode());
                    }else{
                        YdAccount.isInitSucc = false;
                        Log.e("YD","签名校验失败:" + jsonResult.getCode());
                    }
                    return;
                }else if(type == MessageType.SHARE){
                    // When invitationSwitch is 1, the whole response is stored under backgroud_url
                    // and the share view is created; any other value removes an existing share
                    // view. invitationUrl is stored only when non-empty.
                    if(jsonResult.isSuccess()){
                        JSONObject responseJson = new JSONObject(callResultData);
                        String invitationUrl = responseJson.getString("invitationUrl");
                        int invitationSwitch = responseJson.getInt("invitationSwitch");
                        if(!TextUtils.isEmpty(invitationUrl)){
                            SharedPreferencesUtil.setStringValue("download_url",invitationUrl);
                        }
                        if(invitationSwitch == 1){
                            SharedPreferencesUtil.setStringValue("backgroud_url",callResultData);
                            mShareFloatViewInstance = ShareFloatView.getInstance(mContext,mActivity);
                        }else{
                            if(mShareFloatViewInstance != null) {
                                mShareFloatViewInstance.destroy();
                                mShareFloatViewInstance = null;
                            }
                        }
                    }
                    return;
                }else if(type == MessageType.ANNOUNCEMENT){
                    if(jsonResult.isSuccess() && ObjectUtil.isNotBlank(callResultData)){
                        JSONObject resJson = new JSONObject(callResultData);
                        // The title is read only to require it; a missing noticeTitle throws, and
                        // no dialog is shown.
                        resJson.getString("noticeTitle");
                        String noticeContent = resJson.getString("noticeContent");
                        Log.e("YD","noticeContent:" + noticeContent);
                        if(!TextUtils.isEmpty(noticeContent)){
                            createAlertDialog(noticeContent);
                        }
                    }
                    return;
                }
            } catch (JSONException e) {
                Log.e("YD", "exception", e);
                return;
            }

            // 将登录/注册结果回调给游戏方
            try {
                // A success with data builds the account model. The game gets onSuccess and the
                // feedback module gets onLogin only when loginType is 0; other loginType values
                // end with no callback. Failure or blank data calls onError with the flow type,
                // server code and message. Example: a failed "login" call gives onError(0, code,
                // message).
                if (jsonResult.isSuccess() && ObjectUtil.isNotBlank(callResultData)) {
                    Log.e("YD", "login callResultData received");
                    JSONObject resJson = new JSONObject(callResultData);
                    YDAccountModel account = new YDAccountModel();
                    String uid = resJson.optString("uid");
                    String name = resJson.optString("userName");
                    String tel = resJson.optString("tel");
                    int authState = resJson.optInt("authState");
                    String birthday = resJson.optString("birthday");
                    int loginType = resJson.optInt("loginType");
                    account.setAccountName(name);
                    account.setPhoneNumber(tel);
                    if (resJson.has("openId")) {
                        account.setOpenId(resJson.optString("openId"));
                    }
                    account.setUid(uid);
                    account.setAuthState(authState);
                    account.setBirthday(birthday);
                    account.setToken(resJson.optString("token"));
                    account.setSign(resJson.optString("sign"));
                    account.setTs(resJson.optString("ts"));
                    if (loginType == 0) {
                        mYDAccountCallback.onSuccess(callbackType, account);
                        try{
                            Object channelObj = ObjectUtil.staticInvokeAndInstance("com.bravitor.feedback.MediaSdk","getInstance");
                            if(ObjectUtil.isNotNull(channelObj)){
                                ObjectUtil.invokePublicMethod(channelObj,"onLogin");
                                Log.d("YD", "feedback media: login");
                            }
                        }catch (Throwable t){
                            Log.e("YD", "feedback media: login exception");
                        }
                    }
                    return;
                }
                mYDAccountCallback.onError(callbackType, jsonResult.getCode(), jsonResult.getMessage());
            } catch (JSONException e) {
                Log.e("YD", "exception", e);
            }
        }
    }
    /**
     * Any exception, including a malformed stored coupon list, finishes the activity, so the user
     * is never left on the login screen at this step.
     */
    public void goCouponFragmentOrFinish(){
        try{
            String couponList = SharedPreferencesUtil.getStringValue("cur_coupon_list","");
            if(couponList != null && !TextUtils.isEmpty(couponList) && SharedPreferencesUtil.getBooleanValue("canshow_coupon_list",true)){
                JSONArray content = new JSONArray(couponList);
                if(content.length() > 0){
                    goCouponFragment(couponList);
                }else{
                    loginActivity.finish();
                }
            }else{
                loginActivity.finish();
            }
        }catch (Exception e){
            loginActivity.finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Runs after super.onDestroy; it pairs with the timer reset in initView.
        HeartBeatReport.toGetTimeInterval();

    }

    /**
     * The map is signed without its "sign" entry, using the stored openKey, and the URL-encoded
     * signature is then added. If building fails, the error is only logged and the request is
     * still sent with whatever entries were added.
     */
    private void onekeyLogin(String accessToken){
        Map<String,Object> params = new HashMap<>();
        try{
            params.put("appID", AccountUtils.getAPPID());
            params.put("channelId", YdAccount.getInstance().getChannelInfo());
            params.put("ext", PackageUtils.buildExt());
            params.put("platform",2);
            params.put("spToken",accessToken);
            String sign = ObjectUtil.urlEncode(SignUtils.getSign16(PackageUtils.mapToString(params), AccountUtils.getOpenKey()));
            params.put("sign", sign);
        }catch (Exception e){
            Log.e("YD", "exception", e);
        }
        mServiceProxy.getOneKeyLogin(params);
    }


    /**
     * The listener must exist before getInstance, which takes it. checkEnvAvailable(2) and
     * getLoginToken then report through it: code 600024 chooses between auto-login and the auth
     * page, 600000 delivers the token, and any failure falls back to the password login fragment.
     */
    public void sdkInit(String secretInfo) {
        // 创建TokenResultListener
        mTokenResultListener = new TokenResultListener() {
            @Override
            public void onTokenSuccess(String s) {
                Log.e("YD","唤起授权页成功");
                // Both callbacks hide the spinner that getLoginToken showed.
                hideLoadingDialog();
                try {
                    TokenRet tokenRet = TokenRet.fromJson(s);
                    if("600001".equals(tokenRet.getCode())){

                    } else if ("600024".equals(tokenRet.getCode())){
                        checkEnvAvailable = true;
                        String curUserInfo = SharedPreferencesUtil.getStringValue("cur_account","{}");
                        try {
                            JSONObject userJson = new JSONObject(curUserInfo);
                            String userName = userJson.optString("userName");
                            String password = userJson.optString("passwd");
                            String uid = userJson.optString("uid");
                            // auto_logined_ defaults to true for a uid never seen. Missing stored
                            // credentials, or auto-login turned off by logout, open the auth page
                            // unless an account switch is in progress; in every other case the
                            // login fragment is shown.
                            boolean isAutoLogin = SharedPreferencesUtil.getBooleanValue("auto_logined_" +uid, true);
                            if (ObjectUtil.isBlank(userName) ||
                                    ObjectUtil.isBlank(password) ||
                                    !isAutoLogin){
                                if(!isSwitchAccount){
                                    getLoginToken(5000);
                                    return;
                                }
                            }
                            if(mLoginFragment == null){
                                mLoginFragment = LoginFragment.newInstance(orientation);
                                mLoginFragment.setOnLoginFragmentListener(loginActivity);
                                mLoginFragment.setMainHandler(mainHandler);
                            }
                            startFragment(mLoginFragment);
                        } catch (JSONException je) {
                            Log.e("YD", "exception", je);
                        }
                    }else if("600000".equals(tokenRet.getCode())){
                        Log.e("YD","获取token成功");
                        // The token is exchanged through onekeyLogin. The page is then closed and
                        // the listener detached, so no further token events reach this activity.
                        onekeyLogin(tokenRet.getToken());
                        mPhoneNumberAuthHelper.quitLoginPage();
                        mPhoneNumberAuthHelper.setAuthListener(null);
                    }
                }catch (Exception e){
                    Log.e("YD", "exception", e);
                }
            }
            @Override
            public void onTokenFailed(String s) {
                Log.e("YD",String.format("auth token fail(%s)",s));
                try {
                    hideLoadingDialog();
                    TokenRet tokenRet = TokenRet.fromJson(s);
                    if("700000".equals(tokenRet.getCode()) || "700001".equals(tokenRet.getCode())){

                    }else if("600015".equals(tokenRet.getCode())){

                    }
                    // Every failure code takes the same path: close the page and show a newly
                    // built LoginFragment, which also replaces the cached one.
                    mPhoneNumberAuthHelper.quitLoginPage();
                    mLoginFragment = LoginFragment.newInstance(orientation);
                    mLoginFragment.setOnLoginFragmentListener(loginActivity);
                    mLoginFragment.setMainHandler(mainHandler);
                    startFragment(mLoginFragment);
                    Log.e("YD","auth token fail to login");
                }catch(Exception e){
                    Log.e("YD","auth token fail exception",e);
                }
            }
        };
        // 创建授权页实例
        mPhoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mActivity, mTokenResultListener);
        mPhoneNumberAuthHelper.getReporter().setLoggerEnable(true);
        //授权页sdk初始化
        mPhoneNumberAuthHelper.setAuthSDKInfo(secretInfo);
        mPhoneNumberAuthHelper.checkEnvAvailable(2);

        AuthRegisterXmlConfig.Builder builder = new AuthRegisterXmlConfig.Builder();
        // Adds a custom layout to the auth page, whose yd_onekey_qq view runs openQQ when clicked.
        builder.setLayout(ResUtils.getLayout("yd_xieyi"), new AbstractPnsViewDelegate() {

            @Override
            public void onViewCreated(final View view) {
                findViewById(ResUtils.getId("yd_onekey_qq")).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openQQ();
                    }
                });
            }
        });
        mPhoneNumberAuthHelper.addAuthRegisterXmlConfig(builder.build());
        // Agreement and privacy links come from the SDK config, with AppConfig values as defaults
        // when the keys are missing.
        String privacyUrl = YdConfigUtil.getStringValueInConfig("YINSI_URL", AppConfig.userYinsiUrl);
        String agreementUrl = YdConfigUtil.getStringValueInConfig("AGREE_URL", AppConfig.userAgreementUrl);

        mPhoneNumberAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setNavHidden(false).setNavReturnHidden(false).setStatusBarHidden(false)
                .setNavText("")
                .setLogBtnText("本机号码⼀键登录")
                .setDialogWidth(350)//设置授权弹窗宽度，全屏显示时设置无效
                .setDialogHeight(335)//设置授权弹窗高度，全屏显示时设置无效
                .setSloganHidden(true)
                .setNumberColor(Color.rgb(16,97,197))
                .setNumberSizeDp(30)
                .setNumFieldOffsetY(45)
                .setLogoHidden(true)
                .setSwitchAccText("更多登录方式")
                .setSwitchOffsetY(175)
                .setSwitchAccTextColor(Color.rgb(16,97,197))
                .setLogBtnTextColor(Color.WHITE)
                .setLogBtnTextSizeDp(22)
                .setLogBtnWidth(240)
                .setLogBtnHeight(60)
                .setLogBtnOffsetY(100)
                .setPrivacyBefore("勾选表示您已阅读并同意")
                .setPrivacyOffsetY_B(30)
                .setCheckBoxHeight(25)
                .setCheckBoxWidth(25)
                .setAppPrivacyOne("<<用户协议>>", agreementUrl)
                .setAppPrivacyTwo("<<隐私政策>>", privacyUrl)
                .create());
    }

    /**
     * Opens a chat through the mqqwpa URI scheme; when no installed app handles it,
     * ActivityNotFoundException leads to a toast asking the user to install the app.
     */
    public void openQQ(){
        try{
            String QQ = "800000000";
            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + QQ;
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            loginActivity.startActivity(intent);
        }catch (ActivityNotFoundException e){
            ToastUtils.showLong(loginActivity,"检查到您手机没有安装QQ，请安装后使用该功能");
        }
    }
    /**
     * Signs appID, upgradeType 1 and the package name with the stored openKey, then adds the sign.
     * The reply is handled by the ONEKEYTOKEN branch, so login() must have stored appId and
     * openKey first.
     */
    private void aliToken() {
        Map<String,Object> params = new HashMap<>();
        params.put("appID", AccountUtils.getAPPID());
        params.put("upgradeType",1);
        params.put("verifyPack", YdApplicationUtil.getPackageName());
        String sign = ObjectUtil.urlEncode(SignUtils.getSign16(PackageUtils.mapToString(params), AccountUtils.getOpenKey()));
        params.put("sign", sign);
        mServiceProxy.getOneKeyToken(params);
    }
    public void getLoginToken(int timeout) {
        // Requires sdkInit to have created mPhoneNumberAuthHelper. The spinner shown next is
        // hidden by either listener callback.
        mPhoneNumberAuthHelper.getLoginToken(mActivity, timeout);
        showLoadingDialog("正在唤起授权页");
    }

    /**
     * 显示加载条
     */
    public void showLoadingDialog(String hint) {
        // Built lazily on the game activity and reused later; it stays cancelable so the user can
        // dismiss it if the auth page never reports back.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mActivity);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        mProgressDialog.setMessage(hint);
        mProgressDialog.setCancelable(true);
        mProgressDialog.show();
    }

    /**
     * 隐藏加载条
     */
    public void hideLoadingDialog() {
        // Safe to call before any dialog exists; it only dismisses one that was created.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }
}
