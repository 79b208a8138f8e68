/*
 * Singleton helper that calls a remote SDK service over HTTP and shows web-based notice and
 * agreement dialogs. Most requests carry the app id, an empty JSON payload, an ext string from
 * PackageUtils and a signature derived with the open key. Results reach callers through
 * OnResultListener callbacks or are stored in shared preferences. getSdkSwitchParam saves the
 * credentials and server settings, including the agreement URLs, and openPrivacy later reads them
 * to pick what it shows. deviceActive checks a stored flag so that, after one successful
 * activation, later calls return without sending anything.
 */
package com.bravitor.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.bravitor.common.listener.OnResultListener;
import com.bravitor.common.net.JsonResult;
import com.bravitor.common.net.SignUtils;
import com.bravitor.common.privacy.YdPrivacyDialog;
import com.bravitor.common.util.DeviceUtils;
import com.bravitor.common.util.ObjectUtil;
import com.bravitor.common.util.PackageUtils;
import com.bravitor.common.util.ResUtils;
import com.bravitor.common.util.SharedPreferencesUtil;
import com.bravitor.common.util.http.HttpResponseListener;
import com.bravitor.common.util.http.HttpUrlConnectionUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state. Everything shared between calls lives in shared preferences under
 * string keys such as GLOBAL_APP_ID, YINSI_URL and is_device_active.
 */
public class YdTool {

  /**
   * Endpoints for reportClick, checkSensitiveWords, getSdkSwitchParam and getNoticeInfo, in that
   * order. The device-activation URL is read from YdConfigUtil instead.
   */
  private static final String ACTION_REPORT_CLICK = "https://api.sdk-vendor.example/track/click/twzw2";
  private static final String WORDS_CHECK = "https://user.sdk-vendor.example/api/v3/app/word/check";
  private static final String IS_SWITCH_URL = "https://user.sdk-vendor.example/usr/sdk/init.do";
  private static final String YINSI_CHECK = "https://user.sdk-vendor.example/api/v3/init/data";

  /**
   * Holder idiom: INSTANCE is created when getInstance first touches this class, and class
   * initialization makes sure it is built once, even across threads, without explicit locking.
   */
  private static final class YdToolHolder {
    private static final YdTool INSTANCE = new YdTool();
  }

  public static YdTool getInstance() {
    return YdToolHolder.INSTANCE;
  }

  /**
   * Private constructor keeps callers on getInstance.
   */
  private YdTool() {
  }

  /**
   * Returns at once if is_device_active is already true. Otherwise it posts a signed request and
   * sets the flag only when the response parses and statusCode equals JsonResult.SUCCESS_CODE.
   * Network failures and parse errors leave the flag false, so the next call retries. Calls made
   * before any success arrives can each send a request.
   */
  public void deviceActive(String appId, String openKey) {
    boolean isDeviceActiveBefore = SharedPreferencesUtil
            .getBooleanValue("is_device_active", false);
    if (isDeviceActiveBefore) {
      return;
    }
    // The same raw string goes into the signature, while the posted field holds its URL-encoded
    // form.
    String json = "{}";

    Map<String, Object> params = new HashMap<>();
    params.put("appID", appId);
    params.put("json", ObjectUtil.urlEncode(json));
    params.put("ext", ObjectUtil.urlEncode(PackageUtils.buildExt()));
    // The signature covers the raw json and ext strings plus openKey, and only the resulting sign
    // is URL-encoded. openKey itself is not placed in params.
    params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign(appId, json,
            PackageUtils.buildExt(), openKey)));

    Log.e("YD", "deviceActive start ext : " + PackageUtils.buildExt());
    HttpUrlConnectionUtil
            .postWithUrlEncodeInBody(YdConfigUtil.getStringValueInConfig("ACTION_DEVICE_ACTIVE"),
                    params, new HttpResponseListener() {
              @Override
              public void onSuccess(String response) {
                Log.i("YD", "request is success " + response);
                try {
                  JSONObject obj = new JSONObject(response);
                  if (obj.getInt("statusCode") == JsonResult.SUCCESS_CODE) {
                    // getJSONObject throws when content is absent, which skips the flag write
                    // below. A success status without content is therefore treated as not
                    // activated.
                    JSONObject content = obj.getJSONObject("content");
                    SharedPreferencesUtil.setBooleanValue("is_device_active", true);
                    Log.e("YD", "is_device_active content:" + content);
                  }
                } catch (Exception e) {
                  Log.e("YD", "deviceActive post success parse exception", e);
                }
              }

              @Override
              public void onFail(int errorCode, String errorMsg) {
                Log.e("YD", "request fail is : " + errorMsg);
              }
            });
  }

  /**
   * Saves appId and openKey as GLOBAL_APP_ID and GLOBAL_OPEN_KEY before the request, so
   * openPrivacy can reuse them even if the request fails. The listener gets the server's sdkFlag
   * on success. It gets 0 on a non-success status, on any parse exception and on a network
   * failure. The message is always isSwitch.
   */
  public void getSdkSwitchParam(String appId, String openKey, OnResultListener listener) {
    SharedPreferencesUtil.setStringValue("GLOBAL_APP_ID", appId);
    SharedPreferencesUtil.setStringValue("GLOBAL_OPEN_KEY", openKey);
    String ext = PackageUtils.buildExt();
    String json = "{}";
    Map<String, Object> params = new HashMap<>();
    params.put("appID", appId);
    params.put("json", ObjectUtil.urlEncode(json));
    params.put("ext", ObjectUtil.urlEncode(ext));
    params.put("sign", ObjectUtil.urlEncode(SignUtils.getSign(appId, json, ext, openKey)));

    HttpUrlConnectionUtil.postWithUrlEncodeInBody(IS_SWITCH_URL, params,
            new HttpResponseListener() {
              @Override
              public void onSuccess(String response) {
                try {
                  JSONObject obj = new JSONObject(response);
                  if (obj.getInt("statusCode") == JsonResult.SUCCESS_CODE) {
                    JSONObject content = obj.getJSONObject("content");
                    // sdkFlag is read first and is required. If it is missing, getInt throws and
                    // none of the optional settings below are saved.
                    int switchCode = content.getInt("sdkFlag");

                    // Each optional setting is written only when its key is present, so absent
                    // keys keep whatever value was stored earlier.
                    if (content.has("clientPrintSign")) {
                      SharedPreferencesUtil.setBooleanValue("PRINT_SIGN", ObjectUtil.toBool(content.get("clientPrintSign")));
                    }
                    if (content.has("clientHttpPrintLog")) {
                      SharedPreferencesUtil.setBooleanValue("HTTP_PRINT_LOG", ObjectUtil.toBool(content.get("clientHttpPrintLog")));
                    }
                    if (content.has("clientHttpConnectTime")) {
                      int clientHttpConnectTime = ObjectUtil.toInt(content.get("clientHttpConnectTime"));
                      // Non-positive timeouts are ignored. For example, clientHttpConnectTime of 0
                      // leaves the stored HTTP_CONNECT_TIME unchanged.
                      if (clientHttpConnectTime > 0) {
                        SharedPreferencesUtil.setIntValue("HTTP_CONNECT_TIME", clientHttpConnectTime);
                      }
                    }
                    if (content.has("clientHttpReadTime")) {
                      int clientHttpReadTime = ObjectUtil.toInt(content.get("clientHttpReadTime"));
                      if (clientHttpReadTime > 0) {
                        SharedPreferencesUtil.setIntValue("HTTP_READ_TIME", clientHttpReadTime);
                      }
                    }
                    if (content.has("userLoginCanBackToClose")) {
                      SharedPreferencesUtil.setBooleanValue("LOGIN_CAN_BACK", ObjectUtil.toBool(content.get("userLoginCanBackToClose")));
                    }
                    // These two URLs are what openPrivacy looks up under YINSI_URL and AGREE_URL.
                    if (content.has("yinsiUrl")) {
                      SharedPreferencesUtil.setStringValue("YINSI_URL", ObjectUtil.toStr(content.get("yinsiUrl")));
                    }
                    if (content.has("userAgreeUrl")) {
                      SharedPreferencesUtil.setStringValue("AGREE_URL", ObjectUtil.toStr(content.get("userAgreeUrl")));
                    }

                    listener.onResult(switchCode, "isSwitch");
                  } else {
                    listener.onResult(0, "isSwitch");
                  }
                } catch (Exception e) {
                  Log.e("YD", "getSdkSwitchParam exception", e);
                  listener.onResult(0, "isSwitch");
                }
              }

              @Override
              public void onFail(int errorCode, String msg) {
                Log.e("YD", String
                        .format("getSdkSwitchParam fail(%s -%s)", errorCode, msg));
                listener.onResult(0, "isSwitch");
              }
            });
  }

  /**
   * Fetches agreement info by GET with appID, channelid, platform 2 and type 12, and no signature.
   * An empty appId is answered with -1 synchronously. A network failure yields 0. A non-success
   * statusCode or a parse exception only logs, so the listener is not called.
   */
  public static void getNoticeInfo(String appId, String openKey, String sdkChannelId,
                                   final OnResultListener onResultListener) {
    if (TextUtils.isEmpty(appId)) {
      onResultListener.onResult(-1, "appId is empty");
      return;
    }

    Map<String, Object> params = new HashMap<>();
    params.put("appID", appId);
    params.put("channelid", sdkChannelId);
    params.put("platform", 2);
    params.put("type", 12);
    HttpUrlConnectionUtil.get(YINSI_CHECK, params,
            new HttpResponseListener() {
              @Override
              public void onSuccess(String response) {
                try {
                  JSONObject obj = new JSONObject(response);
                  if (obj.getInt("statusCode") == JsonResult.SUCCESS_CODE) {
                    JSONObject content = obj.getJSONObject("content");
                    JSONArray agreeInfos = content.getJSONArray("agreeInfos");
                    // An empty agreeInfos array reports -1. A missing array throws and is only
                    // logged.
                    if ( agreeInfos.length()>0 ){
                      for (int i = 0; i < agreeInfos.length(); i++) {
                        // Entries of other types are skipped. Each type-12 entry calls the
                        // listener with that entry's url: 1 when status is 1, 0 for any other
                        // status. Several such entries give several calls, and none gives no call.
                        if (agreeInfos.getJSONObject(i).getInt("type") == 12){
                          if (agreeInfos.getJSONObject(i).getInt("status") ==1) {
                            onResultListener.onResult(1, agreeInfos.getJSONObject(i).getString("url"));
                          }else{
                            onResultListener.onResult(0, agreeInfos.getJSONObject(i).getString("url"));
                          }
                        }
                      }
                    }else {
                      onResultListener.onResult(-1, "agreeInfos null");
                    }
                  }
                } catch (Exception e) {
                  Log.e("YD",
                          String.format("getNoticeInfo response(%s) exception", response), e);
                }
              }

              @Override
              public void onFail(int errorCode, String errorMsg) {
                Log.e("YD", "request fail is : " + errorMsg);
                onResultListener.onResult(0, "check fail:" + errorCode);
              }
            });
  }

  /**
   * 检查敏感词
   */
  void checkSensitiveWords(String appId,String openKey, String words,
                        final OnResultListener onResultListener) {
    // Blank text and text longer than 300 chars are rejected with -1 before any request. For
    // example, a 301-character string never reaches the server. length counts UTF-16 code units,
    // not visible characters.
    if(ObjectUtil.isBlank(words)) {
      onResultListener.onResult(-1,"words is empty");
      return ;
    }
    if (words.length() > 300) {
      onResultListener.onResult(-1,"words is too long");
      return;
    }

    Map<String, Object> params = new HashMap<>();
    params.put("appID", appId);
    params.put("content", words);
    // mapToString serializes params holding only appID and the raw content, and
    // SignUtils.getSign16 signs that with openKey. sign is inserted afterwards, so it is not part
    // of its own input.
    params.put("sign",
            ObjectUtil
                    .urlEncode(SignUtils.getSign16(PackageUtils.mapToString(params), openKey)));
    // The sign covers the raw words; the query string carries them URL-encoded.
    params.put("content", ObjectUtil.urlEncode(words));
    HttpUrlConnectionUtil.postWithUrlEncodeInParam(WORDS_CHECK, params,
            new HttpResponseListener() {
              @Override
              public void onSuccess(String response) {

                Log.e("YD", "check sensitive: " + response);
                try {
                  JSONObject obj = new JSONObject(response);
                  // Unlike the other handlers, statusCode is not checked. Only content.result
                  // equal to 1 reports 1. A missing content or result, any other value, a parse
                  // exception and a network failure all report 0.
                  if (obj.has("content")) {
                    JSONObject content = obj.getJSONObject("content");
                    if (content.has("result")) {
                      if (content.getInt("result")==1) { //敏感词
                        onResultListener.onResult(1,"has sensitive word");
                      }else {
                        onResultListener.onResult(0,"check sensitive no info");
                      }
                    }else {
                      onResultListener.onResult(0,"check sensitive no info");
                    }
                  }else {
                    onResultListener.onResult(0,"check sensitive no info");
                  }
                } catch (Exception e) {
                  Log.e("YD", "exception",e);
                  onResultListener.onResult(0,"check sensitive exception");
                }
              }

              @Override
              public void onFail(int code, String msg) {
                onResultListener.onResult(0, "check sensitive fail: " + code + ", msg: " + msg);
              }
            });
  }


  /**
   * Posts a click report with appId, channel and openId plus device data: Android ID, user agent,
   * OAID, OS version, and brand and model. No sign field is added. An empty appId returns -1 at
   * once. On a success statusCode the listener gets content.ret and content.msg unchanged. A
   * non-success status or parse error gives no callback, and a network failure gives -1.
   */
  public void reportClick(Context context, String appId, String openId, String channel, final OnResultListener onResultListener) {
    if (TextUtils.isEmpty(appId)) {
      onResultListener.onResult(-1, "appId is empty");
      return;
    }
    Map<String, Object> params = new HashMap<>();
    params.put("ydAppId", appId);
    params.put("channelId", channel);
    params.put("androidId", DeviceUtils.getAndroidId(context));
    params.put("ua", PackageUtils.getUa());
    params.put("oaid", PackageUtils.getOaid());
    params.put("openId", openId);
    params.put("os", DeviceUtils.getOSVersion());
    // Brand and model are joined with an underscore, so brand A and model B send A_B.
    params.put("brand", DeviceUtils.getBrand() + "_" + DeviceUtils.getModel());
    Log.e("YD", "ACTION_REPORT_CLICK params:" + PackageUtils.mapToString(params));
    HttpUrlConnectionUtil
            .postWithUrlEncodeInBody(ACTION_REPORT_CLICK,
                    params, new HttpResponseListener() {
              @Override
              public void onSuccess(String response) {
                Log.i("YD", "request is success " + response);
                try {
                  JSONObject obj = new JSONObject(response);
                  if (obj.getInt("statusCode") == JsonResult.SUCCESS_CODE) {
                    JSONObject content = obj.getJSONObject("content");
                    int code = content.getInt("ret");
                    String msg = content.getString("msg");
                    onResultListener.onResult(code, msg);
                  }
                } catch (Exception e) {
                  Log.e("YD",
                          String.format("reportClick response(%s) exception", response), e);
                }
              }

              @Override
              public void onFail(int errorCode, String errorMsg) {
                Log.e("YD", "request fail is : " + errorMsg);
                onResultListener.onResult(-1, "status error:" + errorCode);
              }
            });
  }

  /**
   * Shows url in a WebView inside a themed dialog, choosing the landscape or portrait layout from
   * the current orientation. Each layout has its own close-button and WebView ids. setPkgName runs
   * first so the name-based ResUtils lookups that follow use this activity's package.
   */
  public static void showNoticeDialog(Activity activity, String url) {
    Configuration configuration = activity.getResources().getConfiguration();
    ResUtils.setPkgName(activity.getPackageName());
    Dialog dialog = new Dialog(activity, ResUtils.getStyle("loginDialogTheme"));
    // Any orientation other than landscape, including undefined, takes the portrait branch.
    if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
      dialog.setContentView(ResUtils.getLayout("zz_xx_webview"));
      Button close = (Button) dialog.findViewById(ResUtils.getId("zz_xx_xclose"));
      close.setOnClickListener(v -> dialog.dismiss());
        WebView webView = (WebView)dialog.findViewById(ResUtils.getId("zz_xx_notice"));
      webView.getSettings().setJavaScriptEnabled(true);
      webView.loadUrl(url);
      webView.setWebViewClient(new WebViewClient());
    } else {// 竖屏
      dialog.setContentView(ResUtils.getLayout("zz_xx_webview_p"));
      Button close = (Button) dialog.findViewById(ResUtils.getId("zz_xx_xnxclose_p"));
      close.setOnClickListener(v -> dialog.dismiss());
      WebView webView = (WebView) dialog.findViewById(ResUtils.getId("zz_xx_xnnotice_p"));
      webView.getSettings().setJavaScriptEnabled(true);
      webView.loadUrl(url);
      webView.setWebViewClient(new WebViewClient());
    }
    // The back key can close the dialog as well as the close button.
    dialog.setCancelable(true);
    dialog.show();

  }

  /**
   * 隐私协议
   */
  void openPrivacy(final Activity activity, final int type) {
    // type 1 selects the user-agreement key, title and default URL. Any other value keeps the
    // privacy-policy ones.
    String key = "YINSI_URL";
    String defaultUrl = "https://yinsi.sdk-vendor.example/yinsi/base_yinsi.html";
    String title = "隐私协议";

    if (type == 1) { //1：用户协议
      key = "AGREE_URL";
      title = "用户协议";
      defaultUrl = "https://yinsi.sdk-vendor.example/yinsi/base_user.html";
    }
    // A URL saved by an earlier getSdkSwitchParam response is shown at once, with no network call.
    String url = SharedPreferencesUtil.getStringValue(key);
    if (ObjectUtil.isNotBlank(url)) {
      YdPrivacyDialog.show(activity, title, url);
      return;
    }
    // A non-blank stored URL has already returned above, so useUrl normally resolves to
    // defaultUrl. It remains the fallback if the refresh below saves nothing.
    final String useUrl = ObjectUtil.defaultIfBlank(SharedPreferencesUtil.getStringValue(key), defaultUrl);
    // Credentials come first from those saved by getSdkSwitchParam, then from YD_APP_ID and
    // YD_OPEN_KEY in the config. If either is still blank, the dialog opens straight away with
    // useUrl and no request.
    final String ydAppId = ObjectUtil.defaultIfBlank(SharedPreferencesUtil.getStringValue("GLOBAL_APP_ID"), YdConfigUtil.getStringValueInConfig("YD_APP_ID"));
    final String ydOpenKey = ObjectUtil.defaultIfBlank(SharedPreferencesUtil.getStringValue("GLOBAL_OPEN_KEY"), YdConfigUtil.getStringValueInConfig("YD_OPEN_KEY"));
    if (ObjectUtil.isBlank(ydAppId) || ObjectUtil.isBlank(ydOpenKey)) {
      YdPrivacyDialog.show(activity, title, useUrl);
    } else {
      // key and title were reassigned above, so they are copied into effectively final locals that
      // the anonymous listener can capture.
      String finalTitle = title;
      String finalKey = key;
      // The result code is ignored. The dialog opens whatever the switch request returns,
      // including failures, after any new URLs have been saved, with the saved URL or the default.
      YdTool.getInstance().getSdkSwitchParam(ydAppId, ydOpenKey, new OnResultListener() {
        @Override
        public void onResult(int statusCode, String message) {
          // runOnUiThread puts the dialog on the UI thread whatever thread delivers the callback.
          // The stored key is read again there to pick up a URL the response has just saved.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              YdPrivacyDialog.show(activity, finalTitle, ObjectUtil.defaultIfBlank(SharedPreferencesUtil.getStringValue(finalKey), useUrl));
            }
          });
        }
      });
    }
  }
}
