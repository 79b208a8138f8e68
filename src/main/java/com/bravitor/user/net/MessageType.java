/*
 * Integer tags set as a JsonResult's type, so whoever handles a server callback can tell which
 * request produced it. LoginServiceProxy's getCode also uses RETRIEVE_GETCODE directly as the
 * Handler message what.
 */
package com.bravitor.user.net;

/**
 * 网络请求消息类型
 *
 */
public final class MessageType {

    /** 注册 */
    public static final int REGIST = 1;

    /** 重置密码 */
    public static final int RETRIEVE = 2;

    /** 获取验证码 */
    public static final int GETCODE = 3;

    /** 快速模式注册 */
    public static final int QUICK_REGIST = 4;

    /** 重置密码获取验证码 */
    public static final int RETRIEVE_GETCODE = 5;

    /** 绑定游戏用户id */
    public static final int BIND_GAME_USERID = 6;

    /** 设备激活 */
    public static final int DEVICE_ACTIVE = 7;

    /** 请求advInfo数据 */
    public static final int REQUEST_ADV_INFO = 8;
    /** 实名认证v3 */
    public static final int REALNAME = 9;
    /** 实名认证获取验证码v3 */
    public static final int VERIFICATION = 10;
    /** 手机注册v3 */
    public static final int TELREGIST = 11;
    /** 分享 */
    public static final int SHARE = 12;
    /** 公告 */
    public static final int ANNOUNCEMENT = 13;
    /** 一键登录-token获取 */
    public static final int ONEKEYTOKEN = 14;
    /** 一键登录-登录 */
    public static final int ONEKEYLOGIN = 15;
    /** 优惠券领取 */
    public static final int COUPON = 16;
    /**
     * Zero. In LoginServiceProxy it also tags one-key and channel logins, not only the password
     * login.
     */
    public static final int LOGIN = 0;
}
