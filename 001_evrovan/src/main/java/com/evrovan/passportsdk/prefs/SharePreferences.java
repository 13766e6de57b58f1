/*
 * Holds one token in a private multi-process preferences file named "<package>.pp_share". Writes
 * pass through EncryptTool.encryptAES and reads through decryptAES. The constructor opens the file
 * once and keeps one editor, and every accessor is synchronized on the singleton.
 */
package com.evrovan.passportsdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrovan.passportsdk.codec.EncryptTool;

public class SharePreferences {
    
    public static final String FILE_NAME = "pp_share";
    public static final String PARAM_WB_SHARE_TOKEN = "wb_share_token";

    private static SharePreferences mInstatnce;
    /**
     * MODE_PRIVATE is 0, so the sum equals MODE_MULTI_PROCESS alone.
     */
    private static final int FILE_MODE = Context.MODE_MULTI_PROCESS + Context.MODE_PRIVATE; 
    
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    
    private SharePreferences(Context context){
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(mContext.getPackageName() + "." +FILE_NAME, FILE_MODE);
        mEditor = mSharedPreferences.edit();
    }
    
    public static synchronized SharePreferences getInstance(Context context){
        if(null == mInstatnce){
            mInstatnce = new SharePreferences(context);
        }
        return mInstatnce;
    }
    
    public synchronized void writeWBShareToken(String value) {
        BasePreferences.putString(mEditor, PARAM_WB_SHARE_TOKEN, EncryptTool.encryptAES(value));
    }
    
    public synchronized String readWBShareToken() {
        return EncryptTool.decryptAES(BasePreferences.getString(mSharedPreferences, PARAM_WB_SHARE_TOKEN, ""));
    }
    
    /**
     * Stores a plain empty string, not an encrypted one. readWBShareToken then hands "" to
     * decryptAES, just as it does when the key was never written.
     */
    public synchronized void clearWBShareToken(){
        BasePreferences.putString(mEditor, PARAM_WB_SHARE_TOKEN, "");
    }
}
