/*
 * Links the built-in login screen to its caller. login stores a wrapping listener and opens
 * LoginActivity. The screen later reports back through doListenerOnSucc or doListenerOnFail.
 * doListenerOnSucc also records which provider succeeded, and logout uses that type to pick the
 * provider manager to sign out of. User info and the openid are read back from preferences.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.activity.LoginActivity;
import com.evrovan.passportsdk.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SogouLoginManager extends BaseLoginManager{

    /**
     * Built on the first getInstance call only, so later context, id and secret arguments are
     * ignored until destroy resets it to null.
     */
    private static SogouLoginManager mInstance;

    private Context mContext;

    private String mClientId;

    private String mClientSecret;

    private IResponseUIListener mListener;

    /**
     * Stays SOGOU until doListenerOnSucc supplies another type, so a logout before any login goes
     * to PassportLoginManager.
     */
    private LoginManagerFactory.ProviderType mType = LoginManagerFactory.ProviderType.SOGOU;

    private SogouLoginManager(Context context, String client_id, String client_secret) {
        super(client_id, client_secret, context);
        this.mContext = context;
        this.mClientId = client_id;
        this.mClientSecret = client_secret;
    }

    public synchronized static SogouLoginManager getInstance(Context context, String client_id, String client_secret){
        if(mInstance == null){
            mInstance = new SogouLoginManager(context, client_id, client_secret);
        }
        return mInstance;
    }

    /**
     * 实现ILoginManager登陆接口.
     */
    @Override
    public void login(Activity activity, String loginType, final IResponseUIListener listener, boolean isthird) {
        // With a null listener nothing happens and the login screen is not opened.
        if(listener == null){
            return;
        }
        mListener = new IResponseUIListener(){

            @Override
            public void onSuccess(JSONObject obj) {
                if(listener != null){
                    listener.onSuccess(obj);
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                if(listener != null){
                    listener.onFail(errCode, errMsg);
                }
            }

        };

        // Results arrive later through doListenerOnSucc or doListenerOnFail. A second login before
        // then replaces mListener, so only the latest caller is notified.
        LoginActivity.actionToLoginActivity(activity);
    }

    /**
     * 注销搜狗账号或第三方账号
     */
    @Override
    public void logout() {
        switch(mType){
        case QQ:
            QQLoginManager.getInstance(mContext, null, null, mClientId, mClientSecret).logout();
            break;
        case WEIBO:
            WeiboLoginManager.getInstance(mContext, null, null, null, mClientId, mClientSecret).logout();
            break;
        case WECHAT:
            WeiXinLoginManager.getInstance(mContext, null, null, mClientId, mClientSecret).logout();
            break;
        case SOGOU:
            PassportLoginManager.getInstance(mContext, mClientId, mClientSecret).logout();
            break;
        default:
            break;
        }
    }

    /**
     * 获取用户信息，若没有登录，则返回失败
     */
    @Override
    public void getUserInfo(IResponseUIListener listener) {
        // Reads the JSON a provider stored after login. A null or empty value reports
        // ERR_CODE_USERINFO_NO_CONTENT, and unparsable text reports ERR_CODE_RESULT_FORMAT.
        String jsonUserinfo = PreferenceUtil.getUserinfo(mContext);
        if(TextUtils.isEmpty(jsonUserinfo)){
            listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
        } else {
            try {
                JSONObject userinfoObject = new JSONObject(jsonUserinfo);
                listener.onSuccess(userinfoObject);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
            }
        }
    }

    /**
     * 第三方账号的openid
     */
    @Override
    public String getThirdPartOpenId(){
        return PreferenceUtil.getThirdPartOpenId(mContext);
    }

    public static LoginManagerFactory.ProviderType getProviderType(){
        return LoginManagerFactory.ProviderType.SOGOU;
    }

    /**
     * Sets mType before forwarding so a later logout targets the provider that succeeded. The type
     * is recorded even when no listener is pending.
     */
    public void doListenerOnSucc(LoginManagerFactory.ProviderType type, JSONObject obj){
        mType = type;
        if(mListener != null){
            mListener.onSuccess(obj);
        }
    }

    public void doListenerOnFail(int code, String msg){
        if(mListener != null){
            mListener.onFail(code, msg);
        }
    }

    /**
     * 释放单例和回调，下次getInstance重新创建
     */
    @Override
    public void destroy() {
        // mType is not reset here, but a fresh instance from getInstance starts again at SOGOU.
        mListener = null;
        mInstance = null;
    }
}
