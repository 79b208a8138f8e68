/*
 * Sends HTTP requests through HttpURLConnection on a background executor and reports the outcome
 * to an optional HttpResponseListener. The public get and post overloads fill in nulls and
 * defaults, then all pass to requestHandle. On a pool thread, requestHandle appends query
 * parameters and picks a default Content-Type, then calls handleRequest. handleRequest reads
 * timeouts and a logging flag from SharedPreferences on each call, writes any body, and reads the
 * response. It throws HttpRequestException for any status other than 200. requestHandle maps that
 * exception to onFail with the HTTP code, and any other exception to onFail with 500.
 */
package com.bravitor.common.util.http;

import android.util.Log;

import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.SharedPreferencesUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 基于HttpUrlConnection实现的http工具类<br/>
 * 请求在线程池中异步执行，避免在主线程请求。<br/>
 * 请求异常统一回调{@link HttpResponseListener#onFail(int, String)}，所以无需再try-catch。
 * <ul>
 *     <li>响应码非200:HttpRequestException中的code</li>
 *     <li>其他异常:500</li>
 * </ul>
 * 在回调中处理异常。<br/>
 * 可通过SharedPreferences配置参数：HTTP_CONNECT_TIME(默认2000毫秒)、HTTP_READ_TIME(默认10000毫秒)、HTTP_PRINT_LOG(默认false)<br/>
 * <b>注意：</b>响应内容按行读取，换行符不会保留
 */
public class HttpUrlConnectionUtil {

    /**
     * Connect timeout in milliseconds, used whenever HTTP_CONNECT_TIME does not yield a positive
     * value.
     */
    private static final int CONNECT_TIME_OUT = 2000;
    /**
     * Read timeout in milliseconds, used whenever HTTP_READ_TIME does not yield a positive value.
     */
    private static final int READ_TIME_OUT = 10000;

    /**
     * 基于GET请求，执行异步请求，以param为请求参数
     */
    public static void get(String url, HttpResponseListener listener) {
        get(url, null, null, listener);
    }

    /**
     * 基于GET请求，执行异步请求，以param为请求参数
     */
    public static void get(String url, Map<String, Object> params, HttpResponseListener listener) {
        get(url, params, null, listener);
    }

    /**
     * 基于GET请求，执行异步请求，以param为请求参数
     */
    public static void get(String url, Map<String, Object> params, Map<String, Object> headers, HttpResponseListener listener) {
        // Params go on the query string and no body is written, yet urlEncode=true still adds a
        // form-urlencoded Content-Type header unless one is given.
        requestHandle("GET", url, params, null, headers, true, listener);
    }

    /**
     * 基于POST请求，form表单提交方式(content-type: application/x-www-form-urlencoded)，执行异步请求，以{param}为请求参数
     */
    public static void postWithUrlEncodeInParam(String url, Map<String, Object> params, HttpResponseListener listener) {
        postWithUrlEncodeInParam(url, params, null, listener);
    }

    /**
     * 基于POST请求，form表单提交方式(content-type: application/x-www-form-urlencoded)，执行异步请求，以param为请求参数
     */
    public static void postWithUrlEncodeInParam(String url, Map<String, Object> params, Map<String, Object> headers, HttpResponseListener listener) {
        // Params travel in the query string and the body stays null, so only the Content-Type
        // header marks the request as a form.
        requestHandle("POST", url, params, null, headers, true, listener);
    }

    /**
     * 基于POST请求，form表单提交方式(content-type: application/x-www-form-urlencoded)，执行异步请求，以body为请求参数
     */
    public static void postWithUrlEncodeInBody(String url, Map<String, Object> body, HttpResponseListener listener) {
        postWithUrlEncodeInBody(url, body, null, listener);
    }

    /**
     * 基于POST请求，form表单提交方式(content-type: application/x-www-form-urlencoded)，执行异步请求，以body为请求参数
     */
    public static void postWithUrlEncodeInBody(String url, Map<String, Object> body, Map<String, Object> headers, HttpResponseListener listener) {
        // The body map is turned into a string by ObjectUtil.formatParam(false, ...), and nothing
        // is appended to the URL.
        requestHandle("POST", url, null, ObjectUtil.formatParam(false, body), headers, true, listener);
    }

    /**
     * 基于POST请求，基于json提交方式(contentType: application/json)，执行异步请求，以json为请求参数
     */
    public static void postWithJsonInBody(String url, String json, HttpResponseListener listener) {
        postWithJsonInBody(url, null, json, null, listener);
    }

    /**
     * 基于POST请求，基于json提交方式(contentType: application/json)，执行异步请求，以json为请求参数
     */
    public static void postWithJsonInBody(String url, Map<String, Object> params, String json, HttpResponseListener listener) {
        postWithJsonInBody(url, params, json, null, listener);
    }

    /**
     * 基于POST请求，基于json提交方式(contentType: application/json)，执行异步请求，以json为请求参数
     */
    public static void postWithJsonInBody(String url, Map<String, Object> params, String json, Map<String, Object> headers, HttpResponseListener listener) {
        // urlEncode=false makes application/json the default Content-Type, while params, if given,
        // are still appended to the URL.
        requestHandle("POST", url, params, json, headers, false, listener);
    }

    /**
     * 请求处理，成功与异常回调listener
     *
     * @param method    请求方式
     * @param url       请求地址
     * @param params    请求参数
     * @param data      请求数据(数据包)
     * @param headers   请求头
     * @param urlEncode 是否为url编码格式
     * @param listener  监听器
     */
    private static void requestHandle(String method, String url, Map<String, Object> params, String data, Map<String, Object> headers, boolean urlEncode, HttpResponseListener listener) {
        // The whole request, onStart included, runs on the pool thread, so this method returns at
        // once and every callback arrives on that thread.
        ThreadLoopUtils.poolExecutor().execute(() -> {
            // With a null listener the request is still sent, but its result and any error are
            // only logged.
            boolean needListener = ObjectUtil.isNotNull(listener);
            try {
                if (needListener) {
                    // onStart sits inside the try, so an exception from it, or later from
                    // onSuccess, is caught below and reported through onFail with 500.
                    listener.onStart();
                }
                String useUrl = appendParamsToUrl(url, params);
                String content = ObjectUtil.toStr(data);
                String response = handleRequest(method, useUrl, content, handleContentType(headers, urlEncode));
                if (needListener) {
                    listener.onSuccess(response);
                }
            } catch (HttpRequestException httpRequestException) {
                if (needListener) {
                    // The code is the HTTP status and the message is the reason phrase from
                    // getResponseMessage, not the response body.
                    listener.onFail(httpRequestException.getCode(), httpRequestException.getMessage());
                }
            } catch (Exception e) {
                if (needListener) {
                    // Any other failure, such as a timeout or a bad URL, gets the fixed code 500
                    // plus the exception message, which may be null.
                    listener.onFail(500, e.getMessage());
                }
            }
        });
    }

    /**
     * 拼接参数到url。如果url为空或者参数为空，则返回原始url
     */
    private static String appendParamsToUrl(String url, Map<String, Object> params) {
        // Returning url unchanged when there are no params avoids a trailing '?' or '&'.
        if (ObjectUtil.isBlank(url) || ObjectUtil.isEmpty(params)) {
            return url;
        }
        // Example: "host/a?k=1" becomes "host/a?k=1&" plus the formatted params, and "host/a"
        // becomes "host/a?" plus them.
        return url + (url.contains("?") ? "&" : "?") + ObjectUtil.formatParam(params);
    }

    /**
     * 处理请求头的ContentType参数(未指定时才设置)
     *
     * @param headers    请求头
     * @param isUrlParam 是否为url编码格式
     */
    private static Map<String, Object> handleContentType(Map<String, Object> headers, boolean isUrlParam) {
        // Copying into a new LinkedHashMap leaves the caller's map untouched and keeps the
        // caller's header order when the headers are applied.
        Map<String, Object> headerMap = new LinkedHashMap<>();
        if (ObjectUtil.isNotEmpty(headers)) {
            headerMap.putAll(headers);
        }
        // putIfAbsent lets a caller-supplied value win, but the key match is exact, so a caller
        // key spelled "content-type" does not stop this default being added.
        headerMap.putIfAbsent("Content-Type",
                isUrlParam ? "application/x-www-form-urlencoded" : "application/json");
        return headerMap;
    }

    /**
     * 未指定协议头的处理，默认http协议
     */
    private static String handleEmptyScheme(String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return "http://" + url;
        }
        return url;
    }

    /**
     * 基础请求处理
     *
     * @param method  请求方式
     * @param url     请求地址(拼接好所有的param参数)
     * @param data    请求数据
     * @param headers 头信息
     * @return 响应的字符串
     * @throws Exception 请求失败或响应码非200时抛出
     */
    private static String handleRequest(String method, String url, String data, Map<String, Object> headers) throws Exception {
        // Settings are read on every call, so a changed preference applies to the next request
        // without a restart.
        boolean printLog = SharedPreferencesUtil.getBooleanValue("HTTP_PRINT_LOG", false);
        int httpConnectTime = SharedPreferencesUtil.getIntValue("HTTP_CONNECT_TIME");
        // Zero or negative values fall back to the built-in default.
        if (httpConnectTime <= 0) {
            httpConnectTime = CONNECT_TIME_OUT;
        }
        int httpReadTime = SharedPreferencesUtil.getIntValue("HTTP_READ_TIME");
        if (httpReadTime <= 0) {
            httpReadTime = READ_TIME_OUT;
        }
        long start = System.currentTimeMillis();
        // These are declared outside the try so the catch block can log however much state was
        // reached; they stay null until assigned.
        HttpURLConnection con = null;
        Map<String, List<String>> reqHeaders = null;
        Map<String, List<String>> resHeaders = null;
        Integer responseCode = null;
        String result = "";
        try {
            con = (HttpURLConnection) new URL(handleEmptyScheme(url)).openConnection();
            con.setRequestMethod(method);
            con.setConnectTimeout(httpConnectTime);
            con.setReadTimeout(httpReadTime);
            if (ObjectUtil.isNotEmpty(headers)) {
                for (Map.Entry<String, ?> entry : headers.entrySet()) {
                    con.setRequestProperty(entry.getKey(), ObjectUtil.toStr(entry.getValue()));
                }
            }
            // Request headers are captured before any body is written, because HttpURLConnection
            // refuses getRequestProperties once connected and getOutputStream connects.
            reqHeaders = con.getRequestProperties();
            if (ObjectUtil.isNotBlank(data)) {
                // setDoOutput must be set before getOutputStream, and it is set only when there is
                // non-blank data to send.
                con.setDoOutput(true);
                // OutputStreamWriter without a charset encodes with the platform default charset.
                try (OutputStreamWriter output = new OutputStreamWriter(con.getOutputStream())) {
                    output.write(data);
                    output.flush();
                }
            }
            // If getOutputStream already connected, this call does nothing.
            con.connect();
            // getResponseCode blocks until the status line arrives, bounded by the read timeout.
            responseCode = con.getResponseCode();
            // Only exactly 200 counts as success, so 201 or 204 are read and then thrown as
            // failures.
            boolean fail = responseCode != HttpURLConnection.HTTP_OK;
            // 失败时优先读取错误流，错误流不存在时才读取输入流（4xx/5xx 无错误流时为空响应）
            InputStream errorStream = fail ? con.getErrorStream() : null;
            // With no error stream on a 4xx or 5xx status (an empty body), getInputStream would throw
            // an IOException, so an empty body is read instead and the listener gets the HTTP code.
            try (InputStream input = errorStream != null ? errorStream : responseCode >= 400 ? new ByteArrayInputStream(new byte[0]) : con.getInputStream();
                 InputStreamReader in = new InputStreamReader(input);
                 BufferedReader reader = new BufferedReader(in)) {
                StringBuilder sbd = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sbd.append(line);
                }
                result = sbd.toString();
            }
            // HttpURLConnection stores the status line under the null key, which the next step
            // uses.
            resHeaders = con.getHeaderFields();
            // 去除响应内容首尾携带的状态行信息
            String statusLine = ObjectUtil.first(resHeaders.get(null));
            // Example: with status line "HTTP/1.1 200 OK" and body "{...}HTTP/1.1 200 OK", the
            // suffix is removed; the end is checked first, so at most one side is trimmed.
            if (ObjectUtil.isNotBlank(result) && ObjectUtil.isNotBlank(statusLine)) {
                if (result.endsWith(statusLine)) {
                    result = result.substring(0, result.length() - statusLine.length());
                } else if (result.startsWith(statusLine)) {
                    result = result.substring(statusLine.length());
                }
            }
            if (fail) {
                // The exception is thrown only after the body is read, so result holds the error
                // body for the log in the catch block.
                throw new HttpRequestException(responseCode, con.getResponseMessage());
            }
            if (printLog) {
                // Successful exchanges are logged only when HTTP_PRINT_LOG is true.
                Log.i("HTTP_YD", collectContext(start, method, url, data, reqHeaders, responseCode, resHeaders, result));
            }
            return result;
        } catch (Exception e) {
            // 请求错误统一处理：记录日志后重新抛出
            if (printLog) {
                // The same exception is rethrown, so requestHandle can tell an
                // HttpRequestException apart from other errors; reqHeaders, responseCode or
                // resHeaders may still be null here.
                Log.e("HTTP_YD", collectContext(start, method, url, data, reqHeaders, responseCode, resHeaders, result), e);
            } else {
                // Without the flag, a short line gives the method, the URL and any body read
                // before the failure.
                Log.e("HTTP_YD", String.format("request(%s %s) error:(%s)", method, url, result), e);
            }
            throw e;
        } finally {
            if (con != null) {
                // disconnect runs on success and on failure alike, releasing the connection.
                con.disconnect();
            }
        }
    }

    /**
     * 收集头信息，格式：&#60;Cache-Control : no-cache><br/>
     *
     * @param headers 头信息map对象
     * @return 所有头信息拼成字符串
     */
    private static String headerInfo(Map<String, List<String>> headers) {
        List<String> list = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            // Multiple values for one header are joined with commas; a null key such as the
            // status-line entry prints as "<null : HTTP/1.1 200 OK>".
            String value = String.join(",", entry.getValue());
            list.add("<" + key + " : " + value + ">");
        }
        // Entries are joined with no separator, giving for example "<A : 1><B : 2>".
        return String.join("", list);
    }

    /**
     * 收集请求信息
     */
    private static String collectContext(long start, String method, String url, String params,
                                         Map<String, List<String>> reqHeaders, Integer resCode, Map<String, List<String>> resHeaders, String result) {
        StringBuilder sbd = new StringBuilder();
        // The end time is taken while the log is built, so the range spans the request plus
        // reading and logging.
        long now = System.currentTimeMillis();
        sbd.append("HttpUrlConnection => [").append(formatDateTimeMs(new Date(start))).append(" -> ")
                .append(formatDateTimeMs(new Date(now))).append("] (").append(method).append(" ")
                .append(url).append(")");
        sbd.append(" req[");
        boolean hasReqHeader = ObjectUtil.isNotEmpty(reqHeaders);
        if (hasReqHeader) {
            sbd.append("header(").append(headerInfo(reqHeaders)).append(")");
        }
        // Here params is the request body string, not the query map.
        boolean hasParam = ObjectUtil.isNotBlank(params);
        if (hasParam) {
            if (hasReqHeader) {
                sbd.append(" ");
            }
            sbd.append("body(").append(params).append(")");
        }
        sbd.append("], res[");
        if (ObjectUtil.isNotNull(resCode)) {
            sbd.append(resCode);
        }
        if (ObjectUtil.isNotEmpty(resHeaders)) {
            // A space is added only when something already follows "res[", so a missing code gives
            // "res[header(...)" with no leading space.
            if (!sbd.toString().endsWith("[")) {
                sbd.append(" ");
            }
            sbd.append("header(").append(headerInfo(resHeaders)).append(")");
        }
        if (ObjectUtil.isNotBlank(result)) {
            if (!sbd.toString().endsWith("[")) {
                sbd.append(" ");
            }
            sbd.append("return(").append(result).append(")");
        }
        sbd.append("]");
        return sbd.toString();
    }

    /**
     * 时间格式化，包含毫秒
     */
    private static String formatDateTimeMs(Date date) {
        // A new SimpleDateFormat is made on each call because the class is not thread-safe and
        // pool threads may log at the same time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.CHINA).format(date);
    }

}
