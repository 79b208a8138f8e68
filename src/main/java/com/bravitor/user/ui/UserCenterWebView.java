/*
 * Shows a web-based user center as a window added through WindowManager over the current activity,
 * and falls back to an inflated error layout when offline or after a load error. show() chooses
 * which view to build, initWebView or initErrorView builds it, and initLayoutParam wraps it in a
 * LinearLayout, adds that to the window and registers a home-key receiver; removePoppedView undoes
 * all of this. Page JavaScript reaches native code through JsBridge handlers registered on each
 * new WebView. Most actions are not performed here but sent as Messages to the owner Handler. One
 * instance is shared, but the static current activity is replaced on every getInstance call.
 */
package com.bravitor.user.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bravitor.common.jsbridge.JsBridge;
import com.bravitor.common.jsbridge.ServerCallback;
import com.bravitor.common.jsbridge.SimpleServerHandler;
import com.bravitor.common.util.AppUtils;
import com.bravitor.common.util.NetUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.ToastUtils;
import com.bravitor.common.util.YdApplicationUtil;
import com.bravitor.user.activity.AppConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterWebView implements View.OnClickListener,
        View.OnTouchListener {

    // owner
    private Handler mainHandler;

    /**
     * URL last passed to show(). It is reloaded after errors and refreshes, and its scheme and
     * host decide which links stay inside the WebView.
     */
    private static String sCurrentUrl = "";

    // 单例
    private static UserCenterWebView mUserCenterWebView = null;

    /**
     * The application context is used for inflation, the receiver and the WebView. mCurActivity
     * supplies the WindowManager and starts external activities.
     */
    private Context mContext = YdApplicationUtil.getContext();

    // 屏幕的宽、高
    private int mScreenHeight = getScreenHeight(mContext);
    private int mScreenWidth = getScreenWidth(mContext);

    // 窗口管理对象
    private WindowManager mWindowManager;

    // 当前Activity
    private static Activity mCurActivity = null;

    private LinearLayout mContentLayout;

    private LinearLayout.LayoutParams mContentLayoutParams;

    private View mErrorView;
    private TextView refreshText;
    private TextView backButton;
    private Button refreshButton;

    private View mContentView;

    private WindowManager.LayoutParams windowLayoutParams;

    private WebView mWebView;

    private WebViewJsFunction mWebViewJsFunction;

    private int mOrientation;

    private JsBridge jsBridge;

    /**
     * Lets initLayoutParam, which runs on every show, register the receiver only once, and lets
     * removePoppedView unregister only when registered.
     */
    private boolean isRegister = false;

    // 是否已显示
    private boolean isShowing = false;

    /**
     * Set by onReceivedError and read by show() to pick the error view over a new WebView. It is
     * cleared once the error view is built or a new WebView starts, so the next attempt tries the
     * network again.
     */
    private boolean isRequestError = false;

    /**
     * One client is shared by every WebView that initWebView creates.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // jsBridge always refers to the bridge of the most recently created WebView, so each
            // finished page is handed to that bridge.
            jsBridge.monitor(url);

            Log.d("YD", String.format("web view page finish(%s)", url));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // 标识Request Error
            isRequestError = true;

            // The order matters: removePoppedView clears isShowing, and without that show() would
            // return at once. Because isRequestError is now true, show builds the error view
            // instead of a WebView.
            removePoppedView();
            show(sCurrentUrl);
            Log.d("YD", String.format("web view page finish(%s - %s - %s)",
                    errorCode, description, failingUrl));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // 个人中心以外的链接交给浏览器打开，不带JS桥
            Uri target = Uri.parse(url), center = Uri.parse(sCurrentUrl);
            // A link with the same scheme and host as sCurrentUrl that differs only in path loads
            // in place. A change of scheme (http versus https) or of host sends the link to
            // AppUtils.openUrl, outside the bridge.
            if (!TextUtils.equals(target.getScheme(), center.getScheme())
                    || !TextUtils.equals(target.getHost(), center.getHost())) {
                AppUtils.openUrl(mContext, url);
                return true;
            }
            // The URL is loaded explicitly and true is returned, so the WebView never loads it by
            // default handling as well.
            view.loadUrl(url);
            Log.d("YD", String.format("web view page url loading(%s)", url));
            return true;
        }

        @Override
        public void onReceivedHttpAuthRequest(
                WebView webview, final HttpAuthHandler httpAuthHandler,
                String host, String realm) {
            Log.d("YD", String.format("web view page auth request(%s - %s)", host, realm));
            // Every HTTP auth challenge is refused, so no credentials are ever supplied to the
            // page.
            httpAuthHandler.cancel();
        }
    };

    private UserCenterWebView(Handler mainHandler) {
        this.mainHandler = mainHandler;

        // JavaScript方法
        mWebViewJsFunction = WebViewJsFunction.getInstance(mainHandler);
    }

    /**
     * mainHandler is used only when the first instance is created, and later handlers are ignored.
     * The activity is overwritten on every call and is the one later used for the window and for
     * startActivity.
     */
    public static synchronized UserCenterWebView getInstance(Activity activity, Handler mainHandler) {
        mCurActivity = activity;
        if (mUserCenterWebView == null) {
            mUserCenterWebView = new UserCenterWebView(mainHandler);
        }

        return mUserCenterWebView;
    }

    public interface ViewDismissHandler {

        void onViewDismiss();
    }

    /**
     * Reads the pixel size of the default display through the window service. The width method
     * below works the same way.
     */
    private int getScreenHeight(Context context) {
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metric);
        return metric.heightPixels; // 屏幕高度（像素）
    }

    public void setOrientation(int orientation) {
        this.mOrientation = orientation;
    }

    private int getScreenWidth(Context context) {
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager manager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels; // 屏幕宽度（像素）
    }

    // 初始化错误视图
    private void initErrorView() {
        // The layout is inflated with no parent, so its root layout params are dropped and
        // initLayoutParam supplies MATCH_PARENT sizing.
        mErrorView = LayoutInflater.from(mContext).inflate(ResUtils.getLayout("yd_fragment_error"), null);
        if (mErrorView == null) {
            return;
        }

        refreshText = (TextView) mErrorView.findViewById(ResUtils.getId("error_notification_l2_part2"));
        refreshButton = (Button) mErrorView.findViewById(ResUtils.getId("refresh_id"));
        backButton = (TextView) mErrorView.findViewById(ResUtils.getId("tv_header_back"));

        // Both refresh controls retry only when a network is connected; otherwise a tap does
        // nothing. A retry tears down the window and calls show again, and show takes the network
        // path because it already cleared isRequestError.
        refreshText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtils.isConnected(mContext)) {
                    removePoppedView();
                    show(sCurrentUrl);
                }
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetUtils.isConnected(mContext)) {
                    removePoppedView();
                    show(sCurrentUrl);
                }
            }
        });
        // Goes back in the history of the previous WebView if it has any; otherwise it asks the
        // owner to close the user center.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mWebView != null && mWebView.canGoBack()){
                    mWebView.goBack();
                }else{
                    sendCloseMsg();
                }
            }
        });

        initLayoutParam(mErrorView);
    }

    private void initWebView(String url) {
        // Each show builds a fresh WebView, so the previous one is destroyed first.
        if (mWebView != null) {
            mWebView.destroy();
        }
        mWebView = new WebView(mContext, null);
        mWebView.setWebViewClient(webViewClient);
        mWebView.setVerticalScrollBarEnabled(true);
        WebSettings webSetting = mWebView.getSettings();
        // With LOAD_NO_CACHE, every page load goes to the network.
        webSetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSetting.setJavaScriptEnabled(true); // 设置支持javascript，这样js代码就能运行
        // HTTP subresources on an HTTPS page are blocked.
        webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        // Downloads are never handled in the WebView; the URL is handed to AppUtils.openUrl.
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                AppUtils.openUrl(mContext, url);
            }
        });

        // 当用户在浏览网页中，点击返回按钮，关闭浮窗
        mWebView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_DOWN of the back key is consumed. Other keys, and the ACTION_UP,
                // fall through and return false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        //这是一个监听用的按键的方法，keyCode 监听用户的动作，如果是按了返回键，同时Webview要返回的话，WebView执行回退操作，因为mWebView.canGoBack()返回的是一个Boolean类型，所以我们把它作为了if的判断条件
                        if (mWebView.canGoBack()) {
                            mWebView.goBack();//返回上一页面
                        } else {
                            sendCloseMsg();
                        }
                        return true;//返回  true
                    }

                }
                return false;
            }
        });
        // A new bridge is created for each WebView, so all handlers are registered again every
        // time.
        jsBridge = new JsBridge(mWebView);
        registerJavaServer();
        mContentView = mWebView;

        initLayoutParam(mWebView);

        // 重置请求错误标识
        isRequestError = false;

        mWebView.loadUrl(url);
    }

    private void initLayoutParam(View view) {
        // A TYPE_APPLICATION window must be added through an activity's WindowManager. show() sets
        // mWindowManager before calling this, and this method is only reached through show().
        int flags = WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_FULLSCREEN;
        int type = WindowManager.LayoutParams.TYPE_APPLICATION;
        windowLayoutParams = new WindowManager.LayoutParams(type, flags, PixelFormat.TRANSLUCENT);

        Configuration configuration = YdApplicationUtil.getContext().getResources().getConfiguration(); //获取设置的配置信息
        int orientation = configuration.orientation; //获取屏幕方向
        // The orientation is read from the current configuration. The three-argument constructor
        // leaves both sizes at MATCH_PARENT, so only one side is fixed. In portrait on a 1080x1920
        // screen the panel is the full width and 1000 px tall at the bottom; in landscape it is
        // 1000 px wide on the left and the full height.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            windowLayoutParams.gravity = Gravity.LEFT;
        	windowLayoutParams.width = 1000;
            windowLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        } else {
            windowLayoutParams.gravity = Gravity.BOTTOM;
        	windowLayoutParams.height = 1000;
            windowLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        }

        // A new container is made on every show, and removePoppedView removes it from the window.
        mContentLayout = new LinearLayout(YdApplicationUtil.getContext());
        mContentLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        mContentLayoutParams.gravity = Gravity.CENTER;

        mContentView = view;
        mContentLayout.addView(mContentView, mContentLayoutParams);

        // 响应触摸事件
        mContentLayout.setOnTouchListener(this);

        windowLayoutParams.token = mContentLayout.getWindowToken();

        mWindowManager.addView(mContentLayout, windowLayoutParams);

        // The receiver is registered on the application context and stays registered until
        // removePoppedView.
        if (!isRegister) {
            // 注册广播接收者
            mContext.registerReceiver(mHomeListenerReceiver, mHomeFilter);
            isRegister = true;
        }
    }

    /**
     * android JavaScript function
     */
    private void registerJavaServer() {
        // The handler names are the exact strings the page calls, spelling included.
        jsBridge.register(new SimpleServerHandler("getSdkVerison") {

            @Override
            public void handle(String parameter, ServerCallback serverCallback) {
                mWebViewJsFunction.getSdkVersion(serverCallback);
            }
        });

        jsBridge.register(new SimpleServerHandler("close") {

            @Override
            public void handle(String parameter, ServerCallback serverCallback) {
            }
        });

        // The message is sent only when the parameter is non-empty JSON with a non-empty birthday,
        // and the whole JSON string is sent, not just the birthday. If the birthday key is
        // missing, a JSONException is thrown and logged, and nothing is sent.
        jsBridge.register(new SimpleServerHandler("authenticationInfo") {

            @Override
            public void handle(String parameter, ServerCallback serverCallback) {
                try {
                    if (!TextUtils.isEmpty(parameter)) {
                        JSONObject jsonData = new JSONObject(parameter);
                        String birthday = jsonData.getString("birthday");
                        if (!TextUtils.isEmpty(birthday)) {
                            sendAuthenticationInfoMsg(parameter);
                        }
                    }
                } catch (JSONException e) {
                    Log.e("YD", "auth exception", e);
                }
            }
        });

        jsBridge.register(new SimpleServerHandler("switchAccount") {

            @Override
            public void handle(String parameter, ServerCallback serverCallback) {
                mWebViewJsFunction.switchAccount(serverCallback);
            }
        });
        // The order is fixed: the float-ball close message is queued before the user-center close
        // message.
        jsBridge.register(new SimpleServerHandler("setHideBall") {

            @Override
            public void handle(String parameter, ServerCallback serverCallback) {
                sendCloseFloatBall();// 隐藏悬浮球
                sendCloseMsg();// 关闭个人中心

            }
        });

        // userName and tel are required, and getString throws if either is missing; in that case
        // the update and the reload are both skipped. password is optional and is empty when
        // absent. The update runs only for a non-empty userName, but the reload runs whenever
        // parsing succeeds.
        jsBridge.register(new SimpleServerHandler("updateAccount") {

            @Override
            public void handle(String parameter, ServerCallback serverCallback) {
                Log.d("YD", "updateAccount");

                try {
                    JSONObject jsonObject = new JSONObject(parameter);
                    String userName = jsonObject.getString("userName");
                    String password = jsonObject.optString("password");
                    String tel = jsonObject.getString("tel");
                    if (userName != null
                            && !userName.equals("")) {

                        mWebViewJsFunction.updateUserName(serverCallback,
                                userName, tel, password);

                    }
                    // The reload is posted to the activity's UI thread, because WebView methods
                    // must be called on that thread.
                    mCurActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mWebView.reload();
                        }
                    });
                } catch (JSONException je) {
                    Log.e("YD", "updateAccount JSONException", je);
                }

            }
        });

        // The flag is stored per user under a key built from the uid of the stored current
        // account; uid 42 gives the key auto_logined_42. A missing state key throws, and nothing
        // is stored.
        jsBridge.register(new SimpleServerHandler("setAutoLogin") {

            @Override
            public void handle(String parameter, ServerCallback serverCallback) {
                try {
                    JSONObject jsonObject = new JSONObject(parameter);
                    boolean autoLogin = jsonObject.getBoolean("state");

                    // 获取当前登录用户账号信息
                    String cur_account_info = SharedPreferencesUtil.getStringValue(
                            "cur_account", "{}");
                    String uid = (new JSONObject(cur_account_info)).optString("uid");
                    String key = "auto_logined_" + uid;

                    SharedPreferencesUtil.setBooleanValue(key, autoLogin);
                } catch (JSONException je) {
                    Log.e("YD", "auto login exception", je);
                }

            }
        });
        jsBridge.register(new SimpleServerHandler("getUserInfo") {

            @Override
            public void handle(String parameter, ServerCallback serverCallback) {
                mWebViewJsFunction.getUserInfo(serverCallback);

            }
        });

        // The close is only queued to the owner Handler, so the external URL opens before the
        // owner removes the window.
        jsBridge.register(new SimpleServerHandler("openAdvUrl") {

            @Override
            public void handle(String parameter, ServerCallback serverCallback) {
                try {
                    JSONObject jsonData = new JSONObject(parameter);
                    String url = jsonData.getString("url");
                    if (mUserCenterWebView != null) {
                        mUserCenterWebView.sendCloseMsg();
                    }
                    AppUtils.openUrl(mContext, url);
                } catch (JSONException je) {
                    Log.e("YD", "exception", je);
                }

            }
        });

        // The qq field is appended to a chat intent URI and started from the current activity.
        // When no app handles the URI, the user gets a toast instead of a crash.
        jsBridge.register(new SimpleServerHandler("openQQ") {

            @Override
            public void handle(String parameter, ServerCallback serverCallback) {
                try {
                    JSONObject jsonData = new JSONObject(parameter);
                    String qq = jsonData.getString("qq");

                    String url = "mqqwpa://im/chat?chat_type=crm&uin=" + qq;
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    mCurActivity.startActivity(intent);

                } catch (JSONException je) {
                    Log.e("YD", "exception", je);
                } catch (ActivityNotFoundException e) {
                    ToastUtils.showLong(mContext, "检查到您手机没有安装QQ，请安装后使用该功能");
                }

            }
        });

        // The parameter is ignored; this handler only launches the fixed scheme.
        jsBridge.register(new SimpleServerHandler("openWechat") {

            @Override
            public void handle(String parameter, ServerCallback serverCallback) {
                try {
                    String url = "weixin://";
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    mCurActivity.startActivity(intent);

                } catch (ActivityNotFoundException e) {
                    ToastUtils.showLong(mContext, "检查到您手机没有安装微信，请安装后使用该功能");
                }

            }
        });
    }

    /**
     * This does nothing while a window is showing or when the URL is empty, so callers must call
     * removePoppedView before showing again.
     */
    public void show(String url) {
        if (isShowing || TextUtils.isEmpty(url)) {
            return;
        }

        // 获取请求的页面地址
        sCurrentUrl = url;

        // The manager is fetched again on each show, because removePoppedView sets it to null.
        mWindowManager = (WindowManager) mCurActivity.getSystemService(Context.WINDOW_SERVICE);
        if (NetUtils.isConnected(mContext) && !isRequestError) {
            initWebView(url);
        } else {
            // 无网络或请求出错：显示错误视图，刷新时重新请求
            initErrorView();
            // The flag is cleared so that a later refresh tries the network instead of showing
            // this error view again.
            isRequestError = false;
        }
        isShowing = true;
    }

    @Override
    public void onClick(View v) {

    }

    // 关闭个人中心
    public void sendCloseMsg() {
        // This only posts CLOSE_WEB_VIEW. The window is removed when the owner Handler handles
        // that message, not here.
        android.os.Message msg = new android.os.Message();
        msg.what = AppConfig.CLOSE_WEB_VIEW;
        mainHandler.sendMessage(msg);
    }

    //关闭悬浮球
    public void sendCloseFloatBall() {
        android.os.Message msg = new android.os.Message();
        msg.what = AppConfig.CLOSE_FLOAT_BALL;
        mainHandler.sendMessage(msg);
    }

    public void sendAuthenticationInfoMsg(String authenticationInfo) {
        android.os.Message msg = new android.os.Message();
        Bundle b = new Bundle();
        // The key birthday holds the whole authenticationInfo JSON string, not only the date.
        b.putString("birthday", authenticationInfo);
        msg.setData(b);
        msg.what = AppConfig.USERCENTER_NOTIFY;

        mainHandler.sendMessage(msg);
    }

    /**
     * This does nothing unless showing. The WebView is detached but not destroyed; the next
     * initWebView destroys it.
     */
    public void removePoppedView() {
        if (!isShowing) {
            return;
        }

        mContentView.setOnClickListener(null);
        mContentLayout.setOnTouchListener(null);
        // unregisterReceiver throws when the receiver is not registered, so any failure is logged
        // and teardown continues.
        try {

            // 解除注册广播接收者
            if (isRegister) {
                mContext.unregisterReceiver(mHomeListenerReceiver);
                isRegister = false;
            }
        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }

        if (mWindowManager != null && mContentLayout != null) {
            // The children are cleared and the layout hidden before the window is removed. The
            // params and the manager are set to null, so the next show rebuilds both.
            mContentLayout.removeAllViews();
            mContentLayout.setVisibility(View.GONE);
            windowLayoutParams.token = null;
            windowLayoutParams = null;
            mWindowManager.removeView(mContentLayout);
            mWindowManager = null;
        }

        // 设置已消失标识
        isShowing = false;
    }

    /**
     * touch listener, closes the user center on touch
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 关闭个人中心
        mUserCenterWebView.sendCloseMsg();

        // Returning false leaves the event unconsumed. The close message is sent for any action
        // type, including the ACTION_OUTSIDE events that FLAG_WATCH_OUTSIDE_TOUCH delivers for
        // taps beyond the panel.
        return false;
    }

    /**
     * 按键响应监听，由系统自动调用
     */
    private IntentFilter mHomeFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    /**
     * The filter only matches ACTION_CLOSE_SYSTEM_DIALOGS. The receiver removes the window
     * directly instead of messaging the owner.
     */
    private BroadcastReceiver mHomeListenerReceiver = new BroadcastReceiver() {

        final String SYSTEM_DIALOG_REASON_KEY = "reason";
        final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {
                // Only the homekey reason removes the window. Any other reason, or none, leaves it
                // open.
                if (reason != null && reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    // 移除浮层
                    removePoppedView();
                }
            }
        }

    };

}
