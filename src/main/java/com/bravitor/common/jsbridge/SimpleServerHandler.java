/*
 * Base class for named bridge handlers: a subclass fixes its name in the constructor and
 * implements handle. JsBridge keys its handler map by getName, so a second handler with the same
 * name replaces the first.
 */
package com.bravitor.common.jsbridge;

/**
 * A Java function the page can call through JsBridge, registered under a name.
 */
public abstract class SimpleServerHandler {

    private final String name;

    public SimpleServerHandler(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Handles one call from the page. Runs on the WebView's JavaScript bridge thread, not the
     * UI thread.
     *
     * @param parameter      the parameter string the page passed (usually JSON)
     * @param serverCallback sends a result back to the page
     */
    public abstract void handle(String parameter, ServerCallback serverCallback);
}
