package com.evrovan.passportsdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrovan.passportsdk.activity.WebViewLoginActivity;
import com.evrovan.passportsdk.http.PassportRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared part of the managers whose login ends on the passport's web login page (or, for QQ, on a
 * passport request of its own): WebViewLoginActivity stores the session (sgid, user info, openid)
 * when the result page arrives. This class logs out and reads the stored user info and openid;
 * each manager keeps its own getInstance, login and destroy.
 */
public abstract class BaseWebLoginManager extends BaseLoginManager {
    protected String mInstanceId;

    protected BaseWebLoginManager(Context context, String clientId, String clientSecret) {
        super(clientId, clientSecret, context);
        mInstanceId = MobileUtil.getInstanceId(mContext);
    }

    /**
     * The web login page for the given provider; the manager adds its own extras and starts it.
     */
    protected Intent newWebLoginIntent(Context context, LoginManagerFactory.ProviderType type, boolean isthird) {
        Intent intent = new Intent(context, WebViewLoginActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("clientId", mClientId);
        intent.putExtra("thirdInfo", isthird ? "1" : "0");
        return intent;
    }

    @Override
    public void logout() {
        logout(mContext, mClientId, mClientSecret, mInstanceId, getClass().getSimpleName());
    }

    /**
     * Also used by PassportLoginManager, which is no ILoginManager.
     */
    static void logout(Context context, String clientId, String clientSecret, String instanceId, String tag) {
        // Read before removeSgid below, so the server is told which session to end.
        String sgid = PreferenceUtil.getSgid(context);
        Logger.i(tag, "##logout## [logout] [call] clientId=" + clientId);
        PassportRequest request = new PassportRequest(context, PassportInternalConstant.PASSPORT_URL_LOGOUT, HttpRequestConstants.HTTP_POST, 0, null);
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", clientId);
        params.put("instance_id", instanceId);
        params.put("sgid", sgid);
        params.put("code", CommonUtil.getParamsMD5(params, clientSecret));
        request.setParams(params);

        // Local state is cleared before the request runs and the request has no listener, so
        // logout completes locally whatever the server answers.
        UserInfoManager.getInstance(context).clearUserInfo();
        PreferenceUtil.removeThirdPartOpenId(context);
        PreferenceUtil.removeUserinfo(context);
        PreferenceUtil.removeSgid(context);
        request.execute();
    }

    @Override
    public void getUserInfo(IResponseUIListener listener) {
        String userInfo = PreferenceUtil.getUserinfo(mContext);
        Logger.i(getClass().getSimpleName(), "[getUserInfo] [call] userInfo=" + userInfo);
        if (TextUtils.isEmpty(userInfo)) {
            listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
            return;
        }
        try {
            listener.onSuccess(new JSONObject(userInfo));
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
        }
    }

    @Override
    public String getThirdPartOpenId() {
        return PreferenceUtil.getThirdPartOpenId(mContext);
    }
}
