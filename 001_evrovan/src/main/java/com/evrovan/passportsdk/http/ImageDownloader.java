/*
 * Downloads one image on a background thread with Apache HttpClient and decodes it into a Bitmap.
 * doInBackground makes up to five attempts, then shuts down the connection manager and returns the
 * bitmap or null. onPostExecute passes a non-null result to onSucc and otherwise calls onFail with
 * code 0 and the error message given to the constructor.
 */
package com.evrovan.passportsdk.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.util.LogUtil;
import com.evrovan.upd.alex.os.task.SogouAsyncTask;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

/**
 * 异步访问网络，返回bitmap
 *
 */
public class ImageDownloader extends SogouAsyncTask<Object, Object, Object> {

    private String mUrl;
    private String mErrMsg;
    private ImageDownloaderListener mListener;

    /**
     * Milliseconds, used as the connection-manager wait, the socket read timeout and the connect
     * timeout.
     */
    private int timeOut = 10000;

    public ImageDownloader(String url, ImageDownloaderListener listener, String errMsg) {
        mUrl = url;
        mErrMsg = errMsg;
        mListener = listener;

    }

    @Override
    protected Object doInBackground(Object... params) {
        // With a null url no request is made, and onPostExecute reports onFail.
        if (mUrl == null) return null;
        Bitmap bitMap = null;
        HttpParams httpParamsclient = new BasicHttpParams();
        ConnManagerParams.setTimeout(httpParamsclient, timeOut);
        ConnManagerParams.setMaxTotalConnections(httpParamsclient, 10);
        HttpConnectionParams.setSoTimeout(httpParamsclient, timeOut);
        HttpConnectionParams.setConnectionTimeout(httpParamsclient, timeOut);
        HttpConnectionParams.setTcpNoDelay(httpParamsclient, true);
        HttpProtocolParams.setVersion(httpParamsclient, HttpVersion.HTTP_1_1);
        // The same HttpGet and client are reused for every attempt.
        final HttpGet get = new HttpGet(mUrl);
        DefaultHttpClient client = new DefaultHttpClient();
        client.setParams(httpParamsclient);
        int timeTotry = 5;

        // A missing entity, a null body or an exception moves on to the next attempt; a successful
        // read ends the loop even when decoding fails.
        for (int i = 0; i < timeTotry; i++){
            try {
                HttpResponse response = client.execute(get);
                if (response == null || response.getEntity() == null) {
                    continue;
                }
                // Reads the whole body into memory before decoding.
                byte[] b = EntityUtils.toByteArray(response.getEntity());
                if (b == null) {
                    continue;
                }
                // decodeByteArray returns null for bytes it cannot decode, and the loop still
                // stops here, so such a reply ends in onFail.
                bitMap = BitmapFactory.decodeByteArray(b, 0, b.length);
                break;
            } catch (ClientProtocolException e) {
                if (e != null) {
                    LogManager.getInstance(null).addException(e.getMessage(), LogUtil.getExceptionInfo(e));
                }
                e.printStackTrace();
            } catch (IOException e) {
                if (e != null) {
                    LogManager.getInstance(null).addException(e.getMessage(), LogUtil.getExceptionInfo(e));
                }
                e.printStackTrace();
            }
        }
        // Runs after the loop whether or not an attempt succeeded, releasing the client's
        // connections.
        client.getConnectionManager().shutdown();
        return bitMap;
    }

    @Override
    protected void onPostExecute(Object bitmap) {
        if (mListener == null)
            return;
        if (bitmap == null) {
            // Code 0 is the only failure code sent from here; the message is the one supplied to
            // the constructor.
            mListener.onFail(0,mErrMsg);
        } else {
            mListener.onSucc(bitmap);
        }
        // The base-class handler runs after the listener has been called.
        super.onPostExecute(bitmap);
    }
}
