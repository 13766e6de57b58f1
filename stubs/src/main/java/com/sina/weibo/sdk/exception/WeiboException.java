/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which can't be had here.
 * The error that Weibo reports to its listeners.
 */
package com.sina.weibo.sdk.exception;

public class WeiboException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WeiboException(String message) {
        super(message);
    }
}
