package com.evrovan.passportsdk.share.entity;

/**
 * 分享对象基类，各平台的分享对象（QQ、微信、微博、搜狐、Facebook）都继承自此类，
 * 由对应的分享管理器向下转型后读取各自的字段。
 */
public class BaseShareObject {

}
