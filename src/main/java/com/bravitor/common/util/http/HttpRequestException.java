package com.bravitor.common.util.http;

/**
 * 响应码非200时抛出，携带响应码与状态文本。
 */
public class HttpRequestException extends Exception {

    private final int code;

    public HttpRequestException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * The HTTP response code, such as 404.
     */
    public int getCode() {
        return code;
    }
}
