/*
 * Routes calls from page JavaScript to Java handlers by name. The constructor exposes the bridge
 * on the WebView, and register fills a name-to-handler map. call looks the name up and hands the
 * handler a fresh ServerCallback bound to the same WebView, and monitor raises the readiness
 * event. call runs on the WebView's JavaScript bridge thread while register may run on another
 * thread, so the map they share is a ConcurrentHashMap.
 */
package com.bravitor.common.jsbridge;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lets the page in a WebView call named Java handlers.
 * <p>
 * The bridge is exposed to the page as {@code window.YdJsBridge}; the page calls
 * {@code YdJsBridge.call(name, parameter)}. The handler registered under that name gets the
 * parameter and a {@link ServerCallback}, which calls a JavaScript function of the page with
 * the result. After each page load {@link #monitor(String)} fires a {@code JsBridgeReady} event
 * on the page's document.
 */
public class JsBridge {

    /** Name of the bridge object in the page. */
    private static final String INTERFACE_NAME = "YdJsBridge";

    private final WebView webView;

    private final Map<String, SimpleServerHandler> handlers = new ConcurrentHashMap<>();

    public JsBridge(WebView webView) {
        this.webView = webView;
        // An interface added here appears in JavaScript only from the next page load, so a page
        // already showing does not see window.YdJsBridge until it reloads.
        webView.addJavascriptInterface(this, INTERFACE_NAME);
    }

    /**
     * Registers a handler under its name, replacing any handler of the same name.
     */
    public void register(SimpleServerHandler handler) {
        handlers.put(handler.getName(), handler);
    }

    /**
     * Called by the page: dispatches to the handler registered under name.
     */
    @JavascriptInterface
    public void call(String name, String parameter) {
        // The null check comes first because ConcurrentHashMap.get throws NullPointerException on
        // a null key; a null or unknown name is logged and the call is dropped with no reply to
        // the page.
        SimpleServerHandler handler = name == null ? null : handlers.get(name);
        if (handler == null) {
            Log.w("YD", String.format("js bridge: no handler(%s)", name));
            return;
        }
        // Each call gets its own callback object, but every one of them posts to this WebView.
        handler.handle(parameter, new ServerCallback(webView));
    }

    /**
     * Called when a page has finished loading: tells the page the bridge is ready.
     *
     * @param url the loaded page
     */
    public void monitor(String url) {
        Log.d("YD", String.format("js bridge ready(%s)", url));
        // evaluateJavascript has to run on the UI thread, so monitor must be called there, for
        // example from WebViewClient.onPageFinished.
        webView.evaluateJavascript(
                "document.dispatchEvent(new Event('JsBridgeReady'));", null);
    }
}
