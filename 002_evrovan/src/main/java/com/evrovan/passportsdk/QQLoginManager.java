package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrovan.passportsdk.http.PassportRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * QQ login. It uses SSO through the QQ app (Tencent open SDK) when that app is installed and the
 * passport's QQ web login page otherwise, then trades the QQ token for a passport session.
 */
public class QQLoginManager extends BaseWebLoginManager {
    private static final String TAG = QQLoginManager.class.getSimpleName();
    private static QQLoginManager sInstance;

    /**
     * Replaced on every login, so the SDK and web page callbacks always report to the listener
     * of the latest login call. WebViewLoginActivity reads it when it opens.
     */
    public static IResponseUIListener mIResponseUIListener;

    // QQ开放平台的appid：mobileAppId用于SSO登录，wapAppId用于web登录
    private String mobileAppId;
    private String wapAppId;
    private Tencent mTencent;
    private boolean bIsthird;
    private final IUiListener mUiListener = new QQUiListener();

    private QQLoginManager(Context context, String mobileAppId, String wapAppId, String clientId, String clientSecret) {
        super(context, clientId, clientSecret);
        this.mobileAppId = mobileAppId;
        this.wapAppId = wapAppId;
    }

    /**
     * Only the first call creates the instance; arguments passed to later calls are ignored.
     */
    public static synchronized ILoginManager getInstance(Context context, String mobileAppId, String wapAppId, String clientId, String clientSecret) {
        if (sInstance == null) {
            sInstance = new QQLoginManager(context, mobileAppId, wapAppId, clientId, clientSecret);
        }
        return sInstance;
    }

    /**
     * Without a wap app id: the web page then goes without third_appid.
     */
    public static synchronized ILoginManager getInstance(Context context, String mobileAppId, String clientId, String clientSecret) {
        return getInstance(context, mobileAppId, null, clientId, clientSecret);
    }

    @Override
    public void login(Activity activity, String loginHint, IResponseUIListener listener, boolean isthird) {
        Logger.i(TAG, "##login## [login] [call] isthird=" + isthird);
        mIResponseUIListener = listener;
        // The SSO result arrives later in QQUiListener, so the third-party flag is kept for
        // loginSogouPassport.
        bIsthird = isthird;
        // SSO needs the mobile app id and the QQ app; otherwise the web page is used.
        if (mTencent == null && !TextUtils.isEmpty(mobileAppId)) {
            mTencent = Tencent.createInstance(mobileAppId, mContext);
        }
        if (mTencent != null && mTencent.isSupportSSOLogin(activity)) {
            Logger.d(TAG, "[login] qq installed, sso login");
            mTencent.login(activity, PassportConstant.SCOPE_FOR_QQ, mUiListener);
        } else {
            Logger.d(TAG, "[login] qq not installed, web login");
            Intent intent = newWebLoginIntent(activity, LoginManagerFactory.ProviderType.QQ, isthird);
            intent.putExtra("third_appid", wapAppId);
            activity.startActivity(intent);
        }
    }

    /**
     * Hands the QQ SDK's activity result back to it. A non-null listener replaces the one given
     * to login.
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IResponseUIListener listener) {
        Logger.d(TAG, "[onActivityResultData] requestCode=" + requestCode + ",resultCode=" + resultCode);
        if (listener != null) {
            mIResponseUIListener = listener;
        }
        QQLoginManager manager = sInstance;
        if (manager == null) {
            return;
        }
        Tencent.onActivityResultData(requestCode, resultCode, data, manager.mUiListener);
    }

    /**
     * 用于QQ授权结果的回调
     */
    private class QQUiListener implements IUiListener {
        @Override
        public void onComplete(Object response) {
            Logger.i(TAG, "[QQUiListener.onComplete]");
            if (!(response instanceof JSONObject)) {
                notifyFail(PassportConstant.ERR_CODE_QQ_INFO_NULL, "QQ授权信息为空");
                return;
            }
            JSONObject json = (JSONObject) response;
            String openId = json.optString("openid");
            String accessToken = json.optString("access_token");
            String expiresIn = json.optString("expires_in");
            if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(accessToken)) {
                notifyFail(PassportConstant.ERR_CODE_QQ_INFO_NULL, "QQ授权信息为空");
                return;
            }
            // The open id is stored before the passport request, so it is kept even if that
            // request fails.
            PreferenceUtil.setThirdPartOpenId(mContext, openId);
            loginSogouPassport(openId, accessToken, expiresIn, bIsthird, mIResponseUIListener);
        }

        @Override
        public void onError(UiError e) {
            Logger.i(TAG, "[QQUiListener.onError] errCode=" + e.errorCode + ",errMsg=" + e.errorMessage);
            notifyFail(PassportConstant.ERR_CODE_AUTH_EXCEPTION, e.errorMessage);
        }

        @Override
        public void onCancel() {
            Logger.i(TAG, "[QQUiListener.onCancel]");
            notifyFail(PassportConstant.ERR_CODE_LOGIN_CANCEL, "操作被取消");
        }
    }

    private void notifyFail(int errCode, String errMsg) {
        if (mIResponseUIListener != null) {
            mIResponseUIListener.onFail(errCode, errMsg);
        }
    }

    private void loginSogouPassport(String openId, String accessToken, String expireTime, boolean isThird, final IResponseUIListener listener) {
        PassportRequest request = new PassportRequest(mContext, PassportInternalConstant.PASSPORT_URL_AUTH_QQ, HttpRequestConstants.HTTP_POST, 0, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject result) {
                Logger.i(TAG, "[loginSogouPassport.onSuccess] [login sg passport] result=" + result);
                try {
                    UserInfoManager.getInstance(mContext).writeUserInfo(result, false);
                    if (result.has("sgid")) {
                        PreferenceUtil.setSgid(mContext, result.getString("sgid"));
                    }
                    if (result.has("openid")) {
                        PreferenceUtil.setThirdPartOpenId(mContext, result.getString("openid"));
                    }
                    // A copy is stored, without passport_id and sgid; the listener gets the full
                    // result.
                    JSONObject userInfo = new JSONObject(result.toString());
                    userInfo.remove("passport_id");
                    userInfo.remove("sgid");
                    PreferenceUtil.setUserinfo(mContext, userInfo.toString(), LoginManagerFactory.ProviderType.QQ.toString());
                    if (listener != null) {
                        listener.onSuccess(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFail(PassportConstant.ERR_CODE_JSON_ERR, e.toString());
                    }
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i(TAG, "[loginSogouPassport.onFail] [login sg passport] errCode=" + errCode + ",errMsg=" + errMsg);
                if (listener != null) {
                    listener.onFail(errCode, errMsg);
                }
            }
        });
        // Insertion order matters: the code signs the entries put before it; third_appid is
        // added afterwards and is not covered.
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("access_token", accessToken);
        params.put("client_id", mClientId);
        params.put("expires_in", expireTime);
        params.put("instance_id", mInstanceId);
        params.put("isthird", isThird ? "1" : "0");
        params.put("openid", openId);
        params.put("code", CommonUtil.getParamsMD5(params, mClientSecret));
        params.put("third_appid", mobileAppId);
        request.setParams(params);
        request.execute();
    }

    /**
     * The next getInstance call creates a new instance.
     */
    @Override
    public void destroy() {
        synchronized (QQLoginManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
