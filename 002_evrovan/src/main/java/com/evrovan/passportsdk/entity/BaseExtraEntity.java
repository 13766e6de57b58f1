package com.evrovan.passportsdk.entity;

/**
 * 第三方账号的附加信息：第三方的uid(openid)、access token、昵称和第三方应用id
 *
 * Set on UserEntity.setExtraEntity by the host for a login with a token it already holds, or
 * filled by a login manager itself. Every field stays null until its setter runs.
 */
public class BaseExtraEntity {

    private String uid;
    private String accessToken;
    private String mobileAppId;
    private String uniqname;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getMobileAppId() {
        return mobileAppId;
    }

    public void setMobileAppId(String mobileAppId) {
        this.mobileAppId = mobileAppId;
    }

    public String getUniqname() {
        return uniqname;
    }

    public void setUniqname(String uniqname) {
        this.uniqname = uniqname;
    }
}
