/*
 * Runs a countdown that repeatedly reports a heartbeat for users under 18 when the stored
 * antiAddictionSwitch is 1. toGetTimeInterval sends a first report and reads the next interval
 * from the reply. resetTimer then starts a CountDownTimer that reports again and restarts itself
 * each time it runs out. A reply with a non-success status cancels the countdown and shows a
 * blocking dialog. Confirming that dialog either opens real-name authentication or logs the user
 * out and starts a fresh login through switchAccount. All state is static and shared with YdUser's
 * stored activity.
 */
package com.bravitor.user.activity;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.Window;

import com.bravitor.common.listener.HttpResponseHandler;
import com.bravitor.common.util.AccountUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.user.YdUser;
import com.bravitor.user.listener.YDAccountModel;
import com.bravitor.user.listener.YDAccountSwitchCallback;
import com.bravitor.user.net.ErrorCode;
import com.bravitor.user.net.YdUserHttpUsage;
import com.bravitor.user.ui.InfoDialog;
import com.bravitor.user.ui.TipsDialog;

import org.json.JSONObject;

public class HeartBeatReport {

    /**
     * Set when the player confirms a 463 or 465 notice and is sent to real-name authentication.
     */
    public static boolean TIMEOUT_FLAG = false;
    /**
     * Countdown length in milliseconds. The server's antiHeartTime in seconds is multiplied by
     * 1000; failures reset it to 20 s and switchAccount resets it to 2 s.
     */
    public static long timer = 2000;
    public static CountDownTimer countDownTimer;
    /**
     * Age gate for resetTimer. At the default of 18 no countdown starts.
     */
    public static int age = 18;
    /**
     * At most one of each dialog is kept open; a new one dismisses the previous first.
     */
    private static InfoDialog infoDialog = null;
    private static TipsDialog tipsDialog = null;
    public static void toGetTimeInterval() {
        try {
            // Uses the stored YD_APP_ID when YdAccount.APPID is blank.
            String appId = ObjectUtil.defaultIfBlank(YdAccount.APPID, SharedPreferencesUtil.getStringValue("YD_APP_ID"));
            HttpResponseHandler reportListener = new HttpResponseHandler(Looper.getMainLooper()) {

                @Override
                public void onStart() {

                }

                @Override
                public void onSuccess(String response) {
                    Log.e("YD",String.format("user group HeartBeat response(%s)",response));
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        int statusCode = jsonObject.getInt("statusCode");

                        if (statusCode == ErrorCode.SUCCESS_CODE) {
                            JSONObject content = jsonObject.getJSONObject("content");
                            // For example, antiHeartTime 300 gives a timer of 300000 ms, a
                            // five-minute countdown.
                            timer = content.getInt("antiHeartTime") * 1000;
                            resetTimer();
                        } else {
                            String message = jsonObject.getString("message");

                            // No timer is restarted on this path; noticeDialog also cancels any
                            // running countdown.
                            noticeDialog(statusCode, message);
                        }
                    } catch (Exception e) {
                        Log.e("YD", "SDK failure, caused by ", e);
                        // A reply that cannot be parsed falls back to a 20-second countdown, the
                        // same as a network failure.
                        timer = 20 * 1000;
                        resetTimer();
                    }
                }

                @Override
                public void onFailure(int errorCode) {
                    Log.e("YD","SDK onFailure errorCode:"+errorCode);
                    timer = 20 * 1000;
                    resetTimer();
                }
            };

            // The first report passes 2 as its interval argument. The follow-up reports pass the
            // current timer in seconds.
            YdUserHttpUsage.heartBeatReport(appId, 2L, reportListener);
        } catch (Exception e) {
            Log.e("YD", "heartBeatReport exception", e);
        }
    }

    public static void resetTimer() {
        // Returns before the switch is read, so an adult never gets a countdown and any running
        // one keeps its current state.
        if (age >= 18) {
            Log.e("YD", "big than 18");
            return;
        }
        int antiAddictionSwitch = SharedPreferencesUtil.getIntValue("antiAddictionSwitch", 0);
        if (antiAddictionSwitch == 1 && age < 18) {
            // Cancelling first keeps a single countdown alive when resetTimer is called again.
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            Log.e("YD","countDownTimer.timer = "+timer);
            // Ticks every second; the heartbeat fires only on the final sub-second tick.
            countDownTimer = new CountDownTimer(timer, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Splits the remaining ms into hours, minutes and seconds. For example,
                    // 3723500 gives h=1, m=2, s=3, and 999 gives all zeros.
                    long h = millisUntilFinished / (60 * 60 * 1000);
                    long m = (millisUntilFinished - h * 60 * 60 * 1000) / (60 * 1000);
                    long s = (millisUntilFinished - h * 60 * 60 * 1000 - m * 60 * 1000) / 1000;
                    // Every remaining time under 1000 ms gives all zeros, which marks the end of
                    // the countdown.
                    if (h == 0 && m == 0 && s == 0) {
                        try {
                            String appId = ObjectUtil.defaultIfBlank(YdAccount.APPID, SharedPreferencesUtil.getStringValue("YD_APP_ID"));

                            // Reports the interval just finished, in seconds, for example 300 for
                            // a 300000 ms timer.
                            YdUserHttpUsage.heartBeatReport(appId, timer / 1000, heartBeatListener);
                        } catch (Exception e) {
                            Log.e("YD", "heartBeatReport exception", e);
                        }

                        // The restart uses the current timer value; a new antiHeartTime applied by
                        // heartBeatListener takes effect on a later restart.
                        resetTimer();
                    }
                }

                @Override
                public void onFinish() {
                    // Where no tick with under a second left arrives, the heartbeat is sent here.
                    onTick(0);
                }
            };

            countDownTimer.start();
        }
    }

    /**
     * Handles the repeating reports. It only updates timer or shows a notice; it never restarts
     * the countdown itself, and failures leave timer unchanged.
     */
    private static HttpResponseHandler heartBeatListener = new HttpResponseHandler(Looper.getMainLooper()) {

        @Override
        public void onStart() {

        }

        @Override
        public void onSuccess(String response) {
            Log.e("YD","HeartBeat response:"+response);
            try {
                JSONObject jsonObject = new JSONObject(response);
                int statusCode = jsonObject.getInt("statusCode");

                if (statusCode == ErrorCode.SUCCESS_CODE) {
                    JSONObject content = jsonObject.getJSONObject("content");
                    timer = content.getInt("antiHeartTime") * 1000;
                } else {
                    String message = jsonObject.getString("message");

                    noticeDialog(statusCode, message);
                }
            } catch (Exception e) {
                Log.e("YD", "SDK failure, caused by ", e);

            }
        }

        @Override
        public void onFailure(int errorCode) {
            Log.e("YD","SDK onFailure errorCode:"+errorCode);
        }
    };

    /**
     * 唤醒dialog提示
     * @param info
     */
    public static void noticeDialog(final int code,String info) {
        // Cancelled before anything else, so heartbeats stop even when the dialog cannot be shown.
        if (countDownTimer!=null){
            countDownTimer.cancel();
        }
        // With the game activity destroyed, nothing is shown and the countdown stays stopped.
        if (YdUser.ydActivity.isDestroyed()){
            return;
        }
        if (infoDialog!=null){
            infoDialog.dismiss();
            Log.e("YD","noticeDialog dismiss");
        }
        infoDialog = new InfoDialog(YdUser.ydActivity);

        Window window = infoDialog.getWindow();
        android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();

        window.setGravity(Gravity.CENTER);
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(0));
        infoDialog.setMessage(info);
        infoDialog.setCanceledOnTouchOutside(false);
        infoDialog.setCancelable(false);
        infoDialog.setYesOnclickListener("确  认", new InfoDialog.onYesOnclickListener() {
            @Override
            public void onYesOnclick() {
                infoDialog.dismiss();
                // Codes 463 and 465 send the player to real-name authentication. Every other code
                // logs the account out and starts a new login.
                if(code==463||code==465){
                    TIMEOUT_FLAG = true;
                    YdUser.getInstance().goRealName(YdUser.ydActivity);
                }else{
                    switchAccount();
                }

            }
        });

        infoDialog.setTipOnclickListener(new InfoDialog.onTipOnclickListener()
        {
            @Override
            public void onTipOnclick() {
                // The tip text comes from the yd_realname_notice string resource.
                showTipDialog(YdUser.ydActivity.getResources().getString(ResUtils.getString("yd_realname_notice")));
            }
        });
        infoDialog.show();
    }


    public static void showTipDialog(String info) {
        // Unlike noticeDialog, this also checks for a null activity first.
        if (YdUser.ydActivity==null||YdUser.ydActivity.isDestroyed()){
            return;
        }
        if (tipsDialog!=null){
            tipsDialog.dismiss();
            Log.e("YD","noticeDialog dismiss");
        }
        tipsDialog = new TipsDialog(YdUser.ydActivity);
        Window window = tipsDialog.getWindow();
        android.view.WindowManager.LayoutParams layoutParams = window.getAttributes();

        window.setGravity(Gravity.CENTER);
        window.setAttributes(layoutParams);
        window.setBackgroundDrawable(new ColorDrawable(0));
        tipsDialog.setMessage(info);
        tipsDialog.setNoOnclickListener(new TipsDialog.onNoOnclickListener() {
            @Override
            public void onNoClick() {
                tipsDialog.dismiss();
            }
        });

        tipsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                tipsDialog.dismiss();
            }
        });
        tipsDialog.show();
    }

    /**
     * 更换账号
     */
    public static void switchAccount() {
        try {
            // Parsed before cur_account is cleared below, so the switch callback still receives
            // the previous account; with nothing stored, "{}" gives empty fields.
            String cur_account_info = SharedPreferencesUtil.getStringValue("cur_account","{}");
            JSONObject userInfo = new JSONObject(cur_account_info);
            LoginSDKActivity.logout();
            Message msg = new Message();
            msg.what = AppConfig.CLOSE_WEB_VIEW;
            LoginSDKActivity.mainHandler.sendMessage(msg);
            // Clearing the stored account and the login flag after logout keeps a restarted app
            // from treating the old session as active.
            SharedPreferencesUtil.setStringValue("cur_account","{}");
            SharedPreferencesUtil.setBooleanValue("login_status", false);
            YDAccountSwitchCallback accountSwitchCallback = LoginSDKActivity.getSwitchUserCallback();
            if(accountSwitchCallback!=null){
                YDAccountModel data = new YDAccountModel();
                // optString returns "" for a missing key, so absent fields reach the callback as
                // empty strings.
                data.setUid(userInfo.optString("uid"));
                data.setPassword(userInfo.optString("passwd"));
                data.setPhoneNumber(userInfo.optString("tel"));
                data.setAccountName(userInfo.optString("userName"));
                accountSwitchCallback.callback(data);
            }
            // A short 2-second interval, so the next reporting cycle starts soon after the new
            // login.
            timer = 2000;
            LoginSDKActivity.isSwitchAccount = true;
            // Reuses the registered login callback with ids from AccountUtils, so the new login
            // result reaches the game as usual.
            LoginSDKActivity.login(YdUser.ydActivity, AccountUtils.getAPPID(),  AccountUtils.getOpenKey(), LoginSDKActivity.getLoginCallback());
        } catch (Exception e) {
            Log.e("YD", "exception", e);
        }
    }

}
