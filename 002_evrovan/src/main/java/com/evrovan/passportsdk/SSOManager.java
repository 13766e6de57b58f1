/*
 * Holds one process-wide SSO helper that builds signed POST requests and routes login results back
 * to a caller. fastLogin wraps the caller's callback in the listener field, then asks
 * LoginStateHelper for user info and, when some arrives, hands it to SSOActivity. doListenerOnSucc
 * and doListenerOnFail deliver results through that same listener, so they do nothing until
 * fastLogin has run. obtainToken and obtainNewSgid each sign a pipe-joined string that includes
 * the current time, and send client_id, ct and the signature. destroy clears the context, listener
 * and singleton, so the next getInstance builds a fresh manager.
 */
package com.evrovan.passportsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.evrovan.passportsdk.activity.SSOActivity;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.http.PassportRequest;
import com.evrovan.passportsdk.util.EnOrDecryped;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MD5;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

import org.json.JSONObject;

/**
 * SSO单点登录相关功能管理
 */
public class SSOManager {
    /**
     * Shared instance; set on the first getInstance call and reset to null by destroy.
     */
    private static SSOManager instance;

    private Context context;
    /**
     * Set by fastLogin and read by doListenerOnSucc and doListenerOnFail; null before fastLogin
     * runs and again after destroy.
     */
    private IResponseUIListener listener;
    private String clientId;
    private String clientSecret;

    private SSOManager(Context context, String clientId, String clientSecret) {
        // Keeps the application context rather than the one passed in, so a passed Activity is not
        // held by the singleton.
        this.context = context.getApplicationContext();
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        Logger.i("SSOManager", String.format("[SSOManager] mContext=%s, mClientId=%s", this.context, this.clientId));
    }

    /**
     * The arguments are used only when no instance exists; later calls return the existing manager
     * even if they pass a different clientId or secret.
     */
    public static synchronized SSOManager getInstance(Context context, String clientId, String clientSecret) {
        if (null == instance) {
            instance = new SSOManager(context, clientId, clientSecret);
        }
        return instance;
    }

    /**
     * 是否支持SSO活动
     */
    private boolean isSupported() {
        return true;
    }

    /**
     * 是否是官方应用
     */
    private boolean isOfficialApp() {
        return true;
    }

    /**
     * MD5 hex of the first signing certificate of this package. Returns an empty string if the
     * package lookup throws or the package has no signature.
     */
    private String getAppSignature() {
        String packageSign = "";
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (null != signatures && 0 != signatures.length) {
                // Only the first certificate is used; its hex digest becomes the third field of
                // the string signed in obtainToken.
                packageSign = MD5.hexdigest(signatures[0].toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageSign;
    }

    /**
     * 获取其他应用中的用户信息，拉起SSO活动界面登录
     *
     * @param callback 接收返回结果的回调监听
     */
    public void fastLogin(final IResponseUIListener callback) {
        Logger.i("SSOManager", "##login## [fastLogin] [call]");
        listener = new IResponseUIListener() {

            @Override
            public void onSuccess(JSONObject obj) {
                if (callback != null) {
                    callback.onSuccess(obj);
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onFail(errCode, errMsg);
                }
            }
        };
        // isSupported and isOfficialApp return true as written, so control reaches fetchUserInfo;
        // the else branch fails through the wrapper listener with errCode 0.
        if (isSupported()) {
            if (isOfficialApp()) { // 如果是官方应用，则直接调用SSO登录
                UserEntity userEntity = LoginManagerFactory.userEntity;
                new LoginStateHelper().fetchUserInfo(context, userEntity, new LoginStateHelper.UserInfoCallback() {
                    @Override
                    public void onUserInfo(String userInfo) {
                        Logger.i("SSOManager", "[fastLogin] [get user info from other app] userJson=" + userInfo);
                        // A null or empty reply fails through doListenerOnFail with the no-content
                        // code; otherwise the raw JSON string is passed to SSOActivity.
                        if (TextUtils.isEmpty(userInfo)) {
                            doListenerOnFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "无用户信息");
                        } else {
                            SSOActivity.start(context, userInfo);
                        }
                    }
                });
            } else { // 不是官方应用，则直接返回
                listener.onFail(0, "非官方应用");
                return;
            }
        }
    }

    /**
     * 以当前应用的包名和签名信息向服务端校验并获取token
     *
     * @param callback 接收返回结果的回调监听
     */
    public void obtainToken(IResponseUIListener callback) {
        PassportRequest request = new PassportRequest(context, PassportInternalConstant.PASSPORT_URL_SSO_CHECKAPP, HttpRequestConstants.HTTP_POST,
                0, callback);
        // ct is sent as its own parameter and also inside the signed string, so both must come
        // from this single value.
        long ct = System.currentTimeMillis();
        String sign = "";
        try {
            Logger.d("SSOManager", "[obtainToken] packageName=" + context.getPackageName() + ",packageSign=" + getAppSignature());
            // Signs clientId|packageName|signature|ct keyed by clientSecret; for client 1001 at ct
            // 12345 the plain text is "1001|<package>|<md5>|12345". If encryption throws, sign
            // stays empty and the request is still sent.
            sign = EnOrDecryped.encryptSSO(
                    clientId + "|" + context.getPackageName() + "|" + getAppSignature() + "|" + ct, clientSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.addParam("client_id", clientId);
        request.addParam("ct", "" + ct);
        request.addParam("sign", sign);
        request.execute();
    }

    /**
     * 凭借stoken前缀和后缀拼装为新的stoken，以换取sgid
     */
    public void obtainNewSgid(String stoken, String prefix, String suffix, IResponseUIListener responseUIListener) {
        PassportRequest passportRequest = new PassportRequest(context, PassportInternalConstant.PASSPORT_URL_SSO_SWAPSGID,
                HttpRequestConstants.HTTP_POST, 0, responseUIListener);
        long ct = System.currentTimeMillis();
        String sign = "";
        try {
            // Here the stoken prefix is the key instead of clientSecret, and the signed text
            // carries the device instance id: clientId|instanceId|stoken|ct.
            sign = EnOrDecryped
                    .encryptSSO(clientId + "|" + MobileUtil.getInstanceId(context) + "|" + stoken + "|" + ct, prefix);
        } catch (Exception e) {
            e.printStackTrace();
        }
        passportRequest.addParam("client_id", clientId);
        passportRequest.addParam("ct", "" + ct);
        // The suffix is appended after a pipe, so a signature "abc" and suffix "xyz" are sent as
        // stoken "abc|xyz".
        passportRequest.addParam("stoken", sign + "|" + suffix);
        passportRequest.execute();
    }

    public void obtainSgid(){

    }

    /**
     * 请求成功回调
     */
    public void doListenerOnSucc(JSONObject obj) {
        Logger.i("SSOManager", "[doListenerOnSucc] obj=" + obj);
        // With a null listener, before fastLogin or after destroy, the result is dropped with only
        // a log line.
        if (listener != null) {
            listener.onSuccess(obj);
        }
    }

    /**
     * 请求失败回调
     */
    public void doListenerOnFail(int errCode, String errStr) {
        Logger.i("SSOManager", "[doListenerOnFail] code=" + errCode + ",msg=" + errStr);
        if (listener != null) {
            listener.onFail(errCode, errStr);
        }
    }

    public void destroy() {
        Logger.i("SSOManager", "[destroy] [call] mContext=" + context + ", mInstance=" + instance + ", mListener=" + listener);
        // Code that still holds this object afterwards sees a null context and listener; obtain a
        // new manager through getInstance instead.
        context = null;
        listener = null;
        instance = null;
    }
}
