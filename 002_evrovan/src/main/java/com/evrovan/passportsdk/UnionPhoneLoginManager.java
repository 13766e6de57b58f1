/*
 * Drives one-tap phone-number login through three carrier SDKs, then exchanges the carrier token
 * with the passport server. init probes the SIM carrier and the network type and stores both in
 * static fields. It also creates or reconfigures the matching static CMCCLoginImpl,
 * UnicomLoginImpl or TelecomLoginImpl, so this state is shared by every manager instance and by
 * the static helpers getPrePhoneScrip and getToken. login and bindMobile both go through doLogin,
 * which, once the phone-state permission is granted, starts the carrier flow with a LoginCallback;
 * a non-empty token from that callback is posted to the passport server, and the reply is stored
 * locally and passed to the caller's listener. With loginStyle 1, doLogin does not call init
 * itself, so init must already have run, for example through getPrePhoneScrip.
 */
package com.evrovan.passportsdk;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import cn.com.chinatelecom.account.api.CtAuth;
import cn.com.chinatelecom.account.api.CtSetting;
import cn.com.chinatelecom.account.api.ResultListener;
import cn.com.chinatelecom.account.api.TraceLogger;

import com.cmic.sso.sdk.auth.AuthnHelper;
import com.cmic.sso.sdk.auth.TokenListener;
import com.sdk.base.api.OauthListener;
import com.sdk.base.framework.bean.OauthResultMode;
import com.sdk.base.module.manager.SDKManager;
import com.sdk.mobile.handler.UiOauthHandler;
import com.sdk.mobile.manager.UiConfig;
import com.sdk.mobile.manager.UiOauthManager;
import com.evrovan.passportsdk.activity.UnionPhoneAssistActivity;
import com.evrovan.passportsdk.entity.UnionPhoneEntity;
import com.evrovan.passportsdk.entity.UserEntity;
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
 * 联合登录管理器
 */
public class UnionPhoneLoginManager extends BaseLoginManager implements IOtherSettingManager {
    private static final String TAG = UnionPhoneLoginManager.class.getSimpleName();
    /**
     * Listener of the latest doLogin; passport results, token errors, cancels and permission
     * denial all end up here, and toThirdLogin also forwards its success to it.
     */
    private IResponseUIListener uiListener;
    /**
     * Carrier configuration from the constructor; because getInstance reuses the first instance,
     * an entity passed to later getInstance calls is not used.
     */
    UnionPhoneEntity entity = null;
    /**
     * Starts as UNIONPHONE and changes only when toThirdLogin succeeds; logout uses it to decide
     * whether to delegate to another provider's manager.
     */
    private LoginManagerFactory.ProviderType mType = LoginManagerFactory.ProviderType.UNIONPHONE;//登录类型
    /**
     * Built by doLogin for each attempt and handed to the carrier object; getLoginCallBack exposes
     * it through the shared instance.
     */
    private LoginCallback loginCallBack = null;//开放式平台验证取号的回调
    final public static String THIRD_LOGIN = "thirdLogin";//是否从第三方切换登录
    /**
     * The three carrier objects are static, created lazily by init and reused across attempts, so
     * their fields (credentials, masked number, codes, tokens) outlive a single manager instance.
     */
    private static CMCCLoginImpl cmccLogin = null;//移动联合登录对象
    private static TelecomLoginImpl telecomLogin = null;//电信联合登录对象
    private static UnicomLoginImpl unicomLogin = null;//联通联合登录对象
    public static final String PROVIDER_TYPE = "providerType";//运营商信息
    public final static int PROVIDER_TYPE_CMCC = 1;//移动登录
    public final static int PROVIDER_TYPE_UNICOM = 2;//联通登录
    public final static int PROVIDER_TYPE_TELECOM = 3;//电信登录
    public static final int REQUEST_CODE = 10086;//activity的请求码
    /**
     * -1 until init runs or whenever the probe fails; otherwise the carrier code from
     * getNetAndOperator, read by login, getToken, reportResult and the passport request.
     */
    private static int providerType = -1;//当前登录方式
    /**
     * Network type from the same probe; doLogin and getPrePhoneScrip treat 0 as no network.
     */
    private static int netType = -1;//当前网络类型
    public final static String APP_ID = "appID";//appId
    public final static String APP_KEY = "appKey";//appKey
    public final static String KEY_TOKEN = "token";
    public final static String USER_COMPONENT = "usrComponent";//UI相关参数
    public final static String KEY_PRE_PHONE_SCRIP = "securityphone";//脱敏手机号

    /**
     * Shared instance set by getInstance and cleared by destroy; getLoginCallBack reads its
     * callback.
     */
    public static UnionPhoneLoginManager instance = null;
    /**
     * Static flag set by login (false) and bindMobile (true); the passport request reads it when
     * it is built and again when the reply arrives, to pick the URL and the reply handling.
     */
    public static boolean isBindMobile = false;
    /**
     * Account sgid given to bindMobile; sent as sgid in the passport request only when binding.
     */
    public static String sgId = null;

    /**
     * clientId and clientSecret go to the base manager, whose mClientId and mClientSecret feed the
     * passport login and logout requests.
     */
    public UnionPhoneLoginManager(Context context, String clientId, String clientSecret, UnionPhoneEntity entity) {
        super(clientId, clientSecret, context);
        this.entity = entity;
    }

    /**
     * Lazily creates the shared manager under a class lock, checking for null again inside the
     * lock. Once an instance exists, later calls return it and ignore their context, credentials
     * and entity; after destroy clears it, the next call builds a new one from its own arguments.
     */
    public static UnionPhoneLoginManager getInstance(Context context, String clientId, @NonNull String clientSecret, @NonNull UnionPhoneEntity entity) {
        if (instance == null) {
            synchronized (UnionPhoneLoginManager.class) {
                if (instance == null) {
                    instance = new UnionPhoneLoginManager(context, clientId, clientSecret, entity);
                }
            }
        }
        return instance;
    }

    /**
     * Asks the CMCC helper for the device network state, parses its text as JSON and returns
     * (carrier, network type) from the operatortype and networktype string fields. Carrier codes
     * 1, 2 and 3 map onto the PROVIDER_TYPE constants with the same values, and any other code
     * passes through unchanged, so callers reject it as unsupported. For example
     * {"operatortype":"3","networktype":"1"} yields (3, 1). A JSONException, such as a missing
     * field, is printed and null is returned.
     */
    public static Pair<Integer, Integer> getNetAndOperator(Context context) {
        String networkTypeStr = AuthnHelper.getInstance(context).getNetworkType(context).toString();
        JSONObject netObj = null;
        try {
            netObj = new JSONObject(networkTypeStr);
            int operatorType = Integer.valueOf(netObj.getString("operatortype"));
            switch (operatorType) {
                case 1:
                    operatorType = PROVIDER_TYPE_CMCC;
                    break;
                case 2:
                    operatorType = PROVIDER_TYPE_UNICOM;
                    break;
                case 3:
                    operatorType = PROVIDER_TYPE_TELECOM;
                    break;
            }
            int networkType = Integer.valueOf(netObj.getString("networktype"));
            return new Pair<>(operatorType, networkType);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * 记录上报失败原因,channel：2移动，22联通，23电信
     *
     * @param context
     * @param providerType
     * @param success
     * @param elapseTime
     * @param errCode
     */
    public static void reportResult(Context context, int providerType, boolean success, long elapseTime, int errCode) {
        // Resolves the channel code and the carrier's own app identifier from the static carrier
        // objects, and the client id from LoginManagerFactory.userEntity, then passes them with
        // the outcome to the reporting helper. An unknown providerType such as -1 gives channel
        // "-1" and an empty appId, and a carrier object that has not been created gives an empty
        // appId. Any exception is caught and printed, so reporting does not interrupt the login
        // flow.
        try {
            String channel = "-1";
            String appId = "";// 联合登录各家相应的appId
            switch (providerType) {
                case PROVIDER_TYPE_CMCC:
                    channel = "2";
                    appId = cmccLogin != null ? cmccLogin.appId : "";
                    break;
                case PROVIDER_TYPE_UNICOM:
                    channel = "22";
                    // On the Unicom path the public key is reported as the app identifier.
                    appId = unicomLogin != null ? unicomLogin.publicKey : "";
                    break;
                case PROVIDER_TYPE_TELECOM:
                    channel = "23";
                    appId = telecomLogin != null ? telecomLogin.appKey : "";
                    break;
            }
            String clientId = "";
            // The client id stays empty until something sets LoginManagerFactory.userEntity, which
            // getPrePhoneScrip does.
            if (LoginManagerFactory.userEntity != null) {
                clientId = LoginManagerFactory.userEntity.getClientId();
            }

            PassportInternalUtils.reportUnionPhoneResult(context, clientId, appId, channel, success, elapseTime, errCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //移动联合登录对象
    public static class CMCCLoginImpl {
        private LoginCallback callback = null;
        /**
         * Keeps the caller's UI data so the asynchronous masked-number result can pass it on to
         * UnionPhoneAssistActivity.
         */
        private String usrComponent = null;//存放UI信息，to Activity

        //移动的appId 和appKey
        public String appId = null;
        public String appKey = null;
        public String otherAppId = null;

        /**
         * Replaced with a new listener by each token or phone-info request just before the SDK
         * call that receives it.
         */
        private TokenListener mListener;
        private AuthnHelper mAuthnHelper;// 授权类
        /**
         * Masked number of the last phone-info request; getCmccPrePhoneScrip clears it before each
         * request, and the startLogin listener overwrites it from the result JSON.
         */
        private String mPrePhoneScrip;//移动的脱敏手机号
        private boolean isNoPhoneScripQuit = true;
        private int loginStyle = 0;//登录风格 0：第一种登录风格；1：第二中登录风格,默认0
        /**
         * Application context set by init; startLogin passes it to the SDK requests, so init has
         * to run before startLogin.
         */
        private Context mContext = null;

        /**
         * Binds the SDK helper through the application context so the activity itself is not held;
         * credentials arrive later through init.
         */
        public CMCCLoginImpl(Activity context) {
            mAuthnHelper = AuthnHelper.getInstance(context.getApplicationContext());
        }

        /**
         * Copies credentials, the no-phone-scrip flag and the login style from the entity and
         * switches to the application context. Static init calls this on each CMCC probe, so a
         * changed entity replaces the earlier values.
         */
        public void init(Context context, UnionPhoneEntity entity) {
            mContext = context.getApplicationContext();
            appId = entity == null ? "" : entity.getCmccAppId();
            appKey = entity == null ? "" : entity.getCmccAppKey();
            otherAppId = entity == null ? "" : entity.getCmccOtherAppId();
            isNoPhoneScripQuit = entity.isNoPhoneScripQuit();
            loginStyle = entity == null ? 0 : entity.getLoginStyle();
            Log.d(TAG, "CMCCLoginImpl appId=" + appId + ",loginStyle=" + loginStyle);
        }

        /**
         * Validates both credentials, then follows one of two paths by loginStyle. Style 1 asks
         * the SDK for a token straight away and forwards the JSON to the callback, whose onSuccess
         * decides by the token field. Otherwise it first fetches the masked number and, on
         * success, opens UnionPhoneAssistActivity with the static providerType, the UI data and
         * the number and returns; the callback is not called on that branch.
         */
        public void startLogin(Activity activity, String usrComponent, final LoginCallback loginCallback) {
            callback = loginCallback;
            this.usrComponent = usrComponent;
            if (TextUtils.isEmpty(appId)) {
                if (loginCallback != null) {
                    loginCallback.onFail(PassportConstant.ERR_CODE_BAD_PARAMS, "AppID is null");
                }
                return;
            }
            if (TextUtils.isEmpty(appKey)) {
                if (loginCallback != null) {
                    loginCallback.onFail(PassportConstant.ERR_CODE_BAD_PARAMS, "AppKey is null");
                }
                return;
            }
            // Both style 1 outcomes end in onSuccess; a failure arrives as onSuccess(null), which
            // the manager's callback turns into its empty-token error.
            if (loginStyle == 1) {
                getCmccToken(mContext, appId, appKey,
                        new IResponseUIListener() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                if (loginCallback != null) {
                                    loginCallback.onSuccess(result);
                                }
                            }

                            @Override
                            public void onFail(int errCode, String errMsg) {
                                if (loginCallback != null) {
                                    loginCallback.onSuccess(null);
                                }
                            }
                        });
            } else {
                Logger.i(TAG, "getCmccPrePhoneScrip appId: " + appId);
                getCmccPrePhoneScrip(mContext, appId, appKey,
                        new IResponseUIListener() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                // getCmccPrePhoneScrip calls onSuccess only for result code
                                // 103000, so status is normally 0 here and the remaining check
                                // guards an empty masked number.
                                if (result != null) {
                                    int status = result.optInt("status", -1);
                                    mPrePhoneScrip = result.optString(KEY_PRE_PHONE_SCRIP);
                                    if (status == 0 && !TextUtils.isEmpty(mPrePhoneScrip)) {
                                        UnionPhoneAssistActivity.startActivity(activity, providerType, CMCCLoginImpl.this.usrComponent, mPrePhoneScrip);
                                    } else {
                                        String errMsg = result.optString("errMsg");
                                        if (loginCallback != null) {
                                            // A non-zero status with a message passes that message
                                            // on; every other failure gets the generic "取号失败",
                                            // always with the no-phone-scrip error code. Example:
                                            // status 0 with an empty securityphone fails with
                                            // "取号失败".
                                            if (status != 0 && !TextUtils.isEmpty(errMsg)) {
                                                loginCallback.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NO_PHONE_SCRIP, errMsg);
                                            } else {
                                                loginCallback.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NO_PHONE_SCRIP, "取号失败");
                                            }
                                        }
                                    }
                                } else {
                                    if (loginCallback != null) {
                                        loginCallback.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NO_PHONE_SCRIP, "取号失败");
                                    }
                                }
                            }
                            @Override
                            public void onFail(int errCode, String errMsg) {
                                if (loginCallback != null) {
                                    // Carrier failures keep the carrier's own result code and
                                    // message, unlike the branches above.
                                    loginCallback.onFail(errCode, errMsg);
                                }
                            }
                        }
                );

            }

        }

        /**
         * 移动取Token
         *
         * @param context
         * @param appId
         * @param appKey
         * @param listener
         */
        private void getCmccToken(Context context, String appId, String appKey, final IResponseUIListener listener) {
            // Requests a login token and answers the listener through onSuccess in every SDK
            // outcome, with status, token and errMsg in the JSON; only missing credentials reach
            // onFail. Callers therefore have to read status instead of relying on which listener
            // method runs.
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                if (listener != null) {
                    listener.onFail(PassportConstant.ERR_CODE_BAD_PARAMS, "参数错误");
                }
                return;
            }

            mListener = new TokenListener() {
                @Override
                public void onGetTokenComplete(JSONObject jsonObj) {
                    // Created outside the try so the listener still receives the fields put before
                    // any exception, possibly an empty object.
                    JSONObject jsonObject = new JSONObject();
                    try {
                        Logger.i(TAG, "getCmccToken onGetTokenComplete: " + (jsonObj == null ? "" : jsonObj.toString()) + ":time:" + System.currentTimeMillis());

                        String token = null;
                        // Defaults to -11, so a null response or one without resultCode becomes
                        // status -11 with the default error message.
                        int resultCode = -11;
                        String resultMsg = null;
                        //如无特殊，不需要自己写解析，以下参数结构同 SDK 返回结构一致
                        if (jsonObj != null) {
                            if (jsonObj.has("token")) {
                                token = jsonObj.optString("token");
                            }
                            resultCode = jsonObj.optInt("resultCode", -11);
                            resultMsg = jsonObj.optString("resultDesc");
                        }
                        jsonObject.put(KEY_TOKEN, token);
                        // Only 103000 counts as success and is rewritten to status 0; any other
                        // code is passed on unchanged as status. Example: a resultCode of 5 gives
                        // status 5 and errMsg from resultDesc, or the default message when
                        // resultDesc is empty.
                        boolean isSuccess = (103000 == resultCode) ? true : false;
                        jsonObject.put("status", isSuccess ? 0 : resultCode);
                        if (!isSuccess) {
                            jsonObject.put("errMsg", TextUtils.isEmpty(resultMsg) ? PassportConstant.ERROR_MSG_DEFAULT : resultMsg);
                        }
                    } catch (Exception e) {
                        // Parsing errors are printed and sent to the exception reporter, and the
                        // listener is still called below with the partial JSON.
                        e.printStackTrace();
                        SogouPlus.onException(e);
                    }
                    if (listener != null) {
                        listener.onSuccess(jsonObject);
                    }
                }
            };
            // Returns at once; the token listener above runs when the SDK answers.
            mAuthnHelper.loginAuth(appId, appKey, mListener);
        }

        /**
         * 移动取脱敏手机号
         *
         * @param context
         * @param appId
         * @param appKey
         * @param listener
         */
        private void getCmccPrePhoneScrip(final Context context, String appId, String appKey, final IResponseUIListener listener) {
            // The start time is taken before validation so the reported elapse covers the whole
            // SDK round trip. The listener reports the outcome and elapsed milliseconds through
            // reportResult, then calls onSuccess only for code 103000 (status 0, securityphone and
            // any token) and onFail with the carrier code and resultString otherwise.
            final long begainTime = SystemClock.uptimeMillis();
            if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
                if (listener != null) {
                    listener.onFail(PassportConstant.ERR_CODE_BAD_PARAMS, "参数错误");
                }
                return;
            }
            // Cleared so a response without securityphone cannot carry over a number from an
            // earlier call.
            mPrePhoneScrip = null;
            mListener = new TokenListener() {
                @Override
                public void onGetTokenComplete(JSONObject jsonObj) {

                    long endTime = SystemClock.uptimeMillis();
                    boolean isSuccess = false;
                    // If parsing throws before these are updated, the report and the listener see
                    // a failure with code 0 and whatever message had been read by then.
                    int resultCode = 0;
                    String resultMsg = "取号失败";
                    JSONObject jsonObject = new JSONObject();
                    try {
                        Logger.i(TAG, "getCmccPrePhoneScrip onGetTokenComplete: " + (jsonObj == null ? "" : jsonObj.toString()) + ":time:" + System.currentTimeMillis());

                        int code = -11;
                        //如无特殊，不需要自己写解析，以下参数结构同 SDK 返回结构一致
                        if (jsonObj != null) {
                            if (jsonObj.has("securityphone")) {
                                mPrePhoneScrip = jsonObj.optString("securityphone");
                            }
                            if (jsonObj.has("token")) {
                                jsonObject.put("token", jsonObj.opt("token"));
                            }
                            code = jsonObj.optInt("resultCode", -11);
                            resultMsg = jsonObj.optString("resultString", PassportConstant.ERROR_MSG_DEFAULT);
                        }
                        jsonObject.put(KEY_PRE_PHONE_SCRIP, mPrePhoneScrip);
                        // Example: {"resultCode":103000,"securityphone":"..."} yields status 0,
                        // errMsg "" and onSuccess; a response without resultCode yields code -11
                        // and onFail(-11, resultString or the default message).
                        isSuccess = (103000 == code) ? true : false;
                        resultCode = code;
                        jsonObject.put("status", isSuccess ? 0 : code);
                        jsonObject.put("errMsg", isSuccess ? "" : resultMsg);

                    } catch (Exception e) {
                        e.printStackTrace();
                        SogouPlus.onException(e);
                    }
                    // Reported before the listener runs, so the report goes out even if the
                    // listener throws.
                    reportResult(context, PROVIDER_TYPE_CMCC, isSuccess, endTime - begainTime, resultCode);
                    if (listener != null) {
                        if (isSuccess) {
                            listener.onSuccess(jsonObject);
                        } else {
                            listener.onFail(resultCode, resultMsg);
                        }
                    }
                }
            };
            Logger.i(TAG, "getCmccPrePhoneScrip appId: " + appId);
            mAuthnHelper.getPhoneInfo(appId, appKey, mListener);
        }
    }

    //联通的联合登录对象
    public static class UnicomLoginImpl {
        private LoginCallback callback = null;

        //联通的appId(public key) 和appKey(miPrivateKey)、md5
        public String publicKey = null;
        /**
         * The private key is also what the passport request sends as appId for this carrier, while
         * reportResult uses publicKey.
         */
        public String privateKey = null;
        public String md5 = null;

        /**
         * Handler of the SDK authorization screen from the latest callback; after a successful
         * code it is kept so the screen stays up until the manager calls hideUi when the passport
         * request ends.
         */
        private UiOauthHandler uiOauthHandler = null;
        private Context mContext = null;

        /**
         * Reads both keys and md5 from the entity and switches to the application context; the SDK
         * is initialized only when both keys are present.
         */
        public void init(Context context, UnionPhoneEntity entity) {
            mContext = context.getApplicationContext();
            publicKey = entity == null ? "" : entity.getUnicomPublicKey();//for publickey
            privateKey = entity == null ? "" : entity.getUnicomPrivateKey();//for miPrivateKey
            md5 = entity == null ? "" : entity.getUnicomMd5();
            Log.d(TAG, "UnicomLoginImpl publicKey=" + publicKey + ",md5=" + md5);
            if (!TextUtils.isEmpty(publicKey) && !TextUtils.isEmpty(privateKey)) {
                // Without both keys the SDK stays uninitialized, and startLogin then fails on the
                // empty key before using the SDK.
                SDKManager.init(context, privateKey, publicKey);
            }
        }

        /**
         * After checking both keys, opens the SDK authorization screen configured below and waits
         * for its listener. Each callback stores the SDK handler so hideUi can close the screen,
         * and reports the outcome together with the time elapsed since the screen was requested.
         */
        public void startLogin(final LoginCallback loginCallback) {
            callback = loginCallback;
            if (TextUtils.isEmpty(publicKey)) {
                if (loginCallback != null) {
                    loginCallback.onFail(PassportConstant.ERR_CODE_BAD_PARAMS, "PublicKey is null");
                }
                return;
            }
            if (TextUtils.isEmpty(privateKey)) {
                if (loginCallback != null) {
                    loginCallback.onFail(PassportConstant.ERR_CODE_BAD_PARAMS, "PrivateKey is null");
                }
                return;
            }
            UiConfig uiConfig = new UiConfig();
            uiConfig.setTimeOut(10); // 设置超时
            uiConfig.setMode(0); // 设置模式
            uiConfig.setStarMessage("正在登陆..."); // 设置等待动画文字
            uiConfig.setAdapterSystemBar(true); // 设置是否开启自适应系统状态栏
            uiConfig.setShowLoading(true); // 是否显示登录动画
            final long begainTime = SystemClock.uptimeMillis();
            // Uses the application context from init, so init must have run before this call.
            UiOauthManager.getInstance(mContext).openOauthActivityForCode(
                    uiConfig, new OauthListener() {
                        @Override
                        public void onSuccess(OauthResultMode oauthResultMode, UiOauthHandler uiHandler) {
                            Logger.i(TAG, "startLogin onSuccess mode=" + oauthResultMode);
                            uiOauthHandler = uiHandler;
                            long endTime = SystemClock.uptimeMillis();
                            boolean isSuccess = false;
                            int resultCode = 0;
                            // Code 0 means authorization succeeded and the result object, as text,
                            // becomes the token. Any other code closes the screen and fails with
                            // the carrier's own code and message.
                            if (oauthResultMode != null) {
                                resultCode = oauthResultMode.getCode();
                                if (resultCode != 0) {
                                    hideUi();
                                    if (loginCallback != null) {
                                        loginCallback.onFail(oauthResultMode.getCode(), oauthResultMode.getMsg());
                                    }
                                } else {
                                    try {
                                        // 直接获取 mode 中的内容即可完成授权
                                        JSONObject result = new JSONObject();
                                        result.put(KEY_TOKEN, oauthResultMode.getObject().toString());
                                        // The screen is not hidden here: it stays open while the
                                        // manager exchanges the token, and the manager hides it on
                                        // each outcome of that request.
                                        if (loginCallback != null) {
                                            loginCallback.onSuccess(result);
                                        }
                                        // Set only after the callback returns, so if the callback
                                        // throws, the attempt is recorded and reported as failed.
                                        isSuccess = true;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        SogouPlus.onException(e);
                                        hideUi();
                                        if (loginCallback != null) {
                                            loginCallback.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_FAIL, "获取授权码失败");
                                        }
                                    }
                                }
                            } else {
                                hideUi();
                                if (loginCallback != null) {
                                    loginCallback.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_FAIL, "获取授权码失败");
                                }
                            }
                            // endTime was taken on entry, so the reported time excludes the
                            // callback handling above.
                            reportResult(mContext, PROVIDER_TYPE_UNICOM, isSuccess, endTime - begainTime, resultCode);

                        }

                        @Override
                        public void onFailed(OauthResultMode oauthResultMode, UiOauthHandler uiHandler) {
                            Logger.i(TAG, "startLogin onFailed mode=" + oauthResultMode);
                            long endTime = SystemClock.uptimeMillis();
                            boolean isSuccess = false;
                            int resultCode = 0;
                            uiOauthHandler = uiHandler;
                            // Unlike onSuccess with a non-zero code, this path reports
                            // ERR_CODE_UNIONPHONE_AUTH_FAIL to the caller and keeps only the
                            // message; the carrier code reaches reportResult alone.
                            if (oauthResultMode != null) {
                                resultCode = oauthResultMode.getCode();

                                if (loginCallback != null) {
                                    loginCallback.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_FAIL, oauthResultMode.getMsg());
                                }
                            } else {
                                if (loginCallback != null) {
                                    loginCallback.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_FAIL, "获取授权码失败");
                                }
                            }
                            reportResult(mContext, PROVIDER_TYPE_UNICOM, isSuccess, endTime - begainTime, resultCode);
                            // The screen is closed only after the callback and report have run.
                            hideUi();
                        }
                    });

        }

        /**
         * Dismisses and finishes the authorization screen, then drops the handler, so calls after
         * the first do nothing until a new callback stores another handler.
         */
        public void hideUi() {
            if (uiOauthHandler != null) {
                uiOauthHandler.disMiss();
                uiOauthHandler.finish();
                uiOauthHandler = null;
            }
        }
    }

    //电信联合登录对象
    public static class TelecomLoginImpl {
        private LoginCallback callback = null;
        private String usrComponent = null;//存放UI信息，to Activity

        //电信的appkey 和appSecret
        private String appKey = null;
        private String appSecret = null;

        /**
         * Written by the startLogin and getTelecomToken listeners from the pre-code result.
         */
        private String mPrePhoneScrip;//电信的脱敏手机号

        /**
         * Lifetime of accessCode, treated as seconds because the expiry check multiplies it by
         * 1000; 0 turns the expiry check off.
         */
        private int expiredTime = 0;
        /**
         * Uptime in milliseconds when the last pre-code response arrived; the expiry check
         * measures from here.
         */
        private long curGetCodeTime = 0;
        /**
         * Code from the pre-code response that requestNetworkAuth exchanges for an access token;
         * reset to null before each pre-code request.
         */
        private String accessCode = null;
        private String accessToken = null;
        /**
         * Sent to the passport server as refreshToken when non-empty; it is only replaced when a
         * token response carries responseData, so an earlier value can remain.
         */
        private String refreshToken = null;
        private String rfExpiresIn = null;
        private String atExpiresIn = null;
        private String openId = null;
        private int loginStyle = 0;//登录风格 0：第一种登录风格；1：第二中登录风格,默认0
        private Context mContext = null;

        /**
         * Copies the credentials and style, and only when key and secret are both present
         * initializes the SDK with a logger that forwards its debug, info and warn lines to Logger
         * under this class's tag.
         */
        public void init(Context context, UnionPhoneEntity entity) {
            mContext = context.getApplicationContext();
            appKey = entity == null ? "" : entity.getTelecomAppId();
            appSecret = entity == null ? "" : entity.getTelecomAppSecret();
            loginStyle = entity == null ? 0 : entity.getLoginStyle();
            if (!TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret)){

                Log.d(TAG, "TelecomLoginImpl appKey=" + appKey + ",loginStyle=" + loginStyle);

                CtAuth.getInstance().init(context, appKey, appSecret, new TraceLogger() {
                    @Override
                    public void debug(String tag, String msg) {
                        Logger.d(TAG, "[" + tag + "]" + msg);
                    }

                    @Override
                    public void info(String tag, String msg) {
                        Logger.i(TAG, "[" + tag + "]" + msg);
                    }

                    @Override
                    public void warn(String tag, String msg, Throwable throwable) {
                        Logger.e(TAG, "[" + tag + "]" + msg + throwable.getMessage());
                    }
                });
            }
        }

        /**
         * Checks secret and key, then by loginStyle either asks for an access token directly
         * (style 1) or first fetches the masked number and opens UnionPhoneAssistActivity with it.
         */
        public void startLogin(final Activity activity, String usrComponent, final LoginCallback loginCallback) {
            callback = loginCallback;
            this.usrComponent = usrComponent;
            //1、判断参数是否正确
            if (TextUtils.isEmpty(appSecret) && loginCallback != null) {
                loginCallback.onFail(PassportConstant.ERR_CODE_BAD_PARAMS, "AppSecret is null");
                return;
            }
            if (TextUtils.isEmpty(appKey) && loginCallback != null) {
                loginCallback.onFail(PassportConstant.ERR_CODE_BAD_PARAMS, "AppKey is null");
                return;
            }
            // 2、取精简校验码
            if (loginStyle == 1) {
                getTelecomToken(mContext, true,
                        new IResponseUIListener() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                if (loginCallback != null) {
                                    loginCallback.onSuccess(result);
                                }
                            }

                            @Override
                            public void onFail(int errCode, String errMsg) {
                                if (loginCallback != null) {
                                    loginCallback.onSuccess(null);
                                }
                            }
                        });
            } else {
                getTelecomPrePhoneScrip(mContext,
                        new IResponseUIListener() {
                            @Override
                            public void onSuccess(JSONObject result) {
                                if (result != null) {
                                    int status = result.optInt("status", -1);
                                    mPrePhoneScrip = result.optString(KEY_PRE_PHONE_SCRIP);
                                    // Unlike the CMCC path, opening the screen also requires
                                    // accessCode, which the later token request uses. The pre-code
                                    // helper answers only through onSuccess, so carrier failures
                                    // land in the else branch with status holding the carrier's
                                    // result code, or -1 from optInt when the response was empty.
                                    if (status == 0 && !TextUtils.isEmpty(mPrePhoneScrip) && !TextUtils.isEmpty(accessCode)) {
                                        UnionPhoneAssistActivity.startActivity(activity, providerType, TelecomLoginImpl.this.usrComponent, mPrePhoneScrip);
                                    } else {
                                        String errMsg = result.optString("errMsg");
                                        if (loginCallback != null) {
                                            if (status != 0 && !TextUtils.isEmpty(errMsg)) {
                                                loginCallback.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NO_PHONE_SCRIP, errMsg);
                                            } else {
                                                loginCallback.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NO_PHONE_SCRIP, "取号失败");
                                            }
                                        }
                                    }
                                } else {
                                    if (loginCallback != null) {
                                        loginCallback.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NO_PHONE_SCRIP, "取号失败");
                                    }
                                }
                            }
                            @Override
                            public void onFail(int errCode, String errMsg) {
                                if (loginCallback != null) {
                                    loginCallback.onFail(errCode, errMsg);
                                }
                            }
                        }
                );
            }
        }

        /**
         * 电信取脱敏手机号
         *
         * @param context
         * @param listener
         */
        private void getTelecomPrePhoneScrip(final Context context, final IResponseUIListener listener) {
            // Requests a pre-code; its response gives the masked number, accessCode and its
            // lifetime, all kept in fields for getTelecomToken. The listener receives onSuccess in
            // every case, with status set to the carrier's result code and errMsg, plus
            // securityphone only when a number came back.
            final long begainTime = SystemClock.uptimeMillis();
            //自定义业务Setting
            CtSetting ctSetting = new CtSetting(3000, 3000, 10000);
            // Cleared first so a failed or empty response leaves no old code for getTelecomToken
            // to use or to check for expiry.
            expiredTime = 0;
            accessCode = null;
            //自定义接口请求回调
            final ResultListener getPhoneListener = new ResultListener() {
                @Override
                public void onResult(String s) {
                    long endTime = SystemClock.uptimeMillis();
                    int resultCode = 0;
                    boolean isSuccess = false;
                    JSONObject jsonObject = new JSONObject();
                    String phoneScrip = null;
                    try {
                        // Stamped on every response, failures included, before parsing.
                        curGetCodeTime = SystemClock.uptimeMillis();
                        Logger.i(TAG, "getTelecomPrePhoneScrip Complete s=" + s + ":time:" + System.currentTimeMillis());
                        // An empty response skips all of this, so the listener gets an empty
                        // object and the report shows a failure with code 0.
                        if (!TextUtils.isEmpty(s)) {
                            JSONObject returnObj = new JSONObject(s);
                            resultCode = -11;
                            String resultMsg = PassportConstant.ERROR_MSG_DEFAULT;
                            if (returnObj != null) {
                                JSONObject result = returnObj.optJSONObject("data");
                                if (result != null) {
                                    phoneScrip = result.optString("number");
                                    expiredTime = result.optInt("expiredTime");
                                    accessCode = result.optString("accessCode");
                                }
                                resultCode = returnObj.optInt("result", -11);
                                resultMsg = returnObj.optString("msg", PassportConstant.ERROR_MSG_DEFAULT);
                            }

                            // Success here depends only on the number, while status keeps the raw
                            // result code, so callers still test status == 0. Example:
                            // {"result":0,"msg":"ok","data":{"number":"...","accessCode":"...","expiredTime":60}}
                            // gives status 0, a masked number and a stored accessCode with a 60
                            // second lifetime.
                            if (!TextUtils.isEmpty(phoneScrip)) {
                                isSuccess = true;
                                jsonObject.put(KEY_PRE_PHONE_SCRIP, phoneScrip);
                                jsonObject.put("errMsg", "");
                            } else {
                                jsonObject.put("errMsg", resultMsg);
                            }
                            jsonObject.put("status", resultCode);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        SogouPlus.onException(e);
                    }
                    // Success in this report means a number came back, even if the result code was
                    // non-zero.
                    reportResult(context, PROVIDER_TYPE_TELECOM, isSuccess, endTime - begainTime, resultCode);
                    if (listener != null) {
                        listener.onSuccess(jsonObject);
                    }
                }
            };
            CtAuth.getInstance().requestPreCode(ctSetting, getPhoneListener);
        }

        /**
         * 电信取token
         *
         * @param context
         * @param listener
         */
        private void getTelecomToken(final Context context, boolean isCheckTime, final IResponseUIListener listener) {

            // Exchanges accessCode for an access token. With isCheckTime, an expired code is first
            // replaced by a new pre-code request whose success calls back here with isCheckTime
            // false, so the check runs once per call. The result listener answers through
            // onSuccess with status and, when present, token; only errors before the network
            // request go to onFail.
            if (isCheckTime) {
                // Expired means more than expiredTime seconds plus a 5 second margin have passed
                // since the code arrived. Example: expiredTime 60 and code received at uptime
                // 100000 ms; at 166000 the value 166000 − 100000 − 5000 − 60000 = 1000 > 0 forces
                // a new code, while at 160000 it is −5000 and the stored code is used.
                if (expiredTime > 0 && (SystemClock.uptimeMillis() - curGetCodeTime - 5 * 1000 - expiredTime * 1000) > 0) {
                    getTelecomPrePhoneScrip(context,
                            new IResponseUIListener() {
                                @Override
                                public void onSuccess(JSONObject result) {
                                    if (result != null) {
                                        int status = result.optInt("status", -1);
                                        mPrePhoneScrip = result.optString(KEY_PRE_PHONE_SCRIP);
                                        // The new masked number is stored, and accessCode must be
                                        // present again before the token request is retried.
                                        if (status == 0 && !TextUtils.isEmpty(mPrePhoneScrip) && !TextUtils.isEmpty(accessCode)) {
                                            getTelecomToken(context, false, listener);
                                        } else {
                                            String errMsg = result.optString("errMsg");
                                            if (listener != null) {
                                                if (status != 0 && !TextUtils.isEmpty(errMsg)) {
                                                    listener.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_FAIL, errMsg);
                                                } else {
                                                    listener.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_FAIL, "获取授权码失败");
                                                }
                                            }
                                        }
                                    } else {
                                        if (listener != null) {
                                            listener.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_FAIL, "授权码过期，请重试");
                                        }
                                    }
                                }
                                @Override
                                public void onFail(int errCode, String errMsg) {
                                    if (listener != null) {
                                        listener.onFail(errCode, errMsg);
                                    }
                                }
                            }
                    );
                    return;
                }
            }
            //3、取方案二APPtoken
            if (TextUtils.isEmpty(accessCode)) {
                if (listener != null) {
                    listener.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_FAIL, "获取授权码失败");
                }
                return;
            }
            CtSetting appCtSetting = new CtSetting(3000, 3000, 10000);
            final ResultListener resultListener = new ResultListener() {
                @Override
                public void onResult(String s) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        Logger.i(TAG, "getTelecomToken Complete s=" + s + ":time:" + System.currentTimeMillis());
                        if (!TextUtils.isEmpty(s)) {
                            JSONObject returnObj = new JSONObject(s);
                            int resultCode = -11;
                            String resultMsg = PassportConstant.ERROR_MSG_DEFAULT;
                            // Reset before parsing so a reply without responseData cannot resend
                            // an earlier token; the other token fields keep their earlier values
                            // in that case.
                            accessToken = null;
                            if (returnObj != null) {
                                JSONObject result = returnObj.optJSONObject("responseData");
                                if (result != null) {
                                    accessToken = result.optString("accessToken");
                                    atExpiresIn = result.optString("atExpiresIn");
                                    refreshToken = result.optString("refreshToken");
                                    rfExpiresIn = result.optString("rfExpiresIn");
                                    openId = result.optString("openId");
                                }
                                resultCode = returnObj.optInt("result", -11);
                                resultMsg = returnObj.optString("msg", PassportConstant.ERROR_MSG_DEFAULT);
                            }
                            // An empty accessToken leaves the token field out, and the manager's
                            // callback then reports its empty-token error.
                            if (!TextUtils.isEmpty(accessToken)) {
                                jsonObject.put(KEY_TOKEN, accessToken);
                                jsonObject.put("errMsg", "");
                            } else {
                                jsonObject.put("errMsg", resultMsg);
                            }
                            jsonObject.put("status", resultCode);
                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                        SogouPlus.onException(e);
                    }
                    // Called even when the response was empty or parsing threw, with whatever
                    // fields had been set.
                    if (listener != null) {
                        listener.onSuccess(jsonObject);
                    }
                }
            };
            //自定义接口请求回调
            CtAuth.getInstance().requestNetworkAuth(accessCode, appCtSetting, resultListener);
        }
    }

    /**
     * Marks the flow as a plain login, so the passport request uses the union-phone login URL and
     * writes the user info and sgid.
     */
    @Override
    public void login(Activity activity, String usrComponent, IResponseUIListener listener, boolean manual) {
        isBindMobile = false;// 是否为绑定手机号 ，如果为true即为绑定手机号 ，方便公用一个IResponseUIListener
        doLogin(activity, usrComponent, listener);
    }

    /**
     * Keeps the caller's listener for every later outcome, then asks for READ_PHONE_STATE; the
     * denial action reports ERR_CODE_LOGIN_NOT_AUTH_APP. On grant it refreshes or checks the
     * carrier, rejects unsupported carriers and a missing network, builds loginCallBack and starts
     * the matching carrier flow.
     */
    private void doLogin(final Activity activity, final String usrComponent, final IResponseUIListener listener) {
        uiListener = listener;
        //动态申请权限
        AndPermissionUtils.requestPermission(activity,
                1,
                null,
                new PermissionAction() {
                    @Override
                    public void execute() {
                        // Style 1 reuses the carrier state of an earlier init and only checks that
                        // the SIM carrier still matches the recorded one; other styles re-run init
                        // to probe carrier and network afresh.
                        if (entity.getLoginStyle() == 1) {
                            if (isOperatorChange(activity, providerType)) {//运营商变化
                                if (listener != null) {
                                    listener.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NOT_SUPPORT, "运营商变化，请重试");
                                }
                                return;
                            }

                        } else {
                            init(entity, activity);
                        }

                        // Fails for any provider value other than the three constants, and for
                        // Unicom as well, after reporting the failure with zero elapsed time.
                        if (providerType != PROVIDER_TYPE_UNICOM && providerType != PROVIDER_TYPE_TELECOM && providerType != PROVIDER_TYPE_CMCC || providerType == PROVIDER_TYPE_UNICOM) {
                            UnionPhoneLoginManager.reportResult(activity, providerType, false, 0, PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NOT_SUPPORT);
                            if (listener != null) {
                                listener.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NOT_SUPPORT, "当前运营商不支持");
                            }
                            return;
                        }

                        // A failed probe leaves providerType at -1 too, so -1 for netType is
                        // already rejected above and only 0 is tested here.
                        if (netType == 0) {//无网络
                            if (listener != null) {
                                listener.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "未开启网络");
                            }
                            return;
                        }

                        //获取token成功的回调
                        loginCallBack = new LoginCallback() {

                            @Override
                            public void onSuccess(JSONObject result) {
                                // result is null on the style 1 failure path, which gives a null
                                // token and the empty-token error.
                                String token = result == null ? null : result.optString(KEY_TOKEN);
                                Logger.d(TAG, "token isEmpty=" + TextUtils.isEmpty(token));
                                // An empty token closes any open Unicom screen, since no passport
                                // request follows to close it.
                                if (TextUtils.isEmpty(token)) {
                                    if (providerType == PROVIDER_TYPE_UNICOM && unicomLogin != null) {
                                        unicomLogin.hideUi();
                                    }
                                    if (uiListener != null) {
                                        uiListener.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NO_TOKEN, "token为空");
                                    }
                                } else {
                                    // The outcome of the exchange reaches uiListener from the
                                    // passport request's own listener, not from here.
                                    loginSogouPassport(token, true);
                                }
                            }

                            @Override
                            public void onCancel() {
                                if (uiListener != null) {
                                    uiListener.onFail(PassportConstant.ERR_CODE_LOGIN_CANCEL_AUTH, "用户取消授权");
                                }
                            }

                            @Override
                            public void onFail(int errCode, String errMsg) {
                                if (uiListener != null) {
                                    uiListener.onFail(errCode, errMsg);
                                }
                            }
                        };
                        // cmccLogin and telecomLogin were created by init for the recorded
                        // providerType, which is why providerType alone selects the carrier
                        // object.
                        if (providerType == PROVIDER_TYPE_CMCC) {
                            cmccLogin.startLogin(activity, usrComponent, loginCallBack);
                        } else if (providerType == PROVIDER_TYPE_UNICOM) {
                            unicomLogin.startLogin(loginCallBack);
                        } else if (providerType == PROVIDER_TYPE_TELECOM) {
                            telecomLogin.startLogin(activity, usrComponent, loginCallBack);
                        } else {
                            if (listener != null) {
                                listener.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NOT_SUPPORT, "当前运营商不支持");
                            }
                        }
                    }
                },
                new PermissionAction() {

                    @Override
                    public void execute() {
                        if (uiListener != null) {
                            uiListener.onFail(PassportConstant.ERR_CODE_LOGIN_NOT_AUTH_APP, "申请登录所需账号权限被拒绝");
                        }
                    }
                }, Manifest.permission.READ_PHONE_STATE);

    }

    /**
     * Same flow as login, but sets the binding flag and stores the account sgid, which the
     * passport request sends and uses to pick the bind URL; the flag stays set until the next
     * login call.
     */
    public void bindMobile(Activity activity, String sgId, String usrComponent, IResponseUIListener listener, boolean manual) {
        isBindMobile = true;
        UnionPhoneLoginManager.sgId = sgId;
        doLogin(activity, usrComponent, listener);
    }


    /**
     * Returns the callback of the latest doLogin on the shared instance, or null when there is no
     * instance or destroy has cleared it.
     */
    public static LoginCallback getLoginCallBack() {
        if (instance != null) {
            return instance.loginCallBack;
        }
        return null;
    }

    /**
     * Drops the callbacks and the shared instance; the static carrier objects, providerType and
     * netType are kept, so a later instance still sees the previous carrier state.
     */
    @Override
    public void destroy() {
        loginCallBack = null;
        instance = null;
        uiListener = null;
    }

    /**
     * This manager has no app or SSO path, so both checks report false.
     */
    @Override
    public boolean isInstalled(Activity activity) {
        return false;
    }

    @Override
    public boolean isSupportSSOLogin(Activity activity) {
        return false;
    }

    /**
     * Runs another provider's login through the factory. On success it records that provider in
     * mType, so logout later delegates to it, notifies uiListener and then callBackListener, and
     * destroys the other manager; on failure only callBackListener is told.
     */
    public void toThirdLogin(Activity activity, final LoginManagerFactory.ProviderType loginProviderType, UserEntity userEntity, final IResponseUIListener callBackListener) {
        Logger.d(TAG, "[toThirdLogin]");
        //指定三方登录中的一种
        final ILoginManager loginManager = LoginManagerFactory.getInstance(mContext).createLoginManager(mContext, userEntity, loginProviderType);
        loginManager.login(activity, null, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject result) {
                mType = loginProviderType;
                if (uiListener != null) {
                    uiListener.onSuccess(result);
                }
                loginManager.destroy();
                if (callBackListener != null) {
                    callBackListener.onSuccess(result);
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                loginManager.destroy();
                if (callBackListener != null) {
                    callBackListener.onFail(errCode, errMsg);
                }
            }
        }, true);
    }


    /**
     * Posts the carrier token to the passport server, to the bind URL when isBindMobile is set and
     * to the union-phone login URL otherwise. The reply is stored locally, any Unicom screen is
     * closed on each outcome handled below, and uiListener receives the result or the error.
     */
    private void loginSogouPassport(String code, boolean isAudo) {

        Logger.i(TAG, "[loginSogouPassport] isBindMobile:" + isBindMobile);
        PassportRequest request = new PassportRequest(mContext, isBindMobile ? PassportInternalConstant.PASSPORT_URL_UNIONPHONE_BIND_MOBILE : PassportInternalConstant.PASSPORT_URL_AUTH_UNION_PHONE, HttpRequestConstants.HTTP_POST, 0, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject result) {
                try {
                    // Binding only logs the reply; a plain login also writes the user info and,
                    // when present, the sgid.
                    if (isBindMobile) {// 绑定手机号登录成功
                        Logger.i(TAG, "[loginSogouPassport.onSuccess] [bind sg passport] result=" + result.toString());
                    } else {
                        Logger.i(TAG, "[loginSogouPassport.onSuccess] [login sg passport] result=" + result.toString());
                        UserInfoManager.getInstance(mContext).writeUserInfo(result, false);
                        // write sgid
                        if (result.has("sgid")) {
                            PreferenceUtil.setSgid(mContext, result.getString("sgid"));
                        }
                    }


                    // In both cases the whole reply is saved as user info under the UNIONPHONE
                    // type, which getUserInfo later returns.
                    String userInfo = result.toString();
                    // write userInfo
                    PreferenceUtil.setUserinfo(mContext, userInfo, LoginManagerFactory.ProviderType.UNIONPHONE.toString());

                    if (providerType == PROVIDER_TYPE_UNICOM && unicomLogin != null) {
                        unicomLogin.hideUi();
                    }

                    if (uiListener != null) {
                        uiListener.onSuccess(result);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    SogouPlus.onException(e);
                    if (providerType == PROVIDER_TYPE_UNICOM && unicomLogin != null) {
                        unicomLogin.hideUi();
                    }
                    if (uiListener != null) {
                        uiListener.onFail(PassportConstant.ERR_CODE_JSON_ERR, e.toString());
                    }
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i(TAG, "[loginSogouPassport.onFail] [login sg passport] errCode=" + errCode + ",errMsg=" + errMsg + ",isBindMobile" + isBindMobile);
                if (providerType == PROVIDER_TYPE_UNICOM && unicomLogin != null) {
                    unicomLogin.hideUi();
                }
                if (uiListener != null) {
                    uiListener.onFail(errCode, errMsg);
                }
            }
        });
        // LinkedHashMap keeps the parameters in insertion order.
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", mClientId);
        params.put(KEY_TOKEN, code);
        params.put("deviceType", "2");
        if (isBindMobile) {// 绑定手机号
            params.put("sgid", sgId);
        }

        // Each carrier adds its app identifier and provider code; -1 or any other providerType
        // adds neither.
        switch (providerType) {
            case PROVIDER_TYPE_CMCC:
                params.put("appId", cmccLogin == null ? "" : cmccLogin.appId);
                params.put("provider", getProviderType(providerType));
                break;
            case PROVIDER_TYPE_UNICOM:
                // For Unicom the private key is sent as appId, together with extInfo holding app
                // name, version code, version name, package name and md5, which is empty when
                // unset.
                params.put("appId", unicomLogin == null ? "" : unicomLogin.privateKey);
                params.put("provider", getProviderType(providerType));

                JSONObject extInfo = new JSONObject();
                try {
                    extInfo.put("m", CommonUtil.getAppName(mContext));
                    extInfo.put("c", CommonUtil.getVersionCode(mContext));
                    extInfo.put("v", CommonUtil.getAppVersion(mContext));
                    extInfo.put("pk", mContext.getPackageName());
                    String md5 = unicomLogin == null ? "" : unicomLogin.md5;
                    extInfo.put("md5", TextUtils.isEmpty(md5) ? "" : md5);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                params.put("extInfo", extInfo.toString());
                break;
            case PROVIDER_TYPE_TELECOM:
                params.put("appId", telecomLogin == null ? "" : telecomLogin.appKey);
                params.put("provider", getProviderType(providerType));
                // refreshToken comes from the last Telecom token response and is only sent when
                // non-empty.
                String token = telecomLogin == null ? "" : telecomLogin.refreshToken;
                if (!TextUtils.isEmpty(token)) {
                    params.put("refreshToken", token);
                }
                break;
        }

        request.setParams(params);
        request.execute();
    }

    /**
     * Same codes as the channel in reportResult: "2", "22" and "23" for the three carriers and
     * "-1" otherwise.
     */
    private String getProviderType(int providerType) {
        //token中的providerType值
        switch (providerType) {
            case PROVIDER_TYPE_CMCC:
                return "2";
            case PROVIDER_TYPE_UNICOM:
                return "22";
            case PROVIDER_TYPE_TELECOM:
                return "23";
            default:
                return "-1";
        }
    }

    /**
     * logout the account of sogou passport
     */
    @Override
    public void logout() {
        // Without a context nothing is done. After a successful toThirdLogin, logout goes to that
        // provider's manager instead; otherwise it needs a stored sgid, and without one the local
        // user info is left as it is.
        if (mContext == null) {
            Logger.i(TAG, "##logout## [logout] [call] [fail, because context is null]");
            return;
        }

        // mType changes only in toThirdLogin, so this branch runs only after a third-party login
        // through this manager.
        if (mType != LoginManagerFactory.ProviderType.UNIONPHONE) {//other 登录方式
            try {
                LoginManagerFactory loginFactory = LoginManagerFactory.getInstance(mContext);
                ILoginManager loginManager = loginFactory.createLoginManager(mContext, LoginManagerFactory.userEntity, mType);
                // Errors from the other manager are printed and logout ends here without touching
                // local passport data.
                loginManager.logout();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        String sgid = PreferenceUtil.getSgid(mContext);
        if (TextUtils.isEmpty(sgid)) {
            return;
        }

        Logger.i(TAG, "##logout## [logout] [call] sgid=" + sgid + ",clientId=" + mClientId);

        PassportRequest request = new PassportRequest(mContext, PassportInternalConstant.PASSPORT_URL_LOGOUT, HttpRequestConstants.HTTP_POST,
                0, null);

        HashMap<String, String> params = new LinkedHashMap<String, String>();
        String instanceId = MobileUtil.getInstanceId(mContext);

        params.put("client_id", mClientId);
        params.put("instance_id", instanceId);
        params.put("sgid", sgid);
        // The signature is computed from the three parameters already in the map and the client
        // secret, so it has to be added after them.
        params.put("code", CommonUtil.getParamsMD5(params, mClientSecret));

        request.setParams(params);
        // Local user info and sgid are cleared before the request runs, and the request has no
        // listener, so the local logout holds whatever the server answers.
        UserInfoManager.getInstance(mContext).clearUserInfo();

        PreferenceUtil.removeUserinfo(mContext);
        PreferenceUtil.removeSgid(mContext);

        request.execute();
    }

    /**
     * get userInfo if user has login
     *
     * @param listener
     */
    @Override
    public void getUserInfo(final IResponseUIListener listener) {
        // Returns the user info saved by the last successful passport reply, parsed as JSON, or a
        // format or no-content error. The listener is called without a null check, so one must be
        // passed.
        String userInfo = PreferenceUtil.getUserinfo(mContext);
        Logger.i(TAG, "[getUserInfo] [call] userInfo=" + userInfo);

        if (null != userInfo && !TextUtils.isEmpty(userInfo)) {
            try {
                JSONObject json;
                json = new JSONObject(userInfo);
                listener.onSuccess(json);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
            }
        } else {
            listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
        }
    }

    @Override
    public String getThirdPartOpenId() {
        // Only reads and logs the open id kept in preferences; nothing in this class writes it.
        String openId = PreferenceUtil.getThirdPartOpenId(mContext);
        Logger.i(TAG, "[getThirdPartOpenId] [call] openId=" + openId);
        return openId;
    }

    //初始化运营商和网络类型
    public static void init(UnionPhoneEntity entity, Activity activity) {
        // Probes carrier and network, stores both in the static fields (-1 each if the probe
        // fails), and creates or reconfigures only the matching carrier object; the others keep
        // their previous state. Later steps read providerType and netType from here, so init must
        // run before getToken or a style 1 login.
        final Pair<Integer, Integer> providerAndNet = getNetAndOperator(activity);
        providerType = providerAndNet == null ? -1 : providerAndNet.first;
        netType = providerAndNet == null ? -1 : providerAndNet.second;
        Logger.i(TAG, "login,providerType=" + providerType + ",netType=" + netType);
        if (providerType == PROVIDER_TYPE_CMCC) {
            if (cmccLogin == null) {
                cmccLogin = new CMCCLoginImpl(activity);
            }
            cmccLogin.init(activity, entity);
        } else if (providerType == PROVIDER_TYPE_UNICOM) {
            if (unicomLogin == null) {
                unicomLogin = new UnicomLoginImpl();
            }
            unicomLogin.init(activity, entity);
        } else if (providerType == PROVIDER_TYPE_TELECOM) {
            if (telecomLogin == null) {
                telecomLogin = new TelecomLoginImpl();
            }
            telecomLogin.init(activity, entity);
        }
    }

    //判断运营商是否发生了变化
    private static boolean isOperatorChange(Context context, int providerType) {
        // A failed probe counts as a change; otherwise the probed carrier is compared with the
        // recorded one. Example: recorded 1 and a probe of (3, 1) returns true.
        final Pair<Integer, Integer> providerAndNet = getNetAndOperator(context);
        if (providerAndNet == null || providerAndNet.first != providerType) {
            return true;
        }
        return false;
    }

    /**
     * 获取token
     *
     * @param context
     * @param listener
     */
    public static void getToken(final Context context, final IResponseUIListener listener) {
        // Fetches a token for the recorded carrier after confirming the SIM carrier is unchanged.
        // CMCC answers through getCmccToken's JSON with status, and Telecom through
        // getTelecomToken with its expiry check; each needs the carrier object that init created.
        if (isOperatorChange(context, providerType)) {
            if (listener != null) {
                listener.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_FAIL, "运营商变化，请重试");
            }
            return;
        }
        switch (providerType) {
            case PROVIDER_TYPE_CMCC:
                if (cmccLogin == null) {
                    if (listener != null) {
                        listener.onFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, "未知错误");
                    }
                    return;
                }
                cmccLogin.getCmccToken(context, cmccLogin.appId, cmccLogin.appKey, listener);
                break;
            case PROVIDER_TYPE_UNICOM:
                // not support
                break;
            case PROVIDER_TYPE_TELECOM:
                if (telecomLogin == null) {
                    if (listener != null) {
                        listener.onFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, "未知错误");
                    }
                    return;
                }
                telecomLogin.getTelecomToken(context, true, listener);
                break;
        }
    }

    /**
     * 获取脱敏手机号
     *
     * @param activity
     * @param listener
     */
    public static void getPrePhoneScrip(Activity activity, UserEntity userEntity,
                                        final IResponseUIListener listener) {
        // Takes the carrier configuration from userEntity's extra entity, publishes userEntity so
        // reportResult can read the client id, runs init, then fetches the masked number for CMCC
        // or Telecom. A null userEntity or an extra entity of another type throws inside the try
        // and is reported as "参数错误".
        UnionPhoneEntity entity = null;
        try {
            entity = (UnionPhoneEntity) userEntity.getExtraEntity();
            if (entity == null) {

                if (listener != null) {
                    listener.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_FAIL, "参数错误");
                }
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_FAIL, "参数错误");
            }
            return;
        }
        LoginManagerFactory.userEntity = userEntity;
        init(entity, activity);
        // An unknown carrier or Unicom is reported with error code 0 and rejected before the
        // network check.
        if (providerType == -1 || providerType == PROVIDER_TYPE_UNICOM) {
            reportResult(activity, providerType, false, 0, 0);
            if (listener != null) {
                listener.onFail(PassportConstant.ERR_CODE_UNIONPHONE_AUTH_NOT_SUPPORT, "当前运营商不支持");
            }
            return;
        }
        if (netType == 0) {//无网络
            if (listener != null) {
                listener.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "未开启网络");
            }
            return;
        }
        // The two helpers answer differently: CMCC calls onFail on a carrier failure, while
        // Telecom calls onSuccess and puts the carrier result in status, so listeners have to
        // check status == 0.
        switch (providerType) {
            case PROVIDER_TYPE_CMCC:
                if (cmccLogin == null) {
                    if (listener != null) {
                        listener.onFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, "未知错误");
                    }
                    return;
                }
                cmccLogin.getCmccPrePhoneScrip(activity, cmccLogin.appId, cmccLogin.appKey, listener);
                break;
            case PROVIDER_TYPE_UNICOM:
                break;
            case PROVIDER_TYPE_TELECOM:
                if (telecomLogin == null) {
                    if (listener != null) {
                        listener.onFail(PassportConstant.ERR_CODE_UNKNOWN_ERR, "未知错误");
                    }
                    return;
                }
                telecomLogin.getTelecomPrePhoneScrip(activity, listener);
                break;
        }
    }
}
