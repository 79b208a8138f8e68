/*
 * Holds the integer status codes the client compares against a server's statusCode, a small table
 * of display text, and a helper that picks a client-side error code from the network state.
 */
package com.bravitor.user.net;

import android.content.Context;

import com.bravitor.common.util.NetUtils;

import java.util.HashMap;
import java.util.Map;

public class ErrorCode {

    /** 返回成功 **/
    public static final int SUCCESS_CODE = 200;

    /**
     * HTTP请求没网
     */
    public static final int HTTP_ERROR_CODE = 1401;

    /** 签名错误 **/
    public static final int ERROR_SIGN_CODE = 301;

    /**
     * 登录参数缺少
     */
    public static final int ERROR_PARAM_LESS_CODE = 401;
    public static final int ERROR_PARAM_CODE = 402;
    /**
     * 用户名或密码错误
     */
    public static final int ERROR_USER_OR_PASS_CODE = 403;
    /**
     * 用户不存在
     */
    public static final int ERROR_USER_NO_EXIST_CODE = 404;
    /** 帐号已经存在 **/
    public static final int ERROR_USER_IS_EXIST_CODE = 405;
    /**
     * 手机号已经被绑定
     */
    public static final int ERROR_PHONE_BINDED_CODE = 406;
    /**
     * 验证码错误
     */
    public static final int ERROR_VERFCODE_CODE = 407;
    /**
     * 账号未绑定,没有返回默认登录名
     */
    public static final int ERROR_ACCOUNT_UNBIND_CODE = 408;
    /** SERVICE异常 **/
    public static final int ERROR_SERVICE_CODE = 501;
    /**
     * 调用接口出错
     */
    public static final int ERROR_INTERFACE_CODE = 502;
    /**
     * 未知错误
     */
    public static final int ERROR_UNKNOWN_CODE = 503;

    /** 数据库出错 **/
    public static final int ERROR_DATABASE_CODE = 600;
    /** 客户处理出错 **/
    public static final int ERROR_USER_CUST_CODE = 700;

    /**
     * Only HTTP_ERROR_CODE and ERROR_USER_CUST_CODE have text here, so looking up any server code
     * such as 403 returns null. The anonymous subclass fills the map once, when the class loads.
     */
    public static final Map<Integer, String> ErrorDescMap = new HashMap<Integer, String>() {
        {
            put(HTTP_ERROR_CODE, "网络请求错误");
            put(ERROR_USER_CUST_CODE, "未知错误");
        }
    };

    /**
     * Returns 1401 when NetUtils reports no connection and 700 otherwise. Both values have an
     * entry in ErrorDescMap.
     */
    public static int getErrorCode(Context ctx) {
        if (!NetUtils.isConnected(ctx)) {
            return HTTP_ERROR_CODE;
        }

        return ERROR_USER_CUST_CODE;
    }

}
