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
     * Holds the last mode passed to setScreenOrientation. 0 means unspecified, and any other value
     * is handled as portrait.
     */
    private static int orientation = 0;
    public static int getScreenOrientation(){
        return orientation;
    }

    public static void setScreenOrientation(Activity activity,int orientation1){
        orientation = orientation1;

        // Orientation is only forced on API 25 and below. Newer versions leave the requested
        // orientation as it is.
        if(orientation1 == 0){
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

    public static int getScreenHight(Context context) {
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

    public static void setDisplayPartams(Activity activity) {
        //全屏宽度显示
        WindowManager.LayoutParams p = activity.getWindow().getAttributes();    //获取对话框当前的参数值
        p.width = ScreenUtils.getScreenWidth(activity);
        activity.getWindow().setAttributes(p);
        activity.getWindow().setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
    }


    /**
     * 指定窗口和对话框比率
     */
    public static void setDisplayPartams(Activity activity, double width_ratio) {
        // The height works out to about the screen width: 1920 * (1080 / 1920) = 1080 on a
        // 1080x1920 screen.
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        int screenHight = ScreenUtils.getScreenHeight(activity);
        double ratio = screenWidth/(double)screenHight;
        WindowManager.LayoutParams p =  activity.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (screenWidth * width_ratio);
        p.height = (int) (screenHight * ratio);
        activity.getWindow().setAttributes(p);
        activity.getWindow().setGravity(Gravity.CENTER | Gravity.CENTER_VERTICAL);
    }

    /**
     * 指定窗口和对话框比率
     */
    public static WindowManager.LayoutParams setDisplayPartams(Activity activity, double height,double width) {
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        int screenHight = ScreenUtils.getScreenHeight(activity);
         WindowManager.LayoutParams p = activity.getWindow().getAttributes();  //获取对话框当前的参数值
        // Both arguments are fractions of the screen. Note that height comes before width in the
        // parameter list.
        p.width = (int) (screenWidth * width);
        p.height = (int) (screenHight * height);
        activity.getWindow().setAttributes(p);
        activity.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        return p;
    }


    /**
     * 根据屏幕高度设置横屏显示
     */
    public static WindowManager.LayoutParams setDisplayPartams1(Activity activity) {
        // The width is derived from the screen height at a 1.779 ratio. For example, a height of
        // 1080 gives a width of 1921.
        int screenWidth = ScreenUtils.getScreenHeight(activity);
        WindowManager.LayoutParams p = activity.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = (int) (screenWidth * 1.779);
        p.height = screenWidth;
        activity.getWindow().setAttributes(p);
        activity.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        return p;
    }

    /**
     * 根据屏幕全屏显示
     */
    public static WindowManager.LayoutParams setDisplayPartams2(Activity activity) {
        //全屏显示
        int screenWidth = ScreenUtils.getScreenWidth(activity);
        int screenHight = ScreenUtils.getScreenHeight(activity);
        WindowManager.LayoutParams p = activity.getWindow().getAttributes();    //获取对话框当前的参数值
        p.height = screenHight;
        p.width = screenWidth;
        activity.getWindow().setAttributes(p);
        activity.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        return p;
    }


    public static String getOpenKey() {
        String openkey = AccountUtils.getOpenKey();
        return openkey;
    }


    /**
     * 匹配是否是字符和数字组成
     */
    public static boolean isLetterDigit(String str) {
        // str must be non-null. An empty string fails the + quantifier.
        String regex = "^[a-z0-9A-Z]+$";
        return str.matches(regex);
    }

    /**
     * 验证账号名是否符合要求
     */
    public static boolean checkLoginUserName(String username) {
        // Accepts 6 to 16 ASCII letters or digits. Null or empty input is rejected.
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
        // Same rule as for user names, but allows lengths 6 to 35.
        if (!TextUtils.isEmpty(passwd)) {
            //可输入的密码是6到35位数字字母组合、字母区分大小写,
            int len = passwd.length();
            if (len < 6 || len > 35)
                return false;

            if (isLetterDigit(passwd))
                return true;

        }
        return false;

    }

    /**
     * Always returns six asterisks, a fixed mask independent of any real password length.
     */
    public static String genSePassword() {
        char[] buytAry = new char[6];
        for (int i = 0; i < buytAry.length; i++) {
            buytAry[i] = '*';
        }
        return new String(buytAry);
    }
}
