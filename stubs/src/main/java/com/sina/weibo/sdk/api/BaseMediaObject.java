/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which can't be had here.
 * Base of the media cards of a Weibo post (web page, music, video): title, description, the URL
 * the card opens, the default text and a thumbnail.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public abstract class BaseMediaObject {

    public String title;
    public String description;
    public String actionUrl;
    public String defaultText;

    private Bitmap mThumbImage;

    public void setThumbImage(Bitmap thumbImage) {
        mThumbImage = thumbImage;
    }

    boolean hasAction() {
        return actionUrl != null && actionUrl.length() > 0;
    }
}
