/*
 * Registers phone accounts on the passport server and turns the result into a logged-in session.
 * One process-wide instance holds the client credentials and the device instance id, which sign
 * every request. getVerifyCode and regist each build a signed POST through PassportRequest and
 * pass the server's answer to the caller's listener without storing anything. Results that come
 * back from the registration screen arrive through onActivityResultData or dealRegisterResult, and
 * both store the account through saveUserInfo. formatCheck and getErrorMsg pair a numeric input
 * error with its prompt.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.evrovan.passportsdk.activity.RegistActivity;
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
 * Phone registration: SMS code (20257 means a picture check code is needed first), then the
 * account with password and SMS code. The result is the passport user JSON, as for a login.
 */
public class RegistManager {
    private static final String TAG = RegistManager.class.getSimpleName();
    /**
     * Created lazily by getInstance and read by the static onActivityResultData; it stays null
     * until the first getInstance call.
     */
    private static RegistManager sInstance;

    /** 注册帐号类型 */
    public enum AccountType {
        PHONE
    }

    /** 输入格式检查的类型 */
    public enum FormatCheckType {
        PHONE, PASSWORD, VERIFYCODE
    }

    // formatCheck的结果：大于0为错误码，0为通过
    private static final int FORMAT_OK = 0;
    private static final int FORMAT_ERR_PHONE_EMPTY = 1;
    private static final int FORMAT_ERR_PHONE = 2;
    private static final int FORMAT_ERR_PASSWORD_EMPTY = 3;
    private static final int FORMAT_ERR_PASSWORD_LENGTH = 4;
    private static final int FORMAT_ERR_VERIFYCODE_EMPTY = 5;

    private Context mContext;
    private String mClientId;
    private String mClientSecret;
    /**
     * Derived once from the device in the constructor and sent as instance_id in every signed
     * request; unlike the credentials, getInstance never replaces it.
     */
    private String mInstanceId;
    /**
     * When set, RegistActivity hands the registration result here (dealRegisterResult) instead of
     * returning it to the activity that started it.
     */
    private IResponseUIListener mUiListener;

    private RegistManager(Context context, String clientId, String clientSecret) {
        // The application context is kept because this singleton outlives any single activity.
        mContext = context.getApplicationContext();
        mClientId = clientId;
        mClientSecret = clientSecret;
        // Runs after mContext is assigned, so it gets the application context.
        mInstanceId = MobileUtil.getInstanceId(mContext);
    }

    /**
     * Only the first call creates the instance. A later call with a client id replaces the
     * credentials, so RegistActivity signs with the ones it was started with.
     */
    public static synchronized RegistManager getInstance(Context context, String clientId, String clientSecret) {
        if (sInstance == null) {
            sInstance = new RegistManager(context, clientId, clientSecret);
        } else if (!TextUtils.isEmpty(clientId)) {
            sInstance.mClientId = clientId;
            sInstance.mClientSecret = clientSecret;
        }
        return sInstance;
    }

    /**
     * 打开注册界面。结果以RESULT_OK和字符串extra "result"（用户信息JSON）返回给activity的
     * onActivityResult，可交给LoginManagerFactory.onActivityResultData
     */
    public void registOnUI(AccountType type, Activity activity, int requestCode) {
        Logger.i(TAG, "[registOnUI] [call] type=" + type + ",requestCode=" + requestCode);
        // type is only logged; RegistActivity gets the credentials current at this call, which a
        // later getInstance may have replaced.
        RegistActivity.start(activity, mClientId, mClientSecret, requestCode);
    }

    /**
     * 检查输入格式
     *
     * @return 大于0为错误码（getErrorMsg取提示语），否则格式正确
     */
    public int formatCheck(FormatCheckType type, String value) {
        if (type == FormatCheckType.PHONE) {
            if (TextUtils.isEmpty(value)) {
                return FORMAT_ERR_PHONE_EMPTY;
            }
            // The phone number must have exactly LIMIT_SIZE_NUM characters and pass
            // CommonUtil.isNumeric; a value one character short, or one containing a letter,
            // returns 2.
            if (value.length() != PassportConstant.LIMIT_SIZE_NUM || !CommonUtil.isNumeric(value)) {
                return FORMAT_ERR_PHONE;
            }
        } else if (type == FormatCheckType.PASSWORD) {
            if (TextUtils.isEmpty(value)) {
                return FORMAT_ERR_PASSWORD_EMPTY;
            }
            // Only a maximum length is checked, so a one-character password returns FORMAT_OK.
            if (value.length() > PassportConstant.LIMIT_SIZE_PSW) {
                return FORMAT_ERR_PASSWORD_LENGTH;
            }
        } else if (type == FormatCheckType.VERIFYCODE) {
            if (TextUtils.isEmpty(value)) {
                return FORMAT_ERR_VERIFYCODE_EMPTY;
            }
        }
        // Any other type, including null, also returns 0, so 0 does not prove that the type was
        // recognised.
        return FORMAT_OK;
    }

    /**
     * formatCheck错误码对应的提示语，未知错误码返回null
     */
    public String getErrorMsg(int errCode) {
        switch (errCode) {
            case FORMAT_ERR_PHONE_EMPTY:
                return "请输入手机号";
            case FORMAT_ERR_PHONE:
                return "请输入正确的手机号";
            case FORMAT_ERR_PASSWORD_EMPTY:
                return "请输入密码";
            case FORMAT_ERR_PASSWORD_LENGTH:
                return "密码不能超过" + PassportConstant.LIMIT_SIZE_PSW + "位";
            case FORMAT_ERR_VERIFYCODE_EMPTY:
                return "请输入验证码";
            default:
                // This includes FORMAT_OK, so a caller can pass any formatCheck result and treat
                // null as "no message".
                return null;
        }
    }

    /**
     * 发送短信验证码
     *
     * @param checkCode 图片验证码（服务端要求时，见20257），没有时为null
     * @param token     获取该图片验证码时使用的token，没有时为null
     */
    public void getVerifyCode(AccountType type, String account, String checkCode, String token, IResponseUIListener listener) {
        Logger.i(TAG, "[getVerifyCode] [call] account=" + account);
        // The listener is called here without a null check, so it must not be null; no request is
        // sent in this case.
        if (type != AccountType.PHONE || TextUtils.isEmpty(account)) {
            listener.onFail(PassportConstant.ERR_CODE_BAD_PARAMS, "请输入手机号");
            return;
        }
        PassportRequest request = new PassportRequest(mContext, PassportInternalConstant.PASSPORT_URL_SMS_CODE, HttpRequestConstants.HTTP_POST, 0, listener);
        // Insertion order matters: the code signs the entries put before it; the check code and
        // its token are added afterwards, only when given.
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", mClientId);
        params.put("instance_id", mInstanceId);
        params.put("mobile", account);
        // The millisecond timestamp is one of the signed entries, so code changes from request to
        // request even for the same mobile number.
        params.put("ct", String.valueOf(System.currentTimeMillis()));
        // code covers client_id, instance_id, mobile and ct, in that order, combined with the
        // client secret.
        params.put("code", CommonUtil.getParamsMD5(params, mClientSecret));
        // captcha and token are put after signing, so adding or leaving them out does not change
        // code.
        if (!TextUtils.isEmpty(checkCode)) {
            params.put("captcha", checkCode);
        }
        if (!TextUtils.isEmpty(token)) {
            params.put("token", token);
        }
        request.setParams(params);
        request.execute();
    }

    /**
     * 发送短信验证码，同getVerifyCode
     */
    public void sendSmsCode(AccountType type, String account, String checkCode, String token, IResponseUIListener listener) {
        // It adds no checks of its own; the listener gets the same callbacks as from
        // getVerifyCode.
        getVerifyCode(type, account, checkCode, token, listener);
    }

    /**
     * 注册手机帐号，成功时回调用户信息
     */
    public void regist(AccountType type, String account, String password, String verifyCode, final IResponseUIListener listener) {
        Logger.i(TAG, "[regist] [call] account=" + account);
        // These checks only test for emptiness; formatCheck's length and digit rules are not
        // applied here, so the caller must run them first.
        if (type != AccountType.PHONE || TextUtils.isEmpty(account) || TextUtils.isEmpty(password)
                || TextUtils.isEmpty(verifyCode)) {
            listener.onFail(PassportConstant.ERR_CODE_BAD_PARAMS, "注册信息不完整");
            return;
        }
        // The wrapper only logs and forwards, so a successful regist does not log the account in;
        // that happens only when the result later goes through saveUserInfo.
        PassportRequest request = new PassportRequest(mContext, PassportInternalConstant.PASSPORT_URL_REGIST, HttpRequestConstants.HTTP_POST, 0, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject result) {
                Logger.i(TAG, "[regist.onSuccess] result=" + result);
                listener.onSuccess(result);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i(TAG, "[regist.onFail] errCode=" + errCode + ",errMsg=" + errMsg);
                listener.onFail(errCode, errMsg);
            }
        });
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", mClientId);
        params.put("instance_id", mInstanceId);
        params.put("mobile", account);
        params.put("password", password);
        params.put("smscode", verifyCode);
        params.put("ct", String.valueOf(System.currentTimeMillis()));
        // Here password and smscode come before code, so the signature covers every parameter
        // sent.
        params.put("code", CommonUtil.getParamsMD5(params, mClientSecret));
        request.setParams(params);
        request.execute();
    }

    public boolean isSetUiListener() {
        return mUiListener != null;
    }

    /**
     * Stores the new account as the logged-in one and hands it to the UI listener, once.
     */
    public void dealRegisterResult(JSONObject result) {
        // The listener is taken and cleared before storing, so a second call stores its result but
        // notifies nobody.
        IResponseUIListener listener = mUiListener;
        mUiListener = null;
        saveUserInfo(mContext, result);
        if (listener != null) {
            listener.onSuccess(result);
        }
    }

    /**
     * 处理注册界面返回的结果（LoginManagerFactory按requestCode 5000转来）
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IResponseUIListener listener) {
        Logger.d(TAG, "[onActivityResultData] requestCode=" + requestCode + ",resultCode=" + resultCode);
        // With no listener the result is dropped and is not stored either.
        if (listener == null) {
            return;
        }
        // A non-OK result code or missing data is reported as a cancel.
        if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onFail(PassportConstant.ERR_CODE_LOGIN_CANCEL, "操作被取消");
            return;
        }
        String result = data.getStringExtra("result");
        if (TextUtils.isEmpty(result)) {
            listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "返回结果格式错误");
            return;
        }
        try {
            JSONObject json = new JSONObject(result);
            // Storing needs a context, which only the instance holds; if getInstance was never
            // called in this process, the JSON still goes to the listener but is not stored.
            RegistManager manager = sInstance;
            if (manager != null) {
                saveUserInfo(manager.mContext, json);
            }
            listener.onSuccess(json);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFail(PassportConstant.ERR_CODE_JSON_ERR, e.toString());
        }
    }

    /**
     * A registered account is logged in: its user info and sgid are stored as after a login,
     * marked as a registration.
     */
    private static void saveUserInfo(Context context, JSONObject result) {
        if (context == null || result == null) {
            return;
        }
        try {
            // true marks this write as a registration; QQLoginManager passes false after a login.
            UserInfoManager.getInstance(context).writeUserInfo(result, true);
            if (result.has("sgid")) {
                PreferenceUtil.setSgid(context, result.getString("sgid"));
            }
            // The stored copy leaves out passport_id and sgid and is filed under the SOGOU
            // provider; sgid was stored separately above.
            JSONObject userInfo = new JSONObject(result.toString());
            userInfo.remove("passport_id");
            userInfo.remove("sgid");
            PreferenceUtil.setUserinfo(context, userInfo.toString(), LoginManagerFactory.ProviderType.SOGOU.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
