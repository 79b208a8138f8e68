package com.bravitor.common.util;

import android.app.Application;
import android.content.Context;

/**
 * 持有应用上下文，由 YdSdk 在 attachBaseContext 时设置。
 */
public class YdApplicationUtil {

    private static Application application;

    private YdApplicationUtil() {
    }

    public static void setContext(Application app) {
        application = app;
    }

    /**
     * The application set by {@link #setContext(Application)}, or null before that.
     */
    public static Application getApplication() {
        return application;
    }

    /**
     * The application as a Context, or null before {@link #setContext(Application)}.
     */
    public static Context getContext() {
        return application;
    }

    /**
     * Package name of the host application, or null before {@link #setContext(Application)}.
     */
    public static String getPackageName() {
        return application == null ? null : application.getPackageName();
    }
}
