/*
 * Central table of endpoint addresses and message codes for the account module. Each URL constant
 * concatenates a path onto one of two hosts while the class initializes: the user host for most
 * calls, and the pay host for device activation and BASE_URL. It also holds the handler message
 * codes used between the login UI and the heartbeat logic.
 */
package com.bravitor.user.activity;

public class AppConfig {


    /**
     * Ends with a slash, so each path appended below must not begin with one.
     */
    public static final String APP_HOST = "https://user.sdkhost.example/";
    public static final String DEVICE_ACTIVE_URL = "https://pay.sdkhost.example/pay/initalVerify.do";

    public static final String REGIST_BASE_URL = APP_HOST + "usr/regist.do";
    public static final String REGIST_ONE_BASE_URL = APP_HOST + "usr/registOne.do";
    public static final String LOGIN_BASE_URL = APP_HOST + "usr/login.do";
    public static final String RESET_PASSWD_BASE_URL = APP_HOST + "usr/resetPasswd.do";
    /**
     * Template for String.format. The placeholders, in order, are user name, app id, an int
     * autoLogin flag (%d) and open key. The home URL below takes the same four arguments.
     */
    public static final String USER_CENTER_BIND_PHONE_URL_FOR_SIMPLIFIED = APP_HOST + "center/v41/index.html?userName=%s&appID=%s&platform=android&autoLogin=%d&openKey=%s&page=Bindtel";
    public static final String USER_CENTER_HOME_URL_FOR_SIMPLIFIED = APP_HOST + "center/v41_coupon/index.html?userName=%s&appID=%s&platform=android&autoLogin=%d&openKey=%s";
    public static final String SEND_VERIFY_BASE_URL = APP_HOST + "common/sendVerifyCode.do";
    public static final String BIND_GAME_USERID_URL = APP_HOST + "usr/bindGame.do";
    public static final String VERIFI_LOGIN_URL = APP_HOST + "api/v3/user/register/phone";
    public static final String ONEKEY_LOGIN_URL = APP_HOST + "api/v3/usr/phone/login";
    public static final String CHANNEL_LOGIN_URL = APP_HOST + "api/v3/union/notice/login";
    public static final String ONEKEY_TOKEN_URL = APP_HOST + "api/v3/app/usr/phone/secret";
    public static final String GET_VERIFI_URL = APP_HOST + "api/v3/user/verify/code";
    public static final String ACTION_HEARTREPORT = APP_HOST + "api/v3/device/heartbeat/monitor";
    public static final String ACTION_DOWNLOAD = APP_HOST + "api/v3/app/version";
    public static final String ACTION_LOGOUT = APP_HOST + "api/v3/device/log/logout";
    public static final String ACTION_LIMIT_REGISTER = APP_HOST + "api/v3/user/app/limit/register";
    public static final String ACTION_INITVERIFY = APP_HOST + "usr/deviceActive.do";
    public static final String ACTION_GET_CHANNEL = APP_HOST + "api/v3/device/media/channel";
    public static final String TO_SHARE_URL = APP_HOST + "api/v3/app/info/invitation";
    public static final String RECEIVE_COUPON_URL = APP_HOST + "api/v3/user/coupon/receive";
    public static final String SUBMIT_INFO_URL= APP_HOST + "api/v3/user/identity/submit";
    public static final String GET_ANNOUNCEMENT_URL= APP_HOST + "api/v3/app/notice";
    public static final String CREATE_ROLE= APP_HOST + "api/v3/device/log/role";

    /**
     * Not final, unlike the endpoints, so other code can replace these page addresses at runtime.
     */
    public static String userAgreementUrl=AppConfig.APP_HOST+"help/user-agreement.html";
    public static String userYinsiUrl=AppConfig.APP_HOST+"help/private-policy.html";

    public static final String BASE_URL = "https://pay.sdkhost.example/";

    //启动浏览器
    public static final int OPEN_WEB_VIEW = 1;
    //关闭浏览器
    public static final int CLOSE_WEB_VIEW = 0;

    /**
     * The codes are not consecutive, so each has to be compared by exact value.
     */
    public static final int JS_CALLBACK_CODE = 4;
    public static final int HTTP_SERVER_CALLBACK_CODE = 6;
    public static final int DESTROY_USER_CENTER_FLOAT_VIEW = 7;
    public static final int GO_BINDING_PHONE_FRAGMENT = 8;

    public static final int USERCENTER_NOTIFY = 11;
    public static final int CLOSE_FLOAT_BALL = 12;
    public static final int RESTART_LOGINFRAGMENT = 13;


    public static final String YINSI_CHECK=AppConfig.APP_HOST+"api/v3/init/data";

}
