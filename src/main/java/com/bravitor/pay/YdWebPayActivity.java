/*
 * Full-screen WebView screen that loads a payment or agreement page and turns navigation events
 * into an activity result for its caller. onCreate picks the URL from the "action" and "url"
 * extras. The WebViewClient then watches every navigation: payment-app links go to the system,
 * marker URLs end the screen with RESULT_PAY_FINISH or RESULT_PAY_CANCEL, and other http(s) links
 * reload in place with a Referer header. Both the back key and the close button end the screen,
 * but only back sets RESULT_PAY_CANCEL.
 */
package com.bravitor.pay;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravitor.common.util.ResUtils;
import com.bravitor.pay.util.DisplayUtil;

import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Map;

public class YdWebPayActivity extends Activity {

    public static final int RESULT_PAY_CANCEL = 1;
    public static final int RESULT_PAY_FINISH = 2;
    public static final int RESULT_PAY_FAIL = 4;

    private String mUrl;
    /**
     * Static, so every instance shares it and each onCreate overwrites it.
     */
    private static String action;
    private String payWay;
    private WebView webView = null;
    private ImageView qrcodeImage = null;
    private TextView qrcodeText = null;
    private Button closeButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(ResUtils.getLayout("skypay_activity_webpay"));
        action = getIntent().getStringExtra("action");
        if ("agreement".equalsIgnoreCase(action))
        {
            mUrl = "https://user.paysdk.example/help/payment-agreement.html";
        }else if ("com/bravitor/pay".equalsIgnoreCase(action))
        {
            // payWay is read only for this action; otherwise it stays null, which later selects
            // the substring test for the "ydpay.finish" marker.
            payWay = getIntent().getStringExtra("payWay");
        }
        // A "url" extra overrides the agreement address, so the fixed page loads only when no url
        // extra is given.
        if (getIntent().hasExtra("url"))
        {
            mUrl = getIntent().getStringExtra("url");
        }
        // Ends the screen before any view lookup when neither source gave a URL, for example an
        // unknown action with no "url" extra.
        if (TextUtils.isEmpty(mUrl)){
            finish();
            return;
        }

        webView = (WebView) findViewById(ResUtils.getId("skypay_activity_contenter"));

        closeButton = (Button) findViewById(ResUtils.getId("skypay_activity_close_btn"));
        qrcodeImage = (ImageView) findViewById(ResUtils.getId("skypay_activity_qrcode"));
        qrcodeText = (TextView) findViewById(ResUtils.getId("skypay_activity_qrcode_text"));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without calling setResult, unlike onBackPressed.
                finish();
            }
        });

        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebViewClient(new WebViewClient() {
            /**
             * A load error on the finish marker URL means the payment has completed.
             */
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (failingUrl.contains("ydpay.finish")) {
                    setResult(RESULT_PAY_FINISH);
                    finish();
                } else {
                    super.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            /**
             * Hands payment app schemes to the system and detects the finish marker URLs.
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                final Activity context = YdWebPayActivity.this;
                // An alipays link shows the QR caption and image, then falls through to the next
                // check, which also tries to open it in an app.
                if (url.startsWith("alipays:")) {
                    qrcodeText.setText(context.getResources().getString(ResUtils.getString("skypay_sdk_checkout_activity_zhifubao_qr")));
                    qrcodeText.setVisibility(View.VISIBLE);
                    qrcodeImage.setVisibility(View.VISIBLE);
                    DisplayUtil.showThreadImage(context, url, qrcodeImage, 0);
                }

                // If no activity can handle the link, the exception is swallowed and the checks
                // below still run. An alipays URL then ends at the non-http branch, which returns
                // true, so the WebView never loads it.
                if (url.startsWith("alipays:") || url.startsWith("ydpay_alipay") || url.startsWith("weixin://wap/pay")) {
                    try {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        return true;
                    } catch (Exception e) {
                    }
                }

                // The parsed intent is limited to browsable targets, and its component and
                // selector are cleared. There is no return after it starts, so the marker and
                // scheme checks below still apply.
                if (url.startsWith("intent://")) {
                    try {
                        Intent intent = Intent.parseUri(url,Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null );
                        intent.setSelector(null );
                        context.startActivity(intent);
                    } catch (URISyntaxException | ActivityNotFoundException e) {
                        Log.e("YD", "exception", e);
                    }
                }

                // For payWay "W", a URL with the close flag ends the screen: resultCode=200 maps
                // to finish and resultCode=203 to cancel. Any other code falls through.
                if(url!=null && payWay!=null && (payWay.equalsIgnoreCase("W")) && url.contains("shuyufuCloseFlag=1")) {
                    if (url.contains("resultCode=200")) {
                        setResult(RESULT_PAY_FINISH);
                        finish();
                        return true;
                    } else if (url.contains("resultCode=203")) {
                        setResult(RESULT_PAY_CANCEL);
                        finish();
                        return true;
                    }
                }
                if (payWay != null && (payWay.equalsIgnoreCase("Z") || payWay.equalsIgnoreCase("B"))) {
                    if (url.startsWith("https://ydpay.finish.com")) {
                        setResult(RESULT_PAY_FINISH);
                        finish();
                        return true;
                    }
                } else {
                    if (url.contains("ydpay.finish")) {
                        setResult(RESULT_PAY_FINISH);
                        finish();
                        return true;
                    }
                }

                // Returning true for any other scheme stops the WebView from navigating to it. The
                // "http" prefix already matches "https".
                if (!(url.startsWith("http") || url.startsWith("https"))) {
                    return true;
                }

                /* http or https */
                Map<String, String> extraHeaders = new HashMap<String, String>();
                // The Referer is the URL of the page being left. The page is loaded by hand with
                // that header, and returning true suppresses the WebView's own load.
                extraHeaders.put("Referer",view.getUrl());
                view.loadUrl(url, extraHeaders);
                return true;
            }
        });
        webView.setVerticalScrollBarEnabled(true);
        webView.loadUrl(mUrl);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super so that it is in place when the activity finishes.
        setResult(RESULT_PAY_CANCEL);
        super.onBackPressed();
    }

}
