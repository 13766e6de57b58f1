package com.evrovan.passportsdk.entity;

/**
 * 保存用户信息
 *
 * The same eight fields as UserInfoEntity, under the accessor names UserInfoManager uses.
 */
public class UserInfo {

    private String sgid;
    private String userId;
    private String uniqName;
    /**
     * A plain int, so a gender that was never set reads 0.
     */
    private int gender;
    private String largeAvatar;
    private String accountType;
    private String packageName;
    /**
     * Boxed Long: it stays null until setInfoTime() is called.
     */
    private Long infoTime;

    public String getSgid() {
        return sgid;
    }

    public void setSgid(String sgid) {
        this.sgid = sgid;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUniqName() {
        return uniqName;
    }

    public void setUniqName(String uniqName) {
        this.uniqName = uniqName;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getLargeAvatar() {
        return largeAvatar;
    }

    public void setLargeAvatar(String largeAvatar) {
        this.largeAvatar = largeAvatar;
    }

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Long getInfoTime() {
        return infoTime;
    }

    public void setInfoTime(Long infoTime) {
        this.infoTime = infoTime;
    }
}
