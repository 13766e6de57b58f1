/*
 * Handles Weibo sign-in for the passport SDK and turns a Weibo token into a passport session.
 * login checks whether the Weibo app is installed. If it is not, login opens WebViewLoginActivity.
 * If it is, login starts SogouAssistActivity with the app key and redirect URL, and the SSO result
 * later reaches AuthListener through onActivityResultData. On a valid token, AuthListener calls
 * loginSogouPassport, which posts a signed request and caches the returned sgid and user info for
 * getUserInfo. The listener, SSO handler and singleton are static, so they are shared across these
 * calls until destroy clears them.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.evrovan.passportsdk.activity.SogouAssistActivity;
import com.evrovan.passportsdk.activity.WebViewLoginActivity;
import com.evrovan.passportsdk.http.HttpTransaction;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.prefs.UserInfoManager;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WeiboLoginManager extends BaseLoginManager{
    
    /**
     * Starts empty, so loginSogouPassport leaves out refresh_token until a successful SSO sets it;
     * afterwards it keeps the last value across logins.
     */
    private String refreshToken = "";
    
    private String wapAppId;
    private String mobileAppId;
    private String redirectUrl;
    private Context mContext;
    private String mClientId;
    private String mClientSecret;
    private String mInstanceId;
    
    /**
     * Only the first getInstance call's arguments take effect; later calls return this instance
     * and ignore theirs until destroy sets it back to null.
     */
    private static WeiboLoginManager sLoginManager;
    
    /**
     * Written by login and by onActivityResultData with a non-null listener, and read by
     * AuthListener, so the most recent writer receives the result.
     */
    public static IResponseUIListener mIResponseUIListener;
    public static AuthInfo mAuthInfo;
    public static AuthListener mAuthListener;
    /**
     * Within this class only destroy writes it; while it is null, onActivityResultData does
     * nothing.
     */
    public static SsoHandler mSsoHandler;
    
    private Oauth2AccessToken mOauth2AccessToken;
    /**
     * Set on each login; false before any login, which lets getUserInfo return cached info without
     * checking the token.
     */
    private boolean bIsInstall;
    /**
     * Kept because the SSO result arrives later in AuthListener, which needs the flag for the
     * passport request.
     */
    private boolean bIsthird;
    
    public static synchronized ILoginManager getInstance(Context context,String mobileAppId,String wapAppId,String redirectUrl,String clientId,String clientSecret) {
        // For example, a second call with a different clientId still returns the manager built
        // with the first clientId.
        if (sLoginManager == null) {
            sLoginManager = new WeiboLoginManager(context,mobileAppId,wapAppId,redirectUrl,clientId,clientSecret);
        }
        return sLoginManager;
    }

    /**
     * Without a wap app id of its own, the web view path uses the one set on
     * LoginManagerFactory.userEntity.
     */
    public static synchronized ILoginManager getInstance(Context context,String mobileAppId,String redirectUrl,String clientId,String clientSecret) {
        // A null userEntity gives a null wapAppId, which the web view path then sends as the
        // third_appid extra.
        String wapAppId = LoginManagerFactory.userEntity == null ? null : LoginManagerFactory.userEntity.getWeiboWapAppId();
        return getInstance(context, mobileAppId, wapAppId, redirectUrl, clientId, clientSecret);
    }

    /**
     * Hands the Weibo SSO result (request code 60010) to the SsoHandler, which reports it through
     * mAuthListener. A non-null listener replaces the one given to login.
     */
    public static void onActivityResultData(int resultCode, Intent data, IResponseUIListener listener) {
        if (listener != null) {
            mIResponseUIListener = listener;
        }
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(60010, resultCode, data);
        }
    }
    
    protected WeiboLoginManager(Context context,String mobileAppId,String wapAppId,String redirectUrl,String clientId,String clientSecret) {
        super(clientId,clientSecret,context);
        // The application context is kept because the singleton can outlive the activity that
        // created it.
        mContext = context.getApplicationContext();
        mClientId = clientId;
        mClientSecret = clientSecret;
        // Sent as instance_id in both the login and logout requests, so it is part of each signed
        // parameter set.
        mInstanceId = MobileUtil.getInstanceId(mContext);
        
        // Null or empty values fall back to the defaults below.
        if(TextUtils.isEmpty(mobileAppId)){
            this.mobileAppId = "YOUR_WEIBO_APP_KEY";// 默认的appkey
        }else{
            this.mobileAppId = mobileAppId;
        }
        
        if(TextUtils.isEmpty(redirectUrl)){
            this.redirectUrl = "https://api.weibo.com/oauth2/default.html";// 默认的授权回调页
        }else{
            this.redirectUrl = redirectUrl;
        }
        
        this.wapAppId = wapAppId;
        // Each new instance replaces the static listener with one bound to itself.
        mAuthListener = new AuthListener();
    }
    
    
    @Override
    public void login(Activity activity, String loginType, IResponseUIListener listener, boolean isthird) {
        LogManager.getInstance(mContext).addProduct(TAG, "login_weibo");
        mIResponseUIListener = listener;
        // This AuthInfo is used only to ask the SsoHandler whether the Weibo app is installed.
        AuthInfo authInfo = new AuthInfo(activity, "YOUR_WEIBO_APP_KEY", "https://api.weibo.com/oauth2/default.html",
                "allemail,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        bIsInstall  =  new SsoHandler(activity, authInfo).isWeiboAppInstalled();
        
        if(!bIsInstall){
            LogManager.getInstance(mContext).addProduct(TAG, "login_weibo_uninstall");
            // This path does not go through AuthListener; the web activity gets the provider type,
            // client id and flags as extras.
            Intent intent = new Intent(activity, WebViewLoginActivity.class);
            intent.putExtra("type", LoginManagerFactory.ProviderType.WEIBO);
            intent.putExtra("clientId", mClientId);
            // Encoded as "1"/"0", the same way as the isthird request parameter.
            intent.putExtra("thirdInfo", isthird ? "1" : "0");
            intent.putExtra("third_appid", wapAppId);
            activity.startActivity(intent);
        }else{
            LogManager.getInstance(mContext).addProduct(TAG, "login_weibo_sso");
            bIsthird = isthird;
            // The intent is built with the application context but started from the calling
            // activity.
            Intent mIntent = new Intent(mContext, SogouAssistActivity.class);
            //通过Bundle将appkey传递到SogouAssistActivity中
            Bundle mBundle = new Bundle();
            mBundle.putString("appId", mobileAppId);
            mBundle.putString("redirectUrl", redirectUrl);
            mIntent.putExtras(mBundle);
            activity.startActivity(mIntent);
        }
    }
    
    
    /**
     * 用于微博授权结果的回调
     */
    public class AuthListener implements WeiboAuthListener{
        public void onComplete(Bundle values) {
            // Each of the three callbacks first closes the helper activity, whatever the outcome.
            SogouAssistActivity.finishInstance();
            mOauth2AccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mOauth2AccessToken.isSessionValid()) {
                LogManager.getInstance(mContext).addProduct(TAG, "login_weibo_sso_succ");
                String mAccessToken = mOauth2AccessToken.getToken();
                String mUid = mOauth2AccessToken.getUid();
                // Passed as the expires_in parameter, written as a decimal string.
                long lExpireTime = mOauth2AccessToken.getExpiresTime();
                refreshToken = mOauth2AccessToken.getRefreshToken();
                // The open id is stored before the passport request, so it stays saved even if
                // that request fails.
                PreferenceUtil.setThirdPartOpenId(mContext, mUid);
                loginSogouPassport(mUid, mAccessToken, String.valueOf(lExpireTime), bIsthird, mIResponseUIListener);
            } else {
                // 当您注册的应用程序签名不正确时，就会收到错误Code，请确保签名正确
                String code = values.getString("code");
                // For example, a code of "21338" gives the message "授权失败\nObtained the code:
                // 21338"; with no code, only "授权失败" is sent.
                String message = "授权失败";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                // Every invalid session is reported as ERR_CODE_SIGN_ERROR, whatever the code
                // says.
                mIResponseUIListener.onFail(PassportConstant.ERR_CODE_SIGN_ERROR, message);
                LogManager.getInstance(mContext).addProduct(TAG, "login_weibo_sso_fail." + PassportConstant.ERR_CODE_SIGN_ERROR + "." + message);
            }
        }

        public void onCancel() {
            LogManager.getInstance(mContext).addProduct(TAG, "login_weibo_sso_cancel");
            SogouAssistActivity.finishInstance();
            mIResponseUIListener.onFail(PassportConstant.ERR_CODE_LOGIN_CANCEL, "操作被取消");
        }

        public void onWeiboException(WeiboException e) {
            SogouAssistActivity.finishInstance();
            LogManager.getInstance(mContext).addProduct(TAG, "login_weibo_sso_fail." + PassportConstant.ERR_CODE_AUTH_EXCEPTION + "." + e.getMessage());
            mIResponseUIListener.onFail(PassportConstant.ERR_CODE_AUTH_EXCEPTION, e.getMessage());
        }
    }
    

    @Override
    public void logout() {
        logoutSogou();
    }
    
    private void logoutSogou() {
        // The POST is asynchronous with no listener, so its outcome is not observed.
        HttpTransaction loginoutTransaction = new HttpTransaction(mContext, PassportInternalConstant.PASSPORT_URL_LOGOUT, 
                HttpRequestConstants.HTTP_POST, HttpRequestConstants.HTTP_ASYNC, null);
        String sgid = PreferenceUtil.getSgid(mContext);
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", mClientId);
        params.put("instance_id", mInstanceId);
        params.put("sgid", sgid);
        
        // The signature covers the parameters in insertion order and must be computed before
        // "code" is added.
        String code = CommonUtil.getParamsMD5(params, mClientSecret);
        params.put("code", code);
        loginoutTransaction.setUrlParams(params);
        loginoutTransaction.execute();

        // Local session data is cleared right away, without waiting for the server reply.
        UserInfoManager.getInstance(mContext).clearUserInfo();
        PreferenceUtil.removeThirdPartOpenId(mContext);
        PreferenceUtil.removeUserinfo(mContext);
        PreferenceUtil.removeSgid(mContext);
    }
    
    @Override
    public void getUserInfo(IResponseUIListener listener) {
        // For example, after an SSO login whose token has expired, this fails with
        // ERR_CODE_USERINFO_NOT_LOGIN. After a web view login, bIsInstall is false and the cached
        // info is used.
        if (bIsInstall && (mOauth2AccessToken == null || !mOauth2AccessToken.isSessionValid())) {
            listener.onFail(PassportConstant.ERR_CODE_USERINFO_NOT_LOGIN, "请先登录");
            return;
        }

        String userInfo = PreferenceUtil.getUserinfo(mContext);
        // A null or empty cache gives ERR_CODE_USERINFO_NO_CONTENT; a string that is not JSON
        // gives ERR_CODE_RESULT_FORMAT.
        if (userInfo != null && !TextUtils.isEmpty(userInfo)) {
            try {
                JSONObject json;
                json = new JSONObject(userInfo);
                listener.onSuccess(json);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
            }
        } else {
            listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
        }
    }
    
    private void loginSogouPassport(String openId, String accessToken, String expireTime, boolean isThird, IResponseUIListener listener) {
        HttpTransaction loginTransaction = new HttpTransaction(mContext, PassportInternalConstant.PASSPORT_URL_AUTH_WEIBO, 
                HttpRequestConstants.HTTP_POST, HttpRequestConstants.HTTP_ASYNC, new IResponseUIListener(){
                    @Override
                    public void onSuccess(JSONObject result) {
                        try {
                            LogManager.getInstance(mContext).addProduct(TAG, "login_weibo_pp_succ");
                            UserInfoManager.getInstance(mContext).writeUserInfo(result);
                            // If the result has no sgid, getString throws. The JSONException is
                            // only printed, and the listener receives neither onSuccess nor
                            // onFail.
                            PreferenceUtil.setSgid(mContext, result.getString("sgid"));
                            
                            // The copy is made through toString, so removing passport_id and sgid
                            // leaves the result passed to the listener unchanged.
                            JSONObject userInfo = new JSONObject(result.toString());
                            userInfo.remove("passport_id");
                            userInfo.remove("sgid");
                            String info = userInfo.toString();
                            
                            // The stored user info carries the provider tag WEIBO together with
                            // the trimmed JSON.
                            PreferenceUtil.setUserinfo(mContext, info, LoginManagerFactory.ProviderType.WEIBO.toString());
                            listener.onSuccess(result);
                        } catch (JSONException e){
                            e.printStackTrace();
                        }
                    }
        
                    @Override
                    public void onFail(int errCode, String errMsg) {
                        LogManager.getInstance(mContext).addProduct(TAG, "login_weibo_pp_fail." + errCode + "." + errMsg);
                        listener.onFail(errCode, errMsg);
                    }
    
                });
        // Keys are inserted in alphabetical order, and getParamsMD5 signs them in that order
        // together with the client secret.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("access_token", accessToken);
        params.put("client_id", mClientId);
        params.put("expires_in", expireTime);
        params.put("instance_id", mInstanceId);
        params.put("isthird", isThird ? "1" : "0");
        params.put("openid", openId);
        if (!TextUtils.isEmpty(refreshToken))
            params.put("refresh_token", refreshToken);
        String code = CommonUtil.getParamsMD5(params, mClientSecret);
        params.put("code", code);
        
        // third_appid is added after the signature, so it is not covered by the code.
        params.put("third_appid", mobileAppId);
        loginTransaction.setUrlParams(params);
        loginTransaction.execute();
    }
    
    /**
     * Reads the "result" field of a non-empty response, printing parse errors; onWeiboException
     * takes no action.
     */
    private class LogOutRequestListener implements RequestListener {
        @Override
        public void onComplete(String response) {
            if (!TextUtils.isEmpty(response)) {
                try {
                    JSONObject obj = new JSONObject(response);
                    String value = obj.getString("result");
                    "true".equalsIgnoreCase(value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        
        @Override
        public void onWeiboException(WeiboException e) {
        }
    }
    
    /**
     * Static, so the provider type is available without an instance.
     */
    public static LoginManagerFactory.ProviderType getProviderType() {
        return LoginManagerFactory.ProviderType.WEIBO;
    }

    @Override
    public String getThirdPartOpenId() {
        // Returns the open id saved on SSO success; logout removes it.
        return PreferenceUtil.getThirdPartOpenId(mContext);
    }

    /**
     * 释放单例和回调，下次getInstance重新创建
     */
    @Override
    public void destroy() {
        // mAuthInfo and mAuthListener are left as they are. The next getInstance builds a fresh
        // manager with its own arguments.
        mIResponseUIListener = null;
        mSsoHandler = null;
        sLoginManager = null;
    }
}
