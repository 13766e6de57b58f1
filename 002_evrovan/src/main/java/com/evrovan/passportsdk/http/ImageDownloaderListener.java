package com.evrovan.passportsdk.http;

/**
 * Result of an image download: onSucc with the decoded Bitmap, or onFail with a code and message.
 * ImageDownloader and ImageDownloadTask call it on the UI thread.
 */
public interface ImageDownloaderListener {

    void onSucc(Object obj);

    void onFail(int code, String msg);
}
