package com.evrovan.passportsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.evrovan.passportsdk.activity.SSOActivity;
import com.evrovan.passportsdk.http.HttpTransaction;
import com.evrovan.passportsdk.util.EnOrDecryped;
import com.evrovan.passportsdk.util.MD5;
import com.evrovan.passportsdk.util.MobileUtil;

import org.json.JSONObject;

public class SSOManager {

    private Context mContext;

    private String  mClientId;

    private String  mClientSecret;

    private IResponseUIListener mListener;

    private static SSOManager mInstance;

    private SSOManager(Context context, String appid, String app_secret){
        this.mContext = context;
        this.mClientId = appid;
        this.mClientSecret = app_secret;
    }
    /**
     * 仅需要进行初始化一次.
     */
    public synchronized static SSOManager getInstance(Context context, String clientId, String clientSecret){
            if(mInstance == null)
                mInstance = new SSOManager(context, clientId, clientSecret);

        return mInstance;
    }

    /**
     * 快速登录：官方应用则打开SSO页面，否则回调失败.
     */
    public void fastLogin(final IResponseUIListener listener){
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
        if(hasCheckedOfficialApp()) {
            if(!isOfficialApp()){
                mListener.onFail(0, "非官方应用");
            } else {
                SSOActivity.actionToSSOActivity(mContext);
            }
        }
    }

    /**
     * 用client_secret加密client_id|包名|包签名|时间戳，请求校验应用.
     */
    public void obtainToken(IResponseUIListener listener){
        // 请求URL
        HttpTransaction checkSsoTransaction = new HttpTransaction(mContext,
                PassportInternalConstant.PASSPORT_URL_SSO_CHECKAPP,
                11,
                0,
                listener);

        long ct = System.currentTimeMillis();
        String toencrypt = "";
        String encrypt="";
        try {
            Log.v("TAG", "obtainToken-param:packageName_"+mContext.getPackageName()+",packageSign_"+getPackageSign());
            toencrypt = mClientId
                    + "|"
                    + mContext.getPackageName()
                    + "|"
                    + getPackageSign()
                    + "|"
                    + ct;
            encrypt = EnOrDecryped.encryptSSO(toencrypt, mClientSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkSsoTransaction.putUrlParam("client_id", mClientId);
        checkSsoTransaction.putUrlParam("ct", ct+"");
        checkSsoTransaction.putUrlParam("sign", encrypt);
        checkSsoTransaction.execute();
    }

    /**
     * 用aesToken加密client_id|instance_id|sgid|时间戳，请求换取新的sgid.
     */
    public void obtainNewSgid(String sgidA, String aesToken, String st, IResponseUIListener listener){
        // 请求URL
        HttpTransaction swapSgidTransaction = new HttpTransaction(mContext,
                PassportInternalConstant.PASSPORT_URL_SSO_SWAPSGID,
                11,
                0,
                listener);

        long ct = System.currentTimeMillis();
        String encrypt="";
        String toencrypt="";
        try {
            toencrypt = mClientId
                    + "|"
                    + MobileUtil.getInstanceId(mContext)
                    + "|"
                    + sgidA
                    + "|"
                    + ct;
            encrypt = EnOrDecryped.encryptSSO(toencrypt, aesToken);
        } catch (Exception e) {
            e.printStackTrace();
        }

        swapSgidTransaction.putUrlParam("client_id", mClientId);
        swapSgidTransaction.putUrlParam("ct", ct+"");
        swapSgidTransaction.putUrlParam("stoken", encrypt + "|" + st);

        swapSgidTransaction.execute();
    }

    public void obtainSgid(){

    }

    public void doListenerOnSucc(JSONObject obj){
        if(mListener != null){
            mListener.onSuccess(obj);
        }
    }

    public void doListenerOnFail(int code, String msg){
        if(mListener != null){
            mListener.onFail(code, msg);
        }
    }

    private boolean hasCheckedOfficialApp(){
        return true;
    }

    private boolean isOfficialApp(){
        return true;
    }

    /**
     * 获取包签名.
     */
    private String getPackageSign() {
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sigs = info.signatures;
            if (sigs == null || sigs.length == 0) {
                return "";
            } else {
                return MD5.hexdigest(sigs[0].toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
