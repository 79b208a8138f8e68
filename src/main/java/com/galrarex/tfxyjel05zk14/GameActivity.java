package com.galrarex.tfxyjel05zk14;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bravitor.common.YdConfigUtil;
import com.bravitor.common.YdSdk;
import com.bravitor.common.listener.YdCallBack;

/**
 * The game's main activity (ydConfig GAME_MAIN_ACTIVITY): initialises the SDK, logs in once init
 * succeeds, logs what the SDK reports, and forwards its lifecycle, result and permission calls to YdSdk.
 */
public class GameActivity extends Activity {
    private static final String TAG = "Game";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        YdSdk.getInstance().init(this, YdConfigUtil.getStringValueInConfig("YD_APP_ID"),
                YdConfigUtil.getStringValueInConfig("YD_OPEN_KEY"), new YdCallBack() {
                    @Override
                    public void onInitResult(int status, String result) {
                        Log.i(TAG, "onInitResult " + status + " " + result);
                        if (status == 1) {
                            YdSdk.getInstance().login(GameActivity.this);
                        }
                    }

                    @Override
                    public void onLoginResult(int status, String result) {
                        Log.i(TAG, "onLoginResult " + status + " " + result);
                    }

                    @Override
                    public void onLogout() {
                        Log.i(TAG, "onLogout");
                    }

                    @Override
                    public void onSwitchAccount() {
                        Log.i(TAG, "onSwitchAccount");
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
        YdSdk.getInstance().onStart(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        YdSdk.getInstance().onRestart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        YdSdk.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        YdSdk.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        YdSdk.getInstance().onStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        YdSdk.getInstance().onDestroy(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        YdSdk.getInstance().onNewIntent(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        YdSdk.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        YdSdk.getInstance().onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        YdSdk.getInstance().exit(this);
    }
}
