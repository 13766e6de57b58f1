package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evrovan.passportsdk.activity.WebViewLoginActivity;
import com.evrovan.passportsdk.http.PassportRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alipay login through the passport's web login page, with the Alipay app id and partner id
 * (pid) on the page's url.
 * WebViewLoginActivity stores the session (sgid, user info, openid) when the result page
 * arrives and reports through mIResponseUIListener; this manager starts that page, logs out and
 * reads the stored user info.
 */
public class ALIPAYLoginManager extends BaseLoginManager {
    private static final String TAG = ALIPAYLoginManager.class.getSimpleName();
    private static ALIPAYLoginManager sInstance;
    /**
     * Replaced on every login; WebViewLoginActivity reads it when it opens.
     */
    public static IResponseUIListener mIResponseUIListener;

    private String mInstanceId;
    private String alipayAppId;
    private String alipayPid;

    private ALIPAYLoginManager(Context context, String clientId, String clientSecret, String alipayAppId, String alipayPid) {
        super(clientId, clientSecret, context);
        mInstanceId = MobileUtil.getInstanceId(mContext);
        this.alipayAppId = alipayAppId;
        this.alipayPid = alipayPid;
    }

    /**
     * Only the first call creates the instance; arguments passed to later calls are ignored.
     */
    public static synchronized ILoginManager getInstance(Context context, String clientId, String clientSecret, String alipayAppId, String alipayPid) {
        if (sInstance == null) {
            sInstance = new ALIPAYLoginManager(context, clientId, clientSecret, alipayAppId, alipayPid);
        }
        return sInstance;
    }

    @Override
    public void login(Activity activity, String loginHint, IResponseUIListener listener, boolean isthird) {
        Logger.i(TAG, "##login## [login] [call] isthird=" + isthird);
        mIResponseUIListener = listener;
        Intent intent = new Intent(activity, WebViewLoginActivity.class);
        intent.putExtra("type", LoginManagerFactory.ProviderType.ALIPAY);
        intent.putExtra("clientId", mClientId);
        intent.putExtra("thirdInfo", isthird ? "1" : "0");
        intent.putExtra("third_appid", alipayAppId);
        if (!TextUtils.isEmpty(alipayPid)) {
            intent.putExtra("third_params", "&pid=" + Uri.encode(alipayPid));
        }
        activity.startActivity(intent);
    }

    @Override
    public void logout() {
        // Read before removeSgid below, so the server is told which session to end.
        String sgid = PreferenceUtil.getSgid(mContext);
        Logger.i(TAG, "##logout## [logout] [call] clientId=" + mClientId);
        PassportRequest request = new PassportRequest(mContext, PassportInternalConstant.PASSPORT_URL_LOGOUT, 11, 0, null);
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", mClientId);
        params.put("instance_id", mInstanceId);
        params.put("sgid", sgid);
        params.put("code", CommonUtil.getParamsMD5(params, mClientSecret));
        request.setParams(params);

        // Local state is cleared before the request runs and the request has no listener, so
        // logout completes locally whatever the server answers.
        UserInfoManager.getInstance(mContext).clearUserInfo();
        PreferenceUtil.removeThirdPartOpenId(mContext);
        PreferenceUtil.removeUserinfo(mContext);
        PreferenceUtil.removeSgid(mContext);
        request.execute();
    }

    @Override
    public void getUserInfo(IResponseUIListener listener) {
        String userInfo = PreferenceUtil.getUserinfo(mContext);
        Logger.i(TAG, "[getUserInfo] [call] userInfo=" + userInfo);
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

    /**
     * The next getInstance call creates a new instance.
     */
    @Override
    public void destroy() {
        synchronized (ALIPAYLoginManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
