/*
 * Runs a third-party account login and caches its result. login checks the appId and asks for the
 * GET_ACCOUNTS permission; on grant, startAssistLogin counts accounts of one type, installs the
 * static ISamsungListener and opens SamsungAssistActivity. When that handler receives an authType
 * 1 result, loginWithSamsungToken trades the access token for a passport login, caches the user
 * info and sgid, and reports to the listener field set by login. getUserInfo reads the cached user
 * info back. logout and destroy clear both listeners, and logout also clears the cache and sends a
 * signed logout request when an sgid is stored.
 */
package com.evrovan.passportsdk;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evrovan.passportsdk.activity.SamsungAssistActivity;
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

public class SamsungLoginManager extends BaseLoginManager implements IOtherSettingManager {
    /**
     * Package-visible singleton, created lazily by getInstance with double-checked locking.
     */
    static SamsungLoginManager instance;
    /**
     * Callback from the latest login call; both the token exchange and ISamsungListener's failure
     * path report through it.
     */
    public IResponseUIListener listener;
    String appId;
    private String instanceId;
    /**
     * Static and public; set in startAssistLogin and cleared on failure, logout and destroy.
     */
    public static IResponseUIListener ISamsungListener;

    public SamsungLoginManager(Context context, String clientId, String clientSecret, String appId) {
        super(clientId, clientSecret, context);
        this.appId = appId;
        // The instance id is read once here and reused in every token login request.
        this.instanceId = MobileUtil.getInstanceId(context);
    }

    /**
     * 获取实例
     */
    public static SamsungLoginManager getInstance(Context context, String clientId, @NonNull String clientSecret,
                                                  @NonNull String appId) {
        // Constructor arguments only matter on the first call; later calls return the existing
        // instance unchanged.
        if (instance == null) {
            synchronized (SamsungLoginManager.class) {
                if (instance == null) {
                    instance = new SamsungLoginManager(context, clientId, clientSecret, appId);
                }
            }
        }
        return instance;
    }

    @Override
    public boolean isInstalled(Activity activity) {
        return false;
    }

    @Override
    public void login(final Activity activity, String content, final IResponseUIListener callback, boolean ui) {

        // Stored before validation, so this callback becomes the listener even when the call then
        // fails early.
        listener = callback;

        // A null or empty appId fails at once with the bad-params code, and no permission is
        // requested.
        if(TextUtils.isEmpty(appId)){
            if (callback != null) {
                callback.onFail(PassportConstant.ERR_CODE_BAD_PARAMS, "Samsung appId未空");
            }
            return;
        }

        // The first action runs on grant and the second on refusal; an exception while starting
        // the assist login is reported as an auth exception instead of being thrown to the caller.
        AndPermissionUtils.requestPermission(activity, 1,
                null, new PermissionAction() {
                    @Override
                    public void execute() {
                        try {
                            startAssistLogin(activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFail(PassportConstant.ERR_CODE_AUTH_EXCEPTION, "登录异常");
                            }
                        }
                    }
                }, new PermissionAction() {
                    @Override
                    public void execute() {
                        if (callback != null) {
                            callback.onFail(PassportConstant.ERR_CODE_LOGIN_NOT_AUTH_APP, "申请登录所需账号权限被拒绝");
                        }
                    }
                }, "android.permission.GET_ACCOUNTS");
    }

    @SuppressLint("MissingPermission")
    private void startAssistLogin(Activity activity) {
        AccountManager am = AccountManager.get(activity);
        // Only accounts of this type count; any match tells the assist activity the user is
        // already signed in.
        Account[] accounts = am.getAccountsByType("com.osp.app.signin");


        // Replaced on every startAssistLogin, so a newer login's handler overwrites an older one.
        ISamsungListener = new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                // The assist activity is dismissed first on both paths, before the result is
                // examined.
                SamsungAssistActivity.dismiss();
                try {
                    int type = obj.getInt("authType");
                    // Only authType 1 goes on to the token exchange; for any other value the
                    // caller's listener receives nothing.
                    if (type == 1) {
                        String accessToken = obj.getString("accessToken");
                        String clientId = obj.getString("clientId");
                        String apiServerUrl = obj.getString("apiServerUrl");
                        String authServerUrl = obj.getString("authServerUrl");
                        loginWithSamsungToken(accessToken, apiServerUrl);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onFail(PassportConstant.ERR_CODE_JSON_ERR, "JSON异常");
                    }
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                SamsungAssistActivity.dismiss();
                if (listener != null) {
                    listener.onFail(errCode, errMsg);
                }
                // Cleared only on failure; after success the handler stays set until logout or
                // destroy.
                ISamsungListener = null;
            }
        };
        boolean isLoggedIn = (accounts != null && accounts.length > 0);
        SamsungAssistActivity.start(activity, appId, isLoggedIn, false);
    }

    @Override
    public boolean isSupportSSOLogin(Activity activity) {
        return false;
    }

    @Override
    public void logout() {
        // Without a context the method returns before clearing anything, listeners included.
        if (mContext == null) {
            Logger.i("SamsungLoginManager", "##logout## [logout] [call] [fail, because context is null]");
            return;
        }
        listener = null;
        ISamsungListener = null;

        String sgid = PreferenceUtil.getSgid(mContext);
        // With no stored sgid the method stops here, before clearing cached user info or
        // contacting the server.
        if (TextUtils.isEmpty(sgid)) {
            return;
        }
        Logger.i("SamsungLoginManager", "##logout## [logout] [call] sgid=" + sgid + ",clientId=" + mClientId);
        PassportRequest request = new PassportRequest(mContext, PassportInternalConstant.PASSPORT_URL_LOGOUT, HttpRequestConstants.HTTP_POST,
                0, null);

        // LinkedHashMap keeps insertion order; code is computed over client_id, instance_id and
        // sgid with the secret, then added as the last field.
        HashMap<String, String> map = new LinkedHashMap<String, String>();

        String instance_id = MobileUtil.getInstanceId(mContext);
        map.put("client_id", mClientId);
        map.put("instance_id", instance_id);
        map.put("sgid", sgid);
        map.put("code", CommonUtil.getParamsMD5(map, mClientSecret));
        request.setParams(map);

        // 清除缓存的用户信息
        UserInfoManager.getInstance(mContext).clearUserInfo();
        PreferenceUtil.removeUserinfo(mContext);
        PreferenceUtil.removeSgid(mContext);

        request.execute();
    }

    @Override
    public void getUserInfo(IResponseUIListener listener) {
        String userInfo = PreferenceUtil.getUserinfo(mContext);
        Logger.i("SamsungLoginManager", "[getUserInfo] [call] userInfo=" + userInfo);
        // listener must not be null: the no-content, bad-format and success paths all call it
        // directly.
        if (null == userInfo || TextUtils.isEmpty(userInfo)) {
            // 没有用户信息
            listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
            return;
        }
        try {
            listener.onSuccess(new JSONObject(userInfo));
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
            return;
        }
    }

    /**
     * Exchanges the token for a passport login; on success the result is cached through
     * UserInfoManager and PreferenceUtil, with its sgid stored when present, before the caller's
     * listener is told.
     */
    private void loginWithSamsungToken(String token, String apiServerUrl) {
        Logger.i("SamsungLoginManager", "[loginSogouPassportWithToken] apiServerUrl:" + apiServerUrl);
        PassportRequest request = new PassportRequest(mContext, PassportInternalConstant.PASSPORT_URL_AUTH_SAMSUNG, HttpRequestConstants.HTTP_POST,
                0, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    Logger.i("SamsungLoginManager",
                            "[loginSogouPassport.onSuccess] [login sg passport] result=" + result.toString());
                    // 将用户信息写入缓存
                    UserInfoManager.getInstance(mContext).writeUserInfo(result, false);
                    if (result.has("sgid")) {
                        PreferenceUtil.setSgid(mContext, result.getString("sgid"));
                    }
                    String userinfo = result.toString();
                    PreferenceUtil.setUserinfo(mContext, userinfo, LoginManagerFactory.ProviderType.SAMSUNG.toString());

                    if (listener != null) {
                        listener.onSuccess(result);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    SogouPlus.onException(e);//上报统计异常
                    if (listener != null) {
                        listener.onFail(PassportConstant.ERR_CODE_JSON_ERR, e.toString());
                    }
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i("SamsungLoginManager",
                        "[loginSogouPassport.onFail] [login sg passport] errCode=" + errCode + ",errMsg=" + errMsg);
                if (listener != null) {
                    listener.onFail(errCode, errMsg);
                }
            }
        });

        HashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("access_token", token);
        map.put("client_id", mClientId);
        // code covers only the five fields put before it; apiServerUlr and third_appid are added
        // afterwards and are not part of the digest.
        map.put("expires_in", "0");
        map.put("instance_id", instanceId);
        map.put("isthird", "1");
        map.put("code", CommonUtil.getParamsMD5(map, mClientSecret));
        map.put("apiServerUlr", apiServerUrl);
        map.put("third_appid", appId);
        request.setParams(map);
        request.execute();
    }

    @Override
    public String getThirdPartOpenId() {
        String openId = PreferenceUtil.getThirdPartOpenId(mContext);
        Logger.i("SamsungLoginManager", "[getThirdPartOpenId] [call] openId=" + openId);
        return openId;
    }

    @Override
    public void destroy() {
        listener = null;
        ISamsungListener = null;
    }

}
