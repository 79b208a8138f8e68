/* Stand-in for the carrier one-key login SDK (com.mobile.auth.gatewayauth): a device with no usable SIM unless a test says otherwise, for running this project without the real SDK. */
package com.mobile.auth.gatewayauth;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * One-key sign-in with the phone number of the SIM. Like a device without a usable SIM, the
 * environment check fails (code 600007) unless a test calls setEnvAvailableForTest(true); then the
 * check answers 600024 and getLoginToken answers 600000 with a token of the form
 * "nonce.hex(HMAC-SHA256(secret, nonce))", where secret is the one given to setAuthSDKInfo.
 * Results reach the listener later on the main thread.
 */
public class PhoneNumberAuthHelper {
    private static final String CODE_TOKEN_SUCCESS = "600000";
    private static final String CODE_ENV_AVAILABLE = "600024";
    private static final String CODE_NO_SIM = "600007";

    private static PhoneNumberAuthHelper instance;
    private static boolean envAvailable = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Reporter reporter = new Reporter();
    private TokenResultListener listener;
    private String secret;
    private AuthUIConfig authUIConfig;
    private AuthRegisterXmlConfig authRegisterXmlConfig;

    private PhoneNumberAuthHelper() {
    }

    public static synchronized PhoneNumberAuthHelper getInstance(Context context, TokenResultListener listener) {
        if (instance == null) {
            instance = new PhoneNumberAuthHelper();
        }
        instance.listener = listener;
        return instance;
    }

    /** Test hook: true makes the device look like it has a SIM that supports one-key sign-in. */
    public static void setEnvAvailableForTest(boolean available) {
        envAvailable = available;
    }

    public Reporter getReporter() {
        return reporter;
    }

    public void setAuthListener(TokenResultListener listener) {
        this.listener = listener;
    }

    public void setAuthSDKInfo(String secretInfo) {
        this.secret = secretInfo;
    }

    public void setAuthUIConfig(AuthUIConfig config) {
        this.authUIConfig = config;
    }

    public void addAuthRegisterXmlConfig(AuthRegisterXmlConfig config) {
        this.authRegisterXmlConfig = config;
    }

    /** Checks whether one-key sign-in can work here (type: which kind of check the caller wants). */
    public void checkEnvAvailable(int type) {
        if (envAvailable) {
            deliver(true, result(CODE_ENV_AVAILABLE, "environment available", null));
        } else {
            deliver(false, result(CODE_NO_SIM, "no SIM card", null));
        }
    }

    /** Obtains the sign-in token for the SIM's number within timeout milliseconds. */
    public void getLoginToken(Context context, int timeout) {
        if (envAvailable) {
            deliver(true, result(CODE_TOKEN_SUCCESS, "token obtained", token()));
        } else {
            deliver(false, result(CODE_NO_SIM, "no SIM card", null));
        }
    }

    /** Closes the sign-in page; this stand-in never opens one. */
    public void quitLoginPage() {
    }

    private String token() {
        // The real token comes from the carrier's gateway; this one is built locally from the
        // secret, so anyone holding that secret can verify it.
        String nonce = UUID.randomUUID().toString().replace("-", "");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(secret).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder sb = new StringBuilder(nonce).append('.');
            for (byte b : mac.doFinal(nonce.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String result(String code, String msg, String token) {
        try {
            JSONObject object = new JSONObject().put("code", code).put("msg", msg);
            if (token != null) {
                object.put("token", token);
            }
            return object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void deliver(final boolean success, final String ret) {
        if (reporter.loggerEnable) {
            Log.d("PNS", ret);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                TokenResultListener current = listener;
                if (current == null) {
                    return;
                }
                if (success) {
                    current.onTokenSuccess(ret);
                } else {
                    current.onTokenFailed(ret);
                }
            }
        });
    }

    /** The SDK's own logging switch. */
    public static class Reporter {
        private boolean loggerEnable;

        public void setLoggerEnable(boolean enable) {
            this.loggerEnable = enable;
        }
    }
}
