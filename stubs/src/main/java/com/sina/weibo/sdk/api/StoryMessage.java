/*
 * Stand-in for the Sina Weibo SDK (com.sina.weibo.sdk), which can't be had here.
 * A Weibo story: one local image or one local video.
 */
package com.sina.weibo.sdk.api;

import android.net.Uri;

public class StoryMessage {

    private Uri mImageUri;
    private Uri mVideoUri;

    public void setImageUri(Uri imageUri) {
        mImageUri = imageUri;
    }

    public void setVideoUri(Uri videoUri) {
        mVideoUri = videoUri;
    }

    public boolean isValid() {
        return mImageUri != null || mVideoUri != null;
    }
}
