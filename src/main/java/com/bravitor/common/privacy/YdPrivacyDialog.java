/*
 * Builds a dialog entirely in code: a centred title, a one-pixel grey rule, a WebView that loads
 * the given URL with JavaScript enabled, and a confirm button that dismisses the dialog. The
 * content is a vertical LinearLayout. After the content is set, the window is sized as a fraction
 * of the screen according to orientation and given a transparent background. The static show
 * method builds a dialog and shows it in one call.
 */
package com.bravitor.common.privacy;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class YdPrivacyDialog extends Dialog {

    public YdPrivacyDialog(Context context, String title, String url) {
        super(context);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        layout.setPadding(0, 0, 0, 0);

        TextView titleTextView = new TextView(context);
        titleTextView.setText(title);
        titleTextView.setTextSize(16);
        titleTextView.setTextColor(Color.BLACK);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setPadding(0, 20, 0, 20);
        layout.addView(titleTextView);

        View separator = new View(context);
        separator.setBackgroundColor(Color.parseColor("#E0E0E0"));
        LinearLayout.LayoutParams separatorParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
        separator.setLayoutParams(separatorParams);
        layout.addView(separator);

        WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        webView.setVerticalScrollBarEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);

        // The WebView gets zero height plus weight 1, so it fills whatever space the title, rule
        // and button leave. Without the weight, the zero height would leave the page invisible.
        LinearLayout.LayoutParams webViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        webViewParams.weight = 1;
        webView.setLayoutParams(webViewParams);
        layout.addView(webView);

        Button confirmButton = new Button(context);
        confirmButton.setText("确定");
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        confirmButton.setLayoutParams(buttonParams);
        layout.addView(confirmButton);

        setContentView(layout);

        Window window = getWindow();
        // Sizing is skipped when there is no window or no window manager, and the dialog then
        // keeps its default size and background.
        if ( window != null ) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                windowManager.getDefaultDisplay().getMetrics(displayMetrics);
                int screenWidth = displayMetrics.widthPixels;
                int screenHeight = displayMetrics.heightPixels;
                int orientation = context.getResources().getConfiguration().orientation;

                // Portrait uses 80% of the width and 75% of the height, so a 1080x1920 screen
                // gives 864x1440. Landscape uses 60% of the width and 90% of the height. Any other
                // orientation value keeps the default window size.
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    window.setLayout(
                            (int) (screenWidth * 0.8),
                            (int) (screenHeight * 0.75)
                    );
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    window.setLayout(
                            (int) (screenWidth * 0.6),
                            (int) (screenHeight * 0.9)
                    );
                }

                // ColorDrawable(0) is fully transparent, so only the white layout shows and the
                // default dialog background does not.
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
        }
    }

    public static void show(Context context, String title, String url) {
        new YdPrivacyDialog(context, title, url).show();
    }
}
