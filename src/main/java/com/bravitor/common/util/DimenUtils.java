/*
 * Converts density-independent pixels to device pixels using the display density of the given
 * context.
 */
package com.bravitor.common.util;

import android.content.Context;

/**
 * 尺寸单位转换
 */
public class DimenUtils {

    private DimenUtils() {
    }

    /**
     * Converts dp to pixels, rounded to the nearest pixel; for example 10dp at density 2.0 is 20px.
     */
    public static int dp2px(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds half up for positive values: 1.5dp at density 1.5
        // is 2.25, which gives 2.
        return (int) (dp * density + 0.5f);
    }
}
