/*
 * Holds the carrier credentials and one-tap login options as plain fields, with no validation and
 * no behaviour beyond get and set. Defaults apply only to the two option fields.
 */
package com.evrovan.passportsdk.entity;

/**
 * 运营商一键登录参数：移动、联通、电信的应用凭证和登录界面风格
 *
 * The host sets it with UserEntity.setExtraEntity for ProviderType.UNIONPHONE.
 */
public class UnionPhoneEntity extends BaseExtraEntity {

    /** 移动 */
    private String cmccAppId;
    /**
     * Paired with cmccAppId; both are stored exactly as set, and null stays null.
     */
    private String cmccAppKey;
    private String cmccOtherAppId;

    /** 联通 */
    private String unicomPublicKey;
    /**
     * A private key is kept in memory here alongside the public key, so this object should not be
     * logged or serialized as a whole.
     */
    private String unicomPrivateKey;
    private String unicomMd5;

    /** 电信 */
    private String telecomAppId;
    private String telecomAppSecret;

    /** 取不到脱敏手机号时是否退出，默认true */
    private boolean noPhoneScripQuit = true;

    /** 登录风格 0：先展示脱敏手机号；1：直接取token。默认0 */
    private int loginStyle = 0;

    public String getCmccAppId() {
        return cmccAppId;
    }

    public void setCmccAppId(String cmccAppId) {
        this.cmccAppId = cmccAppId;
    }

    public String getCmccAppKey() {
        return cmccAppKey;
    }

    public void setCmccAppKey(String cmccAppKey) {
        this.cmccAppKey = cmccAppKey;
    }

    public String getCmccOtherAppId() {
        return cmccOtherAppId;
    }

    public void setCmccOtherAppId(String cmccOtherAppId) {
        this.cmccOtherAppId = cmccOtherAppId;
    }

    public String getUnicomPublicKey() {
        return unicomPublicKey;
    }

    public void setUnicomPublicKey(String unicomPublicKey) {
        this.unicomPublicKey = unicomPublicKey;
    }

    public String getUnicomPrivateKey() {
        return unicomPrivateKey;
    }

    public void setUnicomPrivateKey(String unicomPrivateKey) {
        this.unicomPrivateKey = unicomPrivateKey;
    }

    public String getUnicomMd5() {
        return unicomMd5;
    }

    public void setUnicomMd5(String unicomMd5) {
        this.unicomMd5 = unicomMd5;
    }

    public String getTelecomAppId() {
        return telecomAppId;
    }

    public void setTelecomAppId(String telecomAppId) {
        this.telecomAppId = telecomAppId;
    }

    public String getTelecomAppSecret() {
        return telecomAppSecret;
    }

    public void setTelecomAppSecret(String telecomAppSecret) {
        this.telecomAppSecret = telecomAppSecret;
    }

    public boolean isNoPhoneScripQuit() {
        return noPhoneScripQuit;
    }

    public void setNoPhoneScripQuit(boolean noPhoneScripQuit) {
        this.noPhoneScripQuit = noPhoneScripQuit;
    }

    public int getLoginStyle() {
        return loginStyle;
    }

    /**
     * Any int is stored; only 0 and 1 are given a meaning in the field comment, and nothing here
     * rejects other values.
     */
    public void setLoginStyle(int loginStyle) {
        this.loginStyle = loginStyle;
    }
}
