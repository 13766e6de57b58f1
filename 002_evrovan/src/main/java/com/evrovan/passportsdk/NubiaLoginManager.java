/*
 * Logs a user into the passport service through Nubia's OAuth SDK. login obtains a Nubia
 * authorization code, and loginWithCode exchanges it for a passport session, signed with the
 * passport client secret and cached in preferences. The singleton keeps the OAuthInfo built once
 * in the constructor and the latest caller's listener. Both tokenCallback and the passport request
 * callbacks report to that listener. An app that is not a system app must pass a runtime
 * permission request before the Nubia flow starts. logout clears the cached session data and posts
 * a logout request, while getUserInfo and getThirdPartOpenId only read preferences.
 */
package com.evrovan.passportsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.nubia.nbaccount.NbAccountEnvironment;
import cn.nubia.oauthsdk.OAuthError;
import cn.nubia.oauthsdk.OAuthInfo;
import cn.nubia.oauthsdk.OAuthManager;
import cn.nubia.oauthsdk.OAuthToken;
import cn.nubia.oauthsdk.response.OAuthTokenCallBack;

import com.evrovan.passportsdk.http.PassportRequest;
import com.evrovan.passportsdk.permission.AndPermissionUtils;
import com.evrovan.passportsdk.permission.PermissionAction;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.plus.SogouPlus;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class NubiaLoginManager extends BaseLoginManager implements IOtherSettingManager {

    /**
     * Left null until the first getInstance call builds the instance.
     */
    public static NubiaLoginManager instance = null;
    public NubiaLoginManager(Context context, String sogouAppID, @NonNull String sogouAppSecret,
                              @NonNull String nubiaAppId, @NonNull String nubiaAppKey, @NonNull String redirectUri) {
        // The request methods below read mContext, mClientId and mClientSecret, which come from
        // the base class.
        super(sogouAppID, sogouAppSecret, context);
        thirdAppId = nubiaAppId;
        //设置为release环境
        NbAccountEnvironment.setEnv(NbAccountEnvironment.Environment.RELEASE);
        //创建OAuthInfo
        oAuthInfo = new OAuthInfo.Builder()
                .setClientId(nubiaAppId)
                .setClientKey(nubiaAppKey)
                .setRedirectUri(redirectUri)
                .setResponseType("code")
                .setScope(SCOPE)
                .setState("release_state")
                .setSkipConfirm(true)
                .build();
    }

    /**
     * Only the first call's arguments are used, and later calls return the same instance even with
     * other ids, keys or context. The inner null test stops two threads that both passed the outer
     * test from each building an instance.
     */
    public static NubiaLoginManager getInstance(Context context, String sogouAppID, @NonNull String sogouAppSecret,
                                                @NonNull String nubiaAppId, @NonNull String nubiaAppKey, @NonNull String redirectUri) {
        if(instance == null) {
            synchronized(NubiaLoginManager.class) {
                if(instance == null) {
                    instance = new NubiaLoginManager(context, sogouAppID, sogouAppSecret, nubiaAppId, nubiaAppKey, redirectUri);
                }
            }
        }
        return instance;
    }

    /**
     * Built in the constructor and reused for every login, while the OAuthManager is rebuilt on
     * each login with the current activity.
     */
    public OAuthInfo oAuthInfo = null;
    public OAuthManager oAuthManager = null;
    private String thirdAppId = null;

    /**
     * Replaced on each login call, so a still-pending earlier login reports to the newest
     * listener.
     */
    private IResponseUIListener responseListener;
    /**
     * nubia授权范围
     */
    public static final String SCOPE = "user_profile";

    /**
     * nubia authCode为空
     */
    public static final int ERR_CODE_AUTHCODE_EMPTY_CODE = 268435204;

    /**
     * 判断当前应用程序是否是系统应用
     *
     * @return 是: true、否: false
     */
    public boolean isSystemApp(Context context) {
        //获取包名
        String packageName = context.getPackageName();
        if (packageName != null) {
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                // Counts as a system app when FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set, so a
                // preinstalled app that has been updated still counts.
                return pInfo != null && pInfo.applicationInfo != null &&
                        ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0 ||
                                (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
            } catch (PackageManager.NameNotFoundException e) {
                // A package that cannot be resolved is treated as a non-system app, which sends
                // login through the permission request.
                return false;
            }
        }
        return false;
    }

    /**
     * 通过nubia授权码登录
     */
    @Override
    public void login(Activity activity, String extState, IResponseUIListener listener, boolean isShowDialog) {
        this.responseListener = listener;
        // System apps skip the permission request and start the Nubia code flow at once.
        if(isSystemApp(activity)) {
            //Make and use the OAuthManager instance
            oAuthManager = new OAuthManager(activity, oAuthInfo);
            Logger.i("NubiaLoginManager", "start system app ssOAuthCode oAuthInfo,appId=" + oAuthInfo.getClientId() + ",appKey="
                    + "***" + ",Uri=" + oAuthInfo.getRedirectUri() + ",SCOPE=" + SCOPE);
            oAuthManager.ssOAuthCode(tokenCallback, activity);
        }
        else {
            // On grant, the first action runs the same Nubia flow as the system-app branch. On
            // denial, the second reports ERR_CODE_LOGIN_NOT_AUTH_APP.
            AndPermissionUtils.requestPermission(activity, 1, null, new PermissionAction() {
                @Override
                public void execute() {
                    oAuthManager = new OAuthManager(activity, oAuthInfo);
                    Logger.i("NubiaLoginManager", "start ssOAuthCode oAuthInfo,appId=" + oAuthInfo.getClientId() + ",appKey="
                            + "***" + ",Uri=" + oAuthInfo.getRedirectUri() + ",SCOPE=" + SCOPE);
                    oAuthManager.ssOAuthCode(tokenCallback, activity);
                }
            }, new PermissionAction() {
                @Override
                public void execute() {
                    if (responseListener != null) {
                        responseListener.onFail(PassportConstant.ERR_CODE_LOGIN_NOT_AUTH_APP, "nubia申请登录所需账号权限被拒绝");
                    }
                }
            }, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
        }
    }

    /**
     * Shared by all logins, it reads responseListener when Nubia answers, not when login was
     * called.
     */
    private OAuthTokenCallBack tokenCallback = new OAuthTokenCallBack(){
        @Override
        public void onError(OAuthError oAuthError) {
            String strErrCode = oAuthError.getErrorType();
            // Fallback when the error type is not a decimal integer. For "abc" or null,
            // Integer.valueOf throws and 10000 stays; "401" gives 401.
            int errCode = 10000;
            try {
                errCode = Integer.valueOf(strErrCode);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            String msg = oAuthError.getErrorDescription();
            Logger.i("NubiaLoginManager", "[onError oAuthError] status errorType= " + strErrCode + ",errorCode=" + errCode + ",msg = " + msg);
            if (responseListener != null) {
                responseListener.onFail(errCode, msg);
            }
        }

        @Override
        public void onSuccess(OAuthToken o) {
            String code = o == null ? null : o.getCode();

            Logger.i("NubiaLoginManager", "[onSuccess] code= " + code + ",oAuthToken=" + o);

            // A null token, a null code and "" all end here with ERR_CODE_AUTHCODE_EMPTY_CODE, and
            // no passport request is sent.
            if(null == code || "".equals(code)) {
                if (responseListener != null) {
                    responseListener.onFail(ERR_CODE_AUTHCODE_EMPTY_CODE, "empty authCode=" + code);
                }
                return;
            }
            loginWithCode(code, true);
        }
    };

    /**
     * Exchanges the Nubia code for a passport session; the result arrives later through the
     * request's listener.
     */
    private void loginWithCode(String code, boolean isNubia) {

        Logger.i("NubiaLoginManager", "[loginSogouPassport] code=" + code + "url:" + PassportInternalConstant.PASSPORT_URL_AUTH_NUBIA);
        final PassportRequest request = new PassportRequest(mContext, PassportInternalConstant.PASSPORT_URL_AUTH_NUBIA, HttpRequestConstants.HTTP_POST, 0, new IResponseUIListener() {

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    Logger.i("NubiaLoginManager", "[loginSogouPassport.onSuccess] [login sg passport] result=" + result.toString());
                    // User info and sgid are saved before the caller's onSuccess, so a getUserInfo
                    // call inside that callback already sees the new data.
                    UserInfoManager.getInstance(mContext).writeUserInfo(result, false);
                    // The sgid is stored only when the response has one; otherwise the value saved
                    // earlier stays.
                    if(result.has(PassportConstant.SGID)) {
                        PreferenceUtil.setSgid(mContext, result.getString(PassportConstant.SGID));
                    }
                    String userInfo = result.toString();
                    PreferenceUtil.setUserinfo(mContext, userInfo, LoginManagerFactory.ProviderType.NUBIA.toString());
                    if (responseListener != null) {
                        responseListener.onSuccess(result);
                    }
                } catch (JSONException e) {
                    // Any JSONException above turns the login into ERR_CODE_JSON_ERR, even if
                    // writeUserInfo has already run.
                    e.printStackTrace();
                    SogouPlus.onException(e);
                    if (responseListener != null) {
                        responseListener.onFail(PassportConstant.ERR_CODE_JSON_ERR, e.toString());
                    }
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                // Passport-side failures pass through with their own code and message.
                Logger.i("NubiaLoginManager", "[loginSogouPassport.onFail] [login sg passport] errCode=" + errCode + ",errMsg=" + errMsg);
                if (responseListener != null) {
                    responseListener.onFail(errCode, errMsg);
                }
            }
        });

        String instanceId = MobileUtil.getInstanceId(mContext);

        // LinkedHashMap keeps insertion order, which fixes the order of the entries seen by
        // getParamsMD5 and setParams.
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("type", "wap");
        params.put("client_id", mClientId);
        // The map holds only type and client_id when getParamsMD5 is called, so the entries added
        // below are not in what it receives. Moving a put above this line changes the signature.
        params.put("code", CommonUtil.getParamsMD5(params, mClientSecret));
        params.put("isthird", "1");
        params.put("expires_in", "7776000");
        params.put("instance_id", instanceId);
        params.put("third_appid", thirdAppId);
        // tcode carries the Nubia authorization code, while code carries the signature.
        params.put("tcode", code);
        params.put("appid_type", "1");
        request.setParams(params);
        request.execute();
    }

    /**
     * 退出登录
     */
    @Override
    public void logout() {
        // Without a context no preference can be read or cleared, so the call returns and cached
        // session data stays.
        if(mContext == null) {
            Logger.i("NubiaLoginManager", "##logout## [logout] [call] [fail, because context is null]");
            return;
        }
        // Read before the preferences are cleared below, because the request must carry the
        // current sgid.
        String sgid = PreferenceUtil.getSgid(mContext);
        Logger.i("NubiaLoginManager", "##logout## [logout] [call] sgid=" + sgid + ",clientId=" + mClientId);
        final PassportRequest request = new PassportRequest(mContext, PassportInternalConstant.PASSPORT_URL_LOGOUT, HttpRequestConstants.HTTP_POST, 0, null);

        HashMap<String, String> params = new LinkedHashMap<String, String>();

        String instanceId = MobileUtil.getInstanceId(mContext);
        params.put("client_id", mClientId);
        params.put("instance_id", instanceId);
        params.put("sgid", sgid);
        // As in loginWithCode, the signature is taken over the entries put so far: client_id,
        // instance_id and sgid.
        params.put("code", CommonUtil.getParamsMD5(params, mClientSecret));
        request.setParams(params);

        //清除SP信息
        UserInfoManager.getInstance(mContext).clearUserInfo();
        // Local session data is cleared before the request runs, whatever its outcome, and the
        // null listener means no result is reported.
        PreferenceUtil.removeUserinfo(mContext);
        PreferenceUtil.removeSgid(mContext);

        request.execute();
    }

    /**
     * 获取用户信息
     */
    @Override
    public void getUserInfo(IResponseUIListener listener) {
        String strUserInfo = PreferenceUtil.getUserinfo(mContext);
        Logger.i("NubiaLoginManager", "[getUserInfo] [call] userInfo=" + strUserInfo);
        // listener must not be null. Null or empty stored data gives ERR_CODE_USERINFO_NO_CONTENT,
        // and data that cannot be parsed gives ERR_CODE_RESULT_FORMAT.
        if(null != strUserInfo && !TextUtils.isEmpty(strUserInfo)) {
            try {
                JSONObject userInfo = new JSONObject(strUserInfo);
                listener.onSuccess(userInfo);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
            }
        }
        else {
            listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
        }
    }

    /**
     * 释放
     */
    @Override
    public void destroy() {
    }

    /**
     * 是否安装nubia应用，始终返回false
     */
    @Override
    public boolean isInstalled(Activity activity) {
        return false;
    }

    /**
     * 获取第三方openID
     * @return 第三方openID
     */
    @Override
    public String getThirdPartOpenId() {
        // Returns whatever the preference holds; nothing in this class writes it.
        String openid = PreferenceUtil.getThirdPartOpenId(mContext);
        Logger.i("NubiaLoginManager", "[getThirdPartOpenId] [call] openId=" + openid);
        return openid;
    }

    /**
     * 是否支持SSO登录，始终返回false
     */
    @Override
    public boolean isSupportSSOLogin(Activity activity) {
        return false;
    }
}
