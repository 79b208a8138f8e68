/*
 * Builds the script callbackMethod(argument) from a handler's result and runs it in the WebView
 * that received the call; the constructor is package-private, so only code in this package, such
 * as JsBridge, creates one.
 */
package com.bravitor.common.jsbridge;

import android.webkit.WebView;

/**
 * Returns a result to the page that made a bridge call, by evaluating a JavaScript function
 * of that page with the marshalled result as its argument.
 */
public class ServerCallback {

    private final WebView webView;

    ServerCallback(WebView webView) {
        this.webView = webView;
    }

    /**
     * Calls {@code callbackMethod(param)} in the page. Safe to call from any thread.
     *
     * @param callbackMethod name of the page's JavaScript function
     * @param param          the argument; null passes no argument
     */
    public void invoke(String callbackMethod, Marshallable param) {
        // The script is built on the caller's thread; with method onDone and a MarshallableString
        // of hi it reads onDone("hi").
        final String script = callbackMethod + "(" + (param == null ? "" : param.marshall()) + ")";
        // post moves the evaluation onto the WebView's UI thread, since handlers run on the bridge
        // thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }
}
