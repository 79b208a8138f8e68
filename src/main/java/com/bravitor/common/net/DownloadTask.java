/*
 * Downloads one URL on a background thread into the app's external "download" folder and reports
 * the outcome to a DownloadListener on the main thread. doInBackground writes the body to a ".tmp"
 * file and renames it once the stream ends. It keeps a FileProvider content Uri in fileUri, which
 * onPostExecute later passes to the listener. A file already present under the same name is not
 * fetched again but reported through onCanceled with its Uri, and any other file whose name
 * contains ".apk" is deleted first.
 */
package com.bravitor.common.net;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.bravitor.common.listener.DownloadListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, Integer> {
    /**
     * Result codes handed from doInBackground to onPostExecute; any other value is ignored there.
     */
    private static final int TYPE_FAILED = 1000;
    private static final int TYPE_CANCELED = 2000;
    private static final int TYPE_SUCCESS = 3000;

    private DownloadListener downloadListener;
    private boolean isCanceled = false;
    /**
     * Highest percentage already sent to the listener, so the listener only ever sees rising
     * values.
     */
    private int downloadProgress = 0;
    /**
     * Set in doInBackground just before a success or canceled result and read back in
     * onPostExecute on the main thread.
     */
    private Uri fileUri;

    private Context context = null;

    public DownloadTask(Context context, DownloadListener downloadListener) {
        this.downloadListener = downloadListener;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Integer doInBackground(String... params) {
        InputStream is = null;
        OutputStream out = null;
        HttpURLConnection conn = null;
        try {

            // Only the first argument given to execute is used, as the URL.
            URL url = new URL(params[0]);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setReadTimeout(20000);
            conn.setConnectTimeout(20000);
            // Asking for the "identity" encoding keeps the body uncompressed, so the bytes read
            // line up with the length used for progress.
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.connect();

            // 下载文件
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {

                // The file name is the text after the last separator ('/' on Android), e.g. path
                // "/files/app-1.2.apk" gives "app-1.2.apk".
                String urlString = conn.getURL().getPath();
                String fileName = urlString.substring(urlString.lastIndexOf(File.separatorChar) + 1);

                // Null when external storage is not available, which is reported as a failed
                // download.
                File dir = context.getExternalFilesDir("download");
                if (dir == null) {
                    return TYPE_FAILED;
                }
                String path = dir.getAbsolutePath();

                // 已下载过的同名文件直接返回，其余 apk 文件删除
                File[] files = new File(path).listFiles();
                // The name match is tested before the ".apk" deletion, so a same-named apk is kept
                // and returned rather than deleted, and the loop stops at the first match.
                for (File file : files) {
                    if (fileName.equals(file.getName())) {
                        Log.e("YD", "return fileName:" + fileName);
                        fileUri = file2Uri(file);
                        return TYPE_CANCELED;
                    }
                    String name = file.getName();
                    if (name.contains(".apk")) {
                        Log.e("YD", "contains .apk" + file.getName());
                        file.delete();
                    }
                }

                // Writing under a ".tmp" name means the final name only appears after the whole
                // stream is read, so the check above never matches a half-written file.
                String tmpFilePath = path + "/" + fileName + ".tmp";
                File tmpFile = new File(tmpFilePath);
                tmpFile.createNewFile();
                is = conn.getInputStream();
                long downloaded = 0;
                int fileSize = conn.getContentLength();
                out = new FileOutputStream(tmpFile);
                byte[] buf = new byte[2048];
                int len;
                while ((len = is.read(buf)) != -1) {
                    downloaded += len;
                    // Percentage of bytes read over the reported length, e.g. 512000 of 2048000
                    // bytes gives 25.
                    int progress = (int) (((float) downloaded / fileSize) * 100);
                    publishProgress(progress);
                    out.write(buf, 0, len);
                }
                // rename
                tmpFile.renameTo(new File(path + "/" + fileName));
                fileUri = file2Uri(new File(path + "/" + fileName));

                return TYPE_SUCCESS;
            }

            // 非 200 响应按下载失败处理
            return TYPE_FAILED;

        } catch (MalformedURLException e) {
            Log.e("YD", "exception", e);
        } catch (IOException e) {
            Log.e("YD", "exception", e);
        } finally {
            // Runs on every exit, including the early returns inside the try.
            if (conn != null) {
                conn.disconnect();
            }
            try {
                if (is != null) {
                    is.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e("YD", "exception", e);
            }
        }

        // Reached only after one of the caught exceptions.
        return TYPE_FAILED;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Drops repeated or lower values, since many 2048-byte reads round to the same percent.
        if (values[0] > downloadProgress) {
            downloadProgress = values[0];
            downloadListener.onProgress(downloadProgress);
        }
    }

    @Override
    protected void onPostExecute(Integer integer) {
        switch (integer) {
            case TYPE_SUCCESS:
                downloadListener.onSuccess(fileUri);
                break;
            case TYPE_FAILED:
                downloadListener.onFailed();
                break;
            case TYPE_CANCELED:
                downloadListener.onCanceled(fileUri);
                break;
            default:
                break;
        }
    }

    public void cancelDownload() {
        isCanceled = true;
    }

    private Uri file2Uri(File file) {
        // Builds a content Uri under the authority "<package name>.provider"; FileProvider throws
        // IllegalArgumentException if the file is not under a path that provider shares.
        Uri fileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        Log.e("YD", "provider: " + context.getPackageName() + ".provider");
        return fileUri;
    }
}
