/*
 * Small static helpers around a Context: launching a link in another app, dismissing the soft
 * keyboard, and reading the application's manifest meta-data. openUrl and getStringMetaData log
 * their failures and return quietly instead of throwing.
 */
package com.bravitor.common.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * 应用相关工具：打开链接、隐藏软键盘、读取 meta-data。
 */
public class AppUtils {

    private AppUtils() {
    }

    /**
     * Opens url in the system browser (ACTION_VIEW). Works from an application context because the
     * intent starts a new task. A missing handler is only logged.
     */
    public static void openUrl(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.e("YD", String.format("open url(%s) exception", url), e);
        }
    }

    /**
     * Hides the soft keyboard shown for the window that view belongs to.
     */
    public static void hideKeyWord(Context context, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Flags 0 hide the keyboard however it was opened; the token belongs to view's window,
            // so a view that is not attached has none.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Application meta-data value for key from the manifest, as text (a numeric value such as 123
     * gives "123"). Null when the key is absent.
     */
    public static String getStringMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null) {
                return null;
            }
            // Bundle.get returns the typed value the manifest stored, such as an Integer for
            // android:value="123"; String.valueOf turns it back into text where getString would
            // give null.
            Object value = metaData.get(key);
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("YD", "getStringMetaData exception", e);
            return null;
        }
    }
}
