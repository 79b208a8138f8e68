package com.bravitor.common.listener;

import android.net.Uri;

/**
 * Progress and outcome of a DownloadTask.
 */
public interface DownloadListener {

    /**
     * @param progress percent downloaded so far, 0 to 100
     */
    void onProgress(int progress);

    /**
     * The download finished; uri points at the saved file.
     */
    void onSuccess(Uri uri);

    /**
     * The download failed.
     */
    void onFailed();

    /**
     * The download was cancelled; uri is the file as far as it got.
     */
    void onCanceled(Uri uri);
}
