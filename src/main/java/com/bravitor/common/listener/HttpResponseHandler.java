/*
 * Abstract Android Handler that turns HTTP progress messages into onStart, onSuccess and onFailure
 * calls on its looper's thread; senders set what to a CODE_ constant and put the body under
 * "response" or the code under "errorCode" in the message's data Bundle.
 */
package com.bravitor.common.listener;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/** 用于http处理的类　*/
public abstract class HttpResponseHandler extends Handler {

    /**
     * 开始后调用
     */
    public abstract void onStart();

    /**
     * 响应成功时回调
     * @param response 服务器响应
     */
    public abstract void onSuccess(String response);

    /**
     * 响应失败时回调
     * @param errorCode 错误码
     */
    public abstract void onFailure(int errorCode);

    /**
     * 开始后调用
     */
    public static final int CODE_START = 1;

    /**
     * 响应成功时回调
     */
    public static final int CODE_SUCCESS = 2;

    /**
     * 响应失败时回调
     */
    public static final int CODE_FAILURE = 3;

    public HttpResponseHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void dispatchMessage(Message msg) {

        // Runs the message's Runnable or handleMessage first, before the matching callback below.
        super.dispatchMessage(msg);

        Bundle bundle = msg.getData();

        // Any other what value reaches no callback.
        switch (msg.what) {
            case CODE_START:
                onStart();
                break;

            case CODE_SUCCESS:
                // A missing key gives null here, and 0 for errorCode below.
                String response = bundle.getString("response");
                onSuccess(response);
                break;

            case CODE_FAILURE:
                int errorCode = bundle.getInt("errorCode");
                onFailure(errorCode);
                break;

        }
    }
}
