/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which can't be had here.
 * Several local images of a Weibo post.
 */
package com.sina.weibo.sdk.api;

import android.net.Uri;

import java.util.ArrayList;

public class MultiImageObject {

    private ArrayList<Uri> mImageList = new ArrayList<Uri>();

    public void setImageList(ArrayList<Uri> imageList) {
        mImageList = imageList == null ? new ArrayList<Uri>() : new ArrayList<Uri>(imageList);
    }

    boolean hasImage() {
        return !mImageList.isEmpty();
    }
}
