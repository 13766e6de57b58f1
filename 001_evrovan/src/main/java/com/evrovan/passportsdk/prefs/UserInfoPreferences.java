/*
 * Singleton over a preferences file named "<package>.pp_userinfo". The file is opened
 * world-readable and multi-process so other packages can read it, as
 * UserInfoManager.getUserInfoList does. Each field is stored as text passed through
 * EncryptTool.encryptAES and read back through decryptAES, with numbers turned into decimal text
 * first. All methods are synchronized, and writes go through one editor made in the constructor
 * and handed to BasePreferences.
 */
package com.evrovan.passportsdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrovan.passportsdk.codec.EncryptTool;

import java.util.Iterator;
import java.util.Map;

public class UserInfoPreferences {

    public static final String FILE_NAME = "pp_userinfo";

    /**
     * These key strings, including the spelling "accouttype", are also what other packages look up
     * in this file, so changing one loses access to data already stored.
     */
    public static final String PARAM_SGID = "sgid";
    public static final String PARAM_USERID = "userid";
    public static final String PARAM_UNIQNAME = "uniqname";
    public static final String PARAM_AVATAURL = "avataurl";
    public static final String PARAM_GENDER = "gender";
    public static final String PARAM_ACCOUNTTYPE = "accouttype";
    public static final String PARAM_INFOTIME = "infotime";
    
    private static UserInfoPreferences mInstatnce;
    /**
     * Both flags are added to make the file readable by other packages across processes.
     */
    private static final int FILE_MODE = Context.MODE_MULTI_PROCESS + Context.MODE_WORLD_READABLE; 
    
    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor mEditor;
    
    private UserInfoPreferences(Context context){
        mContext = context;
        mSharedPreferences = mContext.getSharedPreferences(mContext.getPackageName() + "." +FILE_NAME, FILE_MODE);
        mEditor = mSharedPreferences.edit();
    }
    
    public synchronized static UserInfoPreferences getInstance(Context context){
        if(null == mInstatnce){
            mInstatnce = new UserInfoPreferences(context);
        }
        return mInstatnce;
    }
    
    public synchronized void clearPrefs() {
        BasePreferences.clear(mEditor);
    }
    
    public synchronized void writeSGid(String value) {
        BasePreferences.putString(mEditor, PARAM_SGID, EncryptTool.encryptAES(value));
    }

    public synchronized String readSGid() {
        return EncryptTool.decryptAES(BasePreferences.getString(mSharedPreferences, PARAM_SGID, ""));
    }
    
    public synchronized void writeUserId(String value) {
        BasePreferences.putString(mEditor, PARAM_USERID, EncryptTool.encryptAES(value));
    }

    public synchronized String readUserId() {
        return EncryptTool.decryptAES(BasePreferences.getString(mSharedPreferences, PARAM_USERID, ""));
    }
    
    public synchronized void writeInfoTime(long value) {
        BasePreferences.putString(mEditor, PARAM_INFOTIME, EncryptTool.encryptAES(value+""));
    }

    public synchronized long readInfoTime() {
        // The default is stored encrypted like a written value (as UserInfoManager.getUserInfoList
        // reads it), so a cleared file reads back 0.
        return Long.parseLong(EncryptTool.decryptAES(BasePreferences.getString(mSharedPreferences, PARAM_INFOTIME, EncryptTool.encryptAES("0"))));
    }
    
    public synchronized void writeUniqName(String value) {
        BasePreferences.putString(mEditor, PARAM_UNIQNAME, EncryptTool.encryptAES(value));
    }

    public synchronized String readUniqName() {
        return EncryptTool.decryptAES(BasePreferences.getString(mSharedPreferences, PARAM_UNIQNAME, ""));
    }
    
    /**
     * Unlike the other setters, this one writes through BasePreferences.writeStringPublicPrefs
     * with the context and FILE_NAME, not through mEditor.
     */
    public synchronized void writeAvataUrl(String value) {
        BasePreferences.writeStringPublicPrefs(mContext, FILE_NAME, PARAM_AVATAURL, EncryptTool.encryptAES(value));
    }

    public synchronized String readAvataUrl() {
        return EncryptTool.decryptAES(BasePreferences.getString(mSharedPreferences, PARAM_AVATAURL, ""));
    }
    
    public synchronized void writeAccountType(String value) {
        BasePreferences.putString(mEditor, PARAM_ACCOUNTTYPE, EncryptTool.encryptAES(value));
    }

    public synchronized String readAccountType() {
        return EncryptTool.decryptAES(BasePreferences.getString(mSharedPreferences, PARAM_ACCOUNTTYPE, ""));
    }

    public synchronized void writeGender(int value) {
        BasePreferences.putString(mEditor, PARAM_GENDER, EncryptTool.encryptAES(value+""));
    }
    
    /**
     * The default "0" is not encrypted. Any exception from decryptAES or parseInt is swallowed and
     * leaves gender at 0.
     */
    public synchronized int readGender() {
        
        int gender = 0;
        String str = BasePreferences.getString(mSharedPreferences, PARAM_GENDER, "0");
        try{
            gender = Integer.parseInt(EncryptTool.decryptAES(str));
        }catch(Exception e){
        }
        return gender;
    }
    
    /**
     * Replaces each value in the caller's map with the encrypted text of its toString(), so the
     * map holds ciphertext afterwards. Gender 1 becomes encryptAES("1"). Setting values for
     * existing keys does not disturb the key iterator. Each value must be non-null, since
     * toString() is called on it.
     */
    public synchronized void writeMap(Map<String, Object> map) {
        Iterator<String> iter = map.keySet().iterator();
        while(iter.hasNext()){
            String key = iter.next();
            Object value = map.get(key);
            
            map.put(key, EncryptTool.encryptAES(value.toString()));
        }
        
        BasePreferences.putMap(mEditor, map);
    }
}
