/*
 * Links server JSON, the local UserInfoPreferences file, and the same file in other installed
 * packages. writeUserInfo copies chosen JSON fields into a map stamped with the current time and
 * passes it to UserInfoPreferences.writeMap. getUserInfoList finds packages exposing a service for
 * one intent action and opens each one's "<package>.pp_userinfo" file. It decrypts the stored
 * fields, filters by an allowed package list and by user id, and keeps one entry per user id. It
 * returns them newest first by stored time. clearUserInfo empties the local file.
 */
package com.evrovan.passportsdk.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import com.evrovan.passportsdk.codec.EncryptTool;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.entity.UserInfoEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class UserInfoManager {
    
    private static UserInfoManager mInstance;
    
    private Context mContext;
    
    private UserInfoManager(Context context){
        mContext = context;
    }
    
    public static synchronized UserInfoManager getInstance(Context context){
        if(null == mInstance){
            mInstance = new UserInfoManager(context);
        }
        return mInstance;
    }
    
    /**
     * Clears only this package's user info file.
     */
    public void clearUserInfo(){
        UserInfoPreferences reader = UserInfoPreferences.getInstance(mContext);
        reader.clearPrefs();
    }
    
    public void writeUserInfo(JSONObject json){
        
        if(null == json){
            return;
        }
        
        UserInfoPreferences writer = UserInfoPreferences.getInstance(mContext);
        
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(UserInfoPreferences.PARAM_SGID, json.optString(UserInfoPreferences.PARAM_SGID, ""));
        map.put(UserInfoPreferences.PARAM_USERID, json.optString(UserInfoPreferences.PARAM_USERID, ""));
        map.put(UserInfoPreferences.PARAM_UNIQNAME, json.optString(UserInfoPreferences.PARAM_UNIQNAME, ""));
        // The avatar comes from the JSON key "large_avatar" but is stored under PARAM_AVATAURL.
        map.put(UserInfoPreferences.PARAM_AVATAURL, json.optString("large_avatar", ""));
        // Gender is kept as an int here; writeMap turns it into text before encrypting.
        map.put(UserInfoPreferences.PARAM_GENDER, json.optInt(UserInfoPreferences.PARAM_GENDER, 0));
        map.put(UserInfoPreferences.PARAM_ACCOUNTTYPE, json.optString(UserInfoPreferences.PARAM_ACCOUNTTYPE, ""));
        // This time is what getUserInfoList sorts and deduplicates by across packages.
        map.put(UserInfoPreferences.PARAM_INFOTIME, System.currentTimeMillis());
        writer.writeMap(map);
    }
    
    public ArrayList<UserInfoEntity> getUserInfoList(String sogouid, UserEntity userEntity){
        ArrayList<UserInfoEntity> list = new ArrayList<UserInfoEntity>();
        Intent intent = new Intent("com.evrovan.passport.service.upload");
        // Packages with a service matching this action are the candidates. None found means an
        // empty list.
        List<ResolveInfo> infos = mContext.getPackageManager().queryIntentServices(intent, 0);
        if(null == infos || infos.isEmpty()){  
            return list;
        }
        
        // One try wraps the whole loop. An exception in any package, such as a failed package
        // context or an unparsable time, stops the scan there. Entries gathered so far are still
        // sorted and returned.
        try {
            for(int i=0; i<infos.size(); i++) {
                String packageName = infos.get(i).serviceInfo.packageName;
                Context othersContext = mContext.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);  
                // The name mirrors UserInfoPreferences' own naming, package name plus
                // ".pp_userinfo", so it opens the file that package's UserInfoPreferences wrote.
                SharedPreferences othersPreferences = othersContext.getSharedPreferences(packageName + "." + UserInfoPreferences.FILE_NAME, Context.MODE_WORLD_READABLE + Context.MODE_MULTI_PROCESS);
                UserInfoEntity entity = new UserInfoEntity();
                if(othersPreferences.contains(UserInfoPreferences.PARAM_USERID)){//用以判定这是PassportSDK的数据
                    entity.setAccouttype(EncryptTool.decryptAES(othersPreferences.getString(UserInfoPreferences.PARAM_ACCOUNTTYPE, "")));
                    entity.setAvataurl(EncryptTool.decryptAES(othersPreferences.getString(UserInfoPreferences.PARAM_AVATAURL, "")));
                    if(!TextUtils.isEmpty(sogouid)){//用户已登录，需要返回带有SGID的对象，未登录不需要SGID
                        entity.setSgid(EncryptTool.decryptAES(othersPreferences.getString(UserInfoPreferences.PARAM_SGID, "")));
                    }
                    entity.setUniqname(EncryptTool.decryptAES(othersPreferences.getString(UserInfoPreferences.PARAM_UNIQNAME, "")));
                    entity.setUserid(EncryptTool.decryptAES(othersPreferences.getString(UserInfoPreferences.PARAM_USERID, "")));
                    // The default is the encrypted "0", so a file without a time yields 0, as in
                    // UserInfoPreferences.readInfoTime.
                    entity.setInfotime(Long.parseLong(EncryptTool.decryptAES(othersPreferences.getString(UserInfoPreferences.PARAM_INFOTIME, EncryptTool.encryptAES("0")))));
                    entity.setPackageName(packageName);
                    
                    //判断是否当前列表中的包名，如果UserEntity中SSO包名下发列表有，则添加，如果没有，则不添加
                    if(null != userEntity && null != userEntity.getSsoAppList() && userEntity.getSsoAppList().size() > 0){
                        // Reached only when the list is non-null and non-empty. With a null
                        // userEntity or an empty list, every package passes.
                        boolean isInList = false;
                        for(int ii=0;ii<userEntity.getSsoAppList().size();ii++){
                            if(packageName.equals(userEntity.getSsoAppList().get(ii))){
                                isInList = true;
                                break;
                            }
                        }
                        if(!isInList){
                            continue;
                        }
                    }
                    
                    // A logged-in caller gets only entries for its own user id. Otherwise entries
                    // for all users are collected.
                    if(!TextUtils.isEmpty(sogouid)){
                        if(sogouid.equals(entity.getUserid())){
                            addEntity(list, entity);
                        }
                    }else{
                        addEntity(list, entity);
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        
        // Sorts ascending by infotime and then reverses. Times 5, 9 and 7 become 5, 7, 9 and then
        // 9, 7, 5, newest first.
        Collections.sort(list, new Comparator<UserInfoEntity>(){
            @Override
            public int compare(UserInfoEntity lhs, UserInfoEntity rhs) {
                return lhs.getInfotime().compareTo(rhs.getInfotime());
            }
        });
        
        Collections.reverse(list);

        return list;
    }
    
    /**
     * Keeps one entry per user id, the one with the larger infotime. If A@100 is in the list,
     * A@200 replaces it, while A@100 or A@50 is dropped. A tie keeps the entry already present.
     */
    private void addEntity(ArrayList<UserInfoEntity> list, UserInfoEntity entity){
        
        if(null == list || null == entity){
            return;
        }
        
        for(int i=0;i<list.size();i++){
            if(list.get(i).getUserid().equals(entity.getUserid())){
                if(list.get(i).getInfotime().compareTo(entity.getInfotime())>=0){
                    return;
                }else{
                    list.remove(i);
                }
            }
        }
        list.add(entity);
    }
}
