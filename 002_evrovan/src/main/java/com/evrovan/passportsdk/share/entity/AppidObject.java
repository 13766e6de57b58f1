/*
 * Provider keys for createShareManager: QQ and WeChat read appid, Sohu reads appid and appKey, and
 * Weibo gets the whole object.
 */
package com.evrovan.passportsdk.share.entity;

/**
 * 第三方id对象
 */
public class AppidObject {

    public String appid;
    public String appKey;
    public String redirectUrl;
    public String scope;

}
