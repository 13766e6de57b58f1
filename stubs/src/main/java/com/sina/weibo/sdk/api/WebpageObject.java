/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which can't be had here.
 * A web page card of a Weibo post.
 */
package com.sina.weibo.sdk.api;

public class WebpageObject extends BaseMediaObject {
}
