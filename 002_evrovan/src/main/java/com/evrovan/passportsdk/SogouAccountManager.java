/*
 * Sends signed user-info updates for the logged-in user. modifyNickName puts the nickname under
 * uniqname and calls modifyUserInfo. That method needs a stored sgid, adds client_id, sgid, ct and
 * an MD5 code to the caller's map, and posts it, passing results to the callback, which may be
 * null.
 */
package com.evrovan.passportsdk;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.http.PassportRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * 此类用于管理修改用户信息，如修改昵称
 */
public class SogouAccountManager {
    private String clientId;
    private String clientSecret;

    public SogouAccountManager(String clientId, String clientSecret) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * 更换用户昵称
     *
     * @param context  上下文
     * @param nickname 昵称
     */
    public void modifyNickName(Context context, String nickname, IResponseUIListener listener) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("uniqname", nickname);
        modifyUserInfo(context, params, listener);
    }

    /**
     * 修改用户信息
     */
    public void modifyUserInfo(final Context context, final HashMap<String, String> params, final IResponseUIListener callback) {
        Logger.i("SogouAccountManager", "[modifyUserInfo]");
        // No stored sgid means not logged in: the callback gets the not-login code and no request
        // is made.
        String sgid = PreferenceUtil.getSgid(context);
        if (TextUtils.isEmpty(sgid)) {
            Logger.i("SogouAccountManager", "sgid is null");
            if (callback != null) {
                callback.onFail(PassportConstant.ERR_CODE_USERINFO_NOT_LOGIN, "用户尚未登录");
            }
            return;
        }

        PassportRequest request = new PassportRequest(context, PassportInternalConstant.PASSPORT_URL_UPDATE_USERINFO, HttpRequestConstants.HTTP_POST, 0, new IResponseUIListener() {

            @Override
            public void onSuccess(JSONObject obj) {
                Logger.i("SogouAccountManager", "[modifyUserInfo] success, result=" + obj);

                if (callback != null) {
                    callback.onSuccess(obj);
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i("SogouAccountManager", "[modifyUserInfo] fail, errCode=" + errCode + ",errMsg=" + errMsg);

                if (callback != null) {
                    callback.onFail(errCode, errMsg);
                }
            }
        });

        // code is the MD5 of instanceId, clientId, clientSecret and ct joined with no separator;
        // for instance id "i1", client "c1", secret "s1" and ct 42 the input is "i1c1s142". The
        // same ct is also sent as its own field.
        StringBuilder sb = new StringBuilder();
        long ct = System.currentTimeMillis();
        sb.append(MobileUtil.getInstanceId(context)).append(clientId).append(clientSecret).append(Long.toString(ct));
        String code = CommonUtil.String2MD5(sb.toString());
        // These puts write into the caller's map, so it comes back holding the extra keys, and
        // caller entries with these names are overwritten.
        params.put("client_id", clientId);
        params.put("sgid", sgid);
        params.put("ct", Long.toString(ct));
        params.put("code", code);
        request.setParams(params);
        request.execute();
    }
}
