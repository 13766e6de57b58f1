/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which can't be had here.
 * An image of a Weibo post, given as a bitmap or as a local path.
 */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class ImageObject {

    public String imagePath;

    private Bitmap mImage;

    public void setImageObject(Bitmap image) {
        mImage = image;
    }

    boolean hasImage() {
        return mImage != null || (imagePath != null && imagePath.length() > 0);
    }
}
