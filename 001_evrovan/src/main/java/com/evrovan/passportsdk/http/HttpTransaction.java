/*
 * Sends one request to the passport server and turns its reply into a listener callback. The
 * constructor stores url, method, mode and listener and adds an encoded cinfo header describing
 * the device and app; callers then add parameters, headers, a retry count and the flow-monitor
 * flag before calling execute. execute first checks the network, then builds an HttpRequest whose
 * callback runs handleResponse. handleResponse accepts only HTTP 200 with a JSON body whose status
 * is 0, passes its data object to onSuccess, and sends every other outcome to onFail. One
 * ResponseLogEntity is shared with the request and read afterwards for the timing log.
 */
package com.evrovan.passportsdk.http;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.PassportInternalConstant;
import com.evrovan.passportsdk.activity.LoginActivity;
import com.evrovan.passportsdk.activity.RegistActivity;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.prefs.NetFlowManager;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.NetworkUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequest;
import com.evrovan.upd.alex.httprequest.core.HttpRequestCallback;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * 网络请求对象 功能： 1. RESTFUL方式以及其他方式网络请求 2. 处理流量问题
 *
 */
public class HttpTransaction {

    private static final String TAG = HttpTransaction.class.getSimpleName();
    /**
     * Keys of the reply envelope: a numeric status, where 0 means success, and a data object.
     */
    private static final String TAG_STATUS = "status";
    private static final String TAG_DATA = "data";
    private String mUrl;

    /**
     * Created as LinkedHashMap, so iterating either map follows insertion order.
     */
    private HashMap<String, String> mUrlParams = new LinkedHashMap<String, String>();
    private HashMap<String, String> mHeaderParams = new LinkedHashMap<String, String>();
    /**
     * Passed to the request in execute and read back in handleResponse for url, start time, time
     * gap and codes.
     */
    private ResponseLogEntity mResponseLogEntity;

    private boolean mCache = false;
    private HttpRequest mRequest;
    private int mRequestMode;
    private int mRequestMethod;
    private IResponseUIListener mResponseListener;

    private Context mContext;
    private long mGetCacheDuration = 0;
    /**
     * Built in execute as the url followed by the decimal hash codes of the parameter and header
     * maps.
     */
    private String mCacheKey;

    /**
     * -1 means leave the request's own retry setting untouched.
     */
    private int mRetryTimes = -1;

    /*是否在没有网络时发送错误，该字段需要和 NetFlowManager 中checkEnableHttpNetFlow()方法共同完成对流量的监控*/
    private boolean monitorFlag = false; //默认不监控流量

    public HttpTransaction(Context ctx, String url, int requestMethod, int requestMode, IResponseUIListener listener) {
        mUrl = url;
        mRequestMethod = requestMethod;
        mRequestMode = requestMode;
        mResponseListener = listener;
        mResponseLogEntity = new ResponseLogEntity();
        String cinfo = "op=" + MobileUtil.getOperatorName(ctx) +
                "&pm=" + MobileUtil.getPhoneModel() +
                "&sdkVersion=" + MobileUtil.getSDKVersion()+
                "&resolution=" + MobileUtil.getResolution(ctx)+
                "&platform=android" +
                "&platformV=" + MobileUtil.getSDKRelease() +
                "&udid=" + MobileUtil.getInstanceId(ctx) +
                "&passportSdkV=" + "1.3" +
                "&clientId=" + "YOUR_CLIENT_ID" +
                "&appV=" + CommonUtil.getAppVersion(ctx) +
                "&network=" + NetworkUtil.getNetType(ctx);
        // Encoding the whole string escapes its & and = separators, so the full description
        // travels as one header value.
        cinfo = URLEncoder.encode(cinfo);
        putHeaderParam("cinfo", cinfo);
        mContext = ctx;
    }

    /**
     * Returns this so it can be chained, as in new
     * HttpTransaction(...).setMonitorFlag(true).execute().
     */
    public HttpTransaction setMonitorFlag(boolean flag) {
        this.monitorFlag = flag;
        return this;
    }

    public HttpTransaction setRetryTimes(int times) {
        mRetryTimes = times;
        return this;
    }

    /**
     * Replaces the whole map; a null map makes later putUrlParam calls and execute throw
     * NullPointerException.
     */
    public void setUrlParams(HashMap<String, String> urlParams) {
        this.mUrlParams = urlParams;
    }

    /**
     * Replaces the whole map, which drops the cinfo header added by the constructor unless the new
     * map contains it.
     */
    public void setHeaderParams(HashMap<String, String> headerParams) {
        this.mHeaderParams = headerParams;
    }

    /**
     * Same effect as putHeaderParam; a repeated key overwrites the earlier value.
     */
    public void setHeaderParams(String key, String value) {
        this.mHeaderParams.put(key, value);
    }

    public void putUrlParam(String key, String value) {
        this.mUrlParams.put(key, value);
    }

    public void putHeaderParam(String key, String value) {
        this.mHeaderParams.put(key, value);
    }

    /**
     * Takes effect only before execute, because the mode is passed into the HttpRequest
     * constructor there.
     */
    public void setmRequestMode(int requestMode) {
        this.mRequestMode = requestMode;
    }

    public void execute() {
        mCacheKey = mUrl + mUrlParams.hashCode() + mHeaderParams.hashCode();
        LogManager.getInstance(mContext);
        // Computed before the availability check; the result matters only when monitorFlag is
        // true.
        boolean enable = NetFlowManager.getInstance(mContext).checkEnableHttpNetFlow(NetworkUtil.isWifi(mContext));
        // With no network the listener gets ERR_CODE_NO_NETWORK and no request is built, so
        // handleResponse and its log never run.
        if(!NetworkUtil.isNetworkAvailable(mContext)){
            if (mResponseListener != null) {
                mResponseListener.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "请检查您的网络状况");
            }
            return;
        }
        /*在没有网络时发送错误（需要监听流量时再开启该功能）*/
        else if(!enable && monitorFlag){
            if (mResponseListener != null) {
                mResponseListener.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "请检查您的网络状况");
            }
            return;
        }

        mRequest = new HttpRequest(mRequestMode, mRequestMethod, mUrl, new HttpRequestCallback() {

            @Override
            public void onResponse(int errorCode, String result) {
                handleResponse(errorCode, result);
            }
        });

        mRequest.setHeaders(mHeaderParams);
        mRequest.setParams(mUrlParams);
        // Only an explicit setRetryTimes value overrides the request's default.
        if (mRetryTimes != -1){
            mRequest.setRetryTimes(mRetryTimes);
        }
        // The log entity is attached before execute so the request can fill in url and timing.
        mRequest.setResponseEntity(mResponseLogEntity).execute();
    }

    protected void handleResponse(int errorCode, String result) {
        // The raw reply is logged even when no listener is set.
        LogManager.getInstance(mContext).addCommon(TAG, "response:" + result);
        mResponseLogEntity.setHttpResponseCode(errorCode + "");
        // Returning here also skips the timing log at the end.
        if (mResponseListener == null) {
            return;
        }
        // 访问成功
        if (errorCode == HttpURLConnection.HTTP_OK) {
            try {
                if (TextUtils.isEmpty(result)) {
                    mResponseListener.onFail(PassportConstant.ERR_CODE_RESULT_GETRESPONSE, "Response Is Null!");
                    return;
                }
                JSONObject json = new JSONObject(result);
                // connection success
                if (!json.isNull(TAG_STATUS)) {
                    String statusString = json.getString(TAG_STATUS);
                    mResponseLogEntity.setPassportResponseCode(statusString + "");
                    if (!TextUtils.isEmpty(statusString)) {

                        // A non-numeric status such as "ok" throws NumberFormatException and is
                        // reported from the catch block below. For example,
                        // {"status":"0","data":{}} reaches onSuccess, and
                        // {"status":"20","statusText":"x"} gives onFail(20, "x").
                        int status = Integer.valueOf(statusString);
                        if (status == 0) {
                            // getJSONObject throws when data is absent or not an object, so that
                            // case ends in the catch block.
                            JSONObject data = json.getJSONObject(TAG_DATA);
                            if (data != null) {
                                // The funnel is logged before the listener runs.
                                dealSucc();
                                mResponseListener.onSuccess(data);
                            } else {
                                mResponseListener.onFail(PassportConstant.ERR_CODE_RESULT_GETDATA, "返回结果格式错误");
                            }
                        } else {
                            // A missing statusText throws, so the reply is reported with the
                            // JSON-exception code rather than the server's status.
                            String errMsg = json.getString("statusText");
                            mResponseListener.onFail(status, errMsg);
                        }
                    } else {
                        mResponseListener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "返回结果格式错误");
                    }
                } else {
                    mResponseListener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "Empty Data Field!");
                }

            } catch (Exception e) {
                e.printStackTrace();
                mResponseListener.onFail(PassportConstant.ERR_CODE_RESULT_JSONEXCEPTION, "result can't format to json!" + result);
            }
        } else {
            mResponseListener.onFail(errorCode, "请求失败---" + result);
        }
        // Written after every outcome once a listener is present, using whatever the request
        // stored in the log entity.
        LogManager.getInstance(mContext).addResponse(mResponseLogEntity.getTimeGap() + "",
                mResponseLogEntity.getStartTime() + "",
                mResponseLogEntity.getUrl(),
                mResponseLogEntity.getHttpResponseCode() + "",
                mResponseLogEntity.getPassportResponseCode() + "");
    }

    /**
     * 记录粗粒度和细粒度漏斗
     */
    public void dealSucc() {
        // Matches by substring of the request url; registration is tested first, so a url that
        // contains both paths counts as registration.
        if (mResponseLogEntity.getUrl().contains(PassportInternalConstant.PASSPORT_URL_REGIST)) {
            LogManager.getInstance(mContext).addProduct(RegistActivity.class.getSimpleName(),
                    PassportInternalConstant.PASSPORT_URL_REGIST + ".callSucc");
        } else if (mResponseLogEntity.getUrl().contains(PassportInternalConstant.PASSPORT_URL_LOGIN)) {
            LogManager.getInstance(mContext).addProduct(LoginActivity.class.getSimpleName(),
                    PassportInternalConstant.PASSPORT_URL_LOGIN + ".callSucc");
        }
    }
}
