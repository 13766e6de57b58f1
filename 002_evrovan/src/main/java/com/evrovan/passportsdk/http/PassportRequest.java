/*
 * Wraps one HTTP call to a passport endpoint. The constructor fixes the URL, method and timeout
 * and adds a URL-encoded cinfo header describing the device, app and network, and params can be
 * added before execute. execute merges device info into the params and reports a missing network
 * at once. Otherwise it hands headers and params to HttpRequest, whose response comes back through
 * handleResponse. handleResponse turns the HTTP status and the JSON envelope into one onSuccess or
 * onFail call on the listener, then clears the listener so later responses are ignored.
 */
package com.evrovan.passportsdk.http;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.NetworkUtil;
import com.evrovan.plus.SogouPlus;
import com.evrovan.upd.alex.httprequest.core.HttpRequest;
import com.evrovan.upd.alex.httprequest.core.ResponseCallback;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class PassportRequest {

    private static final String TAG = PassportRequest.class.getSimpleName();
    private int timeoutMillis;
    // 接口地址
    private String url;
    // 请求参数
    private HashMap<String, String> params = new LinkedHashMap<>();
    private HashMap<String, String> headers = new LinkedHashMap<>();
    /**
     * Collects the HTTP status code and the JSON status of this request; execute attaches it to
     * HttpRequest.
     */
    private StatsRecorder statsRecorder;

    private int requestMethod;
    private boolean cancelled = false;

    // 请求返回处理回调函数
    private IResponseUIListener callback;

    // 网络请求
    private HttpRequest httpRequest;

    private Context appContext;

    private long timestamp = 0;

    private boolean isRunning = false;

    private String cacheKey;

    public PassportRequest(Context context, String url, int requestMethod, int timeoutMillis, IResponseUIListener callback) {
        this.url = url;
        this.requestMethod = requestMethod;
        this.timeoutMillis = timeoutMillis;
        this.callback = callback;

        statsRecorder = new StatsRecorder();
        // One query-style string describing operator, model, OS, screen, instance id, SDK, client,
        // app version and network type. It is URL-encoded as a whole before going into the cinfo
        // header.
        String cinfo = "op=" + MobileUtil.getOperatorName(context)
                + "&pm=" + MobileUtil.getPhoneModel()
                + "&sdkVersion=" + MobileUtil.getSDKVersion()
                + "&resolution=" + MobileUtil.getResolution(context)
                + "&platform=" + "android"
                + "&platformV=" + MobileUtil.getSDKRelease()
                + "&udid=" + MobileUtil.getInstanceId(context)
                + "&passportSdkV=" + "1.4.21.0"
                + "&clientId=" + "1120"
                + "&appV=" + CommonUtil.getAppVersion(context)
                + "&network=" + NetworkUtil.getNetType(context);
        addHeader("cinfo", URLEncoder.encode(cinfo));
        // Only the application context is kept, so the request does not hold on to an Activity
        // that was passed in.
        this.appContext = context.getApplicationContext();
    }

    /**
     * Stores the given map itself rather than a copy, so later addParam calls and the device-info
     * merge in execute write into the caller's map.
     */
    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public void addParam(String key, String value) {
        params.put(key, value);
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * 执行Http请求
     */
    public void execute() {

        // Device info is merged after any params set earlier, so a key present in both ends up
        // with the device-info value.
        final HashMap<String, String> deviceInfoMap = CommonUtil.getDeviceInfoFromPlus(appContext);
        if (null != deviceInfoMap){
            params.putAll(deviceInfoMap);
        }
        cacheKey = url + params.hashCode() + this.headers.hashCode();
        // With no network the request is never sent. The listener gets ERR_CODE_NO_NETWORK and is
        // cleared, so nothing else reaches it.
        if (!NetworkUtil.isNetworkAvailable(appContext)) {
            if (null != callback) {
                callback.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "请检查您的网络状况");
                callback = null;
            }
            return;
        }
        // The response arrives through this callback, which passes the status code and body
        // straight to handleResponse.
        httpRequest = new HttpRequest(timeoutMillis, requestMethod, url, new ResponseCallback() {

            @Override
            public void onResponse(final int statusCode, final String content) {
                handleResponse(statusCode, content);
            }
        });

        httpRequest.setHeaders(this.headers);
        httpRequest.setParams(params);
        // Any Throwable thrown synchronously by execute, whether an Exception or an Error, is
        // reported as ERR_CODE_HTTP_REQUEST_THROWABLE with its message.
        try {
            httpRequest.setStatistics(statsRecorder).execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger.e(TAG, "[execute] exception:" + ex.getMessage());
            if (null != callback) {
                callback.onFail(PassportConstant.ERR_CODE_HTTP_REQUEST_THROWABLE, ex.getMessage());
            }
        } catch (Error err) {
            err.printStackTrace();
            Logger.e(TAG, "[execute] error:" + err.getMessage());
            if (null != callback) {
                callback.onFail(PassportConstant.ERR_CODE_HTTP_REQUEST_THROWABLE, err.getMessage());
            }
        }
    }

    /**
     * 处理Http请求返回的数据
     */
    protected void handleResponse(final int statusCode, final String content) {
        // The HTTP status is recorded before the listener check, so it is counted even when the
        // listener has already been answered.
        statsRecorder.recordCode(statusCode + "");
        if (null == callback) {
            return;
        }
        // Only HTTP 200 is parsed. Any other status goes straight to onFail with that status code
        // and the raw body, e.g. a 502 gives onFail(502, "请求失败---" + body).
        if (statusCode == 200) {
            try {
                if (TextUtils.isEmpty(content)) {
                    callback.onFail(PassportConstant.ERR_CODE_RESULT_GETRESPONSE, "Response Is Null!");
                    return;
                } else {
                    JSONObject result = new JSONObject(content);
                    // isNull is true both for a missing status key and for an explicit JSON null,
                    // and both give ERR_CODE_RESULT_FORMAT.
                    if (!result.isNull("status")) {
                        String statusStr = result.getString("status");
                        statsRecorder.recordStatus(statusStr + "");
                        if (!TextUtils.isEmpty(statusStr)) {
                            // status arrives as text. A non-numeric value such as "ok" throws
                            // NumberFormatException, which the generic catch below turns into
                            // ERR_CODE_UNKNOWN_ERR.
                            int status = Integer.valueOf(statusStr); //0表示成功
                            // Example: {"status":"0","data":{...}} gives onSuccess with the data
                            // object, and {"status":"7","statusText":"x"} gives onFail(7, "x").
                            if (status == 0) {
                                // getJSONObject throws JSONException when data is missing or is
                                // not an object, so that case ends in the JSONException branch.
                                JSONObject dataJsonObj = result.getJSONObject("data");
                                if (null != dataJsonObj) {
                                    callback.onSuccess(dataJsonObj);
                                } else {
                                    callback.onFail(PassportConstant.ERR_CODE_RESULT_GETDATA, "返回结果格式错误");
                                }
                            } else {
                                // A missing statusText also throws JSONException here, so the
                                // server's status code is replaced by
                                // ERR_CODE_RESULT_JSONEXCEPTION.
                                String statusText = result.getString("statusText");
                                callback.onFail(status, statusText);
                            }
                        } else {
                            callback.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "返回结果格式错误");
                        }
                    } else {
                        callback.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "Empty Data Field!");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SogouPlus.onException(e);
                callback.onFail(PassportConstant.ERR_CODE_RESULT_JSONEXCEPTION, "result can't format to json!"
                        + content);
            } catch (Exception e) {
                e.printStackTrace();
                SogouPlus.onException(e);
                callback.onFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, e.toString());
            }
        } else {
            callback.onFail(statusCode, "请求失败---" + content);
        }
        // After this, a later handleResponse call only records the code and returns.
        callback = null;
    }
}
