/*
 * Keeps the signed-in user's profile in step across server JSON, UserInfoPreferences storage and
 * the SogouPlus identity. One shared instance holds the application context. writeUserInfo marks
 * the session logged in, stores the profile fields with a timestamp and reports a login or
 * registration event. getUserInfo rebuilds a UserInfo from those stored fields, and clearUserInfo
 * wipes them and marks the session logged out. parseUserInfo is a static helper that maps a JSON
 * string to a UserInfo without touching storage.
 */
package com.evrovan.passportsdk;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.entity.UserInfo;
import com.evrovan.passportsdk.prefs.UserInfoPreferences;
import com.evrovan.plus.SogouPlus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static UserInfoManager instance;
    private Context appContext;

    private UserInfoManager(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Synchronized so concurrent first calls create only one instance. Only the first caller's
     * context is used, and its application context is kept rather than an Activity; contexts
     * passed on later calls are ignored.
     */
    public static synchronized UserInfoManager getInstance(Context context) {
        if (instance == null) {
            instance = new UserInfoManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Returns null for a null or empty string, or when the text is not a JSON object; the
     * JSONException is printed and swallowed. Only the constructor can throw, so a partly filled
     * UserInfo is never returned.
     */
    public static UserInfo parseUserInfo(String json) {
        UserInfo userInfo = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONObject jsonObject = new JSONObject(json);
                userInfo = new UserInfo();
                userInfo.setSgid(jsonObject.optString("sgid"));
                userInfo.setUserId(jsonObject.optString("userid"));
                // An absent or JSON-null avatar leaves the field unset instead of writing
                // optString's result.
                if (!jsonObject.isNull("large_avatar")) {
                    userInfo.setLargeAvatar(jsonObject.optString("large_avatar"));
                }
                userInfo.setAccountType(jsonObject.optString("accouttype"));
                // A missing or non-numeric gender becomes 0.
                userInfo.setGender(jsonObject.optInt("gender", 0));
                userInfo.setUniqName(jsonObject.optString("uniqname"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userInfo;
    }

    public void clearUserInfo() {
        UserInfoPreferences preferences = UserInfoPreferences.getInstance(appContext);
        preferences.clearPrefs();

        // Resets the analytics identity: the user id to null and the sgid to an empty string.
        SogouPlus.setUserId(appContext, null);
        SogouPlus.setSgId(appContext, "");

        new LoginStateHelper().setLoggedOut(appContext);
    }

    /**
     * reg only selects the reported event name. A null response returns before any state changes.
     */
    public void writeUserInfo(JSONObject response, boolean reg) {
        if (response == null) return;

        // The logged-in flag is set before the profile is stored.
        new LoginStateHelper().setLoggedIn(appContext);

        UserInfoPreferences preferences = UserInfoPreferences.getInstance(appContext);

        Map<String, Object> map = new HashMap<>();
        String sgid = response.optString("sgid", "");
        String userId = response.optString("userid", "");
        map.put("sgid", sgid);
        map.put("userid", userId);
        map.put("uniqname", response.optString("uniqname", ""));
        // The large_avatar value is stored under the "avataurl" key, which readAvataUrl reads
        // back.
        map.put("avataurl", response.optString("large_avatar", ""));
        map.put("gender", response.optInt("gender", 0));
        map.put("accouttype", response.optString("accouttype", ""));
        // Records when the profile was written, in epoch milliseconds; getUserInfo returns it as
        // infoTime.
        map.put("infotime", System.currentTimeMillis());
        preferences.writeMap(map);
        SogouPlus.setUserId(appContext, userId);
        SogouPlus.setSgId(appContext, sgid);

        // The event carries only the two identifiers, not the rest of the profile.
        Map<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("sgid", sgid);
        paramsMap.put("userid", userId);
        SogouPlus.onEvent(appContext, reg ? "sg_passport_reg" : "sg_passport_login", paramsMap);
    }

    /**
     * Every field except the package name comes from preferences. After clearUserInfo the result
     * is whatever defaults those readers return.
     */
    public UserInfo getUserInfo() {
        UserInfoPreferences preferences = UserInfoPreferences.getInstance(appContext);
        UserInfo userInfo = new UserInfo();
        userInfo.setPackageName(appContext.getPackageName());
        userInfo.setAccountType(preferences.readAccountType());
        userInfo.setLargeAvatar(preferences.readAvataUrl());
        userInfo.setGender(preferences.readGender());
        userInfo.setInfoTime(preferences.readInfoTime());
        userInfo.setSgid(preferences.readSGid());
        userInfo.setUniqName(preferences.readUniqName());
        userInfo.setUserId(preferences.readUserId());
        return userInfo;
    }
}
