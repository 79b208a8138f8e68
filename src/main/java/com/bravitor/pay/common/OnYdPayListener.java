package com.bravitor.pay.common;

/**
 * 支付结果回调
 */
public interface OnYdPayListener {

    /**
     * @param statusCode payment status code
     * @param message    result text
     */
    void onPayResult(int statusCode, String message);
}
