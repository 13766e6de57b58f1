/*
 * Downloads an image from one URL on a background thread, decodes it into a Bitmap and hands the
 * result to a listener when the task completes. doInBackground tries the fetch up to five times.
 * Each attempt opens its own connection and streams and closes them in finally. It returns null
 * when the URL is empty or no attempt yields a bitmap. onPostExecute turns that null or Bitmap
 * into at most one onFail or onSucc call and then drops the listener.
 */
package com.evrovan.passportsdk.http;

import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.evrovan.plus.SogouPlus;
import com.evrovan.upd.alex.task.async.BackgroundTask;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageDownloadTask extends BackgroundTask<Object, Object, Object> {

    private String url;
    private ImageDownloaderListener listener;
    private String failMessage;
    /**
     * Connect and read timeout in milliseconds, applied to each attempt on its own, so one attempt
     * can wait about 10 s to connect and 10 s on each stalled read.
     */
    private int timeout = 10000;

    public ImageDownloadTask(String url, ImageDownloaderListener listener, String failMessage) {
        this.url = url;
        this.failMessage = failMessage;
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        try {
            // Up to five attempts. An IOException, including ConnectException or a malformed URL,
            // ends only the current attempt and the loop moves to the next one, while a decoded
            // result returns at once.
            for (int i = 0; i < 5; ++i) {
                HttpURLConnection conn = null;
                BufferedInputStream bis = null;
                ByteArrayOutputStream bos = null;
                try {
                    URL mUrl = new URL(url);
                    conn = (HttpURLConnection) mUrl.openConnection();
                    conn.setInstanceFollowRedirects(HttpURLConnection.getFollowRedirects());
                    conn.setConnectTimeout(timeout);
                    conn.setReadTimeout(timeout);
                    conn.setUseCaches(false);
                    conn.setDoInput(true);
                    // getResponseCode sends the request. For an error status, getInputStream then
                    // throws an IOException, which counts as a failed attempt.
                    conn.getResponseCode();
                    InputStream is = conn.getInputStream();
                    bis = new BufferedInputStream(is);

                    bos = new ByteArrayOutputStream();
                    byte[] buffer = new byte[1024];
                    int len = -1;
                    while ((len = bis.read(buffer)) != -1) {
                        bos.write(buffer, 0, len);
                        bos.flush();
                    }
                    byte[] buf = bos.toByteArray();
                    if (buf == null) {
                        continue;
                    }
                    // decodeByteArray returns null for bytes it cannot decode, and that null is
                    // returned without another attempt, so the listener sees a failure.
                    return BitmapFactory.decodeByteArray(buf, 0, buf.length);
                } catch (ConnectException e) {
                    e.printStackTrace();
                    SogouPlus.onException(e);
                } catch (IOException e) {
                    e.printStackTrace();
                    SogouPlus.onException(e);
                } finally {
                    try {
                        if (null != conn) {
                            conn.disconnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        if (null != bis) {
                            bis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    try {
                        if (null != bos) {
                            bos.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            SogouPlus.onException(e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener == null) {
            return;
        }
        if (result == null) {
            // A null result means the URL was empty or no attempt produced a bitmap. The failure
            // code is always 0, with the message given to the constructor.
            listener.onFail(0, failMessage);
        } else {
            listener.onSucc(result);
        }
        // Clearing the listener releases it and makes any later call of this method deliver
        // nothing.
        listener = null;
        super.onPostExecute(result);
    }

}
