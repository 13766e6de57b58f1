/*
 * Sends two requests for the SDK's own use: a signed user-info lookup keyed by sgid, and a
 * statistics report about a carrier one-tap login. Both build a PassportRequest on a URL from
 * PassportInternalConstant, add form parameters and execute it. The lookup passes the server's
 * answer to the caller's listener; the report has no listener.
 */
package com.evrovan.passportsdk;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.http.PassportRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

import org.json.JSONObject;

/**
 * SDK内部使用的服务端请求
 */
public class PassportInternalUtils {
    private static final String TAG = PassportInternalUtils.class.getSimpleName();

    /**
     * 以sgid获取用户信息（含联合登录的union id）。The request is signed as requestUserInfo does:
     * code = MD5(instanceId + clientId + clientSecret + ct), with the same ct sent as a parameter.
     * No fields are named, so the server returns all of them.
     */
    public static void getUserInfoBySgidNew(Context context, String clientId, String clientSecret, String sgid, final IResponseUIListener listener) {
        Logger.i(TAG, "[getUserInfoBySgidNew] [call] sgid=" + sgid);
        // A null or empty sgid fails at once with the not-logged-in code and sends no request.
        if (TextUtils.isEmpty(sgid)) {
            if (listener != null) {
                listener.onFail(PassportConstant.ERR_CODE_USERINFO_NOT_LOGIN, "请先登录");
            }
            return;
        }
        // The wrapper only logs and forwards, and it lets the caller pass a null listener.
        PassportRequest request = new PassportRequest(context, PassportInternalConstant.PASSPORT_URL_GETUSERINFO, HttpRequestConstants.HTTP_POST, 0, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject result) {
                Logger.i(TAG, "[getUserInfoBySgidNew.onSuccess] result=" + result);
                if (listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i(TAG, "[getUserInfoBySgidNew.onFail] errCode=" + errCode + ",errMsg=" + errMsg);
                if (listener != null) {
                    listener.onFail(errCode, errMsg);
                }
            }
        });
        // Read once so that the "ct" parameter and the signed string hold the same value; two
        // separate reads could differ and break the signature.
        long ct = System.currentTimeMillis();
        request.addParam("sgid", sgid);
        request.addParam("client_id", clientId);
        request.addParam("ct", Long.toString(ct));
        // Concatenated in this order: instance id, client id, client secret, then ct (for example
        // ...secret1700000000000). The secret is only hashed, never sent as a parameter.
        request.addParam("code", CommonUtil.String2MD5(MobileUtil.getInstanceId(context) + clientId + clientSecret + ct));
        request.execute();
    }

    /**
     * 上报一次运营商一键登录的结果（统计用）。It never throws and nobody waits for the answer.
     *
     * @param channel     2 移动，22 联通，23 电信，-1 其他
     * @param elapseTime  该步骤耗时，毫秒
     */
    public static void reportUnionPhoneResult(Context context, String clientId, String appId, String channel, boolean success, long elapseTime, int errCode) {
        Logger.i(TAG, "[reportUnionPhoneResult] channel=" + channel + ",success=" + success + ",elapseTime=" + elapseTime + ",errCode=" + errCode);
        // Without a context nothing is reported.
        if (context == null) {
            return;
        }
        try {
            JSONObject data = new JSONObject();
            // A null appId or clientId is sent as "", so the report is still built.
            data.put("appid", appId == null ? "" : appId);
            data.put("channel", channel);
            data.put("result", success ? "1" : "0");
            data.put("time", elapseTime);
            data.put("errcode", errCode);

            // The null listener means the response is not passed on to anyone.
            PassportRequest request = new PassportRequest(context, PassportInternalConstant.PASSPORT_URL_REPORT, HttpRequestConstants.HTTP_POST, 0, null);
            request.addParam("type", "unionphone");
            request.addParam("data", data.toString());
            request.addParam("ct", Long.toString(System.currentTimeMillis()));
            request.addParam("client_id", clientId == null ? "" : clientId);
            request.execute();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "[reportUnionPhoneResult] exception:" + e.getMessage());
        }
    }
}
