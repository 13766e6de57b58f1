/*
 * Stand-in for Huawei HMS 2.x (com.huawei.hms), which can't be had here.
 * The signed-in Huawei account: openid, access token and display name.
 */
package com.huawei.hms.support.api.hwid;

public class SignInHuaweiId {

    private final String mOpenId;
    private final String mAccessToken;
    private final String mDisplayName;

    public SignInHuaweiId(String openId, String accessToken, String displayName) {
        mOpenId = openId;
        mAccessToken = accessToken;
        mDisplayName = displayName;
    }

    public String getOpenId() {
        return mOpenId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public String toString() {
        return "SignInHuaweiId{openId=" + mOpenId + ", displayName=" + mDisplayName + "}";
    }
}
