/*
 * Carries one parsed server response together with the request it answers: status code, message
 * and typed content, plus request type, caller action name and the echoed request JSON. It is a
 * plain mutable holder filled through setters. isSuccess compares code alone, so neither message
 * nor data affects it.
 */
package com.bravitor.common.net;

import org.json.JSONObject;

/**
 * 服务器响应的解析结果，连同请求类型、调用方与请求数据一起交给主线程处理。
 *
 * @param <T> type of the response content
 */
public class JsonResult<T> {

    /** Status code the server uses for success. */
    public static final int SUCCESS_CODE = 200;

    /** Server statusCode; 0 until set, which counts as a failure. */
    private int code;
    private String message;
    /**
     * Stays null until setData is called, whatever the code, so a successful result can still
     * carry no data.
     */
    private T data;
    /** Request type, one of the MessageType constants. */
    private int type;
    /** Name of the action that sent the request, such as "login". */
    private String caller;
    /** The request JSON echoed back, or null. */
    private JSONObject requestData;

    /**
     * True when the status code is 200.
     */
    public boolean isSuccess() {
        return code == SUCCESS_CODE;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(String caller) {
        this.caller = caller;
    }

    public JSONObject getRequestData() {
        return requestData;
    }

    public void setRequestData(JSONObject requestData) {
        this.requestData = requestData;
    }
}
