/*
 * Splash screen on the QuickSDK splash base class: it paints a white background, and when the
 * splash ends it opens the game activity named by the GAME_MAIN_ACTIVITY config key and finishes
 * itself. Full-screen mode is applied again on every resume and every time the window regains
 * focus, because the system bars can come back after a swipe or after leaving the app.
 */
package com.bravitor.channel;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import com.quicksdk.QuickSdkSplashActivity;
import com.bravitor.common.YdConfigUtil;
import com.bravitor.common.util.ObjectUtil;

public class QuickSplashActivity extends QuickSdkSplashActivity {
    @Override
    public int getBackgroundColor() {
        return Color.WHITE;
    }

    @Override
    public void onSplashStop() {
        // 跳转自定义的主界面Activity
        Class<?> gameActivityClass = ObjectUtil.classes(YdConfigUtil.getStringValueInConfig("GAME_MAIN_ACTIVITY"));
        // When the configured name resolves to no class, nothing is started, but the splash still
        // finishes below.
        if(ObjectUtil.isNotNull(gameActivityClass)){
            Intent intent = new Intent(this, gameActivityClass);
            startActivity(intent);
        }
        // finish() runs in both branches, so pressing back never returns to the splash.
        finish();
    }
//全面屏
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("YD", "splash Applying Fullscreen in onResume.");
        // 当Activity从后台回到前台时，重新应用全面屏设置
        applyFullscreen(); 
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // 当窗口获得焦点时，重新应用全面屏设置
            Log.d("YD", "splash Applying Fullscreen in onWindowFocusChanged.");
            applyFullscreen(); 
        }
    }

    private void applyFullscreen() {
        Log.d("YD", String.format("splash current sdk(%s)", Build.VERSION.SDK_INT));
        Window window = getWindow();

        // API 30 (R) and up uses the WindowInsetsController path; a device on API 29 takes the
        // else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets the layout draw behind the system bars instead of being inset by them.
            window.setDecorFitsSystemWindows(false);
            
            WindowManager.LayoutParams lp = window.getAttributes();
            if (lp != null) {
                // 设置成短边刘海，防止出现修复刘海屏
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }

            WindowInsetsController insetsController = window.getInsetsController();
            if (insetsController != null) {
                // Both bars are hidden here, while the older branch below hides only the status
                // bar.
                insetsController.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                // A swipe shows the bars for a moment, and they hide again on their own.
                insetsController.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            // 旧版本使用 setSystemUiVisibility
            View decorView = window.getDecorView();
            // 隐藏状态栏，并保持长期生效
            int uiOptions = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY // 沉浸式，可响应手势临时调出
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE  // 布局稳定
                            | View.SYSTEM_UI_FLAG_FULLSCREEN     // 隐藏状态栏
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); 
                                                                    
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

}
