/*
 * Serves as the single entry point to the passport SDK. getInstance checks the host manifest for
 * the SDK version meta-data and the declared service, then lazily builds one shared factory whose
 * constructor refreshes the remote configuration at once. Callers get a provider-specific
 * ILoginManager or an SSOManager built from a UserEntity, which is also kept in a static field.
 * Activity results from provider screens come back through onActivityResultData and are routed by
 * request code. In online, non-debug mode the remote configuration is fetched with a signed POST
 * at most once a day and cached in preferences.
 */
package com.evrovan.passportsdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.evrovan.passportsdk.codec.EncryptTool;
import com.evrovan.passportsdk.entity.BaseExtraEntity;
import com.evrovan.passportsdk.entity.UnionPhoneEntity;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.http.PassportRequest;
import com.evrovan.passportsdk.log.LogManager;
import com.evrovan.passportsdk.prefs.DynasticConfigPreferences;
import com.evrovan.passportsdk.service.PassportService;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.ConfigUtils;
import com.evrovan.passportsdk.util.LogUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.upd.alex.httprequest.core.HttpRequestConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONObject;

/**
 * 统一登录入口类
 * 
 * @see ILoginManager
 */
public class LoginManagerFactory {
    private static final String logTag = LoginManagerFactory.class
            .getSimpleName();
    /**
     * Holds the entity from the latest createLoginManager or createSSOManager call. Each call
     * overwrites it, so it reflects only the last provider that was configured.
     */
    public static UserEntity userEntity;

    public static void setLibraryPath(String path) {
        EncryptTool.setLibraryPath(path);
    }

    /**
     * The constructor is private, so getInstance is the only way to build the factory. It keeps
     * the application context rather than the caller's context, so the singleton never holds an
     * Activity.
     */
    private LoginManagerFactory(Context applicationContext) {
        this.appContext = applicationContext.getApplicationContext();
        fetchDynamicConfig();
    }

    /**
     * SdkInitializer.init and both manifest checks run on every call, not just the first, so a
     * misconfigured app fails here with a RuntimeException. synchronized stops two threads from
     * each creating an instance. Later calls return the first instance and ignore their context.
     */
    public static synchronized LoginManagerFactory getInstance(
        Context applicationContext) {
        SdkInitializer.init();
        if(!checkSdkVersion(applicationContext)){
            throw new RuntimeException("passport sdk\u7248\u672c\u8bbe\u7f6e\u9519\u8bef!");
        }
        if (!CommonUtil.checkPassportServiceConfig(applicationContext)) {
            throw new RuntimeException("Unable to find "
                + PassportService.class.getSimpleName()
                + ", have you declared this service in your AndroidManifest.xml?");
        }
        if (null == instance) {
            instance = new LoginManagerFactory(applicationContext);
        }

        return instance;
    }

    /**
     * The method is static, so any Activity's onActivityResult can call it without an instance. It
     * dispatches on request code to the QQ, Weibo, register or Huawei handlers. For any other code
     * it does nothing.
     */
    public static void onActivityResultData(int requestCode, int resultCode,
                                            Intent data, IResponseUIListener uiResponseListener) {
        Logger.d(logTag, "onActivityResultData requestCode=" + requestCode
            + ",resultCode=" + resultCode);
        if (requestCode == 60000) {
            QQLoginManager.onActivityResultData(requestCode, resultCode, data,
                uiResponseListener);
        } else if (requestCode == 60010) {
            WeiboLoginManager.onActivityResultData(resultCode, data,
                uiResponseListener);
        } else if (requestCode == 5000) {
            RegistManager.onActivityResultData(requestCode, resultCode, data,
                uiResponseListener);
        }else if(requestCode == 1000 || requestCode == 1001 ){
            // The Huawei manager is only looked up here; if none exists, the result is dropped
            // instead of creating one.
            HuaweiLoginManager huaweiManager = HuaweiLoginManager.peekInstance();
            Logger.d(logTag, "onActivityResultData huaweiManager="+huaweiManager);
            if(huaweiManager!=null){
                huaweiManager.onActivityResultData(requestCode, resultCode, data,
                        uiResponseListener);
            }
        }

    }

    /**
     * Validates the entity's clientId and clientSecret with ConfigUtils.checkArgs and stores the
     * entity globally. It then returns the SSOManager singleton bound to the factory's application
     * context, not to the context argument.
     */
    public SSOManager createSSOManager(Context context, UserEntity entity, ProviderType loginType) {
        ConfigUtils.syncIsDebug(context);

        if (null == entity) {
            ConfigUtils.checkArgs("[createSSOManager] entity", entity);
        } else {
            ConfigUtils.checkArgs("[createSSOManager] clientId, clientSecret", entity.getClientId(), entity.getClientSecret());
        }

        LoginManagerFactory.userEntity = entity;
        String clientId = entity.getClientId();
        String clientSecret = entity.getClientSecret();
        return SSOManager.getInstance(appContext, clientId, clientSecret);
    }

    /**
     * Picks the manager by comparing loginType against each ProviderType. Most providers come from
     * a getInstance call, but VIVO builds a new VivoLoginManager on every call. SSO, QRCODE and a
     * null loginType match no branch, so the method returns null for them.
     */
    public ILoginManager createLoginManager(Context context, UserEntity entity, ProviderType loginType) {
        ConfigUtils.syncIsDebug(context);

        if (null == entity) {
            ConfigUtils.checkArgs("[createLoginManager] entity", entity);
        } else {
            ConfigUtils.checkArgs("[createLoginManager] clientId clientSecret", entity.getClientId(), entity.getClientSecret());
        }

        LoginManagerFactory.userEntity = entity;
        ILoginManager loginManager = null;
        String clientId = entity.getClientId();
        String clientSecret = entity.getClientSecret();

        if (loginType == ProviderType.SOGOU) {
            loginManager = SogouLoginManager.getInstance(appContext, clientId, clientSecret);
        } else if (loginType == ProviderType.QQ) {
            loginManager = QQLoginManager.getInstance(appContext, entity.getQqMobileAppId(), clientId, clientSecret);
        } else if (loginType == ProviderType.QQWAP) {
            loginManager = QQWapLoginManager.getInstance(appContext, entity.getQqWapAppId(), clientId, clientSecret);
        } else if (loginType == ProviderType.WEIBO) {
            loginManager = WeiboLoginManager.getInstance(appContext, entity.getWeiboMobileAppId(), entity.getWeiboRedirectUrl(), clientId, clientSecret);
        } else if (loginType == ProviderType.RENREN) {
            loginManager = RenLoginManager.getInstance(appContext, null, clientId, clientSecret);
        } else if (loginType == ProviderType.BAIDU) {
            loginManager = BaiduLoginManager.getInstance(appContext, null, clientId, clientSecret);
        } else if (loginType == ProviderType.WECHAT) {
            loginManager = WeiXinLoginManager.getInstance(appContext, entity.getWeChatMobileAppId(), entity.getWeChatWapAppId(), clientId, clientSecret);
        } else if (loginType == ProviderType.HUAWEI) {
            loginManager = HuaweiLoginManager.getInstance(appContext, clientId, clientSecret);
        } else if (loginType == ProviderType.MI) {
            loginManager = MILoginManager.getInstance(appContext, entity.getMiMobileAppId(), entity.getMiMobileSecret(), entity.getMiRedirectUrl(), clientId, clientSecret);
        } else if (loginType == ProviderType.SOGOUWEB) {
            loginManager = SogouWebLoginManager.getInstance(appContext, clientId, clientSecret);
        } else if (loginType == ProviderType.SOGOUNION) {
            loginManager = UnionLoginManager.getInstance(appContext, clientId, clientSecret);
        } else if (loginType == ProviderType.FACEBOOK) {
            loginManager = FacebookLoginManager.getInstance(appContext, clientId, clientSecret, entity.getFbMobileAppId());
        } else if (loginType == ProviderType.VIVO) {
            loginManager = new VivoLoginManager(appContext, clientId, clientSecret, entity.getVivoMobileAppId(), entity.getVivoRedirectUrl(), entity.isVivoSilentAuth());
        } else if (loginType == ProviderType.MEIZU_IMPLICIT) {
            String redirectUrl = entity.getMeizuRedirectUrl();
            String appId = entity.getMeizuClientID();
            String scope = entity.getMeizuScope();
            ConfigUtils.checkArgs("[get MeizuImplicit manager] redirectUrl,meizuClientID,scope", redirectUrl, appId, scope);
            // The two MEIZU types check the same arguments and differ only in the integer passed
            // to MeiZuLoginManager.getInstance: 2 here and 1 for MEIZU_AUTHCODE.
            loginManager = MeiZuLoginManager.getInstance(appContext, clientId, clientSecret, 2, redirectUrl, appId, scope);
        } else if (loginType == ProviderType.MEIZU_AUTHCODE) {
            String redirectUrl = entity.getMeizuRedirectUrl();
            String appId = entity.getMeizuClientID();
            String scope = entity.getMeizuScope();
            ConfigUtils.checkArgs("[get MeizuAuthCode manager] redirectUrl,meizuClientID,scope", redirectUrl, appId, scope);
            loginManager = MeiZuLoginManager.getInstance(appContext, clientId, clientSecret, 1, redirectUrl, appId, scope);
        } else if (loginType == ProviderType.PASSPORT_THIRD) {
            BaseExtraEntity extraEntity = entity.getExtraEntity();
            // The extra entity is checked first, then its uid, access token and mobile app id. The
            // mobile app id also becomes the manager's app id.
            ConfigUtils.checkArgs("[get PassportThird manager]extraEntity", extraEntity);
            ConfigUtils.checkArgs("[get PassportThird manager] uid, accessToken, mobileAppId", extraEntity.getUid(), extraEntity.getAccessToken(), extraEntity.getMobileAppId());
            loginManager = HuaWeiLoginMananger.getInstance(appContext, extraEntity.getMobileAppId(), clientId, clientSecret, extraEntity);
        } else if (loginType == ProviderType.NUBIA) {
            BaseExtraEntity extraEntity = entity.getExtraEntity();
            loginManager = NubiaLoginManager.getInstance(appContext, clientId, clientSecret, entity.getNubiaAppId(), entity.getNubiaAppKey(), entity.getNubiaRedirectUrl());
        } else if (loginType == ProviderType.UNIONPHONE) {
            BaseExtraEntity extraEntity = entity.getExtraEntity();
            UnionPhoneEntity unionEntity = null;
            // When the extra entity is absent or belongs to another subclass, a fresh
            // UnionPhoneEntity is used, so the phone manager never receives null here.
            if (null != extraEntity && extraEntity instanceof UnionPhoneEntity) {
                unionEntity = (UnionPhoneEntity) extraEntity;
            } else {
                unionEntity = new UnionPhoneEntity();
            }
            loginManager = UnionPhoneLoginManager.getInstance(appContext, clientId, clientSecret, unionEntity);
        } else if (loginType == ProviderType.ALIPAY) {
            loginManager = ALIPAYLoginManager.getInstance(appContext, clientId, clientSecret, entity.getAlipayAppID(), entity.getAlipayPid());
        } else if (loginType == ProviderType.SAMSUNG) {
            loginManager = SamsungLoginManager.getInstance(appContext, clientId, clientSecret, entity.getSamsumgAppId());
        }
        return loginManager;
    }

    /**
     * Flips the global online flag and reruns the config fetch so the URLs follow the new
     * environment. Switching to online within a day of the last fetch skips the request unless
     * debug is on.
     */
    public void setOnline(boolean online) {
        PassportInternalConstant.PUBLIC_ONLINE = online;
        fetchDynamicConfig();
    }

    /**
     * 获取当前用户Id
     */
    public static String getUserId(Context context){
        return UserInfoManager.getInstance(context).getUserInfo().getUserId();
    }

    /**
     * These values select the manager that createLoginManager returns. SSO and QRCODE have no
     * branch there.
     */
    public static enum ProviderType {
        QQ,
        QQWAP,//QQWAP
        WEIBO,
        SOGOU,
        SOGOUWEB, //搜狗web账号
        SOGOUNION,//搜狗联合登录
        RENREN, //人人
        BAIDU, //百度
        WECHAT, //微信
        HUAWEI, //华为
        SSO, //单点登录
        MI,//小米
        FACEBOOK,//Facebook
        QRCODE,//二维码
        VIVO,//vivo
        PASSPORT_THIRD, //下行第三方
        MEIZU_IMPLICIT,//MEIZU IMPLICIT
        MEIZU_AUTHCODE,//MEIZU authcode
        NUBIA, //努比亚
        UNIONPHONE, //手机登陆
        ALIPAY, //支付宝
        SAMSUNG//三星
    }

    /**
     * 24*60*60*1000 is 86,400,000 ms, which fits in an int. In fetchDynamicConfig it is added to a
     * long timestamp, so the sum is computed as a long.
     */
    public static final int ONE_DAY = 24 * 60 * 60 * 1000; //一天

    /**
     * 校验sdk版本号
     * @param context
     * @return
     */
    private static boolean checkSdkVersion(Context context){
        PackageManager packageManager = null;
        ApplicationInfo applicationInfo = null;
        String pName = context.getApplicationInfo().packageName;

        try {
            packageManager = context.getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(pName,
                    PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(applicationInfo == null){
            return false;
        }

        if(applicationInfo.metaData == null){
            LogUtil.logErr("Androidmanifest 无SDK VERSION");
            return false;
        }
        // Bundle.getFloat returns 0.0 when the key is absent or is not stored as a float, and 0.0
        // then fails the comparison below.
        float sdk_version = applicationInfo.metaData
                .getFloat("sg_passport_sdk_version");

        // Compares the float's string form. A manifest value of 1.3 gives "1.3" and passes; 1.30
        // parses to the same float and also passes; 1.31 gives "1.31" and fails.
        if(!"1.3".equals(String.valueOf(sdk_version))){
            LogUtil.logErr("Androidmanifest SDK VERSION设置错误");
            return false;
        }
        return true;
    }

    private static LoginManagerFactory instance;
    private Context appContext;

    /**
     * The config URLs are always refreshed from the cached preferences first, so they are set even
     * when the network fetch is skipped or fails. On success the response is cached, the fetch
     * time is stored and the URLs are refreshed again.
     */
    private void fetchDynamicConfig() {
        PassportInternalConstant.refConfigUrl(appContext);

        LogManager.getInstance(appContext);

        // 正式环境且非调试模式下，距上次拉取不足1天则不再拉取
        if (PassportInternalConstant.PUBLIC_ONLINE && !PassportInternalConstant.DEBUG
                && Long.parseLong(DynasticConfigPreferences.getInstance(appContext).getLastConfigTime()) + ONE_DAY >= System.currentTimeMillis()) {
            // Example: the last fetch was at time T and now is T+3,600,000, one hour later.
            // T+86,400,000 >= T+3,600,000, so no request is sent. At T+90,000,000 the check fails
            // and the fetch goes ahead. In debug or offline mode the fetch always runs.
            return ;
        }

        PassportRequest passportHttpClient = new PassportRequest(appContext,
            PassportInternalConstant.PASSPORT_URL_DYNASTIC_CONFIG,
            HttpRequestConstants.HTTP_POST, 0,
            new IResponseUIListener() {
                @Override
                public void onSuccess(JSONObject obj) {
                    // A null or empty response counts as a failure. The stored fetch time is then
                    // not updated, so a later fetch will try again.
                    if( obj == null || TextUtils.isEmpty(obj.toString()) ) {
                        onFail(0,"");
                        return;
                    }
                    saveConfig(appContext,obj);
                    // The time is stored as a decimal string because the skip check reads it back
                    // with Long.parseLong.
                    DynasticConfigPreferences.getInstance(appContext).setLastConfigTime("" + System.currentTimeMillis());
                    PassportInternalConstant.refConfigUrl(appContext);
                }

                @Override
                public void onFail(int i, String s) {

                }
            });
        // LinkedHashMap keeps insertion order, and computeSign relies on it: the signature covers
        // udid, client_id, server_secret and ct in that order.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("udid", MobileUtil.getInstanceId(appContext));
        params.put("client_id", "YOUR_CLIENT_ID");
        params.put("server_secret", "YOUR_SERVER_SECRET");
        params.put("ct",String.valueOf(System.currentTimeMillis()));
        // The code entry is added after the signature is computed, so it is not part of its own
        // input. ct changes on every call, so each request carries a different code.
        params.put("code",computeSign(params));
        passportHttpClient.setParams(params);
        passportHttpClient.execute();
    }

    /**
     * Concatenates the values in the map's iteration order, without keys or separators, and
     * returns the MD5 of the result. For example, values "u", "c", "s" and "1" give MD5("ucs1").
     * With a plain HashMap the order, and so the signature, would not be predictable.
     */
    private String computeSign(HashMap<String, String> map) {
        Set<String> keySet = map.keySet();
        ArrayList<String> al = new ArrayList<String>(keySet);
        StringBuilder sb = new StringBuilder();
        int len = al.size();
        for (int i = 0; i < len; ++i) {
            sb.append(map.get(al.get(i)));
        }
        return CommonUtil.String2MD5(sb.toString());
    }

    private void saveConfig(Context mContext,JSONObject obj){
        // A null context or response is ignored and nothing is saved.
        if( mContext != null && obj != null ) {
           DynasticConfigPreferences.getInstance(mContext).saveConfig(obj);
        }
    }
}
