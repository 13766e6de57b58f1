/*
 * Holds the settings the passport SDK keeps for the host app in one mutable bean: the SSO app
 * list, the client credentials, the app ids, keys and redirect urls for each third-party login,
 * the find-password return url and destroy flag, the user account, the web view skin, an extra
 * entity, and the agreement options. Every accessor reads or writes its field directly, with no
 * validation, copying or defaulting. Each reference field reads null until its setter runs, and
 * each boolean reads false. Callers fill it once and read it later, so a value set after a reader
 * has run is seen only by later reads.
 */
package com.evrovan.passportsdk.entity;

import java.util.ArrayList;

/**
 * 全局缓存的一些用户信息
 *
 */
public class UserEntity {

    /**
     * Kept as the caller's own list object, so adding to or removing from that list afterwards
     * also changes what getSsoAppList returns.
     */
    private ArrayList<String> ssoAppList;

    /**
     * Mobile and wap ids are stored separately; nothing here falls back from one to the other when
     * only one is set.
     */
    private String qqMobileAppId;
    private String qqWapAppId;

    /**
     * Unlike the two providers around it, this one also carries a redirect url next to its two app
     * ids.
     */
    private String weiboMobileAppId;
    private String weiboWapAppId;
    private String weiboRedirectUrl;

    private String weChatMobileAppId;
    private String weChatWapAppId;

    /**
     * Client id and secret are paired credentials; neither setter checks that the other has been
     * given.
     */
    private String clientId;
    private String clientSecret;
    /**
     * The return url and the destroy flag are set independently; the flag stays false until set to
     * true.
     */
    private String findPasswordReturnUrl;
    private boolean findPasswordDestroyFlag;

    /**
     * Stored exactly as passed, with no trimming or format check.
     */
    private String userAccount;

    /**
     * A skin name for web views, kept as plain text with no validation.
     */
    private String webViewSkin;

    /**
     * Holds whatever subtype of BaseExtraEntity the caller supplies; the getter returns that same
     * object, and null until set.
     */
    private BaseExtraEntity extraEntity;

    /**
     * Ids of the providers added later (Xiaomi, Facebook, vivo, Meizu, Nubia, Alipay, Samsung);
     * each stays null until its setter runs. vivoSilentAuth reads false until set.
     */
    private String miMobileAppId;
    private String miMobileSecret;
    private String miRedirectUrl;

    private String fbMobileAppId;

    private String vivoMobileAppId;
    private String vivoRedirectUrl;
    private boolean vivoSilentAuth;

    private String meizuRedirectUrl;
    private String meizuClientID;
    private String meizuScope;

    private String nubiaAppId;
    private String nubiaAppKey;
    private String nubiaRedirectUrl;

    private String alipayAppID;
    private String alipayPid;

    private String samsumgAppId;

    /**
     * A non-empty value replaces the default agreement / privacy policy page.
     */
    private String passportUrlAgreement;
    /**
     * Reads null until set, which counts as empty under the rule for the field above it.
     */
    private String passportUrlPrivatePolicy;
    /**
     * When false (the default) the registration page starts with the agreement box unticked.
     */
    private boolean passportRegisterAgreeFlag;

    /**
     * Returns the stored reference itself, which can be null.
     */
    public ArrayList<String> getSsoAppList() {
        return ssoAppList;
    }

    /**
     * Passing null clears the list; no empty list is substituted.
     */
    public void setSsoAppList(ArrayList<String> ssoAppList) {
        this.ssoAppList = ssoAppList;
    }

    public String getQqMobileAppId() {
        return qqMobileAppId;
    }

    public void setQqMobileAppId(String qqMobileAppId) {
        this.qqMobileAppId = qqMobileAppId;
    }

    public String getQqWapAppId() {
        return qqWapAppId;
    }

    public void setQqWapAppId(String qqWapAppId) {
        this.qqWapAppId = qqWapAppId;
    }

    public String getWeiboMobileAppId() {
        return weiboMobileAppId;
    }

    public void setWeiboMobileAppId(String weiboMobileAppId) {
        this.weiboMobileAppId = weiboMobileAppId;
    }

    public String getWeiboWapAppId() {
        return weiboWapAppId;
    }

    public void setWeiboWapAppId(String weiboWapAppId) {
        this.weiboWapAppId = weiboWapAppId;
    }

    public String getWeiboRedirectUrl() {
        return weiboRedirectUrl;
    }

    public void setWeiboRedirectUrl(String weiboRedirectUrl) {
        this.weiboRedirectUrl = weiboRedirectUrl;
    }

    public String getWeChatMobileAppId() {
        return weChatMobileAppId;
    }

    public void setWeChatMobileAppId(String weChatMobileAppId) {
        this.weChatMobileAppId = weChatMobileAppId;
    }

    public String getWeChatWapAppId() {
        return weChatWapAppId;
    }

    public void setWeChatWapAppId(String weChatWapAppId) {
        this.weChatWapAppId = weChatWapAppId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getFindPasswordReturnUrl() {
        return findPasswordReturnUrl;
    }

    public void setFindPasswordReturnUrl(String findPasswordReturnUrl) {
        this.findPasswordReturnUrl = findPasswordReturnUrl;
    }

    public boolean isFindPasswordDestroyFlag() {
        return findPasswordDestroyFlag;
    }

    /**
     * A primitive flag, so it cannot be cleared back to an unset state, only set to false.
     */
    public void setFindPasswordDestroyFlag(boolean findPasswordDestroyFlag) {
        this.findPasswordDestroyFlag = findPasswordDestroyFlag;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    public String getWebViewSkin() {
        return webViewSkin;
    }

    public void setWebViewSkin(String webViewSkin) {
        this.webViewSkin = webViewSkin;
    }

    public BaseExtraEntity getExtraEntity() {
        return extraEntity;
    }

    /**
     * Replaces any earlier extra entity; the old object is no longer reachable through this bean.
     */
    public void setExtraEntity(BaseExtraEntity extraEntity) {
        this.extraEntity = extraEntity;
    }

    public String getMiMobileAppId() {
        return miMobileAppId;
    }

    public void setMiMobileAppId(String miMobileAppId) {
        this.miMobileAppId = miMobileAppId;
    }

    public String getMiMobileSecret() {
        return miMobileSecret;
    }

    public void setMiMobileSecret(String miMobileSecret) {
        this.miMobileSecret = miMobileSecret;
    }

    public String getMiRedirectUrl() {
        return miRedirectUrl;
    }

    public void setMiRedirectUrl(String miRedirectUrl) {
        this.miRedirectUrl = miRedirectUrl;
    }

    public String getFbMobileAppId() {
        return fbMobileAppId;
    }

    public void setFbMobileAppId(String fbMobileAppId) {
        this.fbMobileAppId = fbMobileAppId;
    }

    public String getVivoMobileAppId() {
        return vivoMobileAppId;
    }

    public void setVivoMobileAppId(String vivoMobileAppId) {
        this.vivoMobileAppId = vivoMobileAppId;
    }

    public String getVivoRedirectUrl() {
        return vivoRedirectUrl;
    }

    public void setVivoRedirectUrl(String vivoRedirectUrl) {
        this.vivoRedirectUrl = vivoRedirectUrl;
    }

    public boolean isVivoSilentAuth() {
        return vivoSilentAuth;
    }

    /**
     * Primitive boolean, so unlike the string fields next to it there is no unset value distinct
     * from false.
     */
    public void setVivoSilentAuth(boolean vivoSilentAuth) {
        this.vivoSilentAuth = vivoSilentAuth;
    }

    public String getMeizuRedirectUrl() {
        return meizuRedirectUrl;
    }

    public void setMeizuRedirectUrl(String meizuRedirectUrl) {
        this.meizuRedirectUrl = meizuRedirectUrl;
    }

    public String getMeizuClientID() {
        return meizuClientID;
    }

    public void setMeizuClientID(String meizuClientID) {
        this.meizuClientID = meizuClientID;
    }

    public String getMeizuScope() {
        return meizuScope;
    }

    public void setMeizuScope(String meizuScope) {
        this.meizuScope = meizuScope;
    }

    public String getNubiaAppId() {
        return nubiaAppId;
    }

    public void setNubiaAppId(String nubiaAppId) {
        this.nubiaAppId = nubiaAppId;
    }

    public String getNubiaAppKey() {
        return nubiaAppKey;
    }

    public void setNubiaAppKey(String nubiaAppKey) {
        this.nubiaAppKey = nubiaAppKey;
    }

    public String getNubiaRedirectUrl() {
        return nubiaRedirectUrl;
    }

    public void setNubiaRedirectUrl(String nubiaRedirectUrl) {
        this.nubiaRedirectUrl = nubiaRedirectUrl;
    }

    public String getAlipayAppID() {
        return alipayAppID;
    }

    public void setAlipayAppID(String alipayAppID) {
        this.alipayAppID = alipayAppID;
    }

    public String getAlipayPid() {
        return alipayPid;
    }

    public void setAlipayPid(String alipayPid) {
        this.alipayPid = alipayPid;
    }

    public String getSamsumgAppId() {
        return samsumgAppId;
    }

    /**
     * The field and accessor names keep this exact spelling, so lookups by name must use it as
     * written.
     */
    public void setSamsumgAppId(String samsumgAppId) {
        this.samsumgAppId = samsumgAppId;
    }

    public String getPassportUrlAgreement() {
        return passportUrlAgreement;
    }

    public void setPassportUrlAgreement(String passportUrlAgreement) {
        this.passportUrlAgreement = passportUrlAgreement;
    }

    public String getPassportUrlPrivatePolicy() {
        return passportUrlPrivatePolicy;
    }

    public void setPassportUrlPrivatePolicy(String passportUrlPrivatePolicy) {
        this.passportUrlPrivatePolicy = passportUrlPrivatePolicy;
    }

    public boolean isPassportRegisterAgreeFlag() {
        return passportRegisterAgreeFlag;
    }

    /**
     * Defaults to false when never called, which leaves the agreement box unticked.
     */
    public void setPassportRegisterAgreeFlag(boolean passportRegisterAgreeFlag) {
        this.passportRegisterAgreeFlag = passportRegisterAgreeFlag;
    }
}
