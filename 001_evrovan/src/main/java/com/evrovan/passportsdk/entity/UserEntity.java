package com.evrovan.passportsdk.entity;

import java.util.ArrayList;

/**
 * 全局缓存的一些用户信息
 *
 */
public class UserEntity {

    /**
     * The same list instance is stored and returned without copying, so changes the caller makes
     * after setSsoAppList() show up in every later getSsoAppList().
     */
    private ArrayList<String> ssoAppList;

    /**
     * The QQ, Weibo and WeChat ids come in mobile and wap pairs that are set independently;
     * nothing here checks that both of a pair are present, and each string stays null until its
     * setter runs.
     */
    private String qqMobileAppId;
    private String qqWapAppId;

    private String weiboMobileAppId;
    private String weiboWapAppId;
    private String weiboRedirectUrl;

    private String weChatMobileAppId;
    private String weChatWapAppId;

    private String clientId;
    private String clientSecret;
    private String findPasswordReturnUrl;
    /**
     * Unlike the string fields this flag has no unset state: it reads false until explicitly set
     * to true.
     */
    private boolean findPasswordDestroyFlag;

    private String userAccount;

    private String webViewSkin;

    /**
     * Declared as the base type; whatever subclass is stored is returned as the same reference.
     */
    private BaseExtraEntity extraEntity;

    public ArrayList<String> getSsoAppList() {
        return ssoAppList;
    }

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

    public void setExtraEntity(BaseExtraEntity extraEntity) {
        this.extraEntity = extraEntity;
    }
}
