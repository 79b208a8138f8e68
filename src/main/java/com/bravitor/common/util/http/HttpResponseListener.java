package com.bravitor.common.util.http;

/**
 * http请求响应监听器
 */
public interface HttpResponseListener {

    /**
     * http开始发起请求
     */
    default void onStart() {}

    /**
     * 请求成功回调，code=200
     */
    void onSuccess(String result);

    /**
     * 请求失败回调
     */
    void onFail(int code, String msg);

}
