/*
 * Static helpers for activity orientation, screen size, window sizing and simple checks on account
 * input. The value passed to setScreenOrientation is kept in a static field for later reads, but
 * the requested orientation is applied only on API 25 and below. The setDisplayParams family reads
 * the screen size through ScreenUtils, edits the activity window's current attributes and writes
 * them back. The variants differ only in how they derive width and height.
 */
package com.bravitor.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.WindowManager;

public class GlobalUtils {

    /**
     * Holds the last value passed to setScreenOrientation, and is 0 until that method is first
     * called.
     */
    private static int orientation = 0;
    public static int getScreenOrientation(){
        return orientation;
    }

    public static void setScreenOrientation(Activity activity,int screenOrientation){
        orientation = screenOrientation;

        // A value of 0 requests sensor landscape and any other value requests sensor portrait. On
        // newer API levels only the stored value changes.
        if(screenOrientation == 0){
            //screen orientation: unspecified
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            }
        }else{
           setScreenOrientation(activity);
        }
    }

    /**
     * 设置屏幕为竖屏
     * SCREEN_ORIENTATION_SENSOR_PORTRAIT
     */
    public static void setScreenOrientation(Activity activity) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Both screen getters read the default display's metrics through the window service.
     */
    public static int getScreenHeight(Context context) {
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metric);
        return metric.heightPixels;
    }

    public static int getScreenWidth(Context context) {
        DisplayMetrics metric = new DisplayMetrics();
        WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        manager.getDefaultDisplay().getMetrics(metric);
        return metric.widthPixels;
    }

    public static void setDisplayParams(Activity activity) {
        //全屏宽度显示
        WindowManager.LayoutParams p = activity.getWindow().getAttributes();    //获取对话框当前的参数值
        // Only the width is changed to the full screen width; the height keeps its current value.
        p.width = ScreenUtils.getScreenWidth(activity);
        activity.getWindow().setAttributes(p);
        activity.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
    }


    /**
     * 指定窗口和对话框比率
     */
    public static void setDisplayParams(Activity activity, double widthRatio) {
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        int screenHeight = ScreenUtils.getScreenHeight(activity);
        // The height follows the screen's width-to-height ratio, not widthRatio. On a 1080x1920
        // screen the ratio is 0.5625, giving a height of 1080 px, and a widthRatio of 0.8 gives a
        // width of 864 px.
        double ratio = screenWidth/(double)screenHeight;
        WindowManager.LayoutParams p =  activity.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (screenWidth * widthRatio);
        p.height = (int) (screenHeight * ratio);
        activity.getWindow().setAttributes(p);
        activity.getWindow().setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);
    }

    /**
     * 指定窗口和对话框比率
     */
    public static WindowManager.LayoutParams setDisplayParams(Activity activity, double height,double width) {
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        int screenHeight = ScreenUtils.getScreenHeight(activity);
         WindowManager.LayoutParams p = activity.getWindow().getAttributes();  //获取对话框当前的参数值
        // The parameters come in the order height, then width, each as a fraction of the screen.
        // On a 1080x1920 screen, 0.5 and 0.9 give a window 972 px wide and 960 px high.
        p.width = (int) (screenWidth * width);
        p.height = (int) (screenHeight * height);
        activity.getWindow().setAttributes(p);
        activity.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        return p;
    }


    /**
     * 根据屏幕高度设置横屏显示
     */
    public static WindowManager.LayoutParams setLandscapeDisplayParams(Activity activity) {
        int screenHeight = ScreenUtils.getScreenHeight(activity);
        WindowManager.LayoutParams p = activity.getWindow().getAttributes();  //获取对话框当前的参数值
        // The width comes from the height alone. A screen 1080 px high yields (int)(1080*1.779) =
        // 1921 px wide, whatever the actual screen width is.
        p.width = (int) (screenHeight * 1.779);
        p.height = screenHeight;
        activity.getWindow().setAttributes(p);
        activity.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        return p;
    }

    /**
     * 根据屏幕全屏显示
     */
    public static WindowManager.LayoutParams setFullScreenDisplayParams(Activity activity) {
        //全屏显示
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        int screenHeight = ScreenUtils.getScreenHeight(activity);
        WindowManager.LayoutParams p = activity.getWindow().getAttributes();    //获取对话框当前的参数值
        p.height = screenHeight;
        p.width = screenWidth;
        activity.getWindow().setAttributes(p);
        activity.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        return p;
    }


    public static String getOpenKey() {
        return AccountUtils.getOpenKey();
    }


    /**
     * 匹配是否是字符和数字组成
     */
    public static boolean isLetterDigit(String str) {
        // The pattern accepts only ASCII letters and digits and needs at least one character. A
        // null argument throws.
        String regex = "^[a-z0-9A-Z]+$";
        return str.matches(regex);
    }

    /**
     * 验证账号名是否符合要求
     */
    public static boolean checkLoginUserName(String username) {
        // A username must be 6 to 16 characters, all letters or digits. An empty or null username
        // returns false.
        if (!TextUtils.isEmpty(username)) {
            int len = username.length();
            if (len < 6 || len > 16)
                return false;

            if (isLetterDigit(username))
                return true;

        }
        return false;
    }

    /**
     * 验证密码是否符合要求
     */
    public static boolean checkPasswd(String passwd) {
        if (!TextUtils.isEmpty(passwd)) {
            //可输入的密码是6到35位数字字母组合、字母区分大小写,
            int len = passwd.length();
            // Length is checked before the pattern, so a 40-character alphanumeric string fails on
            // length alone.
            if (len < 6 || len > 35)
                return false;

            if (isLetterDigit(passwd))
                return true;

        }
        return false;

    }

    /**
     * Always returns six asterisks, whatever the length of any real password.
     */
    public static String genMaskedPassword() {
        char[] mask = new char[6];
        for (int i = 0; i < mask.length; i++) {
            mask[i] = '*';
        }
        return new String(mask);
    }
}
