/*
 * Downloads one image over HTTP on a background thread and shows it on a view. doInBackground
 * opens the connection with fixed timeouts, decodes the response stream into a Bitmap and returns
 * null on any failure. AsyncTask then hands that value to onPostExecute on the main thread, which
 * applies it only when it is not null.
 */
package com.bravitor.common.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 异步下载图片，并在主线程设为 ImageView 的背景。
 * <p>
 * 用法：new LoadImagesTask(imageView).execute(url)。只取第一个 url；下载或解码失败时不改动 ImageView。
 * </p>
 */
public class LoadImagesTask extends AsyncTask<String, Void, Bitmap> {

    /**
     * Timeouts in milliseconds: 5 s to connect and 10 s of silence while reading.
     */
    private static final int CONNECT_TIME_OUT = 5000;
    private static final int READ_TIME_OUT = 10000;

    private final ImageView imageView;

    public LoadImagesTask(ImageView imageView) {
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(urls[0]).openConnection();
            con.setConnectTimeout(CONNECT_TIME_OUT);
            con.setReadTimeout(READ_TIME_OUT);
            con.setDoInput(true);
            con.connect();
            try (InputStream input = con.getInputStream()) {
                // decodeStream returns null for data it cannot decode, which onPostExecute treats
                // like a failed download.
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            Log.e("YD", String.format("load image(%s) exception", urls[0]), e);
            return null;
        } finally {
            if (con != null) {
                // Runs after try-with-resources has closed the stream, on success and on failure
                // alike.
                con.disconnect();
            }
        }
    }

    /**
     * Runs on the main thread. The image replaces the view's background, the same slot the
     * callers use for their bundled fallback images.
     */
    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setBackground(new BitmapDrawable(imageView.getResources(), bitmap));
        }
    }
}
