/*
 * Waits for the user's privacy agreement and then records device identifiers. handleAgree starts a
 * daemon Timer that checks the "is_agree" preference after 750 ms. Until that preference is true,
 * it starts a fresh timer for each new check. Once it is true, it stores the default user agent
 * and tries each OAID source in turn. Each source is first probed with Class.forName, so a missing
 * library is skipped silently, while any other failure is logged and the next source is tried.
 */
package com.bravitor.common.privacy;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebSettings;

import com.bravitor.common.util.SharedPreferencesUtil;

import java.util.Timer;
import java.util.TimerTask;

public class YdPrivacyUtil {

    public static void handleAgree(Context context) {
        handle(context);
    }

    private static void handle(Context context) {
        final Timer timer = new Timer("refresh-timer", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each timer fires only once. Cancelling it here and calling handle again starts a
                // new timer, so polling continues as long as agreement is absent.
                timer.cancel();

                if (SharedPreferencesUtil.getBooleanValue("is_agree")) {
                    handleUa(context);
                    handleOaid(context);
                    return;
                }

                handle(context);
            }
        }, 750);
    }

    private static void handleUa(Context context) {
        String ua;
        try {
            ua = WebSettings.getDefaultUserAgent(context);
        } catch (Throwable e) {
            Log.d("YD", "handle ua error", e);
            // If the WebView user agent cannot be read, the JVM "http.agent" property is used
            // instead.
            ua = System.getProperty("http.agent");
        }
        Log.d("YD", String.format("handle ua (%s)", ua));
        SharedPreferencesUtil.setStringValue("ua", ua);
    }

    /**
     * Sources are tried in order: the miitmdid helper, then hihonor, then Huawei. The first
     * handler that returns without throwing ends the chain, even if it stored no id.
     */
    private static void handleOaid(Context context) {
        if (handleMdOaid(context)) return;
        if (handleHonorOaid(context)) return;
        handleHuaweiOaid(context);
    }

    private static boolean handleMdOaid(Context context) {
        try {
            Class.forName("com.bun.miitmdid.core.MdidSdkHelper");
            YdOaidHandler.handle(context);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Throwable e) {
            Log.d("YD", String.format("md(%s) can't get oaid(%s)", Build.MODEL, e.getMessage()));
            return false;
        }
    }

    private static boolean handleHonorOaid(Context context) {
        try {
            Class.forName("com.hihonor.ads.identifier.AdvertisingIdClient");
            YdHonorHandler.handle(context);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Throwable e) {
            Log.d("YD", String.format("hh(%s) can't get oaid(%s)", Build.MODEL, e.getMessage()));
            return false;
        }
    }

    private static boolean handleHuaweiOaid(Context context) {
        try {
            Class.forName("com.huawei.hms.ads.identifier.AdvertisingIdClient");
            YdHuaweiHandler.handle(context);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (Throwable e) {
            Log.d("YD", String.format("h(%s) can't get oaid(%s)", Build.MODEL, e.getMessage()));
            return false;
        }
    }
}
