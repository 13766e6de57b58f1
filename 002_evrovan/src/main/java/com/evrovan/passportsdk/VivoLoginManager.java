/*
 * Runs a third-party login. It asks for account and contacts permissions, gets an authorization
 * code from the Oauth SDK, exchanges it with the passport server for a session, and saves the
 * result. login stores the caller's listener in a field, and the permission-granted action builds
 * an Oauth client and requests a code. OauthCallbackListener passes the result to dealResult,
 * which either starts loginSogouPassport or reports a failure. On server success the response is
 * written through UserInfoManager and PreferenceUtil, and getUserInfo later reads that cached JSON
 * back. logout clears local state and sends a signed logout request with no listener.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.bbk.account.oauth.Oauth;
import com.bbk.account.oauth.OauthCallback;
import com.bbk.account.oauth.OauthResult;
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

/**
 * 描述：vivo帐号登陆方式的统一封装 <br>
 */
public class VivoLoginManager extends BaseLoginManager implements IOtherSettingManager {
    private Context context;
    // 接口请求者向授权中心请求的client_id
    private String clientId;
    // 接口请求者和授权中心的安全通道Key(只有双方知道）
    private String clientSecret;

    /**
     * Passed to the Oauth builder and also sent to the server as third_appid.
     */
    private String appId;
    private String redirectUrl;
    private boolean silentAuth;

    /**
     * Built anew on each granted login; dealResult relies on it being set.
     */
    private Oauth oauth;
    /**
     * Shared by every async callback. A second login replaces the first call's listener, so
     * earlier pending results go to the newer caller.
     */
    private IResponseUIListener responseListener;
    private OauthCallbackListener oauthCallback;

    public VivoLoginManager(Context context, String clientId, String clientSecret, String appId, String redirectUrl, boolean silentAuth) {
        super(clientId, clientSecret, context);
        this.context = context;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.appId = appId;
        this.redirectUrl = redirectUrl;
        this.silentAuth = silentAuth;

        Logger.i("VivoLoginManager", String.format("[VivoLoginManager] mClientId=%s, appId=%s, redirectUrl=%s, isSilentAuth=%S",
            this.clientId, this.appId, redirectUrl, silentAuth));
    }

    /**
     * Only onResult does anything; the loading start and end callbacks are ignored.
     */
    private class OauthCallbackListener implements OauthCallback {
        @Override
        public void onStartLoading() {

        }

        @Override
        public void onResult(OauthResult oauthResult) {
            dealResult(oauthResult);
        }

        @Override
        public void onEndLoading() {

        }
    }

    @Override
    public void login(final Activity activity, String userInfo, final IResponseUIListener l, boolean isSogouLogin) {
        // Saved before the permission request because both permission actions and the later
        // network callbacks read this field, not the parameter.
        this.responseListener = l;

        // Both listed permissions are requested together. A denial reports
        // ERR_CODE_LOGIN_NOT_AUTH_APP, and no Oauth client is built.
        AndPermissionUtils.requestPermission(activity, 1, null, new PermissionAction() {
            @Override
            public void execute() {
                // 权限已授予，向vivo请求授权码
                oauth = new Oauth.Builder(activity).setAppID(appId).setRedirectUrl(redirectUrl).setSilentAuth(silentAuth).build();
                oauthCallback = new OauthCallbackListener();
                oauth.requestCode(oauthCallback);
            }
        }, new PermissionAction() {
            @Override
            public void execute() {
                if (responseListener != null) {
                    responseListener.onFail(PassportConstant.ERR_CODE_LOGIN_NOT_AUTH_APP, "vivo申请登录所需账号权限被拒绝");
                }
            }
        }, "android.permission.GET_ACCOUNTS", "android.permission.READ_CONTACTS");
    }

    /**
     * A status of 200 means a code was granted and moves on to the server exchange. Any other
     * status passes the Oauth status code and message straight to the listener. A null result
     * reports nothing to the listener.
     */
    private void dealResult(OauthResult oauthResult) {
        if (oauthResult != null) {
            int statusCode = oauthResult.getStatusCode();

            if (statusCode == 200) {
                // 获取返回值
                String code = oauthResult.getCode();
                // true here becomes isthird "1" in the request.
                loginSogouPassport(code, true);
            } else {
                String statusMsg = oauthResult.getStatusMsg();
                Logger.i("VivoLoginManager", "[dealResult] status code= " + statusCode + ",msg = " + statusMsg);

                if (responseListener != null) {
                    responseListener.onFail(statusCode, statusMsg);
                }
            }
        }

        //取消监听
        oauth.unRegisterOauthCallback();
    }

    private void loginSogouPassport(String code, boolean isThirdAccount) {
        Logger.i("VivoLoginManager", "[loginSogouPassport] code=" + code);

        // The anonymous listener adapts the server reply and forwards it to the shared
        // responseListener.
        PassportRequest request = new PassportRequest(context, PassportInternalConstant.PASSPORT_URL_AUTH_VIVO, HttpRequestConstants.HTTP_POST, 0, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject json) {
                try {
                    Logger.i("VivoLoginManager", "[loginSogouPassport.onSuccess] [login sg passport] result=" + json.toString());

                    // reg is false, so a login event is reported, never a registration. This runs
                    // before the sgid check, so the session is already marked logged in even if
                    // the later getString throws.
                    UserInfoManager.getInstance(context).writeUserInfo(json, false);

                    // The sgid is saved separately only when the response contains it. Otherwise
                    // the earlier stored sgid is left unchanged.
                    String sgid = "";
                    if (json.has("sgid")) {
                        sgid = json.getString("sgid");
                        PreferenceUtil.setSgid(context, sgid);
                    }

                    String userinfo = json.toString();
                    // The raw response is cached and tagged with the VIVO provider type.
                    // getUserInfo returns exactly this text.
                    PreferenceUtil.setUserinfo(context, userinfo, LoginManagerFactory.ProviderType.VIVO.toString());
                    PreferenceUtil.setLoginType(context, "1");

                    if (responseListener != null) {
                        responseListener.onSuccess(json);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    SogouPlus.onException(e);

                    if (responseListener != null) {
                        responseListener.onFail(PassportConstant.ERR_CODE_JSON_ERR, e.toString());
                    }
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i("VivoLoginManager", "[loginSogouPassport.onFail] [login sg passport] errCode=" + errCode + ",errMsg=" + errMsg);

                if (responseListener != null) {
                    responseListener.onFail(errCode, errMsg);
                }
            }
        });

        String instanceId = MobileUtil.getInstanceId(context);

        // A LinkedHashMap keeps the parameters in insertion order.
        HashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("client_id", clientId);
        map.put("appid_type", "1");
        map.put("instance_id", instanceId);
        map.put("isthird", isThirdAccount ? "1" : "0");
        map.put("third_appid", appId);
        map.put("tcode", code);

        request.setParams(map);
        request.execute();
    }

    @Override
    public void logout() {
        if (context == null) {
            Logger.i("VivoLoginManager", "##logout## [logout] [call] [fail, because context is null]");
            return;
        }

        // Read before local state is cleared, because removeSgid below would erase it.
        String sgid = PreferenceUtil.getSgid(context);
        Logger.i("VivoLoginManager", "##logout## [logout] [call] sgid=" + sgid + ",clientId=" + clientId);

        PassportRequest request = new PassportRequest(context, PassportInternalConstant.PASSPORT_URL_LOGOUT, HttpRequestConstants.HTTP_POST, 0, null);

        HashMap<String, String> params = new LinkedHashMap<String, String>();
        String instanceId = MobileUtil.getInstanceId(context);
        params.put("client_id", clientId);
        params.put("instance_id", instanceId);
        params.put("sgid", sgid);
        // The signature is computed from the three entries above and clientSecret, so it must come
        // after them. The secret is used only for signing and is not sent as a parameter.
        params.put("code", CommonUtil.getParamsMD5(params, clientSecret));

        request.setParams(params);

        // Local state is cleared before the request is sent. With a null listener the server's
        // reply is never seen, so a failed logout still leaves the device logged out.
        UserInfoManager.getInstance(context).clearUserInfo();

        PreferenceUtil.removeUserinfo(context);
        PreferenceUtil.removeSgid(context);
        request.execute();
    }

    @Override
    public void getUserInfo(IResponseUIListener l) {
        String userInfo = PreferenceUtil.getUserinfo(context);
        Logger.i("VivoLoginManager", "[getUserInfo] [call] userInfo=" + userInfo);

        // Both a null and an empty cache report ERR_CODE_USERINFO_NO_CONTENT. l must be non-null.
        if (null == userInfo || TextUtils.isEmpty(userInfo)) {
            l.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
            return;
        }

        try {
            JSONObject json = new JSONObject(userInfo);
            l.onSuccess(json);

        } catch (JSONException e) {
            e.printStackTrace();
            // Cached text that is not a JSON object reports ERR_CODE_RESULT_FORMAT instead of
            // throwing.
            l.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
        }
    }

    @Override
    public String getThirdPartOpenId() {
        // Only read here; no method of this class stores an open id.
        String openId = PreferenceUtil.getThirdPartOpenId(context);
        Logger.i("VivoLoginManager", "[getThirdPartOpenId] [call] openId=" + openId);
        return openId;
    }

    @Override
    public boolean isSupportSSOLogin(Activity activity) {
        return false;
    }

    @Override
    public boolean isInstalled(Activity activity) {
        return false;
    }

    @Override
    public void destroy() {

    }

}
