package com.bravitor.pay.common;

import java.util.Map;

/**
 * 支付宝 SDK 返回结果的解析：从结果 map 中取出 resultStatus 与 result。
 * resultStatus 为 "9000" 表示支付成功，"6001" 表示用户取消。
 */
public class PayResult {

    private String resultStatus;
    private String result;

    /**
     * Reads the "resultStatus" and "result" entries; a null map leaves both null.
     */
    public PayResult(Map<String, String> rawResult) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
