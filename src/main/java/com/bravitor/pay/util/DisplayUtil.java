package com.bravitor.pay.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.bravitor.common.util.http.ThreadLoopUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 图片显示
 */
public class DisplayUtil {

    private static final int CONNECT_TIME_OUT = 5000;
    private static final int READ_TIME_OUT = 10000;

    private DisplayUtil() {
    }

    /**
     * Downloads the image at url on a pool thread and shows it in imageView on the UI thread. When
     * the download or decoding fails, defaultResId is shown instead, unless it is 0, in which case
     * the view is left as it is.
     */
    public static void showThreadImage(final Activity activity, final String url, final ImageView imageView,
                                       final int defaultResId) {
        ThreadLoopUtils.poolExecutor().execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(url);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (bitmap != null) {
                            imageView.setImageBitmap(bitmap);
                        } else if (defaultResId != 0) {
                            imageView.setImageResource(defaultResId);
                        }
                    }
                });
            }
        });
    }

    private static Bitmap loadBitmap(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(CONNECT_TIME_OUT);
            con.setReadTimeout(READ_TIME_OUT);
            con.connect();
            try (InputStream input = con.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            Log.e("YD", String.format("load image(%s) exception", url), e);
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
