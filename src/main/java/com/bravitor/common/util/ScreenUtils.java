package com.bravitor.common.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

/**
 * 屏幕尺寸
 */
public class ScreenUtils {

    private static int screenWidth;
    private static int screenHeight;

    private ScreenUtils() {
    }

    /**
     * Records the current screen size in pixels.
     */
    public static void initScreenUtils(Context context) {
        DisplayMetrics metrics = getMetrics(context);
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    /**
     * Current screen width in pixels, for the current orientation.
     */
    public static int getScreenWidth(Context context) {
        screenWidth = getMetrics(context).widthPixels;
        return screenWidth;
    }

    /**
     * Current screen height in pixels, for the current orientation.
     */
    public static int getScreenHeight(Context context) {
        screenHeight = getMetrics(context).heightPixels;
        return screenHeight;
    }

    private static DisplayMetrics getMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }
}
