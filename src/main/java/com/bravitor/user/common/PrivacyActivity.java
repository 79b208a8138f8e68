/*
 * Gates the configured main game activity behind a one-time privacy consent stored under the
 * preference is_agree. With the flag set, onCreate forwards at once; otherwise it shows its layout
 * and a PrivacyDialog whose callbacks handle agree, refuse and the two document links, which open
 * in WebviewActivity.
 */
package com.bravitor.user.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bravitor.common.YdConfigUtil;
import com.bravitor.common.YdTool;
import com.bravitor.common.listener.OnResultListener;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;

public class PrivacyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean isAgree = SharedPreferencesUtil.getBooleanValue("is_agree");
        // In the agreed branch no layout is set; the activity only forwards and finishes.
        if (isAgree) {
            jump();
        } else {
            setContentView(ObjectUtil.withInt(
                    ResUtils.getLayout("skyprivacy_game_privacy"),
                    ResUtils.getLayout("skyuser_game_privacy")));
            showPrivacyDialog();
        }
    }

    private void jump() {
        // If the config key is missing or names no loadable class, the exception is logged and
        // this activity stays open without finishing.
        String jumpName = YdConfigUtil.getStringValueInConfig("GAME_MAIN_ACTIVITY");
        try {
            Class<?> aClass = Class.forName(jumpName);
            Intent intent = new Intent(this, aClass);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            Log.e("YD", String.format("jump to (%s) Exception", jumpName), e);
        }
    }

    private void showPrivacyDialog() {
        final PrivacyDialog privacyDialog = new PrivacyDialog(this);
        final Activity activity = this;
        privacyDialog.setOnClickListener(new PrivacyDialog.OnClickListener() {
            @Override
            public void onAgree(boolean isChecked) {
                // An unchecked box leaves the dialog up and only shows a long toast.
                if (!isChecked) {
                    Toast.makeText(activity, "请勾选用户协议和隐私协议", Toast.LENGTH_LONG).show();
                    return;
                }
                privacyDialog.dismiss();
                // Stored before jump, so later launches skip the dialog even if this jump fails.
                SharedPreferencesUtil.setBooleanValue("is_agree", true);
                jump();
            }

            @Override
            public void onPrivacy() {
                openUrl("YINSI_URL", "https://privacy.example/yinsi/base_yinsi.html");
            }

            @Override
            public void onProtocol() {
                openUrl("AGREE_URL", "https://privacy.example/yinsi/base_user.html");
            }

            private void openUrl(final String key, final String defaultUrl) {
                String url = SharedPreferencesUtil.getStringValue(key);
                // A URL already stored in preferences opens at once with no request.
                if (ObjectUtil.isNotBlank(url)) {
                    startWebActivity(url);
                } else {
                    String ydAppId = YdConfigUtil.getStringValueInConfig("YD_APP_ID");
                    String ydOpenKey = YdConfigUtil.getStringValueInConfig("YD_OPEN_KEY");
                    // With both config values set, the switch-param request runs first and the URL
                    // is resolved in its callback whatever code it returns; otherwise it is
                    // resolved immediately.
                    if (ObjectUtil.isNotBlank(ydAppId) && ObjectUtil.isNotBlank(ydOpenKey)) {
                        YdTool.getInstance().getSdkSwitchParam(ydAppId, ydOpenKey, new OnResultListener() {
                            @Override
                            public void onResult(int code, String msg) {
                                resolveAndStartWebActivity(key, defaultUrl);
                            }
                        });
                    } else {
                        resolveAndStartWebActivity(key, defaultUrl);
                    }
                }
            }

            @Override
            public void onRefuse() {
                activity.finish();
                // Refusal ends the whole process, not only this activity.
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            @Override
            public void onBackPressed() {
                Log.i("YD", "onBackPressed");
            }

        });
    }

    /**
     * Tries the preference, then the config entry under the same key, then the default; for
     * YINSI_URL with both lookups blank, the built-in yinsi page opens. Preferences are read again
     * here, so a value present when a callback runs is used.
     */
    private void resolveAndStartWebActivity(final String key, String defaultUrl) {
        String url = SharedPreferencesUtil.getStringValue(key);
        if (ObjectUtil.isBlank(url)) {
            url = YdConfigUtil.getStringValueInConfig(key);
        }
        if (ObjectUtil.isBlank(url)) {
            url = defaultUrl;
        }
        startWebActivity(url);
    }

    private void startWebActivity(String url) {
        Intent i = new Intent(PrivacyActivity.this, WebviewActivity.class);
        i.putExtra("url", url);
        // The URL goes in the url extra; request code 2.
        startActivityForResult(i, 2);
    }

}
