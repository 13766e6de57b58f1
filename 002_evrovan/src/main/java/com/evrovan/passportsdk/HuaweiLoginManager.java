/*
 * Signs users in through Huawei Mobile Services and trades the Huawei account for a passport
 * session. One shared instance owns a HuaweiApiClient. login and logout record loginState, and if
 * the client is not yet connected they start a connection whose onConnected callback resumes the
 * waiting sign-in or sign-out. A successful sign-in copies the access token, openid and display
 * name into extraEntity, posts them with a parameter hash to the passport server, and stores the
 * returned sgid and user info in preferences. Authorization and connection-repair screens run
 * through HuaweiAssistActivity and report back through onActivityResultData with request codes
 * 1001 and 1000. notifySuccess and notifyFail clear uiListener after use, so each result reaches a
 * listener at most once.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.hwid.HuaweiId;
import com.huawei.hms.support.api.hwid.HuaweiIdSignInOptions;
import com.huawei.hms.support.api.hwid.SignInHuaweiId;
import com.huawei.hms.support.api.hwid.SignInResult;
import com.huawei.hms.support.api.hwid.SignOutResult;
import com.evrovan.passportsdk.activity.HuaweiAssistActivity;
import com.evrovan.passportsdk.entity.BaseExtraEntity;
import com.evrovan.passportsdk.http.PassportRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HuaweiLoginManager extends BaseLoginManager implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener
{
    private static final String logTag = HuaweiLoginManager.class.getSimpleName();
    private static HuaweiLoginManager instance;
    /**
     * Read once in the constructor and sent with both the login and logout requests.
     */
    private String instanceId;
    // HMS应用的appid
    private String mobileAppId; //for post
    /**
     * Carries the Huawei account fields from the sign-in callback into doLoginTransaction; one
     * object is reused for every sign-in.
     */
    private BaseExtraEntity extraEntity; //for post

    public IResponseUIListener getUiListener() {
        return uiListener;
    }

    private String loginHint;
    private IResponseUIListener uiListener;
    private boolean thirdUser;

    // 标记登录的状态
    // 1：login 2：logout
    private int loginState = 0;

    protected HuaweiApiClient apiClient;

    // 连接成功与否的建议方案处理标识
    protected boolean resolvingError = false;

    private HuaweiLoginManager(Context context, String clientId, String clientSecret) {
        super(clientId, clientSecret, context);
        extraEntity =  new BaseExtraEntity();
        instanceId = MobileUtil.getInstanceId(mContext);
        ApplicationInfo applicationInfo;
        // Any failure here, such as missing meta-data, is caught and construction continues,
        // leaving mobileAppId null or as read.
        try {
            applicationInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            mobileAppId = applicationInfo.metaData.getString("com.huawei.hms.client.appid");
            Logger.d(logTag, "HuaWeiLoginMananger mobileAppId="+mobileAppId);
            if (!TextUtils.isEmpty(mobileAppId)) {
                // 元数据的值形如 "appid=xxx"，取等号后面的部分
                mobileAppId = mobileAppId.split("=")[1];
            }
            Logger.d(logTag, "HuaWeiLoginMananger realMobileAppId="+mobileAppId);
        } catch (Exception e) {
            e.printStackTrace();
        }

        extraEntity.setMobileAppId(mobileAppId);

        HuaweiIdSignInOptions options = new HuaweiIdSignInOptions.Builder(HuaweiIdSignInOptions.DEFAULT_SIGN_IN).build();
        // Registers this object for connection callbacks but does not connect; checkAndConnect
        // connects only when a login or logout needs it.
        apiClient = new HuaweiApiClient.Builder(context).addApi(HuaweiId.SIGN_IN_API,options)
                .addScope(HuaweiId.HUAEWEIID_BASE_SCOPE)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    /**
     * Only the first call's context, client id and secret are used; later calls return the
     * existing object until destroy clears it.
     */
    public synchronized static HuaweiLoginManager getInstance(Context context, String clientId, String clientSecret){
        if (instance == null) {
            instance = new HuaweiLoginManager(context, clientId, clientSecret);
        }
        return instance;
    }

    /**
     * Returns null before the first getInstance call or after destroy, and never creates an
     * instance.
     */
    public synchronized static HuaweiLoginManager peekInstance() {
        return instance;
    }

    @Override
    public void login(Activity ctx, String loginHint, IResponseUIListener listener, boolean getThirdUser) {
        Logger.i(logTag, "##login## [login] [call] activity=" + ctx.getLocalClassName() + ", getThirdUser=" + getThirdUser);
        // The listener, hint and flag are stored before connecting because onConnected resumes the
        // sign-in later, outside this call.
        curLoginActivity = new WeakReference<Activity>(ctx);
        this.loginHint = loginHint;
        this.uiListener = listener;
        this.thirdUser = getThirdUser;
        loginState = 1;
        // When the client is not connected, sign-in starts from onConnected instead of here.
        if (!checkAndConnect()) {
            return;
        }
        startSignIn();
    }

    /**
     * Returns true only when already connected; otherwise it starts a connection using the
     * recorded login Activity and returns false so the caller waits for onConnected.
     */
    private boolean checkAndConnect() {
        if (!apiClient.isConnected()) {
            Logger.d(logTag, "checkAndConnect start to connect huaweiClient");
            apiClient.connect(getCurLoginActivity());
            return false;
        }
        return true;
    }

    private void startSignIn() {
        HuaweiId.HuaweiIdApi.signIn(getCurLoginActivity(), apiClient).setResultCallback(new SignInCallback());
    }

    private class SignInCallback implements ResultCallback<SignInResult>{
        public void onSignInResult(SignInResult result) {
            if (result == null) {
                Logger.d(logTag, "signIn.onResult result null");
                notifyFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, "\u767b\u5f55\u5931\u8d25");
                return;
            }
            Status status = result.getStatus();
            Logger.d(logTag, "signIn.onResult status="+status);
            // On success the account fields are copied first, because doLoginTransaction reads
            // them from extraEntity.
            if (status.isSuccess()) {
                Logger.d(logTag, "Login successful!");
                copyAccountValue(result.getSignInHuaweiId());
                doLoginTransaction();
            } else {
                int errCode = status == null ? PassportConstant.ERR_CODE_UNKNOWN_ERR :status.getStatusCode();
                // For status 2002 the code takes the intent carried by the result and opens it
                // through HuaweiAssistActivity with request code 1001; the answer comes back in
                // onActivityResultData.
                if (errCode == 2002) {
                    Logger.d(logTag, "Account is logged in and requires user authorization!");
                    // 如果待请求的scope没授权，status中会返回intent并跳转至授权页面进行授权
                    Intent intent = result.getData();
                    if(intent != null) {
                        HuaweiAssistActivity.startForAuthorization(mContext, intent, 1001);
                    } else {
                        notifyFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, "\u767b\u5f55\u5931\u8d25");
                    }
                } else if (errCode == 2005){
                    notifyFail(errCode, "\u8bf7\u68c0\u67e5\u7f51\u7edc");
                } else {
                    notifyFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, "\u767b\u5f55\u5931\u8d25");
                }
            }
        }

        @Override
        public void onResult(SignInResult result) {
            onSignInResult(result);
        }
    }

    private void copyAccountValue(SignInHuaweiId account) {
        Logger.d(logTag, "copyAccountValue account="+account);
        // A null account leaves extraEntity unchanged.
        if(account == null) return;

        extraEntity.setAccessToken(account.getAccessToken());
        extraEntity.setUid(account.getOpenId());
        extraEntity.setUniqname(account.getDisplayName());
    }

    private void doLoginTransaction() {
        Logger.d(logTag, "doLoginTransation enter");
        final IResponseUIListener callbackUIListener = new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    Logger.i(logTag, "[doLoginTransation.onSuccess] [login sg passport] result=" + response);
                    // User info, sgid, openid and the cached JSON are all saved before
                    // notifySuccess, so the caller finds them stored when it is called.
                    UserInfoManager.getInstance(mContext).writeUserInfo(response, false);
                    // The sgid is stored only when the response has one; if getString throws, the
                    // flow ends in a format failure instead of success.
                    if(response.has("sgid")) {
                        PreferenceUtil.setSgid(mContext, response.getString("sgid"));
                    }
                    PreferenceUtil.setThirdPartOpenId(mContext, extraEntity.getUid());
                    PreferenceUtil.setUserinfo(mContext, response.toString(), LoginManagerFactory.ProviderType.HUAWEI.toString());
                    notifySuccess(response);
                } catch(JSONException e) {
                    e.printStackTrace();
                    notifyFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "\u8fd4\u56de\u7ed3\u679c\u683c\u5f0f\u9519\u8bef");
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i(logTag, "[doLoginTransation.onFail] [login sg passport] errCode=" + errCode + ", errMsg=" + errMsg);
                notifyFail(errCode, errMsg);
            }
        };

        PassportRequest request = new PassportRequest(mContext, PassportInternalConstant.PASSPORT_URL_AUTH_HUAWEI, HttpRequestConstants.HTTP_POST, 0 , callbackUIListener);
        // A LinkedHashMap keeps insertion order. The code is computed over the six entries added
        // before it, from access_token to openid, together with the secret, while uniqname and
        // third_appid are added afterwards and so are not part of the hash.
        HashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("access_token", extraEntity.getAccessToken());
        map.put("client_id", mClientId);
        map.put("expires_in", "7776000");
        map.put("instance_id", instanceId);
        map.put("isthird",""+ 1);// 1是第三方登录，0不是第三方登录
        map.put("openid",extraEntity.getUid());
        map.put("code", CommonUtil.getParamsMD5(map, mClientSecret));
        map.put("uniqname", extraEntity.getUniqname());
        map.put("third_appid", mobileAppId);

        request.setParams(map);
        request.execute();
    }

    @Override
    public void logout() {
        // Sets state 2 before connecting so onConnected knows to resume sign-out.
        loginState =2;
        if (!checkAndConnect()) {
            Logger.d(logTag,"logout failed,Reason: Huaweiapiclient not connected.");
            return;
        }
        startSignOut();
    }

    private void startSignOut() {
        HuaweiId.HuaweiIdApi.signOut(apiClient).setResultCallback(new SignOutCallback());
    }

    private class SignOutCallback implements ResultCallback<SignOutResult>{
        public void onSignOutResult(SignOutResult result) {
            Status status = result.getStatus();
            Logger.d(logTag, "signOut.onResult status="+status);
            if (status == null) {
                notifyFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, "\u767b\u5f55\u5931\u8d25");
                return;
            }
            // Only status code 0 counts as success; any other code is passed on with the HMS
            // status message.
            if (status.getStatusCode() == 0) {
                Logger.d(logTag, "signOut.onResult Successful!");
                doLogoutTransaction();
            } else {
                Logger.d(logTag, "signOut.onResult Faild!");
                notifyFail(status.getStatusCode(), status.getStatusMessage());
            }
        }

        @Override
        public void onResult(SignOutResult result) {
            onSignOutResult(result);
        }
    }

    private void doLogoutTransaction() {
        Logger.d(logTag, "doLoginOutTransaction enter");
        // No listener is given, so the server's answer to the logout request is not delivered
        // anywhere.
        PassportRequest request = new PassportRequest(mContext, PassportInternalConstant.PASSPORT_URL_LOGOUT,HttpRequestConstants.HTTP_POST,0 ,null);
        // The sgid is read and placed in the map before the preferences are cleared below, so the
        // request still carries it.
        String sgid = PreferenceUtil.getSgid(mContext);
        Logger.i(logTag, "##doLoginOutTransaction## [doLoginOutTransaction] [call] sgid=" + sgid +", clientId=" + mClientId);
        HashMap<String, String> map = new LinkedHashMap<String, String>();
        map.put("client_id", mClientId);
        map.put("instance_id", instanceId);
        map.put("sgid", sgid);
        // The hash covers client_id, instance_id and sgid, in that order.
        map.put("code", CommonUtil.getParamsMD5(map, mClientSecret));
        request.setParams(map);
        // Local user info, openid and sgid are removed before the request runs, and they stay
        // removed whatever the server answers.
        UserInfoManager.getInstance(mContext).clearUserInfo();
        PreferenceUtil.removeThirdPartOpenId(mContext);
        PreferenceUtil.removeUserinfo(mContext);
        PreferenceUtil.removeSgid(mContext);
        request.execute();
    }

    /**
     * Answers only from the cached JSON without any network call: no or empty text gives
     * ERR_CODE_USERINFO_NO_CONTENT, and unparsable text gives ERR_CODE_RESULT_FORMAT.
     */
    @Override
    public void getUserInfo(IResponseUIListener uiListener) {
        String userInfostr = PreferenceUtil.getUserinfo(mContext);
        if( null != userInfostr && !TextUtils.isEmpty(userInfostr)) {
            try {
                JSONObject retObj = new JSONObject(userInfostr);
                uiListener.onSuccess(retObj);
            } catch (JSONException e) {
                e.printStackTrace();
                uiListener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "\u7528\u6237\u4fe1\u606f\u683c\u5f0f\u4e0d\u6b63\u786e");
            }
        }else{
            uiListener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "\u6ca1\u6709\u7528\u6237\u4fe1\u606f");
        }
    }

    @Override
    public String getThirdPartOpenId() {
        return PreferenceUtil.getThirdPartOpenId(mContext);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 建议方案相关
    ////////////////////////////////////////////////////////////////////////////////////////////////
    // 实现连接回调
    //连接结束后的回调
    public void onConnected() {
        Logger.d(logTag, "onConnected loginState="+loginState);
        // loginState 0, before any login or logout, resumes nothing.
        if(loginState == 1) {
            startSignIn();
        }else if (loginState == 2) {
            startSignOut();
        }
    }

    private void notifySuccess(JSONObject response) {
        // The assist screen is closed first, and the listener is then cleared so a second callback
        // for the same flow reaches no one.
        HuaweiAssistActivity.finishAssist();
        if (uiListener != null) {
            uiListener.onSuccess(response);
            uiListener = null;
        }
    }

    private void notifyFail(int errCode, String errMsg) {
        HuaweiAssistActivity.finishAssist();
        if (uiListener != null) {
            uiListener.onFail(errCode, errMsg);
            uiListener = null;
        }
    }

    /**
     * 由于网络延迟或客户端连接的服务出现了异常，导致和服务的连接断开时的回调
     * @param cause
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // Reconnects only while a caller is still waiting for a result.
        if (uiListener == null) {
            return;
        }
        Logger.d(logTag, "onConnectionSuspended loginState="+loginState +",cause="+cause);
        apiClient.connect(getCurLoginActivity());
    }

    /**
     * 客户端依赖的服务不可用时的回调
     * @param result
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Logger.d(logTag, "onConnectionFailed loginState="+loginState+",isResolve="+resolvingError+",errorCode="+result.getErrorCode());
        // Prevents a second repair screen from opening while one is already showing.
        if (resolvingError) {
            return;
        }
        // User-fixable errors open a repair screen with request code 1000, which is handled in
        // onActivityResultForResolve; other errors end the flow with the HMS error code.
        if (HuaweiApiAvailability.getInstance().isUserResolvableError(result.getErrorCode())) {
            Logger.e(logTag,"onConnectionFailed resolveError");
            HuaweiAssistActivity.startForResolve(mContext, result.getErrorCode(), 1000);
            resolvingError = true;
        } else {
            notifyFail(result.getErrorCode(), "\u534e\u4e3a\u8fde\u63a5\u5931\u8d25");
        }
    }

    @Override
    public void destroy() {
        Logger.d(logTag, "destroy enter");
        // After this call apiClient is null, so this object must not be used again; getInstance
        // builds a new one.
        instance = null;
        uiListener = null;
        if (apiClient != null) {
            apiClient.disconnect();
            apiClient = null;
        }
    }

    /**
     * this is used by huawei only.
     */
    public void onActivityResultData(int requestCode, int resultCode, Intent data, IResponseUIListener listener) {
        Logger.d(logTag, "onActivityResultData requestCode=" + requestCode + ",resultCode=" + resultCode);
        if (requestCode == 1001) {
            // The listener passed here is the one notified for the rest of this flow.
            uiListener = listener;
            if (resultCode == Activity.RESULT_OK) {
                Logger.d(logTag, "onActivityResultData user has authorized!");
                SignInResult result = HuaweiId.HuaweiIdApi.getSignInResultFromIntent(data);
                if (result == null) {
                    Logger.d(logTag, "onActivityResultData result null");
                    notifyFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, "\u767b\u5f55\u5931\u8d25");
                    return;
                }

                // 判断返回值中是否包含HuaweiId信息
                if(result.isSuccess()){
                    Logger.d(logTag, "onActivityResultData user authorization successful, return account information");
                    copyAccountValue(result.getSignInHuaweiId());
                    doLoginTransaction();
                }  else {
                    // If the status is missing, the default code and message are used.
                    int errCode = result.getStatus() == null ? PassportConstant.ERR_CODE_UNKNOWN_ERR : result.getStatus().getStatusCode();
                    String errMsg = result.getStatus() == null ? PassportConstant.ERROR_MSG_DEFAULT : result.getStatus().getStatusMessage();
                    Logger.d(logTag, "onActivityResultData failed authorization! errCode="+ errCode  +",errMsg=" + errMsg);
                    notifyFail(errCode, errMsg);
                }
            } else {
                Logger.d(logTag, "onActivityResultData user not authorized!");
                notifyFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, "\u767b\u5f55\u5931\u8d25");
            }
        } else if (requestCode == 1000) {
            // Request codes other than 1001 and 1000 are ignored.
            onActivityResultForResolve(resultCode, data);
        }
    }

    /**
     * implement callback func when connection failed!
     * @param resultCode
     * @param data
     */
    protected void onActivityResultForResolve(int resultCode, Intent data) {
        Logger.d(logTag, "onActivityResultForResolve loginState="+loginState +",resultCode="+resultCode+",isResolve="+resolvingError);
        // Cleared first so that a later connection failure can open a repair screen again.
        resolvingError = false;
        // 仅处理可以通过建议方案解决的异常（参照上面的处理方法）
        // RESULT_OK 表示建议方案执行成功
        if (resultCode == Activity.RESULT_OK) {
            // The result code is read from the intent extra, with -1 when it is absent, which
            // leads to the generic failure branch.
            int errorCode = data.getIntExtra("intent.extra.RESULT", -1);
            if (errorCode == 0) {
                Logger.d(logTag, "onActivityResultForResolve error resolved successfully!");
                // Reconnects only when the client is neither connecting nor connected; onConnected
                // then resumes the pending sign-in or sign-out.
                if (!apiClient.isConnecting() && !apiClient.isConnected()) {
                    apiClient.connect(getCurLoginActivity());
                }
            } else if (errorCode == 13) {
                Logger.d(logTag, "onActivityResultForResolve resolve error process canceled by user!");
                notifyFail(PassportConstant.ERR_CODE_RESULT_CANCEL, "\u53d6\u6d88\u767b\u5f55");
            } else if (errorCode == 8) {
                Logger.d(logTag, "onActivityResultForResolve internal error occurred, recommended retry.");
                notifyFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, "\u767b\u5f55\u5931\u8d25");
            } else {
                Logger.d(logTag, "onActivityResultForResolve other error codes.");
                notifyFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, "\u767b\u5f55\u5931\u8d25");
            }
        } else {
            // 发生其余错误
            Logger.d(logTag,"onActivityResultForResolve an error occurred invoking the solution!");
            notifyFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, "\u767b\u5f55\u5931\u8d25");
        }
    }
}
