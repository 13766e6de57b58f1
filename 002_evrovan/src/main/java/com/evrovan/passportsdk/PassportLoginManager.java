package com.evrovan.passportsdk;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.evrovan.passportsdk.http.ImageDownloader;
import com.evrovan.passportsdk.http.ImageDownloaderListener;
import com.evrovan.passportsdk.http.PassportRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Login with a passport account and password. Failure 20257 means the server wants a picture
 * check code first (fetched with getCheckCode under a token the caller makes); 20221 means the
 * check code was wrong. The callers store the returned user info themselves.
 */
public class PassportLoginManager {
    private static final String TAG = PassportLoginManager.class.getSimpleName();
    private static PassportLoginManager sInstance;

    private Context mContext;
    private String mClientId;
    private String mClientSecret;
    private String mInstanceId;

    private PassportLoginManager(Context context, String clientId, String clientSecret) {
        // The application context is kept because this singleton outlives any single activity.
        mContext = context.getApplicationContext();
        mClientId = clientId;
        mClientSecret = clientSecret;
        mInstanceId = MobileUtil.getInstanceId(mContext);
    }

    /**
     * Only the first call creates the instance; arguments passed to later calls are ignored.
     */
    public static synchronized PassportLoginManager getInstance(Context context, String clientId, String clientSecret) {
        if (sInstance == null) {
            sInstance = new PassportLoginManager(context, clientId, clientSecret);
        }
        return sInstance;
    }

    /**
     * 帐号密码登录
     *
     * @param checkCode      图片验证码，没有时为null
     * @param checkCodeToken 获取该验证码时使用的token，没有时为null
     */
    public void login(String account, String password, String checkCode, String checkCodeToken, final IResponseUIListener listener) {
        Logger.i(TAG, "##login## [login] [call] account=" + account);
        if (TextUtils.isEmpty(account) || TextUtils.isEmpty(password)) {
            listener.onFail(PassportConstant.ERR_CODE_BAD_PARAMS, "帐号或密码不能为空");
            return;
        }
        PassportRequest request = new PassportRequest(mContext, PassportInternalConstant.PASSPORT_URL_LOGIN, HttpRequestConstants.HTTP_POST, 0, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject result) {
                Logger.i(TAG, "[login.onSuccess] result=" + result);
                listener.onSuccess(result);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i(TAG, "[login.onFail] errCode=" + errCode + ",errMsg=" + errMsg);
                listener.onFail(errCode, errMsg);
            }
        });
        // Insertion order matters: the code signs the entries put before it; the check code and
        // its token are added afterwards, only when given.
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", mClientId);
        params.put("instance_id", mInstanceId);
        params.put("username", account);
        params.put("password", password);
        params.put("ct", String.valueOf(System.currentTimeMillis()));
        params.put("code", CommonUtil.getParamsMD5(params, mClientSecret));
        if (!TextUtils.isEmpty(checkCode)) {
            params.put("captcha", checkCode);
        }
        if (!TextUtils.isEmpty(checkCodeToken)) {
            params.put("token", checkCodeToken);
        }
        request.setParams(params);
        request.execute();
    }

    /**
     * 获取图片验证码，成功时回调的对象为Bitmap
     *
     * @param token 标识本次验证码的token，登录时随验证码一起提交
     */
    public void getCheckCode(String token, ImageDownloaderListener listener) {
        String url = Uri.parse(PassportInternalConstant.PASSPORT_URL_CAPTCHA).buildUpon()
                .appendQueryParameter("token", token)
                .appendQueryParameter("client_id", mClientId)
                .build().toString();
        Logger.i(TAG, "[getCheckCode] [call] token=" + token);
        new ImageDownloader(url, listener, "获取验证码失败").execute(0);
    }

    /**
     * 退出登录：通知服务端并清除本地保存的用户信息
     */
    public void logout() {
        BaseWebLoginManager.logout(mContext, mClientId, mClientSecret, mInstanceId, TAG);
    }
}
