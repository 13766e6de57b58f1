/*
 * Shared base for passport login managers: it keeps the client id, client secret and application
 * context, and sends signed POST requests to the passport server to fetch user info and to check
 * an sgid. Each request is signed with a code hashed from the device instance id, client id,
 * client secret and the current millisecond time, and the same time is sent as ct so the server
 * can rebuild the code. The sgid is read from stored preferences unless a caller supplies one, and
 * user info that comes back is written to preferences. Subclasses provide the login flow and
 * record the page they log in from in curLoginActivity.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.http.PassportRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class BaseLoginManager implements ILoginManager {
    protected static final String TAG = "LoginManagerImpl";
    protected String mClientId; //应用ID
    protected String mClientSecret; //应用密钥
    protected Context mContext;
    protected boolean justForOpenId = false;
    // 当前登录操作所在的页面
    protected WeakReference<Activity> curLoginActivity = null;
    public BaseLoginManager(String mClientId, String mClientSecret, Context context){

        this.mClientId = mClientId;
        this.mClientSecret = mClientSecret;
        // Keeps the application context rather than the one passed in, so a long-lived manager
        // does not hold on to an Activity.
        this.mContext = context.getApplicationContext();
    }

    @Override
    public void requestUserInfo(String[] fields, final IResponseUIListener listener) {
        Logger.i(TAG, "[requestUserInfo] [call]");
        // Wraps the caller's listener so a successful result is cached before the caller sees it;
        // failures are only logged and passed on.
        final IResponseUIListener callback = new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject result) {
                Logger.i(TAG, "[requestUserInfo.onSuccess] result=" + result);
                if(result != null) {
                    // Stores the JSON text with an empty provider type; a null result is not
                    // stored, but it is still passed to the caller below.
                    PreferenceUtil.setUserinfo(mContext, result.toString(), "");
                }
                listener.onSuccess(result);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                Logger.i(TAG, "[requestUserInfo.onFail] errCode=" + errorCode + ",errMsg=" + errorMsg);
                listener.onFail(errorCode, errorMsg);
            }
        };
        PassportRequest request = new PassportRequest(mContext, PassportInternalConstant.PASSPORT_URL_GETUSERINFO, HttpRequestConstants.HTTP_POST, 0 ,  callback);
        // One timestamp feeds both ct and code, so they must come from the same t: with t =
        // 1700000000000, ct is "1700000000000" and code is the hash of instanceId + clientId +
        // clientSecret + "1700000000000".
        long t = System.currentTimeMillis();
        request.addParam("sgid", getSgid());
        request.addParam("client_id", mClientId);
        request.addParam("ct", "" + t);
        String unEncode =  MobileUtil.getInstanceId(mContext) + mClientId + mClientSecret + t;
        request.addParam("code", CommonUtil.String2MD5(unEncode));
        // The requested fields are joined into one value, and the parameter is left out when the
        // join is empty.
        String value = ILoginManager.ArrayJoiner.join(fields);
        if(!TextUtils.isEmpty(value))
            request.addParam("fields", value);
        // third_appid is sent only for users whose stored id marks them as qq or weixin users;
        // otherwise getThirdAppId returns null and the parameter is skipped.
        String thirdAppid = getThirdAppId();
        if(!TextUtils.isEmpty(thirdAppid))
            request.addParam("third_appid", thirdAppid);
        request.execute();
    }

    @Override
    public void requestUserWithSgUnionId(IResponseUIListener listener) {
        PassportInternalUtils.getUserInfoBySgidNew(mContext, mClientId, mClientSecret, getSgid(), listener);
    }
    /**
     * Picks the mobile app id that matches the stored user id by substring, checking "qq" before
     * "weixin", and returns null when neither matches.
     */
    private String getThirdAppId(){
        String id = LoginManagerFactory.getUserId(mContext);
        if(id.contains("qq")){
           return LoginManagerFactory.userEntity.getQqMobileAppId();
        }else if(id.contains("weixin")){
            return LoginManagerFactory.userEntity.getWeChatMobileAppId();
        }
        return null;
    }

    @Override
    public String getSgid() {
        String result = PreferenceUtil.getSgid(mContext);
        Logger.i(TAG, "[getSgid] [call] sgId=" + result);
        return result;
    }

    @Override
    public String getLastLoginType() {
        String result = PreferenceUtil.getLastLoginType(mContext);
        Logger.i(TAG, "[getLastLoginType] [call] type=" + result);
        return result;
    }

    @Override
    public void verifySgid(String sgid, final IResponseUIListener listener) {
        final IResponseUIListener callback = new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject result) {
                Logger.i(TAG, "[verifySgid.onSuccess] result=" + result);
                // A null result, or one whose text is empty, is reported as a format failure with
                // a fixed message instead of as success.
                if(result == null || TextUtils.isEmpty(result.toString())) {
                    listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "\u8fd4\u56de\u7ed3\u679c\u683c\u5f0f\u9519\u8bef");
                    return;
                }
                if(listener != null) {
                    listener.onSuccess(result);
                }
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                Logger.i(TAG, "[verifySgid.onFail] errCode=" + errorCode + ", errMsg=" + errorMsg);
                if(listener != null) {
                    listener.onFail(errorCode, errorMsg);
                }
            }
        };

        // A null or empty sgid argument falls back to the sgid stored in preferences.
        if (TextUtils.isEmpty(sgid)) {
            sgid = getSgid();
        }

        Logger.i(TAG, "[verifySgid] [call] sgid=" + sgid);
        long t = System.currentTimeMillis();
        StringBuilder unEncodePart =  new StringBuilder();
        // Builds the same signature input as requestUserInfo, and the same t is sent as ct below.
        unEncodePart.append(MobileUtil.getInstanceId(mContext)).append(mClientId).append(mClientSecret).append(Long.toString(t));
        String code = CommonUtil.String2MD5(unEncodePart.toString());


        PassportRequest request = new PassportRequest(mContext, PassportInternalConstant.PASSPORT_URL_VERIFY_SGID, HttpRequestConstants.HTTP_POST, 0, callback);
        request.addParam("sgid", sgid);
        request.addParam("client_id", mClientId);
        request.addParam("ct", Long.toString(t));
        request.addParam("code", code);
        Logger.d(TAG, "[verifySgid] sgid="+sgid);
        request.execute();
    }
    // 获取当前在执行登录所在的页面
    protected Activity getCurLoginActivity() {
        // Returns null both when no login page was recorded and when that Activity has already
        // been garbage collected.
        return curLoginActivity == null ? null : curLoginActivity.get();
    }

    @Override
    public void login(Activity ctx, String strUserAccount, IResponseUIListener listener, boolean getUserInfo) {
        // The four-argument form always passes justForOpenid as false.
        login(ctx, strUserAccount ,listener, getUserInfo, false);
    }

    @Override
    public void login(Activity ctx, String strUserAccount, IResponseUIListener listener, boolean getUserInfo, boolean justForOpenid) {
    }
}
